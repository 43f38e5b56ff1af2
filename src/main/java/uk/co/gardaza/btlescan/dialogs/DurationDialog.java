/*
 * Lets the user choose a duration in hours and minutes with two NumberPickers. On Set it sends the
 * duration as text to the communicators collected by DialogFragmentBase, then closes; Cancel just
 * closes.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import uk.co.gardaza.btlescan.R;

public class DurationDialog extends DialogFragmentBase implements View.OnClickListener {

    Button m_Cancel;
    Button m_Set;
    NumberPicker m_HourPicker;
    NumberPicker m_MinutPicker;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.duration_dialog, null);
        setStyle(STYLE_NO_TITLE, 0);

        this.m_Cancel = (Button)rootView.findViewById(R.id.CancelButton);
        this.m_Set = (Button)rootView.findViewById(R.id.SetButton);
        m_Cancel.setOnClickListener(this);
        m_Set.setOnClickListener(this);

        m_HourPicker = (NumberPicker) rootView.findViewById(R.id.hourPicker);
        // Hours cover 0–23 and minutes 0–59, so the longest duration that can be picked is 23:59.
        m_HourPicker.setMaxValue(23);
        m_HourPicker.setMinValue(0);
        m_MinutPicker = (NumberPicker) rootView.findViewById(R.id.minutPicker);
        m_MinutPicker.setMaxValue(59);
        m_MinutPicker.setMinValue(0);
        return rootView;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout rootView = new RelativeLayout(getActivity());
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Full width and content height on a white background; DialogFragment replaces this
        // placeholder layout with the view from onCreateView.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.SetButton) {
            // The text is not zero-padded, so 9 hours 5 minutes is sent as "9:5". Receivers must
            // split on the colon rather than assume a fixed width.
            triggerAllInterfaces( m_HourPicker.getValue() + ":"+m_MinutPicker.getValue());

            dismiss();
        }else if(v.getId() == R.id.CancelButton){
            dismiss();
        }
    }


}
