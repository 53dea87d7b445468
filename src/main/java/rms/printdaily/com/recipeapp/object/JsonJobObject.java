/*
 * Holds a job's id, job number and batch number as strings.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonJobObject {
    public String id;
    public String jobNo;
    public String batchNo;
}
