package rms.printdaily.com.recipeapp.object;

import java.util.List;

/**
 * A process of a work order with its technicians and its open time logs.
 */
public class JsonWorkOrderProcess {
    public String id;
    public String processName;
    public List<JsonWorkOrderTechnician> technicians;
    public List<JsonWorkOrderTimeLog> timeLogs;
}
