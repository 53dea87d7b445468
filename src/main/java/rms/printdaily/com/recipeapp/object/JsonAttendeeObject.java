/*
 * Attendee contact record; hasIcImage and hasBankStatement each sit beside the image string they
 * refer to and default to false.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonAttendeeObject {
    public String id;
    public String source;
    public String smsShortCode;
    public String email;
    public String fullName;
    public String phone;
    public String icNumber;
    public String postcode;
    public boolean hasIcImage;
    public String icImage;
    public boolean hasBankStatement;
    public String bankStatementImage;
}
