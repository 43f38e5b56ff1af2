/*
 * Collects a full name, email and phone number in a non-cancelable dialog. Once all three pass
 * validation and the device is online, it sends them as a Registration request through
 * AsyncWebServiceRequest. The request takes two Runner callbacks: the first shows a progress
 * dialog, and the second reads the JSON reply, hides that dialog, and then either toasts success
 * and closes the form or shows an alert giving the failure. The progressDialog field is shared by
 * those two callbacks. The alertDialog field holds the last alert built by showProblemInDialog, so
 * each new validation or failure message can dismiss the previous one first.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.json.JSONObject;

import uk.co.gardaza.btlescan.Interfaces.Runner;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.enums.ServiceMethod;
import uk.co.gardaza.btlescan.util.AsyncWebServiceRequest;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.WEBUtils;

public class RegisterDialog extends DialogFragment implements View.OnClickListener {

    /**
     * A public no-argument constructor lets the framework recreate the fragment, for example after
     * a configuration change.
     */
    public RegisterDialog(){

    }
    /**
     * These fields stay null until onCreateView has run; validInput and the request in onClick
     * read their text.
     */
    EditText eFullName, m_Email, m_PoneNumber;
    private Button m_SingUp;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // creating a full-width, non-cancelable dialog
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setGravity(Gravity.CENTER | Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The copied attributes keep the width, height and gravity set just above. Only y changes,
        // which offsets the window 100 pixels vertically from its centred position.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.y = 100;
        dialog.getWindow().setAttributes(wmlp);

        // With both flags off, neither the back key nor a touch outside closes the form. In this
        // class, dismiss is called only after a successful registration.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_register, null);
        setStyle(STYLE_NO_TITLE, 0);
        eFullName = (EditText) view.findViewById(R.id.eFullName);
        m_Email = (EditText) view.findViewById(R.id.eEmail);
        m_PoneNumber = (EditText) view.findViewById(R.id.ePhone);
        m_SingUp = (Button) view.findViewById(R.id.singUp);
        m_SingUp.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.singUp:
                if(validInput())
                {
                    // When isOnline returns false, nothing is sent. Any invalid field has already
                    // stopped the flow before this check.
                    if(WEBUtils.isOnline(getActivity(), true)) {
                        AsyncWebServiceRequest asyncWebServiceRequest = new AsyncWebServiceRequest(ServiceMethod.Registration, new Runner() {
                            @Override
                            public void run(Object s) {
                                // This callback creates and shows the progress dialog, and the
                                // result callback later reads progressDialog to dismiss it, so the
                                // result handler depends on this one having run first.
                                progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setMessage(getString(R.string.registering));
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                        }, new Runner() {
                            @Override
                            public void run(Object s) {
                                JSONObject j = (JSONObject) s;
                                String serverError = "";
                                String msgError = "";
                                String succ = "";
                                // Status is read before Error, so a reply with Status "success"
                                // but no Error key still succeeds. A missing Status key, or a null
                                // reply, leaves succ empty and sets msgError to the generic
                                // failure text.
                                try {
                                    succ = j.get("Status").toString();
                                    serverError = j.get("Error").toString();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    msgError = getString(R.string.oops_operation_failed);
                                }

                                if(progressDialog.isShowing()) progressDialog.dismiss();
                                // The comparison ignores case, so "Success" and "SUCCESS" both
                                // pass. An empty succ always takes the failure branch.
                                if (succ.toLowerCase().equals("success")) {
                                    Toast.makeText(getActivity(), getString(R.string.regis_succ), Toast.LENGTH_SHORT).show();
                                    dismiss();
                                } else {
                                    // For example, with Status "fail" and an Error containing
                                    // "duplicate key", the alert reads the regis_fail text, a
                                    // newline, a space and then the user_already_exist text.
                                    if(serverError.contains("duplicate key"))
                                    {
                                        msgError += " " + getString(R.string.user_already_exist);
                                    }
                                    showProblemInDialog(getString(R.string.regis_fail)+ "\n" + msgError);
                                }
                            }
                        });
                        // The three values are passed to the request in the order email, phone,
                        // full name.
                        asyncWebServiceRequest.execute(m_Email.getText().toString(),m_PoneNumber.getText().toString(),eFullName.getText().toString());

                    }
                }
                break;
        }
    }

    /**
     * Fields are checked in the order email, phone, name. The first one that fails shows its own
     * message and stops the checks, so only one problem is reported per tap.
     */
    private boolean validInput(){
        if(!WEBUtils.validEmail(m_Email.getText().toString())) {
            showProblemInDialog(getString(R.string.mail_invalid));
            return false;
        }
        else if(!validPhoneNumber()){
            return false;
        }
        else {
            return validName();
        }
    }

    /**
     * Any earlier alert is dismissed before a new one is made, so repeated taps do not stack
     * alerts.
     */
    private void showProblemInDialog(String message) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = UIUtils.createSimpleDialog(
                getActivity(),
                getString(android.R.string.dialog_alert_title),
                message,
                android.R.drawable.ic_dialog_alert);
    }

    private boolean validPhoneNumber() {
        // Uses the platform's Patterns.PHONE expression on the whole text, so an empty field
        // fails.
        if (!Patterns.PHONE.matcher(m_PoneNumber.getText().toString()).matches()) {
            showProblemInDialog(getString(R.string.phone_invalid));
            return false;
        } else {
            return true;
        }
    }

    private boolean validName() {
        // Any non-empty text passes, so a single space counts as a name, while an empty field
        // shows name_invalid.
        if(eFullName.getText().toString().length() > 0)
        {
            return true;
        }
        else {
            showProblemInDialog(getString(R.string.name_invalid));
            return false;
        }
    }

}
