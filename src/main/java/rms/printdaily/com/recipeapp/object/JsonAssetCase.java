/*
 * One asset service case with asset, supplier, customer service and debtor details, status and
 * audit fields, all held as strings, dates included. Its media list has no initialiser, so it
 * stays null until assigned.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.List;

public class JsonAssetCase {
    public String id;
    public String companyId;
    public String assetId;
    public String assetName;
    public String assetDesc;
    public String assetSerialNo;
    public String workId;
    public String branchName;
    public String supplierId;
    public String supplierName;
    public String warrantyId;
    public String invoiceNo;
    public String customerServiceUserId;
    public String customerServiceUser;
    public String debtorName;
    public String caseNo;
    public String caseType;
    public String name;
    public String description;
    public String status;
    public String remarks;
    public String createdBy;
    public String createdDate;
    public String modifiedBy;
    public String modifiedDate;
    public String assetCode;
    public String code;
    public String caseDate;


    public List<JsonAssetCaseMedia> asServiceCaseMedias;

    /**
     * Boxed Boolean that starts true; setVisibility takes a primitive, so that path never stores
     * null, though direct assignment to the public field can.
     */
    public Boolean isVisible = true;

    public void setVisibility(boolean visible) {
        isVisible = visible;
    }
}
