/*
 * An asset with branch, warranty, supplier, purchase and audit details, plus five child lists:
 * technical documents, properties, sops, maintenance schedules and media. None of the lists has an
 * initialiser, so each is null until assigned.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.List;

public class JsonAssetObject {
    public String id;
    public String branchId;
    public String branchName;
    public String code;
    public String name;
    public String serialNo;
    public String warrantyId;
    public String type;
    public String description;
    public String status;
    public String remarks;
    public String imageLocation;
    public String supplierId;
    public String supplierName;
    public String invoiceNo;
    public String purchaseOrderNo;
    public String warrantyFrom;
    public String warrantyTo;
    public String createdBy;
    public String createdDate;
    public String modifiedBy;
    public String modifiedDate;
    /**
     * The text forms sit beside warrantyFrom and warrantyTo as separate strings; nothing here
     * keeps them in step.
     */
    public String warrantyFromText;
    public String warrantyToText;

    public List<JsonAssetTechnicalDocuments> technicalDocuments;

    public List<JsonAssetProperties> amAssetProperties;

    public List<JsonSopObject> sops;

    public List<JsonAssetMaintenanceSchedules> maintenanceSchedules;

    public List<JsonAssetMedia> assetMedias;

    /**
     * Starts true; setVisibility takes a primitive, so that path never stores null.
     */
    public Boolean isVisible = true;

    public void setVisibility(boolean visible) {
        isVisible = visible;
    }
}
