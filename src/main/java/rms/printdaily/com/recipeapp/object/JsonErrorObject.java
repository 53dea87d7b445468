/*
 * Holds an error message field and offers a static helper that reads a whole stream into text.
 */
package rms.printdaily.com.recipeapp.object;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class JsonErrorObject {
    public String message;

    /**
     * Reads the stream as UTF-8 one character at a time until end of stream and returns the text;
     * on any exception it returns that exception's message instead, so callers cannot tell an
     * error string from real content.
     */
    public static String GetErrorInText(InputStream inputStream) {
        StringBuilder result = new StringBuilder();
        // try-with-resources closes the reader, and with it the given stream, on every exit; a
        // null stream makes the reader constructor throw, and the catch turns that into the
        // returned message.
        try (Reader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(StandardCharsets.UTF_8.name())))) {
            int c = 0;
            while ((c = reader.read()) != -1) {
                result.append((char) c);
            }
            return result.toString();
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }
}
