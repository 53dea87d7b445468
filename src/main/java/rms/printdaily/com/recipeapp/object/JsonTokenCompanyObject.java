/*
 * Holds a company's id, name and branch list, which starts null.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.List;

public class JsonTokenCompanyObject {
	public String id;
	public String name;
	public List<JsonTokenBranchObject> branches;
}
