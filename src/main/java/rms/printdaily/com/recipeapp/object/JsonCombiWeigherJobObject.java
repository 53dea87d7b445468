/*
 * A job record combining weighing settings (target package weight, sorter and checker counts,
 * weight limits, tolerance), running statistics (item and box weights, box times and counts),
 * network endpoints for one device and two printers, and many plc2 integer addresses laid out per
 * station. Its child lists hold queue items, sorters, boxes and orphan queue items.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonCombiWeigherJobObject {
    public String id;
    public String branchId;
    public String branchName;
    public String jobNo;
    public String hardwareId;
    public String hardwareName;
    public String productId;
    public String productName;

    /**
     * These settings fields match JsonCombiWeigherSettingObject by name and type, except
     * limitItemQuantityPerPackage, which is a boxed Boolean here and a primitive there.
     */
    public double targetPackageWeight;

    public int sorterCount;
    public int checkerCount;

    public double noOfItemPerPackage;

    public String uomId;
    public String uomName ;

    public double productWeightMin;
    public double productWeightMax;

    public double wastageTolerancePercent;

    public double avgItemNettWeight;
    public double minItemNettWeight;
    public double maxItemNettWeight;

    public double avgBoxNettWeight;
    public double minBoxNettWeight;
    public double maxBoxNettWeight;

    public double averageBoxTime;
    public double totalBoxTime;
    public int totalBoxCount;

    public int totalItemCount;

    /**
     * One device endpoint followed by two printer endpoints; each port is an int that reads 0 when
     * unset.
     */
    public String ipAddress;
    public int port;

    public String printerIpAddress1;
    public int printerPort1;

    public String printerIpAddress2;
    public int printerPort2;

    public String printerLabelTemplate1;
    public String printerLabelTemplate2;

    /**
     * Addresses are plain ints, so an unset one reads 0 rather than null.
     */
    public int plcScanWeightAddr;
    public int plcItemCountAddr;

    public int initialOffset;

    public double wrappingWeightDeduction;

    /**
     * Boxed Boolean, so unlike the setting object's primitive it can be null when absent.
     */
    public Boolean limitItemQuantityPerPackage;

    public String plc2_IpAddress;
    public int plc2_Port;

    /**
     * Stations 1 to 10 each get a plc2_Addr_StationN_Full int and a plc2_StationN_IsOrphanStation
     * boolean in alternating pairs; these are separate fields, so code handling a station by
     * number must name each one.
     */
    public int plc2_Addr_Station1_Full;

    public boolean plc2_Station1_IsOrphanStation;

    public int plc2_Addr_Station2_Full;

    public boolean plc2_Station2_IsOrphanStation;

    public int plc2_Addr_Station3_Full;

    public boolean plc2_Station3_IsOrphanStation;

    public int plc2_Addr_Station4_Full;

    public boolean plc2_Station4_IsOrphanStation;

    public int plc2_Addr_Station5_Full;

    public boolean plc2_Station5_IsOrphanStation;

    public int plc2_Addr_Station6_Full;

    public boolean plc2_Station6_IsOrphanStation;

    public int plc2_Addr_Station7_Full;

    public boolean plc2_Station7_IsOrphanStation;

    public int plc2_Addr_Station8_Full;

    public boolean plc2_Station8_IsOrphanStation;

    public int plc2_Addr_Station9_Full;

    public boolean plc2_Station9_IsOrphanStation;

    public int plc2_Addr_Station10_Full;

    public boolean plc2_Station10_IsOrphanStation;

    public String status;

    public String createdBy;
    public String createdDate;
    public String createdDateText;

    /**
     * These three lists start empty, not null.
     */
    public List<JsonCombiWeigherQueueItemObject> queueItems = new ArrayList<>();
       public  List<JsonCombiWeigherJobSorterObject> sorters = new ArrayList<>();
     public  List<JsonCombiWeigherJobBoxObject> boxes = new ArrayList<>();

    /**
     * Has no initialiser, unlike the three lists above, so it is null until assigned.
     */
    public List<JsonCombiWeigherOrphanItemObject> queueOrphanItems;

    /**
     * Job-level addresses for completing the job and ending production.
     */
    public int plc2_Addr_CompleteJob;
    public int plc2_Addr_EndProduction;

    /**
     * Queue addresses: trigger, new item, slot number and slot count.
     */
    public int plc2_Addr_Queue_Trigger;
    public int plc2_Addr_Queue_NewItem;
    public int plc2_Addr_Queue_SlotNo;
    public int plc2_Addr_Queue_SlotCount;

    /**
     * Addresses for orphan items and the outlet number.
     */
    public int plc2_Addr_Queue_Orphan;
    public int plc2_Addr_Queue_OutletNo;
    /**
     * Each station from 1 to 10 has three ints in the order Out, Out_SlotNo, Reset; station 1 is
     * spread out by blank lines but follows the same pattern.
     */
    public int plc2_Addr_Station1_Out;

    public int plc2_Addr_Station1_Out_SlotNo;

    public int plc2_Addr_Station1_Reset;
    public int plc2_Addr_Station2_Out;
    public int plc2_Addr_Station2_Out_SlotNo;
    public int plc2_Addr_Station2_Reset;
    public int plc2_Addr_Station3_Out;
    public int plc2_Addr_Station3_Out_SlotNo;
    public int plc2_Addr_Station3_Reset;
    public int plc2_Addr_Station4_Out;
    public int plc2_Addr_Station4_Out_SlotNo;
    public int plc2_Addr_Station4_Reset;
    public int plc2_Addr_Station5_Out;
    public int plc2_Addr_Station5_Out_SlotNo;
    public int plc2_Addr_Station5_Reset;

    public int plc2_Addr_Station6_Out;
    public int plc2_Addr_Station6_Out_SlotNo;
    public int plc2_Addr_Station6_Reset;
    public int plc2_Addr_Station7_Out;
    public int plc2_Addr_Station7_Out_SlotNo;
    public int plc2_Addr_Station7_Reset;
    public int plc2_Addr_Station8_Out;
    public int plc2_Addr_Station8_Out_SlotNo;
    public int plc2_Addr_Station8_Reset;
    public int plc2_Addr_Station9_Out;
    public int plc2_Addr_Station9_Out_SlotNo;
    public int plc2_Addr_Station9_Reset;
    public int plc2_Addr_Station10_Out;
    public int plc2_Addr_Station10_Out_SlotNo;
    public int plc2_Addr_Station10_Reset;

}
