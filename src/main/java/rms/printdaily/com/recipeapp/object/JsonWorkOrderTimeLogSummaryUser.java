/*
 * One technician's row in a process time summary, with times spent.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonWorkOrderTimeLogSummaryUser {
    public String username;
    public String startTime;
    public String endTime;
    public int totalHour;
    public int totalMinute;
}
