/*
 * Collects one number from the user in a small dialog and hands it on as a double through the base
 * class's triggerAllInterfaces. The caller sets title, hint, units, range and input type with
 * setParams before the view is built, because onCreateView copies those fields into the widgets
 * only once. On OK the text must be non-empty and pass checkInput; it is then parsed, sent on, and
 * the dialog closes. Clear empties the box and Cancel closes without sending anything.
 * onCreateDialog supplies the bare window, and onCreateView supplies the content shown in it.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.Utils;

public class FlowDialog extends DialogFragmentBase implements View.OnClickListener {
    EditText m_FlowNumber;
    private TextView m_FlowProgress;
    /**
     * min and max are only consulted when checkRange is true; otherwise any text that parses is
     * accepted.
     */
    private double min, max;
    private String hint = "";
    private String text = "";
    private boolean checkRange;
    /**
     * Starts as an empty Spanned so the units label can be set even when setParams is never
     * called.
     */
    Spanned units = new SpannableString("");
    private int inputTypeFlag = 4096;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_flow, null);

        setStyle(STYLE_NO_TITLE, 0);

        v.findViewById(R.id.cancel_flow).setOnClickListener(this);
        v.findViewById(R.id.ok_flow).setOnClickListener(this);
        v.findViewById(R.id.clear_flow).setOnClickListener(this);
        m_FlowNumber = (EditText) v.findViewById(R.id.flow_number);
        m_FlowProgress = (TextView) v.findViewById(R.id.flow_progress);
        ((TextView) v.findViewById(R.id.title_dialog_flow)).setText(text);
        ((TextView) v.findViewById(R.id.units)).setText(units);
        m_FlowNumber.setHint(hint);
        m_FlowNumber.setInputType(inputTypeFlag);
        // Mirrors each edit into the progress label, so that label shows the current raw text,
        // including text that later fails validation or is cleared.
        m_FlowNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_FlowProgress.setText(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        return v;
    }

    public void setParams(String title, String hint, Spanned units, double min, double max, boolean checkRange, int inputTypeFlag) {
        this.hint = hint;
        this.text = title;
        this.units = units;
        this.min = min;
        this.max = max;
        this.checkRange = checkRange;
        this.inputTypeFlag = inputTypeFlag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedIstanceState) {
        // The content is an empty full-size RelativeLayout that DialogFragment replaces with the
        // view from onCreateView. The window is white, full width and as tall as its content, and
        // is shifted 20 px on both axes from its gravity origin.
        RelativeLayout relLayout = new RelativeLayout(getActivity());
        relLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relLayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow()
                .setLayout(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.y = 20;
        wmlp.x = 20;
        dialog.getWindow().setAttributes(wmlp);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok_flow) {
            // The empty-text check runs first, so an empty box neither clears itself nor shows the
            // range hint; it just keeps the dialog open.
            if (m_FlowNumber.getText().length() > 0 && checkInput()) {
                triggerAllInterfaces(Utils.ParseDouble(String.valueOf(m_FlowNumber.getText()), 0.0));
                dismiss();
            }
        } else if (v.getId() == R.id.clear_flow) {
            m_FlowNumber.setText("");
        } else if (v.getId() == R.id.cancel_flow) {
            dismiss();
        }
    }

    /**
     * Returns true when the text parses as a double and, with checkRange on, lies within min and
     * max inclusive. Example: with min 0.0, max 50.0 and input 60, result becomes false, the box
     * is cleared and the hint shows the range text with '-' replaced by 0.0 and '+' by 50.0. Text
     * that does not parse, such as a lone '.', goes to the catch and returns false, leaving both
     * text and hint unchanged.
     */
    private boolean checkInput() {
        boolean result = true;
        try {
            double val = Double.parseDouble(m_FlowNumber.getText().toString());
            if (checkRange && (val < min || val > max)) result = false;
            if (!result) {
                m_FlowNumber.setText("");
                // the range text uses '-' and '+' as placeholders for min and max
                m_FlowNumber.setHint(Html.fromHtml("<small><small><small>" + getString(R.string.range_between).replace("-", String.valueOf(min)).replace("+", String.valueOf(max)) + "</small></small></small>"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
