/*
 * Stores the network and address settings for one hardware unit: a main IP and port, two
 * addresses, two printers each with IP, port and label template, and a second plc2 connection with
 * its own address map. The plc2 map holds queue, job and orphan addresses plus four addresses for
 * each of ten numbered stations, and a separate orphan-station flag per station. Every numeric
 * field is a primitive int, so any address or port left unset reads as 0 rather than null.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonDigitalHardwareObject {
    public String id;
    public String code;
    public String description;
    public String branchId;
    public String ipAddress;
    public int port;

    public int plcScanWeightAddr;
    public int plcItemCountAddr;

    public String printerIpAddress1;
    public int printerPort1;

    public String printerIpAddress2;
    public int printerPort2;

    public String printerLabelTemplate1;
    public String printerLabelTemplate2;

    public String model;

    public String plc2_IpAddress;
    public int plc2_Port;

    /**
     * The five queue addresses are held separately, and nothing here checks that they differ from
     * one another.
     */
    public int plc2_Addr_Queue_Trigger;
    public int plc2_Addr_Queue_NewItem;
    public int plc2_Addr_Queue_SlotNo;
    public int plc2_Addr_Queue_SlotCount;
    public int plc2_Addr_Queue_OutletNo;

    public int plc2_Addr_CompleteJob;
    public int plc2_Addr_EndProduction;
    public int plc2_Addr_Queue_Orphan;

    /**
     * Stations 1 to 10 repeat the same four fields (Full, Out, Out_SlotNo, Reset) with no array
     * behind them, so adding an eleventh station means adding four address fields and an
     * IsOrphanStation flag by hand.
     */
    public int plc2_Addr_Station1_Full;
    public int plc2_Addr_Station1_Out;
    public int plc2_Addr_Station1_Out_SlotNo;
    public int plc2_Addr_Station1_Reset;

    public int plc2_Addr_Station2_Full;
    public int plc2_Addr_Station2_Out;
    public int plc2_Addr_Station2_Out_SlotNo;
    public int plc2_Addr_Station2_Reset;

    public int plc2_Addr_Station3_Full;
    public int plc2_Addr_Station3_Out;
    public int plc2_Addr_Station3_Out_SlotNo;
    public int plc2_Addr_Station3_Reset;

    public int plc2_Addr_Station4_Full;
    public int plc2_Addr_Station4_Out;
    public int plc2_Addr_Station4_Out_SlotNo;
    public int plc2_Addr_Station4_Reset;

    public int plc2_Addr_Station5_Full;
    public int plc2_Addr_Station5_Out;
    public int plc2_Addr_Station5_Out_SlotNo;
    public int plc2_Addr_Station5_Reset;

    public int plc2_Addr_Station6_Full;
    public int plc2_Addr_Station6_Out;
    public int plc2_Addr_Station6_Out_SlotNo;
    public int plc2_Addr_Station6_Reset;

    public int plc2_Addr_Station7_Full;
    public int plc2_Addr_Station7_Out;
    public int plc2_Addr_Station7_Out_SlotNo;
    public int plc2_Addr_Station7_Reset;

    public int plc2_Addr_Station8_Full;
    public int plc2_Addr_Station8_Out;
    public int plc2_Addr_Station8_Out_SlotNo;
    public int plc2_Addr_Station8_Reset;

    public int plc2_Addr_Station9_Full;
    public int plc2_Addr_Station9_Out;
    public int plc2_Addr_Station9_Out_SlotNo;
    public int plc2_Addr_Station9_Reset;

    public int plc2_Addr_Station10_Full;
    public int plc2_Addr_Station10_Out;
    public int plc2_Addr_Station10_Out_SlotNo;
    public int plc2_Addr_Station10_Reset;

    /**
     * One flag per station, false by default, so no station is an orphan station unless it is set.
     */
    public boolean plc2_Station1_IsOrphanStation;
    public boolean plc2_Station2_IsOrphanStation;
    public boolean plc2_Station3_IsOrphanStation;
    public boolean plc2_Station4_IsOrphanStation;
    public boolean plc2_Station5_IsOrphanStation;
    public boolean plc2_Station6_IsOrphanStation;
    public boolean plc2_Station7_IsOrphanStation;
    public boolean plc2_Station8_IsOrphanStation;
    public boolean plc2_Station9_IsOrphanStation;
    public boolean plc2_Station10_IsOrphanStation;
}
