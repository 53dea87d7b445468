/*
 * Holds label fields as public Strings with no methods; even the two balance quantities are text,
 * each followed by its own unit field.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonQuickLabelInfo {

	public String grnNo;

	public String grnDate;

	public String poNo;

	public String poDate;

	public String itemCode;

	public String itemDescription;

	public String batchNo;

	public String expiryDate;

	public String serialNo;

	public String jobNo;

	public String jobDate;

	public String balanceQty;

	public String uom1;

	public String balanceQty2;

	public String uom2;

	public String createdDate;
}
