/*
 * Sends one operation to a SOAP web service per call and keeps the reply text for later parsing.
 * Each public operation method builds a JSON header naming the service and the operation set at
 * construction, then adds its own fields as a JSON string under OperationInput. It hands that
 * header to request, which blocks on the HTTP call and stores the reply in result. getResult and
 * decodeResponse only mean something after an operation method has run.
 */
package uk.co.gardaza.btlescan.database;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.gardaza.btlescan.enums.ServiceMethod;

public class WebService {
    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String METHODNAME = "XMLNiskoServices";
    private static final String SOAPACTION = "http://tempuri.org/XMLNiskoServices";
    private static final String URL = "http://services.example/GeneralService/Service.asmx?wsdl";
    /**
     * Sent as RequestedOperation; the enum constructor uses the constant's name, so that name must
     * match the server's spelling.
     */
    private String action;
    /**
     * Starts empty and is only overwritten on a successful call, so after a failure it still holds
     * "" or the previous reply.
     */
    private String result = "";

    public WebService(String action){
        this.action = action;
    }

    public WebService(ServiceMethod method){
        this.action = method.name();
    }

    public void register(String email, String phone, String name) throws JSONException {
        JSONObject header = getJsonHeader();

        JSONObject content = new JSONObject();

        content.put("email", email);
        content.put("phoneNumber", phone);
        content.put("fullName", name);

        // OperationInput holds the inner object's text, so the server gets a JSON string nested
        // inside the header rather than a nested object.
        header.put("OperationInput", content.toString());

        Log.e(this.getClass().toString(), action);

        request(header);
    }


    private JSONObject getJsonHeader() throws JSONException {
        // Every request shares these header fields; only RequestedOperation varies, taken from
        // action.
        JSONObject header = new JSONObject();
        header.put("UserName", "SERVICE_USER_PLACEHOLDER");
        header.put("Password", "SERVICE_PASSWORD_PLACEHOLDER");
        header.put("RequestedService", "NBLE");
        header.put("RequestedOperation", action);

        return header;
    }

    public void insertMeterPassword(String email, String id, String password) throws JSONException {
        JSONObject header = getJsonHeader();

        JSONObject content = new JSONObject();
        content.put("email", email);
        content.put("ID", id);
        content.put("password", password);

        header.put("OperationInput", content.toString());
        Log.e(this.getClass().toString(), action);

        request(header);
    }

    public void forgotMyPassword(String email) throws JSONException {
        JSONObject header = getJsonHeader();
        JSONObject content = new JSONObject();

        content.put("email", email);

        header.put("OperationInput", content.toString());

        request(header);
    }

    public void forgotMyMeterPassword(String email, String id) throws JSONException {

        JSONObject header = getJsonHeader();
        JSONObject content = new JSONObject();

        content.put("email", email);
        content.put("ID", id);

        header.put("OperationInput", content.toString());

        request(header);
    }

    public void renewPassword(String newPassword, String email, String password) throws JSONException {
        JSONObject header = getJsonHeader();
        JSONObject content = new JSONObject();

        content.put("newPassword", newPassword);
        content.put("email", email);
        content.put("password", password);

        header.put("OperationInput", content.toString());

        request(header);
    }

    public void login(String email, String password) throws JSONException {
        JSONObject header = getJsonHeader();
        JSONObject content = new JSONObject();
        content.put("email", email);
        content.put("password", password);

        header.put("OperationInput", content.toString());
        request(header);
    }

    private void request(JSONObject object ){
        // The whole header JSON travels as a single string parameter named "request" of the
        // XMLNiskoServices method.
        SoapObject request = new SoapObject(NAMESPACE, METHODNAME);

        PropertyInfo info = new PropertyInfo();
        info.setName("request");
        info.setValue(object.toString());
        info.setType(String.class);

        request.addProperty(info);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet = true makes ksoap2 serialize the body in the form ASP.NET services expect,
        // including the namespace-qualified parameter.
        envelope.dotNet = true;

        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

        try {
            // call blocks until the server answers, so this path must not run on Android's main
            // thread, which rejects network access.
            androidHttpTransport.call(SOAPACTION, envelope);
            // A non-primitive response makes this cast throw; like transport and parse errors, it
            // falls into the catches below and leaves result unchanged.
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            result = response.toString();

        } catch (XmlPullParserException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject decodeResponse(){


        Log.e(this.getClass().toString(), result);
        try {
            // An empty or non-JSON result, for example after a failed call, raises JSONException,
            // and the method then returns null.
            return new JSONObject(result);
        } catch (NullPointerException | JSONException e) {
            e.printStackTrace();
        }



        return null;
    }

    public String getResult() {
        return result;
    }
}
