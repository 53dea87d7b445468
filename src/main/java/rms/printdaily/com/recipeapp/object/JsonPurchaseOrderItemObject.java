/*
 * Holds one purchase order line with its received-goods checks (temperature, dates, condition,
 * quality, rejection) as public fields; the constructor and setVisibility are its only behavior.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonPurchaseOrderItemObject {
      public String id;

    public String poItemId;

    public String itemId;

    public String itemDescription;

    public String itemCode;

    public double quantity;

    public double quantityFulfilled;

    public String unitOfMeasurementId;

    public String uomName;

    public String temperature;

    public boolean isRejected;

    public String rejectRemarks;

    public String productionDate;

    public String expiryDate;

    public String packingCondition;

    public String productQuality;

    public String batchNo;

    public String remarks;

    public String photoAttachment;

    /**
     * Text holding a list; the constructor seeds it as an empty JSON array, so a new object does
     * not start with null.
     */
    public String weightJson;

    /**
     * Starts true; setVisibility writes this same field, which callers can also set directly.
     */
    public boolean isVisible = true;


    public JsonPurchaseOrderItemObject(){
        this.weightJson = "[]";
    }

    public void setVisibility(boolean isVisible){
        this.isVisible = isVisible;
    }

}
