/*
 * Callback contract: an implementer receives one String result when an asynchronous task finishes.
 */
package rms.printdaily.com.recipeapp.interfaces;

public interface AsyncResponse {
    void asyncProcessFinish(String output);
}
