/*
 * Asks for a meter's numeric password and, through a caution prompt, passes the typed text on with
 * triggerAllInterfaces. A caller can call setPassword before showing to choose the number
 * prefilled in the box; otherwise 65535 appears. The forgotT link opens NameDeviceActivity
 * instead.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.NameDeviceActivity;
import uk.co.gardaza.btlescan.util.CustomRangeInputFilter;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.Utils;

public class LoginMeterDialog extends DialogFragmentBase implements View.OnClickListener {
    private EditText edtPassword;
    /**
     * Default and prefill value. validLoginUseInput overwrites it with each parsed attempt, so
     * after a failed attempt it holds -1 or the rejected number.
     */
    private int password = 65535;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bLogin_meter) {
            if (validLoginUseInput()) {
                // The caution prompt gets a Runnable that sends the box's text as a String, not
                // the parsed int. This dialog dismisses itself right after showing the prompt,
                // without waiting for an answer.
                UIUtils.createCautionDialog(getActivity(), R.string.wanna_change_user_device, android.R.string.yes, android.R.string.no, new Runnable() {
                    @Override
                    public void run() {
                        triggerAllInterfaces(edtPassword.getText().toString());
                    }
                }, null);
                dismiss();
            } else {
                Toast.makeText(getActivity(), getString(R.string.toast_enter_name_pass_correct), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setPassword(int password) {
        this.password = password;
    }

    /**
     * Accepts numbers that Utils.isBetween places between 0 and 9999, or exactly 65535. Examples:
     * '1234' passes, '12345' fails, '65535' passes, and text that does not parse becomes -1 and
     * fails.
     */
    private boolean validLoginUseInput() {
        password = Utils.ParseInt(edtPassword.getText().toString(), -1);
        return Utils.isBetween(0, password, 9999) || password == 65535;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_login_meter, null);
        setStyle(STYLE_NO_TITLE, 0);

        setCancelable(true);

        edtPassword = (EditText) v.findViewById(R.id.edtPassword);
        // The filter is built with bounds 0 and 99999; whether a value is accepted on Login is
        // decided separately by validLoginUseInput.
        edtPassword.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 99999.0)});
        v.findViewById(R.id.bLogin_meter).setOnClickListener(this);

        // Shows the value from setPassword when it was called before the view was built; otherwise
        // 65535.
        edtPassword.setText(String.valueOf(password));


        v.findViewById(R.id.forgotT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NameDeviceActivity.class));
            }
        });
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedIstanceState) {
        // White, centered, full width, shifted 100 px down, and not closed by a tap outside the
        // window.
        RelativeLayout relLayout = new RelativeLayout(getActivity());
        relLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relLayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.y = 100;
        dialog.getWindow().setAttributes(wmlp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }
}
