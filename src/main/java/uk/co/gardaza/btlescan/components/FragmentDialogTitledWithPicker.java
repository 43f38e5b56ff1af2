/*
 * Adds to the titled text field a NumberPicker that steps the numeric value relative to the
 * current text, plus an optional dialog fragment that supplies a new value. The edit view is made
 * non-focusable but clickable, so a tap opens the dialog rather than a keyboard. The dialog
 * reports back through onCommunicate, which writes the text and re-centres the picker. The picker
 * always spans 0..2*limit with its centre at limit, and the value shown for a position is position
 * + currVal - limit.
 */
package uk.co.gardaza.btlescan.components;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import uk.co.gardaza.btlescan.Interfaces.Checker;
import uk.co.gardaza.btlescan.Interfaces.GenericCommunicator;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.dialogs.DialogFragmentBase;
import uk.co.gardaza.btlescan.util.Utils;

public class FragmentDialogTitledWithPicker extends EditTextTitled implements Checker, GenericCommunicator {

    protected NumberPicker picker;
    /**
     * Half-width of the picker range; showSideNumberPicker replaces the default of 20.
     */
    protected int limit = 20;
    private View.OnClickListener editClick;
    /**
     * Base value captured each time the picker is re-centred; a position's offset from the centre
     * is added to it.
     */
    private int currVal;

    public FragmentDialogTitledWithPicker(Context context) {
        super(context);
    }

    public FragmentDialogTitledWithPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentDialogTitledWithPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FragmentDialogTitledWithPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRs) {
        super(context, attrs, defStyleAttr, defStyleRs);
    }

    @Override
    public boolean check(Object o) {
        // Delegates to the Checker given in setParams, so it fails until setParams has run.
        return checker.check(o);
    }

    @Override
    protected void loadViews() {
        super.loadViews();
        picker = (NumberPicker) this.findViewById(R.id.seek_bar_edit_tx);
        editText.setFocusable(false);
        editText.setClickable(true);

    }

    public int getEditTextId(){
        return editText.getId();
    }

    /**
     * With a dialog, this view registers as its communicator so the dialog's result reaches
     * onCommunicate; with null, clicks on the edit view do nothing.
     */
    public void setParams(int inputType, String title, String hint, Checker checker, final DialogFragmentBase dialogFragment){
        super.setParams(inputType, title, hint, checker);
        this.editClick = editClick;
        if (dialogFragment != null){
            dialogFragment.addCommunicator(this);
            editText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The view's context must be an Activity, or this cast throws.
                    dialogFragment.show(((Activity) getContext()).getFragmentManager(), "dialogFragment");
                }
            });
        }else {
            editText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    /**
     * Call after setParams, because initSeekBar reads getSelectedValue, which uses the Checker.
     */
    public void showSideNumberPicker(final int limit) {

        picker.setVisibility(VISIBLE);
        this.limit = limit;
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int value) {
                // With currVal 50 and limit 20, moving the picker to 23 writes "53" into the edit
                // view.
                editText.setText((numberPicker.getValue() + currVal - FragmentDialogTitledWithPicker.this.limit )+ "");
                // Re-centre the picker when it gets close to either end
                if (value + 3 > numberPicker.getMaxValue() || value - 3 < numberPicker.getMinValue() ){
                    // With limit 20, reaching 18 (18 + 3 > 40) or 2 (2 - 3 < 0) re-centres; at 18
                    // the text reads 48, which becomes the new currVal and is shown again at
                    // position 20.
                    initSeekBar();
                }
            }
        });
        initSeekBar();
    }

    private void initSeekBar() {
        // Parses the current text, or "0" when the Checker rejects it, falling back to 0 if
        // parsing fails.
        currVal = Utils.ParseInt(getSelectedValue(),0);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Labels each position with the value choosing it would write, matching the sum
                // used in the change listener.
                return ((value + currVal - limit) + "");
            }
        });
        // Min and max are set before the value, which the picker clamps to them, and the centre
        // position equals limit, so the middle of 0..2*limit shows currVal itself.
        picker.setMinValue(0);
        picker.setMaxValue(2 * limit);
        picker.setValue(limit);
    }

    @Override
    public <T> void onCommunicate(T o) {
        editText.setText(o.toString());
        // Re-centring after setting the text makes currVal pick up the value from the dialog.
        initSeekBar();
    }
}
