/*
 * Login screen that checks credentials either against the saved user details or through a web
 * service, and then moves on to the scan screen. A saved login is used only when the device is
 * offline and the typed email and password match the stored ones; otherwise an online request is
 * made. Each web request shows a progress dialog before it runs and replaces any earlier alert
 * dialog with its result. It also opens the registration dialog and sends password reset requests.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Arrays;

import org.json.JSONObject;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Interfaces.Runner;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.dialogs.RegisterDialog;
import uk.co.gardaza.btlescan.enums.ServiceMethod;
import uk.co.gardaza.btlescan.util.AsyncWebServiceRequest;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.btlescan.util.WEBUtils;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText edtEmail;
    private EditText edtPassword;


    /**
     * Shared by the login and password reset requests; each closes it when the response arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Held so a new result dialog can close the previous one first.
     */
    private AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtPassword = (EditText) findViewById(R.id.edtPassword);

        // Only the saved email is prefilled; the password field stays empty.
        String[] loginDetails = SharedPreferencesManager.getUserDetails(this);
        edtEmail.setText(loginDetails[0]);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bLogin) {
            if (validLoinUseInput()) {
                Login(edtEmail.getText().toString(), edtPassword.getText().toString());
            } else {
                UIUtils.createSimpleDialog(this, android.R.string.dialog_alert_title, R.string.toast_enter_mail_pass_correct, android.R.drawable.ic_dialog_alert);
            }
        } else if (view.getId() == R.id.labSignUp) {
            FragmentManager fragmentManager = getFragmentManager();
            RegisterDialog dialogFragment = new RegisterDialog();
            dialogFragment.show(fragmentManager, "registerDialog");
        } else if (view.getId() == R.id.labForgotPass) {
            if (WEBUtils.isOnline(this, true)) {
                // The first runner runs before the request and shows the progress dialog; the
                // second gets the JSON response.
                new AsyncWebServiceRequest(ServiceMethod.ForgotMyPassword, new Runner() {
                    @Override
                    public void run(Object object) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setMessage(getString(R.string.msg_recover_pass));
                        progressDialog.show();
                    }
                }, new Runner() {
                    public void run(Object param) {
                        JSONObject response = (JSONObject) param;
                        String status = "", errorMessage = "";
                        // If the response has no Status, status stays empty and the failure
                        // message is shown.
                        try {
                            status = response.get("Status").toString();
                        } catch (Exception ex) {
                            errorMessage = " " + getString(R.string.oops_operation_failed);
                            ex.printStackTrace();
                        }
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        String message = status.toLowerCase().equals("success")
                                ? getString(R.string.pass_recover_check_mail) : getString(R.string.pass_recover_fail);
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        alertDialog = UIUtils.createSimpleDialog(
                                MainActivity.this, getString(android.R.string.dialog_alert_title),
                                message, android.R.drawable.ic_dialog_alert);
                    }
                }).execute(edtEmail.getText().toString());
            }
        }
    }

    /**
     * The saved details array is read by position: 0 email, 1 password, 2 permissions, 3 expiry
     * time.
     */
    private void Login(String username, String password) {
        String[] loginDetails = SharedPreferencesManager.getUserDetails(this);

        // The offline path needs saved email and password, a matching email, a matching password
        // and no network; a match then reuses the saved permissions (default 2) and expiry
        // (default 0).
        if (loginDetails[0].length() > 0 && loginDetails[1].length() > 0
                && loginDetails[0].equals(username) && SharedPreferencesManager.isUserPassword(this, password) &&
                !WEBUtils.isOnline(this)) {
            SaveLoginValuesAndMoveForwardActivity(Utils.ParseInt(loginDetails[2], 2), Utils.ParseLong(loginDetails[3], 0L));
        } else {
            try {
                // With no network and no offline match, login stops here.
                if (!WEBUtils.isOnline(MainActivity.this, true))
                    return;
                new AsyncWebServiceRequest(ServiceMethod.Login, new Runner() {
                    @Override
                    public void run(Object object) {
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setMessage(getString(R.string.logging_in));
                        progressDialog.show();
                    }
                }, new Runner() {
                    public void run(Object param) {
                        JSONObject response = (JSONObject) param;
                        String status = "", bodyResponse = "", errorMessage = "";
                        try {
                            status = response.getString("Status");
                            bodyResponse = response.getString("BodyResponse");
                        } catch (Exception ex) {
                            errorMessage = " " + getString(R.string.oops_operation_failed);
                            ex.printStackTrace();
                        }
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // On success BodyResponse is split on commas: the first field gives the
                        // permissions (default 2) and the second a date whose time becomes the
                        // expiry. A body with no comma gives permissions 2 and an expiry of
                        // Long.MAX_VALUE.
                        if (status.toLowerCase().equals("success")) {
                            String[] valuesForSharedPreferences = bodyResponse.split(",");
                            Log.e("Permissions server", Arrays.toString(valuesForSharedPreferences));
                            if (valuesForSharedPreferences.length > 1)
                                SaveLoginValuesAndMoveForwardActivity(Utils.ParseInt(valuesForSharedPreferences[0].trim(), 2), Utils.getDateBySimpleFormat(valuesForSharedPreferences[1].trim(), 0L).getTime());
                            else
                                SaveLoginValuesAndMoveForwardActivity(2, Long.MAX_VALUE);
                        } else {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                            // errorMessage is filled only when reading the response threw, so it
                            // explains a broken response rather than rejected credentials.
                            String message = getString(R.string.login_failed) + " " + errorMessage;
                            alertDialog = UIUtils.createSimpleDialog(
                                    MainActivity.this, getString(android.R.string.dialog_alert_title),
                                    message, android.R.drawable.ic_dialog_alert);
                        }
                    }
                }).execute(username, password);
            } catch (Exception ex) {
                Toast.makeText(MainActivity.this, getString(R.string.toast_enter_mail_pass_correct), Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
        }
    }

    /**
     * Both fields must contain something other than whitespace.
     */
    private boolean validLoinUseInput() {
        return !edtPassword.getText().toString().trim().equals("") && !edtEmail.getText().toString().trim().equals("");
    }

    private void SaveLoginValuesAndMoveForwardActivity(int permissions, long expireDate) {
        // The controller may adjust the permissions, and the adjusted value is what gets saved
        // with the typed credentials before the scan screen opens.
        permissions = App.niskoDeviceController().updatePermissions(permissions, expireDate);
        SharedPreferencesManager.setUserNamePassword(this, edtEmail.getText().toString(), edtPassword.getText().toString(), permissions, expireDate);
        startActivity(new Intent(MainActivity.this, ScanActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
}
