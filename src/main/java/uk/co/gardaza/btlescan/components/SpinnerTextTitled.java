/*
 * A titled drop-down: the base class inflates title_spinner and loadViews binds the title and the
 * Spinner, SetParams sets the title and fills the Spinner from a list through an ArrayAdapter with
 * the platform's spinner layouts, and getSelectedValue returns the chosen item cast to whatever
 * type the caller expects.
 */
package uk.co.gardaza.btlescan.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import uk.co.gardaza.btlescan.R;

public class SpinnerTextTitled extends LinearLayoutBaseComponent {
    private TextView title;
    private Spinner spinner;

    public SpinnerTextTitled(Context context) {
        super(context);
    }

    public SpinnerTextTitled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerTextTitled(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public SpinnerTextTitled(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRs) {
        super(context, attrs, defStyleAttr, defStyleRs);
    }

    @Override
    protected void loadViews() {
        title = (TextView) this.findViewById(R.id.title_sp_tx_tit);
        spinner = (Spinner) this.findViewById(R.id.spinner_sp_tx_tit);
    }

    /**
     * Each call installs a new adapter, replacing any earlier items; items are shown through their
     * toString text.
     */
    public <T> void SetParams(String title, List<T> arrayList) {
        this.title.setText(title);

        ArrayAdapter<T> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, arrayList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    @Override
    @SuppressWarnings ("unchecked")
    public <T> T getSelectedValue() {
        // Returns null when nothing is selected, as with an empty list; the cast is unchecked, so
        // a wrong T surfaces as a ClassCastException at the caller.
        return (T) spinner.getSelectedItem();
    }

    @Override
    protected int setLayoutId() {
        return R.layout.title_spinner;
    }
}
