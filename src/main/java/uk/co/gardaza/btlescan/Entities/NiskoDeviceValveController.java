/*
 * Moves a valve command between a 20-byte frame and public fields: the byte-array constructor
 * decodes at once, while TransformDataToRaw encodes into a new array on demand.
 */
package uk.co.gardaza.btlescan.Entities;

import uk.co.gardaza.btlescan.util.Utils;

/**
 * Valve command layout: byte 0 is the opcode, byte 1 the status, and bytes 2..3 the timeout, low
 * byte first.
 */
public class NiskoDeviceValveController {
    public int opcode = NiskoDeviceBLEProtocol.VALVE_CONTROL_WRITE_op;
    public byte valveStatus;
    public int timeOut;
    public byte[] rawData;

    public NiskoDeviceValveController(){
        // Nothing decodes this zero frame, so opcode keeps its write default and the other fields
        // stay zero.
        this.rawData = new byte[20];
    }

    /**
     * rawData needs at least four bytes.
     */
    public NiskoDeviceValveController(byte[] rawData) {
        this.rawData = rawData;
        TransformRawToData();
    }

    public void TransformRawToData(){
        this.opcode = rawData[0];
        this.valveStatus = rawData[1];
        this.timeOut = Utils.bytes2UIntBackWard(rawData[2], rawData[3]);

    }

    public byte[] TransformDataToRaw(){
        // The rawData field is not updated, bytes 4 to 19 stay zero, and a timeout above 0xFFFF
        // loses its upper bits.
        byte[] bRet = new byte[20];
        bRet[0] = (byte) opcode;
        bRet[1] = valveStatus;
        bRet[2] = (byte) timeOut;
        bRet[3] = (byte) (timeOut >> 8);
        return bRet;
    }

}
