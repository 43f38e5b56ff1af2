/*
 * Builds scan records by hand and checks what NiskoDeviceGeneralData reads from them: the ID, the
 * reading, the units, the factor, the flow, the alerts and the status number. It also checks the
 * flow conversions, the offline timeout and the rejection of a device with no name and no record.
 * The frame-type byte that opens each payload decides where the ID comes from and how the rest is
 * laid out, so each case sets a different first byte.
 */
package uk.co.gardaza.btlescan.Entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import uk.co.gardaza.btlescan.util.StatusAlert.StatAlert;

@RunWith(RobolectricTestRunner.class)
public class NiskoDeviceGeneralDataTest {

    /** A scan record: three flag bytes, the name's length, the name, two bytes, then the payload. */
    private static byte[] record(String name, int... payload) {
        // The payload starts at index 4 + name length + 2: for "NBLEW" that is 11, so up to 20
        // payload bytes fit in the 31-byte record.
        byte[] record = new byte[31];
        record[3] = (byte) name.length();
        System.arraycopy(name.getBytes(), 0, record, 4, name.length());
        for (int i = 0; i < payload.length; i++)
            record[4 + name.length() + 2 + i] = (byte) payload[i];
        return record;
    }

    @Test
    public void aMetersOwnFrameGivesItsIdReadingUnitsFactorFlowAndAlerts() {
        NiskoDeviceGeneralData data = new NiskoDeviceGeneralData("C4:4F:33:00:00:01", record("NBLEW",
                0, 0x87, 0xD6, 0x12, 0x00, 0x00, 0x01, 0xE2, 0x40, 0x21, 4, 0, 0x01, 0x2C, 0x41, 0x81));

        // The ID comes from the four bytes after the frame type, low byte first: 0x0012D687 is
        // 1234567.
        assertEquals(1234567, data.getmDeviceID());
        assertEquals(123456, data.getmCWAccumulator());
        assertEquals(12.3456, data.getFactoredAccumulator(), 1e-9);
        assertEquals("m3", data.getCountUnits());
        assertEquals("GPM", data.getFlowUnits());
        // The flow bytes 0x01, 0x2C give 300.
        assertEquals(300, data.getFlow(), 0);
        assertEquals(Arrays.asList(StatAlert.LEAK, StatAlert.OVERFLOW, StatAlert.UNDERFLOW, StatAlert.CLOSE_WITH_FLOW),
                data.getmMeterStatus());
        // The two status bytes 0x41, 0x81 are read low byte first, giving 0x8141. That value sets
        // the four alerts listed above.
        assertEquals(0x8141, data.getStatusNumber());
    }

    @Test
    public void otherFramesAndTheValveTakeTheIdFromTheAddress() {
        NiskoDeviceGeneralData meter = new NiskoDeviceGeneralData("C4:4F:00:01:E2:40", record("NWW",
                -1, 9, 9, 9, 9, 0, 0, 0, 100, 0x11, 4, 0, 0, 0, 1, 0x2C));
        // Frame type -1 takes the ID from the last three address octets: 01:E2:40 is 123456.
        assertEquals(123456, meter.getmDeviceID());
        assertEquals(100, meter.getmCWAccumulator());
        assertEquals(300, meter.getFlow(), 0);
        // The status bytes are left out of this record, so no alert is raised.
        assertEquals(Collections.emptyList(), meter.getmMeterStatus());

        NiskoDeviceGeneralData valve = new NiskoDeviceGeneralData("00:00:00:00:01:00", record("NVV", 0, 9, 9, 9, 9));
        // A valve record takes its ID from the address too: 00:01:00 is 256.
        assertEquals(256, valve.getmDeviceID());
    }

    @Test
    public void frame9ShiftsThePayloadAndItsAlertsWhileTheOthersReadTheIdAndFlowTheirOwnWay() {
        NiskoDeviceGeneralData nine = new NiskoDeviceGeneralData("C4:4F:00:01:E2:40", record("NBLEW",
                9, 0, 0, 0x30, 0x39, 0x21, 6, 0, 0x01, 0x2C, 0, 0, 0x02, 0x01));
        assertEquals(123456, nine.getmDeviceID());
        assertEquals(123.45, nine.getFactoredAccumulator(), 1e-9);
        assertEquals("m3", nine.getCountUnits());
        assertEquals("GPM", nine.getFlowUnits());
        assertEquals(300, nine.getFlow(), 0);
        assertEquals(Arrays.asList(StatAlert.LEAK, StatAlert.OPEN_NOFLOW), nine.getmMeterStatus());
        assertEquals(0x0102, nine.getStatusNumber());
        // Frame 9's flow unit code 2 turns a million meter units into 600, as in the conversion
        // table below.
        assertEquals(600, nine.convertMeterUnitsToFlow(1000000), 1e-9);

        NiskoDeviceGeneralData own = new NiskoDeviceGeneralData("C4:4F:00:01:E2:40", record("NBLEW",
                -2, 0x87, 0xD6, 0x12, 0x00, 0, 0, 0, 100, 0x11, 4, 0, 0, 0, 1, 0x2C, 0x41, 0x81));
        assertEquals(1234567, own.getmDeviceID());
        assertEquals(300, own.getFlow(), 0);
        assertEquals(Collections.emptyList(), own.getmMeterStatus());

        NiskoDeviceGeneralData noFlow = new NiskoDeviceGeneralData("C4:4F:00:01:E2:40", record("NWW",
                32, 9, 9, 9, 9, 0, 0, 0, 100, 0x11, 5, 0, 0, 0, 1, 0x2C));
        assertEquals(123456, noFlow.getmDeviceID());
        assertEquals(0.1, noFlow.getFactoredAccumulator(), 1e-9);
        assertEquals(0, noFlow.getFlow(), 0);
    }

    /** The flow unit code is the high nibble of the advertised units byte; factor code 6 is 10. */
    @Test
    public void flowsConvertToAndFromMeterUnitsByTheAdvertisedFlowUnitCode() {
        int[] codes = {0, 1, 2, 3, 4, 5};
        // Each expected value is what a million meter units gives for flow unit codes 0 to 5. Code
        // 5 converts to 0 both ways, so the reverse check expects 0 for it.
        double[] flowOfAMillion = {36, 36, 600, 10, 10, 0};
        for (int i = 0; i < codes.length; i++) {
            NiskoDeviceGeneralData meter = new NiskoDeviceGeneralData("C4:4F:33:00:00:01", record("NBLEW",
                    0, 1, 0, 0, 0, 0, 0, 0, 0, codes[i] << 4 | 1, 6));
            assertEquals("code " + codes[i], flowOfAMillion[i], meter.convertMeterUnitsToFlow(1000000), 1e-9);
            assertEquals("code " + codes[i], codes[i] == 5 ? 0 : 1000000, meter.convertFlowToMeterUnits(flowOfAMillion[i]));
        }
    }

    /** Factor code n is 10 to the power n - 5, each code its own, in the app's table as in NiskoDevice. */
    @Test
    public void eachFactorCodeIsItsOwnPowerOfTen() {
        byte[] beacon = new byte[25];
        // The beacon needs only the reading at indices 15 to 16 and the factor code at index 18;
        // every other byte stays zero.
        beacon[15] = 0x03; // a reading of 1000
        beacon[16] = (byte) 0xE8;
        for (int code = 1; code <= 8; code++) {
            NiskoDeviceGeneralData meter = new NiskoDeviceGeneralData("C4:4F:33:00:00:01", record("NBLEW",
                    0, 1, 0, 0, 0, 0, 0, 0, 0, 0x11, code));
            assertEquals("code " + code, Math.pow(10, code - 5), meter.getmFactor(), 1e-12);
            beacon[18] = (byte) code;
            // The same factor code must give the same power of ten in NiskoDevice's beacon
            // decoding, so the two factor tables stay in step.
            assertEquals("code " + code, Math.pow(10, code - 5), new NiskoDevice(beacon, "00:00:00:00:01:02").getWaterFlowAfterFactor(), 1e-12);
        }
    }

    @Test
    public void aMeterGoesOfflineOnceItsAdvertisementIs3sOld() {
        NiskoDeviceGeneralData meter = new NiskoDeviceGeneralData("C4:4F:33:00:00:01", record("NBLEW", 0));
        assertFalse(meter.isOffline());
        // A timestamp 3.5 s old is past the 3 s limit, while the freshly built meter still counts
        // as online.
        meter.setUpdatedTime(System.currentTimeMillis() - 3500);
        assertTrue(meter.isOffline());
    }

    @Test
    public void aDeviceWithNoNameAndNoScanRecordIsNoMeter() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:4F:33:00:00:09");
        // A scan result with a null record and no name is rejected rather than parsed.
        assertFalse(NiskoDeviceBLEProtocol.isNiskoDevice(new ScanResult(device, null, -60, 0)));
    }
}
