/*
 * Checks that getReportByRequestOp turns each failing request code into its own message string:
 * -1, -2, 0 and -127 each map to a different resource.
 */
package uk.co.gardaza.btlescan.Controllers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.gardaza.btlescan.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityControllerTest {

    @Test
    public void eachFailedRequestReportsItsOwnMessage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.msg_pro_imm_w_failed), DeviceActivityController.getReportByRequestOp((byte) -1, context));
        assertEquals(context.getString(R.string.msg_pro_imm_r_failed), DeviceActivityController.getReportByRequestOp((byte) -2, context));
        assertEquals(context.getString(R.string.msg_comm_failed), DeviceActivityController.getReportByRequestOp((byte) 0, context));
        assertEquals(context.getString(R.string.failed_to_write_rtc), DeviceActivityController.getReportByRequestOp((byte) -127, context));
        // A code with no failure message gives an empty string rather than null.
        assertEquals("", DeviceActivityController.getReportByRequestOp((byte) 12, context));
    }
}
