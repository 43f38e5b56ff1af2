/*
 * A titled text-entry field: the base class inflates title_edittext and calls loadViews to bind
 * the title and edit views, setParams then sets the title, input type, optional hint and a
 * Checker, and getSelectedValue returns the typed text only when that Checker accepts it.
 */
package uk.co.gardaza.btlescan.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Interfaces.Checker;
import uk.co.gardaza.btlescan.R;

public class EditTextTitled extends LinearLayoutBaseComponent {
    protected TextView textView;
    protected EditText editText;
    /**
     * Stays null until setParams runs, and getSelectedValue calls it directly, so setParams must
     * come before any value is read.
     */
    protected Checker checker;

    public EditTextTitled(Context context) {
        super(context);
    }

    public EditTextTitled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextTitled(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public EditTextTitled(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRs) {
        super(context, attrs, defStyleAttr, defStyleRs);
    }

    @Override
    protected void loadViews() {
        textView = (TextView) this.findViewById(R.id.title_edit_tx);
        editText = (EditText) this.findViewById(R.id.edit_edit_tx);
    }

    @Override
    protected <T> T getSelectedValue() {
        // The text is read again for the return; for example, a Checker that rejects "abc" makes
        // the result the string "0".
        if (checker.check(editText.getText().toString())){
            return (T) editText.getText().toString();
        }else {
            return (T) "0";
        }
    }

    public void setParams(int inputType, String title, String hint, Checker checker){
        this.checker = checker;
        textView.setText(title);
        editText.setInputType(inputType);
        // An empty hint keeps whatever hint the layout sets; the hint must not be null, since
        // isEmpty is called on it.
        if (!hint.isEmpty()){
            editText.setHint(hint);
        }
    }

    @Override
    protected int setLayoutId() {
        return R.layout.title_edittext;
    }
}
