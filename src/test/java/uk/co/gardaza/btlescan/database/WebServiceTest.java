/*
 * Runs WebService calls against a local AccountService and checks both the JSON envelope the
 * service records and the decoded replies. startService clears the service's accounts and requests
 * so each test sees only its own. The second test sends markup and quote characters through login
 * to show they survive encoding both ways.
 */
package uk.co.gardaza.btlescan.database;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.gardaza.btlescan.enums.ServiceMethod;
import uk.co.gardaza.btlescan.host.AccountService;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private AccountService service;

    @Before
    public void startService() throws Exception {
        service = AccountService.start();
        service.accounts.clear();
        service.requests.clear();
    }

    @Test
    public void aMeterPasswordInsertedComesBackWhenForgotten() throws Exception {
        // The third argument is the text a login returns as BodyResponse, as the second test
        // shows.
        service.add("user@example.com", "secret", "");
        new WebService(ServiceMethod.InsertMeterPassword).insertMeterPassword("user@example.com", "1234", "4321");
        WebService forgot = new WebService(ServiceMethod.ForgotMyMeterPassword);
        forgot.forgotMyMeterPassword("user@example.com", "1234");

        // Index 0 is the insert request, since it is sent before the forgot-password call.
        // OperationInput is itself a JSON string inside the envelope, compared exactly, key order
        // included.
        JSONObject request = service.requests.get(0);
        assertEquals("NBLE", request.getString("RequestedService"));
        assertEquals("InsertMeterPassword", request.getString("RequestedOperation"));
        assertEquals("{\"email\":\"user@example.com\",\"ID\":\"1234\",\"password\":\"4321\"}", request.getString("OperationInput"));
        assertEquals("Success", forgot.decodeResponse().getString("Status"));
        // The forgotten-password reply returns the meter password stored by the insert, "4321",
        // for the same email and ID.
        assertEquals("4321", forgot.decodeResponse().getString("BodyResponse"));
    }

    @Test
    public void markupInTheValuesCrossesTheEnvelopeBothWays() throws Exception {
        service.add("a&b@example.com", "<p&ss>\"'", "3,31/12/2099 23:59");
        WebService login = new WebService(ServiceMethod.Login);
        login.login("a&b@example.com", "<p&ss>\"'");

        assertEquals("Success", login.decodeResponse().getString("Status"));
        assertEquals("3,31/12/2099 23:59", login.decodeResponse().getString("BodyResponse"));
    }
}
