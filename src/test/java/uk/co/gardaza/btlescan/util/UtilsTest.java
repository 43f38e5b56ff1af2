/*
 * Checks that Utils.getUnsignedInt reads 0x80, 0xFF as 0x80FF: the bytes count as unsigned, and
 * the first byte is the high one.
 */
package uk.co.gardaza.btlescan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void bytesOf0x80AndAboveCountUnsigned() {
        assertEquals(0x80FF, Utils.getUnsignedInt(new byte[]{(byte) 0x80, (byte) 0xFF}));
    }
}
