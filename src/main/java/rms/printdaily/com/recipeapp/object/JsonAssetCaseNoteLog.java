/*
 * A note entry on a case, linked by caseId; isMine is a boxed Boolean, null until set.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonAssetCaseNoteLog {
    public String id;
    public String caseId;
    public String remarks;
    public String createdBy;
    public String createdDate;
    public String createdDateText;

    public Boolean isMine;
}
