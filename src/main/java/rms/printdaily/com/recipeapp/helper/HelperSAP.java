/*
 * Sends JSON records to a remote REST service using Basic authentication and a cross-site request
 * forgery token handshake. Each post first runs a GET that asks for a token, then sends a POST
 * that carries that token. Both requests share one cookie store, so the session cookies from the
 * fetch go out with the POST. Every path returns a string: the created record's ID, or text
 * starting with "ERROR". Callers tell the two apart by that prefix. Each request builds its own
 * HTTP client and shuts its connection manager down in finally.
 */
package rms.printdaily.com.recipeapp.helper;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.RmsApp;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSAPC4CErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSAPC4CServiceRequestCollectionObject;

public class HelperSAP {
    /**
     * Base URL with the tenant filled in; Post appends entity names to it with no separator added.
     */
    private String ServiceEndPoint;
    private String BasicAuthHeader;
    /**
     * Shared by the token fetch and the following POST, so cookies set while fetching the token
     * are sent back with the POST that presents it.
     */
    private CookieStore SapCookieStore = new BasicCookieStore();

    private static final String CSRF_TOKEN_HEADER = "X-CSRF-Token";
    private static final String CSRF_TOKEN_FETCH = "Fetch";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String REQUEST_WITH_HEADER = "X-Requested-With";


    /**
     * Credentials are encoded once here, e.g. "user:pw" becomes "Basic " followed by the Base64 of
     * that text, and reused on every request.
     */
    public HelperSAP(String tenantId, String username, String password){
        ServiceEndPoint = GetServiceEndPoint(tenantId);
        BasicAuthHeader = "Basic " + HelperEncryption.GetBase64String(username + ":" + password);
    }

    private String GetServiceEndPoint(String tenantId){
        // String.replace substitutes every "{tenant}" occurrence in the configured URL, not just
        // the first.
        return RmsApp.context.getString(R.string.sapServiceURL).replace("{tenant}", tenantId);
    }

    /**
     * Returns the token value on HTTP 200, otherwise "ERROR: " plus the server's or the
     * exception's message; Post relies on that prefix to abort.
     */
    private String RefreshCrossSiteForgeryToken() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet(ServiceEndPoint);

            httpGet.setHeader(AUTHORIZATION_HEADER, BasicAuthHeader);
            // The "Fetch" value asks the server to issue a token in a response header rather than
            // validate one.
            httpGet.setHeader(CSRF_TOKEN_HEADER, CSRF_TOKEN_FETCH);
            // Attached before execute so any session cookies from this response land in the shared
            // store.
            httpClient.setCookieStore(SapCookieStore);

            HttpResponse httpResponse = httpClient.execute(httpGet);

            HttpEntity httpEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();

            InputStream inputStream = httpEntity.getContent();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            Gson gson = new GsonBuilder().create();

            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                Header header = httpResponse.getFirstHeader(CSRF_TOKEN_HEADER.toLowerCase());

                inputStream.close();
                return header.getValue();
            }

            String error;

            // Tries the structured JSON error body first and falls back to the raw response text
            // when that parse or the field chain fails.
            try {
                JsonSAPC4CErrorObject jsonResultsObject = gson.fromJson(inputStreamReader, JsonSAPC4CErrorObject.class);
                error = jsonResultsObject.error.message.value;

            } catch (Exception ex) {
                error = JsonErrorObject.GetErrorInText(inputStream);
            }

            Log.e("HelperSAP", "ERROR: " + error);
            inputStream.close();

            return "ERROR: " + error;

        } catch (Exception ex) {
            Log.e("HelperSAP", "ERROR: " +  ex.getMessage());

            // An exception with no message yields "ERROR: null".
            return "ERROR: " + ex.getMessage();
        } finally {
            // Shutting the connection manager down also closes a stream left open by an exception.
            httpClient.getConnectionManager().shutdown();
        }
    }

    public String PostAccountCollection(String content){
        return Post("AccountCollection", content);
    }

    public String PostServiceRequestCollection(String content) {
        return Post("ServiceRequestCollection", content);
    }
    /**
     * Order matters: the token must be fetched immediately before the POST, which sends it
     * alongside the same cookies.
     */
    private String Post(String entityName, String content) {
        String refreshToken = RefreshCrossSiteForgeryToken();

        if (refreshToken.startsWith("ERROR"))
        {
            return refreshToken;
        }

        Log.e("HelperSAP", "CSRF Token refreshed");

        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(ServiceEndPoint + entityName);
            httpPost.setHeader(AUTHORIZATION_HEADER, BasicAuthHeader);
            // Sent together with the token header on the write request.
            httpPost.setHeader(REQUEST_WITH_HEADER, "XMLHttpRequest");
            httpPost.setHeader(CSRF_TOKEN_HEADER, refreshToken);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");
            // Body bytes are encoded as UTF-8 to match the JSON content type.
            httpPost.setEntity(new ByteArrayEntity(content.getBytes("UTF8")));

            httpClient.setCookieStore(SapCookieStore);
            HttpResponse httpResponse = httpClient.execute(httpPost);

            HttpEntity httpEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();

            InputStream inputStream = httpEntity.getContent();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            Gson gson = new GsonBuilder().create();

            // Only 201 Created counts as success; any other status, including 200, takes the error
            // path below.
            if (statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
                // Post is private and is only called with these two names, so the default branch
                // is not reached from the public methods.
                switch (entityName){
                    case "AccountCollection":
                        return PostAccountCollection(inputStream, inputStreamReader);

                    case "ServiceRequestCollection":
                        return PostServiceRequestCollection(inputStream, inputStreamReader);

                    default:
                        return "ERROR";
                }
            }

            String error;

            try {
                JsonSAPC4CErrorObject jsonResultsObject = gson.fromJson(inputStreamReader, JsonSAPC4CErrorObject.class);
                error = jsonResultsObject.error.message.value;

            } catch (Exception ex) {
                error = JsonErrorObject.GetErrorInText(inputStream);
            }

            inputStream.close();

            Log.e("HelperSAP", "ERROR: " +  error);

            return "ERROR: " + error;

        } catch (Exception ex) {
            Log.e("HelperSAP", "ERROR: " +  ex.getMessage());

            return "ERROR: " + ex.getMessage();
        } finally {
            // Runs on every exit path, including the early returns inside the switch.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Reads the created record's ID from d.results.ID; a parse failure or a missing level in that
     * chain is caught and returned as "ERROR: ..." text.
     */
    private String PostAccountCollection(InputStream inputStream, Reader inputStreamReader){
        Gson gson = new GsonBuilder().create();

        try {
            JsonSAPC4CServiceRequestCollectionObject jsonResultsObject = gson.fromJson(inputStreamReader, JsonSAPC4CServiceRequestCollectionObject.class);

            inputStream.close();
            Log.i("HelperSAP", "Ticket Number: " + jsonResultsObject.d.results.ID);

            return jsonResultsObject.d.results.ID;

        } catch (Exception ex) {
            Log.e("HelperSAP", "ERROR: " +  ex.getMessage());

            return "ERROR: " + ex.getMessage();
        }
    }

    /**
     * Same parsing as the account variant: the response shape is read into the same result type
     * and its ID is returned.
     */
    private String PostServiceRequestCollection(InputStream inputStream, Reader inputStreamReader) {
        Gson gson = new GsonBuilder().create();

        try {
            JsonSAPC4CServiceRequestCollectionObject jsonResultsObject = gson.fromJson(inputStreamReader, JsonSAPC4CServiceRequestCollectionObject.class);

            inputStream.close();
            Log.i("HelperSAP", "Ticket Number: " + jsonResultsObject.d.results.ID);

            return jsonResultsObject.d.results.ID;

        } catch (Exception ex) {
            Log.e("HelperSAP", "ERROR: " +  ex.getMessage());

            return "ERROR: " + ex.getMessage();
        }
    }
}
