package rms.printdaily.com.recipeapp.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class HelperIO {

    /**
     * Reads the rest of a response body as text, keeping its line breaks. A read error ends the
     * text at what was read so far.
     */
    public static String GetHttpResponseText(InputStreamReader reader) {
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
