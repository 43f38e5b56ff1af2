/*
 * Shows device records supplied through an object cursor in rows of the device list layout, with
 * each row filled by a hand-written getView rather than by the column mapping of
 * SimpleCursorAdapter. getItem reads the record at a position straight from the cursor, and
 * getView draws name, ID, checkbox, update time, reading, alert and availability into a row backed
 * by a ViewHolder. A ScanActivity is required here, so the activity-dependent fields are filled
 * for every row.
 */
package uk.co.gardaza.btlescan.adapters;

import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.ScanActivity;
import uk.co.gardaza.btlescan.util.StatusAlert;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.easycursor.objectcursor.EasyObjectCursor;

public class LeDeviceListAdapter extends SimpleCursorAdapter {

    private final ScanActivity mActivity;
    private final LayoutInflater mInflator;
    private boolean isMyDevice;

    public LeDeviceListAdapter(ScanActivity mainActivity, EasyObjectCursor<NiskoDeviceGeneralData> cursor, boolean isMyDevice) {
        // Empty from and to arrays bind no column automatically, and flags 0 register no content
        // observer, since getView fills each row itself.
        super(mainActivity, R.layout.list_item_device, cursor, new String[0], new int[0], 0);
        mInflator = mainActivity.getLayoutInflater();
        mActivity = mainActivity;

        // Hides the save-filter button as soon as the adapter is built.
        mActivity.showSaveFilterButton(false);
        this.isMyDevice = isMyDevice;


    }

    @Override
    public EasyObjectCursor<NiskoDeviceGeneralData> getCursor() {
        return (EasyObjectCursor<NiskoDeviceGeneralData>) super.getCursor();
    }

    @Override
    public NiskoDeviceGeneralData getItem(int position) {
        return getCursor().getItem(position);
    }

    @Override
    public long getItemId(int i) {
        // IDs follow row position, so a record's ID changes when rows before it are added or
        // removed.
        return i;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The record is used without a null check, so the cursor has to supply an item at every
        // position the list asks for.
        final NiskoDeviceGeneralData bleData = getItem(i);

        boolean isOffline = bleData.isOffline();
        final ViewHolder viewHolder;
        // A new row is inflated and its child views looked up once; a recycled row reuses the
        // holder stored in its tag.
        if (view == null) {
            view = mInflator.inflate(R.layout.list_item_device, null);
            viewHolder = new ViewHolder();
            viewHolder.MeterID = (TextView) view.findViewById(R.id.device_meterid);
            viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
            viewHolder.MeterReading = (TextView) view.findViewById(R.id.deviceClass);
            viewHolder.Alert = (TextView) view.findViewById(R.id.alert_scan_list);
            viewHolder.deviceLastUpdated = (TextView) view.findViewById(R.id.device_last_update);
            viewHolder.filter = (CheckBox) view.findViewById(R.id.filter);
            viewHolder.isAvailable = (TextView) view.findViewById(R.id.isAvailable);
            viewHolder.tvMeterId = (TextView) view.findViewById(R.id.tvMeterId);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Recycled rows must show the current item's name too
        String deviceName = bleData.getmInternNameDevice();
        viewHolder.deviceName.setText(deviceName);
        viewHolder.tvMeterId.setText(view.getContext().getString(R.string.device_name)+":");
        viewHolder.MeterID.setText(bleData.getPublishName(" "));

        // INVISIBLE keeps the checkbox's space in the layout; otherwise its checked state follows
        // the activity's selection for this device's getMak value.
        if(isMyDevice){
            viewHolder.filter.setVisibility(View.INVISIBLE);
        }else {
            viewHolder.filter.setChecked(mActivity.isSelected(bleData.getMak()));
            viewHolder.filter.setVisibility(View.VISIBLE);
        }

        // The update time, taken as milliseconds, is shown with a leading space in the default
        // locale's short date and time style.
        viewHolder.deviceLastUpdated.setText(" " + Utils.getDateInFormat(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT), new Date(bleData.getUpdatedTime())));
        viewHolder.MeterReading.setText(" " + String.valueOf(bleData.getFactoredAccumulator()));

        // The alert line shows only for a non-empty status list; with no app context its text
        // keeps the recycled row's old value, though colour and visibility still change.
        if (bleData.getmMeterStatus().size() != 0) {
            if (App.getContext() != null) {
                viewHolder.Alert.setText(App.getContext().getString(R.string.label_alert) + " " + StatusAlert.StatToString(bleData.getmMeterStatus()));
            }
            viewHolder.Alert.setTextColor(Color.RED);
            viewHolder.Alert.setVisibility(View.VISIBLE);
        } else {
            viewHolder.Alert.setVisibility(View.GONE);
        }
        // Offline rows read not available in red; the rest read available in the fixed hex colour.
        if (isOffline) {
            viewHolder.isAvailable.setText(App.getContext().getString(R.string.not_available));
            viewHolder.isAvailable.setTextColor(Color.RED);
        } else {
            viewHolder.isAvailable.setText(App.getContext().getString(R.string.available));
            viewHolder.isAvailable.setTextColor(Color.parseColor("#3AABDC"));
        }
        return view;
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView MeterID;
        TextView deviceName;
        TextView MeterReading;
        TextView Alert;
        TextView deviceLastUpdated;
        CheckBox filter;
        TextView isAvailable;
        TextView tvMeterId;
    }
}
