/*
 * Nests an error holding a code and a message with lang and value; both levels are created
 * eagerly, so a new object has no null links.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonSAPC4CErrorObject {
    public Error error = new Error();

    public class Error {
        public String code;
        public Message message = new Message();

    }

    public class Message {
        public String lang;
        public String value;
    }
}
