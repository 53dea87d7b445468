/*
 * One orphan item of a job, in JsonCombiWeigherJobObject.queueOrphanItems, with slot number and
 * nett and gross weights.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonCombiWeigherOrphanItemObject {
    public String id;
    public String jobId;
    public String itemId;
    public String serialNo;
    public String slotNo;
    public double nettWeight;
    public double grossWeight;
}
