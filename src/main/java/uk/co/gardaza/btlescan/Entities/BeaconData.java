/*
 * Holds the fields of one meter beacon frame. The byte-array constructor only keeps the raw array
 * and parses nothing, so every field stays at its default; the other constructor sets seven
 * reading fields and leaves the frame fields at zero.
 */
package uk.co.gardaza.btlescan.Entities;

public class BeaconData {
  private long meterID;
  private long reading;
  private byte factor;
  private byte units;
  private byte meterType;
  private int flow;
  private int meterStatus;
  private int frameNumber;
  private byte length;
  private int customerID;
  private byte unitType;
  private byte nextRx;
  private byte frameId;
  private byte wifiDataLoggerMultiplier;
  private int[] wifiDataLoggerData = new int[12];
  private byte dataType;

  private byte[] mRawData;

  public BeaconData(byte[] rawData) {
    mRawData = rawData;
  }

  public BeaconData(long meterID, long reading, byte factor, byte units, byte meterType, int flow, int meterStatus) {
    this.meterID = meterID;
    this.reading = reading;
    this.factor = factor;
    this.units = units;
    this.meterType = meterType;
    this.flow = flow;
    this.meterStatus = meterStatus;
  }
}
