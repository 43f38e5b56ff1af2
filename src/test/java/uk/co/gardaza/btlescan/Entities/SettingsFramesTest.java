package uk.co.gardaza.btlescan.Entities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsFramesTest {
    @Test
    public void aCalibrationFrameCarriesItsReferenceFlowUnsignedLowByteFirst() {
        byte[] frame = new NiskoDeviceCalibConfig((short) -109, 3000000000L, 5, 3, 40).getRawData();
        assertArrayEquals(new byte[]{-109, 0x00, 0x5E, (byte) 0xD0, (byte) 0xB2, 5, 3, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, frame);
        NiskoDeviceCalibConfig read = new NiskoDeviceCalibConfig(frame);
        assertEquals(3000000000L, read.getRefFlow());
        assertEquals(5, read.getIndex());
        assertEquals(3, read.getDelta());
        assertEquals(40, read.getMode());
    }

    @Test
    public void bleParametersCarryThePasswordAndAHebrewNameAndAnUnsetNameReadsEmpty() {
        NiskoDeviceBLEParams params = new NiskoDeviceBLEParams();
        params.setName(" גן ");
        params.setPassword(4321);
        byte[] frame = params.DataToRaw();
        assertArrayEquals(new byte[]{-122, (byte) 0xCC, 0x0C, 6, 5, 3, (byte) 240, (byte) 0xE1, 0x10, (byte) 0xE2, (byte) 0xEF,
                0, 0, 0, 0, 0, 0, 0, 0, 0}, frame);
        NiskoDeviceBLEParams read = new NiskoDeviceBLEParams(frame);
        assertEquals(4321, read.getPassword());
        assertEquals("גן", read.getName());
        assertEquals(3276, read.getBeaconInterval());

        byte[] fresh = new byte[20];
        fresh[0] = 6;
        Arrays.fill(fresh, 7, 20, (byte) 0xFF);
        read = new NiskoDeviceBLEParams(fresh);
        assertEquals(65535, read.getPassword());
        assertEquals("", read.getName());
    }
}
