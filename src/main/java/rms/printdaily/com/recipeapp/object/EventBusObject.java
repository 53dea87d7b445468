/*
 * Holds one String payload that is set only in the constructor and never changed afterwards, since
 * there is no setter.
 */
package rms.printdaily.com.recipeapp.object;

public class EventBusObject {

    private String data;

    public EventBusObject(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

}
