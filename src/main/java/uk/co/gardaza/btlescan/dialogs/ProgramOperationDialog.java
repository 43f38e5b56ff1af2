/*
 * Edits one OperationData program entry, setting its start time, duration and quantity through
 * nested pickers. The caller sets title and units with setParams and the entry with setOperation
 * before showing, because onCreateView reads them once to fill the labels. Each picker callback
 * writes into operationData first and then refreshes the matching label from it, so labels show
 * the entry's own UI formatting. OK sends the entry through triggerAllInterfaces only when
 * ProgramOperationsAdapter.isOperationValid accepts it. Otherwise a toast names what is missing
 * and the dialog stays open.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.OperationData;
import uk.co.gardaza.btlescan.Interfaces.GenericCommunicator;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.ProgramOperationsAdapter;
import uk.co.gardaza.btlescan.util.Utils;

public class ProgramOperationDialog extends DialogFragmentBase implements View.OnClickListener {
    private TextView edtQuantity, edtStartTime, edtDuration;

    private String title = "";
    private String units = "";

    /**
     * Root view, kept so onClick has a Context for its toasts.
     */
    private View view;

    /**
     * Starts as a fresh entry. setOperation replaces it with the caller's instance, which this
     * dialog then changes directly without copying, so edits reach that instance even when the
     * user cancels.
     */
    private OperationData operationData = new OperationData();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.operation_program_dialog, null);
        view = v;

        setStyle(STYLE_NO_TITLE, 0);

        edtStartTime = (TextView) v.findViewById(R.id.startTime_op_dialog);
        edtDuration = (TextView) v.findViewById(R.id.duration_op_dialog);
        edtQuantity = (TextView) v.findViewById(R.id.quantity_op_dialog);

        v.findViewById(R.id.btn_starttime).setOnClickListener(this);
        v.findViewById(R.id.btn_duration).setOnClickListener(this);
        v.findViewById(R.id.btn_quantity).setOnClickListener(this);
        v.findViewById(R.id.ok_op_dialog).setOnClickListener(this);
        v.findViewById(R.id.clear_op_dialog).setOnClickListener(this);
        v.findViewById(R.id.cancel_op_dialog).setOnClickListener(this);
        ((TextView) v.findViewById(R.id.units_op_dialog)).setText(App.niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits(units));
        ((TextView) v.findViewById(R.id.title_op_dialog)).setText(title);


        // Labels are filled from the entry's UI getters rather than its raw stored values,
        // matching how the picker callbacks refresh them.
        edtStartTime.setText(operationData.getStartTime());
        edtDuration.setText(operationData.getDurationToUI());
        edtQuantity.setText(String.valueOf(operationData.getQuantityToUI()));

        return v;
    }

    /**
     * units goes through addStyledUnits when the view is built, so a plain string is enough here.
     */
    public void setParams(String title, String units) {
        this.title = title;
        this.units = units;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedIstanceState) {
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
        switch (v.getId()) {
            case R.id.cancel_op_dialog:
                dismiss();
                break;
            case R.id.ok_op_dialog:
                if (ProgramOperationsAdapter.isOperationValid(operationData)) {
                    triggerAllInterfaces(operationData);
                    dismiss();
                } else {
                    // When the entry is invalid, the toast depends on the start time: an empty
                    // start time gives the missing-start message, and anything else gives the
                    // missing stop condition message.
                    if (operationData.getStartTime().isEmpty()) {
                        Toast.makeText(view.getContext(), view.getContext().getString(R.string.msg_program_missing_start), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(view.getContext(), view.getContext().getString(R.string.msg_program_missing_stop_cond), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.clear_op_dialog:
                // Empties the labels and calls cleanup on the entry so that both agree; the dialog
                // stays open.
                edtQuantity.setText("");
                edtStartTime.setText("");
                edtDuration.setText("");
                operationData.cleanup();
                break;
            case R.id.btn_starttime:
                // The picker opens at the current hour and minute in 24-hour mode. The seconds
                // passed to onTimeSet are dropped because TimeToFormat takes only hour and minute.
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                                operationData.setStartTime(Utils.TimeToFormat(hourOfDay, minute));
                                edtStartTime.setText(operationData.getStartTime());
                            }
                        },
                        Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                        Calendar.getInstance().get(Calendar.MINUTE),
                        true
                );
                timePickerDialog.show(getFragmentManager(), "picker");
                break;
            case R.id.btn_duration:
                // DurationDialog reports its result as a message whose string form
                // StringTimeToMinuts converts to minutes before it is stored.
                DurationDialog durationDialog = new DurationDialog();
                durationDialog.addCommunicator(new GenericCommunicator() {
                    @Override
                    public <T> void onCommunicate(T message) {
                        operationData.setDuration(Utils.StringTimeToMinuts(message.toString()));
                        edtDuration.setText(operationData.getDurationToUI());
                    }
                });
                // The duration and quantity dialogs are shown through the activity's
                // FragmentManager as separate fragments, while this dialog stays open beneath
                // them.
                durationDialog.show(getActivity().getFragmentManager(), "numberDialog");
                break;
            case R.id.btn_quantity:
                FlowDialog dialogFlow = new FlowDialog();
                // The upper bound is limitFactoredCount of the device's factor with 2 as second
                // argument. checkRange is true, so FlowDialog refuses values below 0.0 or above
                // that bound, and the input type allows decimals.
                dialogFlow.setParams("", getString(R.string.fill_max_quantity), App.niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits(""), 0.0, NiskoDeviceBLEProtocol.limitFactoredCount(App.niskoDeviceController().getNiskoDeviceGeneralData().getmFactor(), 2), true, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                dialogFlow.addCommunicator(new GenericCommunicator() {
                    @Override
                    public <T> void onCommunicate(T message) {
                        // FlowDialog triggers with a double, which arrives boxed, so the cast to
                        // Double holds for this communicator.
                        operationData.setQuantity((Double) message);
                        edtQuantity.setText(String.valueOf(operationData.getQuantityToUI()));
                    }
                });
                dialogFlow.show(getActivity().getFragmentManager(), "flowDialog");
                break;
            default: {
                break;
            }
        }
    }

    /**
     * Must be called before the view is created for the labels to show this entry; a later call
     * changes what OK validates and sends, but not the labels.
     */
    public void setOperation(OperationData operationData) {
        this.operationData = operationData;
    }
}
