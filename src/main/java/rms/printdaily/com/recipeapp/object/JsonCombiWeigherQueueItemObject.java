/*
 * One queued item of a job, in JsonCombiWeigherJobObject.queueItems, with weights, in and out
 * dates, slot and sorter.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonCombiWeigherQueueItemObject {
    public String id;
    public String jobId;
    public String serialNo;
    public String itemId;
    public double nettWeight;
    public double grossWeight;
    public String inDate;
    public String outDate;
    /**
     * Starts false; the explicit initialiser matches the primitive default.
     */
    public boolean isOut = false;
    public String slotNo;

    public String sorterId;
    public String sorterNo;

    public int totalSorterCount;

}
