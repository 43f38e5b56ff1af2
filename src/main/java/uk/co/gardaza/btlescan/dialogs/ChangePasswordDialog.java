/*
 * Shows a form that asks for email, current password and a new password twice, and submits a
 * RenewPassword request when the form is valid. onClick validates through validLoinUseInput, then
 * starts an AsyncWebServiceRequest with two Runner callbacks. The first puts up a progress dialog;
 * the second reads the JSON reply, hides that dialog and shows an alert with the outcome.
 * onCreateDialog builds the frameless window, while onCreateView supplies the form that fills it.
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
import android.util.Log;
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

public class ChangePasswordDialog extends DialogFragment implements View.OnClickListener {

    EditText m_Email;
    EditText m_Password;
    EditText m_NewPass;
    EditText m_ConfirmPass;
    Button m_Save;
    Button m_Cancle;

    /**
     * Created by the first Runner and dismissed by the second, so both callbacks rely on the same
     * instance.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so a previous result alert is dismissed before the next is shown, leaving at most one
     * on screen.
     */
    private AlertDialog alertDialog;

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.bSave){
            if(validLoinUseInput()){
                try{

                    AsyncWebServiceRequest request = new AsyncWebServiceRequest(ServiceMethod.RenewPassword, new Runner() {
                        @Override
                        public void run(Object object) {
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage(getString(R.string.changing_pass));
                            progressDialog.show();
                        }
                    }, new Runner() {
                        @Override
                        public void run(Object object) {
                            String dialogMessage;
                            String status = "";
                            String body = "";
                            // A missing key, a null reply or a non-JSON object throws here. The
                            // catch shows a generic failure toast, hides the progress dialog and
                            // returns before any alert is built.
                            try {
                                JSONObject response = (JSONObject) object;
                                status = response.get("Status").toString();
                                String error = response.get("Error").toString();
                                body = response.getString("BodyResponse");
                                Log.e(getActivity().toString(), "Error: "+error+", Response:"+status +" body:"+body);
                            } catch (Exception e) {
                                e.printStackTrace();
                                String error = getString(R.string.oops_operation_failed);
                                Toast.makeText(getActivity(), error,Toast.LENGTH_SHORT).show();
                                if(progressDialog.isShowing()){
                                    progressDialog.dismiss();
                                }
                                return;
                            }

                            if(progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }

                            // Success needs Status equal to "success" in any letter case and
                            // BodyResponse exactly "1". For example, "Success" with body "0" gives
                            // the changing-failed message, and any other status gives the generic
                            // failure.
                            if(status.toLowerCase().equals("success")){
                                if(body.equals("1"))
                                    dialogMessage = getString(R.string.changing_pass_success);
                                else
                                    dialogMessage = getString(R.string.changing_pass_failed);
                            }else {
                                dialogMessage = getString(R.string.oops_operation_failed);
                            }

                            if(alertDialog != null)
                                alertDialog.dismiss();

                            alertDialog = UIUtils.createSimpleDialog(getActivity(), getString(android.R.string.dialog_alert_title), dialogMessage, android.R.drawable.ic_dialog_alert);
                        }
                    });

                    // Arguments go in the order new password, email, current password, the same
                    // order as WebService.renewPassword's parameters.
                    request.execute(m_NewPass.getText().toString(), m_Email.getText().toString(), m_Password.getText().toString());
                }catch(NullPointerException e){
                    Toast.makeText(getActivity(), getString(R.string.toast_enter_mail_pass_correct), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }else {
                Toast.makeText(getActivity(), getString(R.string.check_input), Toast.LENGTH_SHORT).show();
            }
        }else if(v.getId() == R.id.bCancle){
            dismiss();
        }
    }

    /**
     * All four fields are trimmed first, so whitespace-only input counts as empty and "abc "
     * confirms "abc". The confirmation needs no separate empty check because it must equal the
     * non-empty new password.
     */
    private boolean validLoinUseInput(){
        String pass = m_Password.getText().toString().trim();
        String email = m_Email.getText().toString().trim();

        String newPass = m_NewPass.getText().toString().trim();
        String confirmPass = m_ConfirmPass.getText().toString().trim();

        // true when all fields are filled and the new passwords match
        return !pass.equals("") && !email.equals("") && !newPass.equals("")&& newPass.equals(confirmPass);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_change_password, null);
        setStyle(STYLE_NO_TITLE, 0);

        this.m_Email = (EditText)rootView.findViewById(R.id.eEmail);
        this.m_Password = (EditText)rootView.findViewById(R.id.ePassword);
        this.m_NewPass= (EditText)rootView.findViewById(R.id.eNewPass);
        this.m_ConfirmPass = (EditText)rootView.findViewById(R.id.eConfirmPass);
        this.m_Save= (Button)rootView.findViewById(R.id.bSave);
        this.m_Cancle= (Button)rootView.findViewById(R.id.bCancle);



        m_Save.setOnClickListener(this);
        m_Cancle.setOnClickListener(this);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The RelativeLayout is a placeholder; DialogFragment replaces the dialog's content with
        // the view from onCreateView once that view exists.
        RelativeLayout rootView = new RelativeLayout(getActivity());
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        param.copyFrom(dialog.getWindow().getAttributes());
        // Offsets the centered window vertically by 100 pixels.
        param.y = 100;
        dialog.getWindow().setAttributes(param);
        // Neither touching outside nor the back key closes the dialog, so the Cancel button is the
        // form's own way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }
}
