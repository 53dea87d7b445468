/*
 * Holds a scale device's identity, model, IP address and port; port is an int defaulting to 0.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonSmartScaleObject {
    public String id;
    public String branchId;
    public String code;
    public String description;
    public String model;
    public String ipAddress;
    public int port;
}
