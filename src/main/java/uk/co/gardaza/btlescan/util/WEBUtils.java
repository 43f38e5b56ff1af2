/*
 * Checks network connectivity, optionally showing a no-network dialog, validates email format and
 * uploads a meter password asynchronously. When the JSON reply's status is success, the device
 * with the given MAC in the shared MyDevices instance is marked as no longer needing to be saved.
 */
package uk.co.gardaza.btlescan.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;

import org.json.JSONObject;

import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Interfaces.Runner;
import uk.co.gardaza.btlescan.enums.ServiceMethod;

public class WEBUtils {

    public static boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager)c
                .getSystemService(c.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Offline when there is no active network, or when it exists but is not connected.
        boolean isOnline =ni != null && ni.isConnected() ? true : false;
        Log.e("CONNECTIVITY", "CONNECTIVITY isOnline=" + isOnline + "  "
                + System.currentTimeMillis());
        return isOnline;
    }
    public static boolean isOnline(Activity activity,boolean showdialog){

        boolean isOnline=isOnline(activity);
        // The dialog appears only when requested and offline, and the connectivity result is
        // returned either way.
        if(showdialog && !isOnline){
            UIUtils.createNoNetDialog(activity);
        }
        return isOnline;
    }

    /**
     * Posts the password through AsyncWebServiceRequest, passing email, meterId and password in
     * that order; the callback runs when the request completes.
     */
    public static void UploadMeterPassword(String email, String meterId, String password, final String macToTransferData) {
        Runner runner=new Runner() {
            @Override
            public void run(Object data) {
                JSONObject object=(JSONObject)data;
                String status=null;
                // A missing "Status" key throws and is caught, so the callback returns without
                // touching the device.
                try {
                    status=object.get("Status").toString();


                } catch (Exception e) {
                    e.printStackTrace();
                return;}
                // The comparison ignores case, so "Success" and "SUCCESS" also clear the save
                // flag.
                if( status.toLowerCase().equals("success")){
                    MyDevices.getInstance().getDevice(macToTransferData).setShouldBeSaved(false);
                    Log.e(getClass().getSimpleName(), "Request InsertMeterPassword "+status);
                }

                }
        };
        new AsyncWebServiceRequest(ServiceMethod.InsertMeterPassword,null,runner).execute(email, meterId, password);
    }

    public static boolean validEmail(String email) {
        // Uses matches() rather than find(), so the whole string must be an address, and a
        // trailing space makes it fail.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
