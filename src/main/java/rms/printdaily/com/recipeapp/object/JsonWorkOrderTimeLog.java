package rms.printdaily.com.recipeapp.object;

/**
 * An open time log. startTimeLapsed is the milliseconds already elapsed since it started.
 */
public class JsonWorkOrderTimeLog {
    public String processName;
    public String username;
    public String startTimeText;
    public long startTimeLapsed;
}
