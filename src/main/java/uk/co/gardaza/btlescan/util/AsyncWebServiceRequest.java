/*
 * Runs one web-service call off the UI thread. onPre runs with null first, then doInBackground
 * calls the WebService operation chosen by the ServiceMethod, passing positional string params.
 * onPost receives the decoded JSON on the UI thread.
 */
package uk.co.gardaza.btlescan.util;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.gardaza.btlescan.Interfaces.Runner;
import uk.co.gardaza.btlescan.database.WebService;
import uk.co.gardaza.btlescan.enums.ServiceMethod;

public class AsyncWebServiceRequest extends AsyncTask<String, Void, JSONObject> {

    private Runner onPre,onPost;
    private ServiceMethod method;
    public AsyncWebServiceRequest(ServiceMethod method,Runner onPre,Runner onPost)
    {
        super();

        this.onPre=onPre;
        this.onPost=onPost;
        this.method=method;
    }

    @Override
   protected JSONObject doInBackground(String... params) {

        WebService ws = new WebService(this.method);
        try{
            // params must hold as many values as the chosen case reads; for example Registration
            // reads three and ForgotMyPassword reads one. Fewer values throw an index exception.
            switch(this.method)
            {
                case Login: ws.login(params[0], params[1]); break;
                case Registration:ws.register(params[0], params[1], params[2]); break;
                case RenewPassword:ws.renewPassword(params[0],params[1], params[2]); break;
                case ForgotMyPassword:ws.forgotMyPassword(params[0]); break;
                case InsertMeterPassword:ws.insertMeterPassword(params[0],params[1], params[2]); break;
                case ForgotMyMeterPassword:ws.forgotMyMeterPassword(params[0], params[1]); break;
                default: break;
            }
        }catch(JSONException e)
        {
            e.printStackTrace();
        }
            // decodeResponse is still called after a JSONException or for a method the switch does
            // not handle.
            return ws.decodeResponse();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if(onPost!=null)
            onPost.run(result);
    }
    @Override
    protected void onPreExecute() {
        if(onPre!=null)
            onPre.run(null);
    }

    public static String ConvertCodeToError(int error)
    {
        return "";

    }
}
