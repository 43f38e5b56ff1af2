/*
 * Lets the user pick a signed whole number on a SeekBar and sends it to registered communicators
 * when Set is pressed. setParams must run before the view is created, since onCreateView reads the
 * range, offset, title and label text from the fields it fills. The bar runs from 0 to maxSteps,
 * and every shown or sent value is the bar position minus offset. displayText renders that value
 * as the bar moves.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import uk.co.gardaza.btlescan.R;

public class CycleDialog extends DialogFragmentBase implements View.OnClickListener {

    Button m_Cancel;
    Button m_Set;
    SeekBar m_CycleNumber;
    private TextView mCycleTitle;
    /**
     * Label parts; replaceInPrefix, when non-empty, is a token inside prefix that is swapped for
     * the value.
     */
    private String prefix = "";
    private String replaceInPrefix = "";
    private String suffix = "";
    /**
     * Subtracted from the bar position to get the shown and sent value, which lets the range start
     * below zero.
     */
    private int offset = 0;
    private int maxSteps = 0;
    private int progress = 0;
    private String title = "";
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_cycle, null);
        setStyle(STYLE_NO_TITLE, 0);

        this.m_Cancel = (Button)rootView.findViewById(R.id.cancel_cycle);
        this.m_Set = (Button)rootView.findViewById(R.id.ok_cycle);
        this.m_CycleNumber = (SeekBar)rootView.findViewById(R.id.sbCycle);
        this.mCycleTitle = (TextView) rootView.findViewById(R.id.cycle_progress);

        m_Cancel.setOnClickListener(this);
        m_Set.setOnClickListener(this);

        m_CycleNumber.setMax(maxSteps);

        TextView titleTV = (TextView) rootView.findViewById(R.id.title_dialog_cycle);
        titleTV.setText(title);

        // Starts at maxSteps/2 - offset, so the shown value is maxSteps/2 - 2*offset. With steps
        // 20 and offset 0 the bar sits at 10 showing 10; with offset 5 it sits at 5 showing 0.
        m_CycleNumber.setProgress((maxSteps/2) - offset);
        displayText(m_CycleNumber.getProgress());

        m_CycleNumber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                displayText(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return rootView;
    }

    private void displayText(int progress) {
        if(replaceInPrefix.isEmpty()){
            // With no token the value is inserted between prefix and suffix, e.g. prefix "Cycle ",
            // position 7, offset 2 and suffix " days" give "Cycle 5 days".
            mCycleTitle.setText(prefix + (progress - offset) +suffix);
        }else{
            // Every occurrence of the token is replaced, e.g. prefix "Every # min" with token "#"
            // and value 3 becomes "Every 3 min" before the suffix is added.
            mCycleTitle.setText(prefix.replace(replaceInPrefix, ""+(progress - offset)).toString()+suffix);
        }
    }

    /**
     * Only stores values; calling it after the view is created does not update the bar or label.
     */
    public void setParams(String title, String prefix, String replace, String suffix, int offset, int steps){
        this.prefix = prefix;
        this.replaceInPrefix = replace;
        this.suffix = suffix;
        this.offset = offset;
        this.maxSteps = steps;
        this.title = title;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout rootView = new RelativeLayout(getActivity());
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        param.copyFrom(dialog.getWindow().getAttributes());
        // Moves the window 20 pixels along both axes; unlike ChangePasswordDialog, this dialog
        // stays cancelable.
        param.y = 20;
        param.x = 20;
        dialog.getWindow().setAttributes(param);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ok_cycle){
            // Sends the shown value as an Integer, then closes the dialog.
            triggerAllInterfaces((this.m_CycleNumber.getProgress() - offset));

            dismiss();
        }else if(v.getId() == R.id.clear_cycle){
            // Resets the bar to the same starting position that onCreateView uses.
            this.m_CycleNumber.setProgress(maxSteps/2 - offset);
        }else if(v.getId() == R.id.cancel_cycle){
            dismiss();
        }
    }

    public interface Communicator{
        void onCycleDialodMessage(String message);
    }
}
