/*
 * Lists recorded operations from an object cursor, one row each, showing a 1-based row number and
 * the underlined start time, duration and quantity. Each row's delete button opens a yes/no
 * dialog. Confirming passes that row's position to the Cleaner given to the constructor and then
 * asks the list to redraw; declining does nothing.
 */
package uk.co.gardaza.btlescan.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Entities.OperationData;
import uk.co.gardaza.btlescan.Interfaces.Cleaner;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.easycursor.objectcursor.EasyObjectCursor;

public class OperationsListAdapter extends SimpleCursorAdapter {
    private LayoutInflater inflate;
    private Cleaner cleaner;

    public OperationsListAdapter(Activity activity, Cursor cursor, Cleaner cleaner)
    {
        // Empty column mapping, because getView fills every row itself.
        super(activity, R.layout.operation_list_item, cursor, new String[0], new int[0], 0);
        inflate = activity.getLayoutInflater();
        this.cleaner = cleaner;
    }

    @Override
    public EasyObjectCursor<OperationData> getCursor() {
        return (EasyObjectCursor<OperationData>) super.getCursor();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        OperationData item = getCursor().getItem(position);
        // There is no view holder here, so recycled rows look up their child views again on every
        // bind.
        if(view == null) {
            view = inflate.inflate(R.layout.operation_list_item, null);
        }
        ((TextView)view.findViewById(R.id.rowId)).setText(String.valueOf(position + 1));
        ((TextView)view.findViewById(R.id.tvStart)).setText(Utils.underLineString(item.getStartTime()));
        ((TextView)view.findViewById(R.id.tvDuration)).setText(Utils.underLineString(item.getDurationToUI()));
        ((TextView)view.findViewById(R.id.tvQuantity)).setText(Utils.underLineString(item.getQuantityToUI()));
        // The listener is replaced on every bind, so a recycled row deletes its current position
        // rather than the one it was first built for.
        view.findViewById(R.id.btnDel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                askForDeletingDialog(position);
            }
        });

        return view;
    }

    /**
     * mContext is the context that CursorAdapter keeps from the constructor.
     */
    private AlertDialog askForDeletingDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.wanna_delete_op))
                .setPositiveButton(mContext.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Removal itself is left to the Cleaner; notifyDataSetChanged only redraws
                        // rows from the cursor as it now stands.
                        cleaner.cleanup(position);
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton(mContext.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    // Declining just closes the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.show();
    }

    @Override
    public long getItemId(int i) { return i;  }
}
