/*
 * One technician assigned to a work order process, by username.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonWorkOrderTechnician {
    public String username;
}
