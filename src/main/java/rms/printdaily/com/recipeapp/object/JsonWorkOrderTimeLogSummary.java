package rms.printdaily.com.recipeapp.object;

import java.util.List;

/**
 * Time spent on one process of a work order, in total and per technician.
 */
public class JsonWorkOrderTimeLogSummary {
    public String processName;
    public int totalHour;
    public int totalMinute;
    public List<JsonWorkOrderTimeLogSummaryUser> technicians;
}
