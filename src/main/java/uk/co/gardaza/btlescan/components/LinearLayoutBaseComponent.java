/*
 * Base for compound views built from a layout resource: every constructor asks the subclass for
 * its layout id, inflates that layout into this LinearLayout and then calls loadViews so the
 * subclass can bind its child views. Subclasses supply the layout, the binding and how the current
 * value is read.
 */
package uk.co.gardaza.btlescan.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public abstract class LinearLayoutBaseComponent extends LinearLayout {
    protected final int layoutId;

    public LinearLayoutBaseComponent(Context context) {
        super(context);
        // setLayoutId and loadViews run during this constructor, before a subclass's field
        // initializers, so they should only return constants and look up views.
        layoutId = setLayoutId();
        init(context);
    }

    public LinearLayoutBaseComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutId = setLayoutId();
        init(context);
    }

    public LinearLayoutBaseComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        layoutId = setLayoutId();
        init(context);
    }

    @TargetApi(21)
    public LinearLayoutBaseComponent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRs) {
        super(context, attrs, defStyleAttr, defStyleRs);
        layoutId = setLayoutId();
        init(context);
    }

    protected void init(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated views as children, so findViewById in
        // loadViews can reach them.
        inflater.inflate(layoutId, this);
        loadViews();
    }

    protected abstract int setLayoutId();

    protected abstract void loadViews();

    protected abstract <T> T getSelectedValue();
}
