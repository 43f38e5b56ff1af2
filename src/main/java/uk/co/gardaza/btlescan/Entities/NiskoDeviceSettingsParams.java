/*
 * Holds a device parameter set (a base gear, three gears and three flows) together with its
 * 20-byte frame. Reading goes through the byte-array constructor, which decodes the frame and
 * keeps it as given. Building from values goes through the seven-value constructor, which encodes
 * a new frame under the write opcode. With no setters, the values and the frame stay as they were
 * built.
 */
package uk.co.gardaza.btlescan.Entities;

import android.util.Log;

import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceSettingsParams {
   private long basegear;
   private int gear1,gear2,gear3;
   private long flow1,flow2,flow3;
   /**
    * Frame layout: 0 opcode, 1-4 base gear, 5-7 the three gears, and 8-11, 12-15 and 16-19 the
    * three flows.
    */
   private byte[] mRawData;

   public NiskoDeviceSettingsParams(byte[] rawData, long basegear,int gear1,int gear2,int gear3,long flow1,long flow2,long flow3){
       this.mRawData = rawData;
       this.basegear = basegear;
       this.gear1 = gear1;
       this.gear2 = gear2;
       this.gear3 = gear3;
       this.flow1 = flow1;
       this.flow2 = flow2;
       this.flow3 = flow3;
       // Logs the values at error level on every construction through this constructor.
       Log.e("params created",asString());

   }

    public NiskoDeviceSettingsParams(){
        this.mRawData = new byte[20];
    }

    public NiskoDeviceSettingsParams(byte[] rawData){
       // rawData needs at least 20 bytes; gear bytes widen to int with their sign, so a byte above
       // 0x7F arrives negative, for example 0xFF as -1.
       this(rawData, Utils.convert4ByteToUintBackWard(rawData[1],rawData[2],rawData[3],rawData[4]),
               rawData[5],
               rawData[6],
               rawData[7],
               Utils.convert4ByteToUintBackWard(rawData[8],rawData[9],rawData[10],rawData[11]),
               Utils.convert4ByteToUintBackWard(rawData[12],rawData[13],rawData[14],rawData[15]),
               Utils.convert4ByteToUintBackWard(rawData[16],rawData[17],rawData[18],rawData[19])
               );
    }

    public NiskoDeviceSettingsParams( long basegear,int gear1,int gear2,int gear3,long flow1,long flow2,long flow3) {
       // The chained call stores a zero frame only so that the fields get set; the next line
       // replaces it with the encoded frame.
       this(new byte[20], basegear, gear1, gear2, gear3, flow1, flow2, flow3);
        mRawData = ParamsToRawData(basegear, gear1, gear2, gear3, flow1, flow2, flow3);
    }

    private byte[] ParamsToRawData( long basegear,int gear1,int gear2,int gear3,long flow1,long flow2,long flow3) {
        byte[] bRet = new byte[20];
        bRet[0] = NiskoDeviceBLEProtocol.PARAMS_WRITE_op;
        // Each long is cast to int before it is encoded into four bytes, so only its low 32 bits
        // reach the frame.
        byte[] bVal = Utils.IntToCustomBytes((int) basegear, 4);
        bRet[1] = bVal[0];
        bRet[2] = bVal[1];
        bRet[3] = bVal[2];
        bRet[4] = bVal[3];
        bRet[5] = (byte) gear1;
        bRet[6] = (byte) gear2;
        bRet[7] = (byte) gear3;
        bVal = Utils.IntToCustomBytes((int) flow1, 4);
        bRet[8] = bVal[0];
        bRet[9] = bVal[1];
        bRet[10] = bVal[2];
        bRet[11] = bVal[3];
        bVal = Utils.IntToCustomBytes((int) flow2, 4);
        bRet[12] = bVal[0];
        bRet[13] = bVal[1];
        bRet[14] = bVal[2];
        bRet[15] = bVal[3];
        bVal = Utils.IntToCustomBytes((int) flow3, 4);
        bRet[16] = bVal[0];
        bRet[17] = bVal[1];
        bRet[18] = bVal[2];
        bRet[19] = bVal[3];
        return bRet;
    }

    public byte[] getmRawData() {
        // Returns the stored array itself, not a copy.
        return mRawData;
    }

    public long getBasegear() {
        return basegear;
    }

    public int getGear1() {
        return gear1;
    }

    public int getGear2() {
        return gear2;
    }

    public int getGear3() {
        return gear3;
    }

    public long getFlow1() {
        return flow1;
    }

    public long getFlow2() {
        return flow2;
    }

    public long getFlow3() {
        return flow3;
    }


    public String asString() {
        // Values in constructor order, separated by commas.
        return "" +  basegear +
                "," + gear1 +
                "," + gear2 +
                "," + gear3 +
                "," + flow1 +
                "," + flow2 +
                "," + flow3;
    }
}
