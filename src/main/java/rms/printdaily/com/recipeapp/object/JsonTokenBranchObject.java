/*
 * Holds a branch's id and name, used in JsonTokenCompanyObject's branch list.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonTokenBranchObject {
	public String id;
	public String name;
}
