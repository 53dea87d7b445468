/*
 * History entry for an asset case, all public strings; createdDateText is held beside createdDate
 * as a separate field.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonAssetCaseHistory {
    public String id;
    public String caseNo;
    public String assetSerialNo;
    public String caseType;
    public String status;
    public String remarks;
    public String assetName;
    public String assetCode;
    public String createdBy;
    public String createdDate;
    public String createdDateText;
}
