package uk.co.gardaza.btlescan.Entities;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceBLEParams {
    private byte[] rawData;

    private short opcode;
    private int beaconInterval;
    private short connectTimeout;
    private short beaconUpdateInterval;
    private short tries;
    private short resetInterval;
    private int password;
    private String name = "";

    public NiskoDeviceBLEParams() {
        beaconInterval = 3276;
        connectTimeout = 6;
        tries = 3;
        resetInterval = 240;
        beaconUpdateInterval = 5;
        rawData = DataToRaw();
    }

    public NiskoDeviceBLEParams(byte[] rawData) {
        this.rawData = rawData;
        RawToData();
    }

    private void RawToData() {


        opcode = rawData[0];
        beaconInterval = Utils.bytes2UIntBackWard(rawData[1], rawData[2]);
        connectTimeout = (short) Utils.byteToUnsignedInt(rawData[3]);
        beaconUpdateInterval = (short) Utils.byteToUnsignedInt(rawData[4]);
        tries = (short) Utils.byteToUnsignedInt(rawData[5]);
        resetInterval = (short) Utils.byteToUnsignedInt(rawData[6]);
        password = Utils.bytes2UIntBackWard(rawData[7], rawData[8]);
        name = "";
        // No name is stored when the first three name bytes are all 0xff or 0x00
        if (rawData[9] == (byte) 0xff || rawData[9] == (byte) 0x00)
            if (rawData[10] == (byte) 0xff || rawData[10] == (byte) 0x00)
                if (rawData[11] == (byte) 0xff || rawData[11] == (byte) 0x00)
                    return;
        try {
            name = new String(Arrays.copyOfRange(rawData, 9, rawData.length), "ISO-8859-8").replace('\u0000', (char) 0x20).trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public byte[] DataToRaw() {
        byte[] toReturn = new byte[20];
        toReturn[0] = NiskoDeviceBLEProtocol.BLE_COMM_WRITE_op;

        toReturn[1] = (byte) beaconInterval;
        toReturn[2] = (byte) (beaconInterval >> 8);
        toReturn[3] = (byte) connectTimeout;
        toReturn[4] = (byte) beaconUpdateInterval;
        toReturn[5] = (byte) tries;
        toReturn[6] = (byte) resetInterval;
        toReturn[7] = (byte) password;
        toReturn[8] = (byte) (password >> 8);
        byte[] nameBytes = new byte[10];
        try {
            nameBytes = name.getBytes("ISO-8859-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The frame holds 11 name bytes; a longer name is cut to them.
        int nameLength = Math.min(nameBytes.length, toReturn.length - 9);
        System.arraycopy(nameBytes, 0, toReturn, 9, nameLength);
        if (nameLength + 9 < toReturn.length)
            System.arraycopy(new byte[toReturn.length - 9 - nameLength], 0, toReturn, nameLength + 9,
                    toReturn.length - 9 - nameLength);
        return toReturn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name.trim();
    }

    @Override
    public String toString() {
        return "NiskoDeviceBLEParams{" +
                "rawData=" + Arrays.toString(rawData) +
                ", opcode=" + opcode +
                ", beaconInterval=" + beaconInterval +
                ", connectTimeout=" + connectTimeout +
                ", beaconUpdateInterval=" + beaconUpdateInterval +
                ", tries=" + tries +
                ", resetInterval=" + resetInterval +
                ", password=" + password +
                ", name='" + name + '\'' +
                '}';
    }

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public short getOpcode() {
        return opcode;
    }

    public void setOpcode(short opcode) {
        this.opcode = opcode;
    }

    public int getBeaconInterval() {
        return beaconInterval;
    }

    public void setBeaconInterval(int beaconInterval) {
        this.beaconInterval = beaconInterval;
    }

    public short getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(short connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public short getBeaconUpdateInterval() {
        return beaconUpdateInterval;
    }

    public void setBeaconUpdateInterval(short beaconUpdateInterval) {
        this.beaconUpdateInterval = beaconUpdateInterval;
    }

    public short getTries() {
        return tries;
    }

    public void setTries(short tries) {
        this.tries = tries;
    }

    public short getResetInterval() {
        return resetInterval;
    }

    public void setResetInterval(short resetInterval) {
        this.resetInterval = resetInterval;
    }

    public int getPassword() {
        return password;
    }

    public void setPassword(int password) {
        this.password = password;
    }
}
