/*
 * Binds an in-memory list of device records to rows of the device list layout, one row per record.
 * The list given to the constructor is the adapter's own backing list, so clear and addAll in the
 * updateData methods change it, and getList and exist see the current contents. Rows are recycled
 * through a ViewHolder kept in each row's tag. Which parts of a row are filled depends on whether
 * a ScanActivity was supplied. isMyDevice decides both whether the selection checkbox shows and
 * which list the store hands back on refresh.
 */
package uk.co.gardaza.btlescan.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.ScanActivity;
import uk.co.gardaza.btlescan.containers.ScanDeviceStore;
import uk.co.gardaza.btlescan.util.StatusAlert;
import uk.co.gardaza.btlescan.util.Utils;

public class LEDeviceArrayAdapter extends ArrayAdapter<NiskoDeviceGeneralData> {

    /**
     * Same list object that is handed to the superclass, so changes made through the ArrayAdapter
     * methods show up here too.
     */
    private final List<NiskoDeviceGeneralData> data;
    /**
     * Null when built through the plain Activity constructor; getView uses this to decide whether
     * to fill the activity-dependent fields.
     */
    private final ScanActivity mActivity;
    private final LayoutInflater mInflator;
    private boolean isMyDevice;

    /**
     * Hides the activity's save-filter button as soon as the adapter is built.
     */
    public LEDeviceArrayAdapter(ScanActivity mainActivity, List<NiskoDeviceGeneralData> objects, boolean isMyDevice) {
        super(mainActivity, R.layout.list_item_device, objects);
        data = objects;
        mInflator = mainActivity.getLayoutInflater();
        mActivity = mainActivity;
        mActivity.showSaveFilterButton(false);
        this.isMyDevice = isMyDevice;
    }

    /**
     * Keeps no activity, so rows built by this adapter show only name, ID and update time.
     */
    public LEDeviceArrayAdapter(Activity mainActivity, List<NiskoDeviceGeneralData> objects, boolean isMyDevice) {
        super(mainActivity, R.layout.list_item_device, objects);
        data = objects;
        mInflator = mainActivity.getLayoutInflater();
        this.isMyDevice = isMyDevice;
        mActivity = null;
    }

    @Override
    public NiskoDeviceGeneralData getItem(int position) {

        // A position at or past the end gives null instead of an exception, and getView then
        // returns null for that row.
        if (position < data.size()) {
            return (data.get(position));
        }
        return null;
    }

    /**
     * Returns the live backing list, so callers see and affect the adapter's contents.
     */
    public List<NiskoDeviceGeneralData> getList() {
        return data;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final NiskoDeviceGeneralData bleData = getItem(i);
        if (bleData == null) {
            return null;
        }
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
            viewHolder.tvMeterId = (TextView)view.findViewById(R.id.tvMeterId);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        String deviceName = bleData.getmInternNameDevice();
        viewHolder.deviceName.setText(deviceName);
        viewHolder.tvMeterId.setText(view.getContext().getString(R.string.device_name)+":");
        viewHolder.MeterID.setText(bleData.getPublishName(" "));
        // The update time, taken as milliseconds, is shown with a leading space in the default
        // locale's short date and time style.
        viewHolder.deviceLastUpdated.setText(" " + Utils.getDateInFormat(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT), new Date(bleData.getUpdatedTime())));

        // Without a ScanActivity the checkbox, reading, alert and availability views stay as
        // inflated, or as a recycled row last set them.
        if(mActivity == null){
            return view;
        }

        // INVISIBLE keeps the checkbox's space in the layout so rows line up; otherwise its state
        // follows the activity's selection for this device's getMak value.
        if(isMyDevice){
            viewHolder.filter.setVisibility(View.INVISIBLE);
        }else {
            viewHolder.filter.setChecked(mActivity.isSelected(bleData.getMak()));
            viewHolder.filter.setVisibility(View.VISIBLE);
        }
        viewHolder.MeterReading.setText(" "+String.valueOf(bleData.getFactoredAccumulator()));

        // The alert line shows only when the status list is non-empty; if there is no app context
        // its text keeps whatever it held before, while colour and visibility still change.
        if (bleData.getmMeterStatus().size() != 0) {
            if(App.getContext() != null){
                viewHolder.Alert.setText(App.getContext().getString(R.string.label_alert) + " " + StatusAlert.StatToString(bleData.getmMeterStatus()));
            }
            viewHolder.Alert.setTextColor(Color.RED);
            viewHolder.Alert.setVisibility(View.VISIBLE);
        } else {
            viewHolder.Alert.setVisibility(View.GONE);
        }
        if(isOffline) {
            viewHolder.isAvailable.setText(App.getContext().getString(R.string.not_available));
            viewHolder.isAvailable.setTextColor(Color.RED);
        }else{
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

    /**
     * Membership uses the list's contains, so it depends on the record's equals.
     */
    public boolean exist(NiskoDeviceGeneralData deviceGeneralData){
        return data.contains(deviceGeneralData);
    }

    public void updateData(boolean auto_add)
    {
        // Locking on the adapter keeps the two refresh overloads from interleaving their clear and
        // addAll steps.
        synchronized (this) {
            // Turning off auto-notify stops clear and addAll from each signalling a change; with
            // auto_add false the list is refreshed silently and the caller has to call
            // notifyDataSetChanged itself.
            setNotifyOnChange(false);
            clear();
            // The store returns the list that matches isMyDevice.
            addAll(ScanDeviceStore.getInstance().getDeviceList(isMyDevice));
            if(auto_add){
                notifyDataSetChanged();
            }
        }
    }

    public void updateData(boolean auto_add, List<NiskoDeviceGeneralData> data)
    {
        synchronized (this) {
            setNotifyOnChange(false);
            clear();
            // The given records replace the backing list's contents in their given order.
            addAll(data);
            if(auto_add){
                notifyDataSetChanged();
            }
        }
    }
}
