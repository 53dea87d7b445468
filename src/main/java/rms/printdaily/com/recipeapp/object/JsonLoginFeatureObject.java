/*
 * Holds permission flags for one feature covering approve, read, create, update, delete and
 * access, plus a text feature state.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonLoginFeatureObject {
    public String featureId;
    public boolean canApprove;
    public boolean canRead;
    public boolean canCreate;
    public boolean canUpdate;
    public boolean canDelete;

    public String featureState;
    public boolean canAccess;
}
