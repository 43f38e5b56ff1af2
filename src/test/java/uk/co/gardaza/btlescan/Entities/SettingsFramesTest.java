/*
 * Round-trips each meter settings frame: every test decodes a 20-byte frame into its fields, then
 * builds the same settings from those fields and expects the identical bytes back. Multi-byte
 * values are low byte first and read unsigned except where a test shows a signed byte. That is why
 * the 32-bit values come back as longs. Decoding the flow-control frame also sets the program
 * count held in the shared PROGRAM_NUMBER_ADAPTER, so each test resets it afterwards.
 */
package uk.co.gardaza.btlescan.Entities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Each settings frame read from the meter, and the same frame as the app writes it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFramesTest {
    /**
     * 0xFFFFFFFF, the largest unsigned 32-bit value, which does not fit an int.
     */
    private static final long MAX_32 = 4294967295L;

    /**
     * Pads the given bytes with zeros to the 20-byte frame length.
     */
    private static byte[] frame(int... bytes) {
        byte[] frame = new byte[20];
        for (int i = 0; i < bytes.length; i++)
            frame[i] = (byte) bytes[i];
        return frame;
    }

    @After
    public void restoreProgramCount() {
        // Puts the count back so a value decoded in one test cannot carry into another.
        NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.setMAX_PROGRAMS(15);
    }

    @Test
    public void flowControlLimitsAreUnsignedWithOperationAndAlertBitsAndTheMeterGivesItsProgramCount() {
        // Bytes 1-2, 3-4 and 9-10 give 300, 600 and 600. Byte 11 carries an operation in its low
        // seven bits and an alert flag in bit 7 (0x7F: 127 off, 0x81 at byte 18: 1 on). Bytes
        // 12-15 are 0x0007A120 = 500000, and byte 19 is the program count.
        byte[] raw = frame(-114, 0x2C, 1, 0x58, 2, 0xFF, 0xFF, 0xFF, 0xFF, 0x58, 2, 0x7F, 0x20, 0xA1, 7, 0, 0x2C, 1, 0x81, 20);
        NiskoDeviceFlowControlSettings read = new NiskoDeviceFlowControlSettings(raw);
        assertEquals(300, read.getOpenNoAlertTime());
        assertEquals(600, read.getCloseFlowTime());
        assertEquals(MAX_32, read.getMinFlow());
        assertEquals(600, read.getMinFlowDelay());
        assertEquals(127, read.getOnMinFlowOperation());
        assertFalse(read.isAlertEnableForMinFlow());
        assertEquals(500000, read.getMaxFlow());
        assertEquals(300, read.getMaxFlowDelay());
        assertEquals(1, read.getOnMaxFlowOperation());
        assertTrue(read.isAlertEnableForMaxFlow());
        assertEquals(20, NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_PROGRAMS());
        // A frame whose first byte is 14 rather than -114 leaves the count at 20, although its
        // byte 19 holds 4.
        new NiskoDeviceFlowControlSettings(frame(14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4));
        assertEquals(20, NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_PROGRAMS());

        // The built frame carries zero in byte 19, so the count is cleared before comparing.
        raw[19] = 0;
        assertArrayEquals(raw, new NiskoDeviceFlowControlSettings(-114, (short) 300, (short) 600, MAX_32, (short) 600,
                (short) 127, false, 500000, (short) 300, (short) 1, true).getRawData());
    }

    @Test
    public void generalSettingsPackUnitsAndPulsesInNibblesAndDirectionWithLowDisplayInOneByte() {
        // Byte 2 (0x34) holds flow units 3 in its high nibble and count units 4 in its low nibble.
        // Byte 3 (0x87) holds pulse 1 (7) low and pulse 2 (8) high. Byte 6 is 9: count direction 1
        // in bit 0 plus low display 4 shifted left one bit. Bytes 7-10 form a 32-bit value but
        // 11-12 only 16 bits, hence 65535.
        byte[] raw = frame(-124, 5, 0x34, 0x87, 0x2C, 1, 9, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x41, 0x81, 200, 250, 5, 1, 3);
        NiskoDeviceGeneralSettings read = new NiskoDeviceGeneralSettings(raw);
        assertEquals(5, read.getFactor());
        assertEquals(3, read.getFlowUnits());
        assertEquals(4, read.getCountUnits());
        assertEquals(7, read.getPulse1());
        assertEquals(8, read.getPulse2());
        assertEquals(300, read.getPulseWidth());
        assertEquals(1, read.getCountDir());
        assertEquals(4, read.getLowDisplay());
        assertEquals(MAX_32, read.getCw());
        assertEquals(65535, read.getCcw());
        assertEquals(0x8141, read.getMeterStatus());
        assertEquals(200, read.getDeltaMeasure());
        assertEquals(250, read.getLogInterval());
        assertEquals(5, read.getSoftVerH());
        assertEquals(1, read.getSoftVerL());
        assertEquals(3, read.getHWVER());

        assertArrayEquals(raw, new NiskoDeviceGeneralSettings(-124, 5, 4, 3, 7, 8, 300, 1, 4, MAX_32, 65535, 0x8141,
                200, 250, 5, 1, 3).getRawData());
    }

    @Test
    public void deviceParamsCarryAnUnsignedBaseGearSignedGearsAndUnsignedFlows() {
        // Gears are single signed bytes (0x81 is -127), while the base gear and the flows are
        // unsigned 32-bit; flow 2's bytes 1,2,3,4 read as 0x04030201.
        byte[] raw = frame(0x83, 0xFF, 0xFF, 0xFF, 0xFF, 0x81, 0x7F, 0, 0xFF, 0xFF, 0xFF, 0xFF, 1, 2, 3, 4);
        NiskoDeviceSettingsParams read = new NiskoDeviceSettingsParams(raw);
        assertEquals(MAX_32, read.getBasegear());
        assertEquals(-127, read.getGear1());
        assertEquals(127, read.getGear2());
        assertEquals(0, read.getGear3());
        assertEquals(MAX_32, read.getFlow1());
        assertEquals(0x04030201, read.getFlow2());
        assertEquals(0, read.getFlow3());

        assertArrayEquals(raw, new NiskoDeviceSettingsParams(MAX_32, -127, 127, 0, MAX_32, 0x04030201, 0).getmRawData());
    }

    @Test
    public void alertConfigurationReadsCountsUnsignedAndWritesThemBackInPlace() {
        // Bytes 3-4 (F4,01) give 500, the single bytes 200 to 203 read unsigned above the signed
        // byte range, and the mask bytes 0x34,0x12 give 0x1234.
        byte[] raw = frame(-123, 0xFF, 0xFF, 0xF4, 1, 200, 250, 0xFF, 0xFF, 0xFF, 0xFF, 201, 202, 203, 0x20, 0xA1, 7, 0, 0x34, 0x12);
        NiskoDeviceAlertConfig read = new NiskoDeviceAlertConfig(raw);
        assertEquals(-123, read.getOpcode());
        assertEquals(65535, read.getReset_error_flags());
        assertEquals(500, read.getBack_flow_threshold());
        assertEquals(200, read.getLeak_search_time());
        assertEquals(250, read.getReset_alert_time());
        assertEquals(MAX_32, read.getMax_flow_rate());
        assertEquals(201, read.getMax_flow_rate_delay());
        assertEquals(202, read.getTilt_delay());
        assertEquals(203, read.getShock_tresh());
        assertEquals(500000, read.getQmin());
        assertEquals(0x1234, read.getMask_alert());

        assertArrayEquals(raw, new NiskoDeviceAlertConfig(-123, 65535, 500, 200, 250, MAX_32, 201, 202, 203, 500000,
                0x1234).getmRawData());
    }

    @Test
    public void aCalibrationFrameCarriesItsReferenceFlowUnsignedLowByteFirst() {
        // 3000000000 is 0xB2D05E00, beyond int range, so it is passed as a long and written as
        // 00,5E,D0,B2.
        byte[] frame = new NiskoDeviceCalibConfig((short) -109, 3000000000L, 5, 3, 40).getRawData();
        assertArrayEquals(new byte[]{-109, 0x00, 0x5E, (byte) 0xD0, (byte) 0xB2, 5, 3, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, frame);
        NiskoDeviceCalibConfig read = new NiskoDeviceCalibConfig(frame);
        assertEquals(3000000000L, read.getRefFlow());
        assertEquals(5, read.getIndex());
        assertEquals(3, read.getDelta());
        assertEquals(40, read.getMode());
    }

    @Test
    public void aCalibrationIndexAndDeltaAbove127ReadBackUnsignedAndAreSentAgainUnchanged() {
        // The answer frame's opcode is 19, while the frame sent uses -109, that is 0x93: 19 with
        // bit 7 set.
        byte[] answer = frame(19, 0x48, 0xEE, 0, 0, 200, 250, 1);
        NiskoDeviceCalibConfig read = new NiskoDeviceCalibConfig(answer);
        assertEquals(200, read.getIndex());
        assertEquals(250, read.getDelta());
        // Index 200 and delta 250 must pass through the getters without turning negative.
        byte[] sent = new NiskoDeviceCalibConfig((short) -109, read.getRefFlow(), read.getIndex(), read.getDelta(), read.getMode()).getRawData();
        assertArrayEquals(frame(-109, 0x48, 0xEE, 0, 0, 200, 250, 1), sent);
    }

    @Test
    public void bleParametersCarryThePasswordAndAHebrewNameAndAnUnsetNameReadsEmpty() {
        NiskoDeviceBLEParams params = new NiskoDeviceBLEParams();
        params.setName(" גן ");
        params.setPassword(4321);
        byte[] frame = params.DataToRaw();
        // Bytes 1-2 (0xCC,0x0C) give the beacon interval 3276, byte 6 the reset interval 240, and
        // bytes 7-8 the password 4321 = 0x10E1. From byte 9 comes the name, one byte per Hebrew
        // letter, with the surrounding spaces dropped and zeros after.
        assertArrayEquals(new byte[]{-122, (byte) 0xCC, 0x0C, 6, 5, 3, (byte) 240, (byte) 0xE1, 0x10, (byte) 0xE2, (byte) 0xEF,
                0, 0, 0, 0, 0, 0, 0, 0, 0}, frame);
        NiskoDeviceBLEParams read = new NiskoDeviceBLEParams(frame);
        assertEquals(4321, read.getPassword());
        assertEquals("גן", read.getName());
        assertEquals(3276, read.getBeaconInterval());
        assertEquals(240, read.getResetInterval());

        byte[] fresh = new byte[20];
        fresh[0] = 6;
        // Bytes 7-19 are all 0xFF: the password reads 65535 and a name of 0xFF bytes reads empty.
        Arrays.fill(fresh, 7, 20, (byte) 0xFF);
        read = new NiskoDeviceBLEParams(fresh);
        assertEquals(65535, read.getPassword());
        assertEquals("", read.getName());
    }

    @Test
    public void aMeterNameLongerThanTheFrameIsCutToItsElevenBytes() {
        NiskoDeviceBLEParams params = new NiskoDeviceBLEParams();
        params.setName("Garden valve north");
        // The name runs from byte 9 to the end of the frame, eleven bytes, so longer names are
        // cut.
        assertEquals("Garden valv", new NiskoDeviceBLEParams(params.DataToRaw()).getName());
    }
}
