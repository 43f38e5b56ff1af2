/*
 * Runs the device's manual program from a form and shows its progress live. The user picks a stop
 * time (hours, minutes and, with tech permission, seconds) and/or a stop quantity, and can pick a
 * valve ID from a scanner screen. onDoneClicked packs these into BLE program packets. readProgram
 * schedules a delayed status request, and onDataReceived parses each matching reply into
 * manualOperation and schedules the next request, so polling keeps going for as long as replies
 * arrive. updateUI turns manualOperation into a countdown, a remaining quantity and a filling
 * progress bar. It closes the screen once a program that had been seen running is reported
 * inactive.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.CustomRangeInputFilter;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.Utils;

public class ManualOperationActivity extends DeviceActivity {

    private static final double MAX = 100;
    /**
     * Set on the first report that the program is active. It lets updateUI run the start-of-run
     * changes only once, and finish the screen only when a run it saw has ended.
     */
    private boolean alreadyActive;
    private View filler;
    private ProgressBar progressBar;
    /**
     * Width of the drop view in pixels; together with maxInFiller it sets how tall the filler
     * grows per percent.
     */
    private double edge;
    private double maxInFiller;
    private int lastProgressTime;
    /**
     * The last whole percents applied from time and from quantity, so a reply that does not change
     * the percent does not redraw the bar.
     */
    private int lastProgressQuantity;

    @Override
    public void onDataReceived(byte[] data) {
        if (data == null) return;
        // Only 20-byte replies for the manual program slot, with a read or write opcode, are
        // taken. Each one re-arms polling: every 900 ms while the program runs and every 1400 ms
        // otherwise.
        if (data.length == 20 && (data[0] == NiskoDeviceBLEProtocol.PROGRAMS_READ_op || data[0] == NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op) && data[1] == NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX) {
            manualOperation = new NiskoDeviceProgram(data, false);
            if (manualOperation.isActive()) {
                readProgram(900);
            } else {
                readProgram(1400);
            }
            Log.e(TAG, "data received at " + System.currentTimeMillis() + " num " + ++countDr);
        }
    }

    @Override
    protected void filterByAuthorization() {
        if (!Consts.PROGRAM_PERMISSION) {
            finish();
        }
    }

    private void initChart() {

        filler = findViewById(R.id.filler);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        percent = (TextView) findViewById(R.id.percent);
        // force resets the bar to 0 even if it was higher, which setToProgressBar would otherwise
        // refuse.
        setToProgressBar(0, true);
        edge = findViewById(R.id.drop).getWidth();
        // 0.45 × height × width. setToProgressBar divides by the width again, so only the height
        // matters in the end.
        maxInFiller = 0.45 * findViewById(R.id.drop).getHeight() * edge;
        Log.e(TAG, "Edge=" + edge + ",maxInFiller" + maxInFiller + ", w=" + findViewById(R.id.drop).getHeight());
    }

    private void setToProgressBar(int progress, boolean force) {
        // Without force the bar only moves up. Time and quantity both feed this bar, so it shows
        // whichever of the two is further along.
        if (!force && progress <= progressBar.getProgress()) return;
        progressBar.setProgress(progress);
        percent.setText(progress + " %");
        // Reduces to 0.9 × drop height × progress / 100. For example, with a drop 200 px tall and
        // progress 50 the filler becomes 90 px tall.
        int px0 = (int) (2 * (maxInFiller * progress / MAX) / edge);
        ViewGroup.LayoutParams layoutParams = filler.getLayoutParams();
        layoutParams.height = px0;
        filler.requestLayout();

        Log.e(TAG, "progress=" + progress + ", prodrop=" + px0 + ", maxFiller=" + maxInFiller);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_operation);

        setop = (Button) findViewById(R.id.SetButton);
        edtSol = (EditText) findViewById(R.id.edt_sol);
        findViewById(R.id.linearStatus1).setVisibility(View.INVISIBLE);
        findViewById(R.id.linearStatus2).setVisibility(View.INVISIBLE);
        m_CountDwon = (TextView) findViewById(R.id.Countdwon);
        m_Factor = niskoDeviceController().getNiskoDeviceGeneralData().getmFactor();
        ((TextView) findViewById(R.id.meterFactor)).setText(niskoDeviceController().getNiskoDeviceGeneralData()
                .addStyledUnits(""));

        initChart();

        m_QuantityChart = (TextView) findViewById(R.id.QuantityChar);
        m_ByTime = (CheckBox) findViewById(R.id.ByTime);
        m_ByQuantity = (CheckBox) findViewById(R.id.ByQuanyity);
        m_HourPicker = (NumberPicker) findViewById(R.id.hourPicker);
        // Hours run 0–17. At the maximum of 17:59:59 that is 64799 s, which fits in the two-byte
        // stop-time field.
        m_HourPicker.setMaxValue(17);
        m_HourPicker.setMinValue(0);
        m_MinutePicker = (NumberPicker) findViewById(R.id.minutePicker);
        m_MinutePicker.setMaxValue(59);
        m_MinutePicker.setMinValue(0);
        m_SecondPicker = (NumberPicker) findViewById(R.id.secondPicker);
        m_SecondPicker.setMaxValue(59);
        m_SecondPicker.setMinValue(0);
        m_FlowNumber = (EditText) findViewById(R.id.flowNumber);
        // Upper limit for the quantity field; the input filter keeps typed values in [0, max], and
        // the hint shows that range by putting max and 0 in place of the "+" and "-" in the string
        // resource.
        double max = NiskoDeviceBLEProtocol.limitFactoredCount(niskoDeviceController().getNiskoDeviceGeneralData().getmFactor(),
                2);
        m_FlowNumber.setFilters(new InputFilter[]{new CustomRangeInputFilter(0, max)});
        String hint = "<small><small><small>" + getString(R.string.range_between)
                .replace("+", String.valueOf(max)).replace("-", "0") + "</small></small></small>";
        Spanned spanned = Html.fromHtml(hint);
        m_FlowNumber.setHint(spanned);

        // Starts the status polling loop that onDataReceived keeps going.
        readProgram(500);

        // Moving any time picker ticks "by time", and typing a quantity ticks "by quantity", so a
        // value the user enters is not silently ignored.
        m_HourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (!m_ByTime.isChecked())
                    m_ByTime.setChecked(true);
            }
        });
        m_MinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (!m_ByTime.isChecked())
                    m_ByTime.setChecked(true);
            }
        });
        // The seconds picker is only shown and wired for override or tech permission; otherwise it
        // stays at 0 and adds nothing to the stop time.
        if (Consts.OVVERIDE_ALL_PERMISSIONS || Consts.TECH_PERMISSION) {
            findViewById(R.id.secondLay).setVisibility(View.VISIBLE);
            m_SecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (!m_ByTime.isChecked())
                        m_ByTime.setChecked(true);
                }
            });
        }
        m_FlowNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!m_ByQuantity.isChecked())
                    m_ByQuantity.setChecked(true);
            }
        });
    }

    /**
     * Gets stop time work condition.
     *
     * @return the stop time work condition
     */
    public byte[] getStopTimeWorkCondition() {

        // 0xFF 0xFF means no time limit and is sent when "by time" is unticked or all pickers are
        // zero. Otherwise the total seconds go out low byte first, capped at 65534 so the value
        // never equals 0xFFFF. For example, 1:02:03 is 3723 s = 0x0E8B, sent as 0x8B, 0x0E.
        if ((m_MinutePicker.getValue() == 0 && m_HourPicker.getValue() == 0 && m_SecondPicker.getValue() == 0) ||
                !m_ByTime.isChecked())
            return new byte[]{(byte) 0xFF, (byte) 0xFF};
        int stopTimeWorkCondition = m_HourPicker.getValue() * 3600;
        stopTimeWorkCondition = stopTimeWorkCondition + m_MinutePicker.getValue() * 60 + m_SecondPicker.getValue();
        if (stopTimeWorkCondition > 65534)
            stopTimeWorkCondition = 65534;
        return new byte[]{(byte) stopTimeWorkCondition, (byte) (stopTimeWorkCondition >> 8),};
    }

    /**
     * Gets stop quantity condition.
     *
     * @return the stop quantity condition
     */
    public byte[] getStopQuantityCondition() {
        // An empty field or an unticked "by quantity" gives 0xFF 0xFF, meaning no quantity limit.
        // Otherwise the typed, factored amount is converted back to raw device units and sent low
        // byte first. Anything above 65534 is sent as 0xFE 0xFF, which is 65534.
        if (m_FlowNumber.getText().toString().trim().equals("") || !m_ByQuantity.isChecked())
            return new byte[]{(byte) 0xFF, (byte) 0xFF};
        int quantityStopWorkCondition = (int) NiskoDeviceBLEProtocol.unfactorEquation
                (Utils.ParseDouble(m_FlowNumber.getText().toString(), -1), m_Factor);
        if (quantityStopWorkCondition > 65534)
            return new byte[]{(byte) 0xFE, (byte) 0xFF};
        else return new byte[]{(byte) quantityStopWorkCondition, (byte) (quantityStopWorkCondition >> 8)};
    }

    private EditText edtSol;
    private NiskoDeviceProgram manualOperation = NiskoDeviceProgram.getEmptyProgram(NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX);

    double m_Factor;
    private TextView m_QuantityChart, m_CountDwon;
    private CheckBox m_ByTime, m_ByQuantity;
    private NumberPicker m_MinutePicker, m_HourPicker, m_SecondPicker;
    private EditText m_FlowNumber;
    private Button setop;
    private TextView percent;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the scanner re-arms polling, because replies stop arriving while the
        // screen is covered.
        readProgram(300);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String res = data.getStringExtra("result");
                try {
                    // The scanned result is read as a hex ID with colons removed and shown in
                    // decimal. For example, "00:1A:2B" becomes "001A2B", which is 6699.
                    res = res.replace(":", "").trim();
                    long sol = Long.parseLong(res, 16);
                    edtSol.setText(String.valueOf(sol));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Handle cancel
                Log.e(TAG, "no result from activity");
            }
        }
    }

    public void onCancelClick(View v) {
        // The progress message is shown only when the controller reports that the stop command was
        // sent.
        if (niskoDeviceController().sendStopProgram()) awakeProgress(getString(R.string.msg_send_stop_pro),
                true);
    }


    public void onSelectValve(View v) {
        findViewById(R.id.solLayout).setVisibility(View.VISIBLE);
        Intent i = new Intent(this, ScannerSimpleActivity.class);
        // Request code 1 is the code onActivityResult checks for.
        startActivityForResult(i, 1);
    }

    public void onDoneClicked(View v) {

        // Nothing is sent while the device address reads as all zeros.
        if (niskoDeviceController().getNiskoDeviceGeneralData().getMak().equals("00:00:00:00:00:00")) return;
        // While a program runs the button reads "stop" (set in updateUI), so the same click stops
        // the program instead of starting one.
        if (setop.getText().toString().equals(getString(R.string.stop))) {
            onCancelClick(v);
            return;
        }
        // Because && binds tighter than ||, this goes on if "by quantity" is ticked with a
        // non-empty amount, or if "by time" is ticked with a nonzero time. Otherwise the user is
        // told a stop condition is missing.
        if (!(m_FlowNumber.getText().toString().trim().equals("") || !m_ByQuantity.isChecked()) ||
                (m_HourPicker.getValue() != 0 || m_MinutePicker.getValue() != 0 || m_SecondPicker.getValue() != 0)
                        && m_ByTime.isChecked()) {
            byte[] bStopTimeWorkCondition = getStopTimeWorkCondition();
            byte[] bStopQuantityCondition = getStopQuantityCondition();

            if (!edtSol.getText().toString().isEmpty()) {
                // 10-byte remote program packet: opcode, manual slot, the valve ID as six bytes
                // low byte first (only its low 48 bits), then 0xFF 0xFF.
                byte[] prog = new byte[10];

                long sol = Utils.ParseLong(edtSol.getText().toString(), 0);

                if (sol != 0) {
                    prog[0] = NiskoDeviceBLEProtocol.REMOTE_PROGRAM_WRITE_op;
                    prog[1] = NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX;
                    prog[2] = (byte) sol;
                    prog[3] = (byte) (sol >> 8);
                    prog[4] = (byte) (sol >> 16);
                    prog[5] = (byte) (sol >> 24);
                    prog[6] = (byte) (sol >> 32);
                    prog[7] = (byte) (sol >> 40);

                    prog[8] = (byte) 0xFF;
                    prog[9] = (byte) 0xFF;
                    niskoDeviceController().sendProgram(prog);
                    Utils.sleep(100);
                    // Extra reads at 8 s and 12 s, and a connection timeout of 90, leave time for
                    // the device to answer after the valve packet.
                    readProgram(8000);
                    readProgram(12000);
                    niskoDeviceController().getNiskoDeviceCommunicator().setMY_TIME_OUT_CONNECTION(90);

                }

            }
            // 20-byte program packet for the manual slot. Both stop conditions appear twice, at
            // offsets 11–14 and 16–19, with the program kind 0x03 between them.
            if (niskoDeviceController().sendProgram(new byte[]{NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op, //program args
                    NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX,   //id
                    0x01,   //stop machine
                    0x01,   //alarm close
                    0x01,   //relay close
                    0x01,   //rollover
                    (byte) 0xFF,   //adj
                    (byte) 0xFF, (byte) 0xFF, //no auto stop
                    (byte) 0xFF, (byte) 0xFF,//no auto stop
                    bStopQuantityCondition[0], bStopQuantityCondition[1],//stop qnty
                    bStopTimeWorkCondition[0], bStopTimeWorkCondition[1],//stop time

                    0x03, //kind pro , pre flow,

                    bStopQuantityCondition[0], bStopQuantityCondition[1],//stop qnty
                    bStopTimeWorkCondition[0], bStopTimeWorkCondition[1], //stop time
            }))
                awakeProgress(getString(R.string.msg_send_prog_immi), true);
        } else {
            makeToast(getString(R.string.msg_program_missing_stop_cond));
        }
    }

    private void UpdateTimeCountUI() {
        // A negative duration means no time limit, shown as ∞.
        if (manualOperation.getmDuration() < 0) {
            m_CountDwon.setText("∞");
            return;
        }
        //work time
        int remainTime = manualOperation.getTimeRemain();
        String h = remainTime / 3600 > 9 ? "" + (remainTime / 3600) : "0" + (remainTime / 3600);
        int hourRemainder = remainTime % 3600;
        String m = hourRemainder / 60 > 9 ? "" + (hourRemainder / 60) : "0" + (hourRemainder / 60);
        int secondRemainder = hourRemainder % 60;
        String s = secondRemainder > 9 ? "" + secondRemainder : "0" + secondRemainder;

        m_CountDwon.setText(h + ":" + m + ":" + s);
        // Elapsed time as a percent of the duration; for example, 450 s left of 600 s is 150 × 100
        // / 600 = 25%. The value is clamped to 0–100 before it reaches the bar.
        float f = translateProgressToPercent(0, manualOperation.getmDuration(), manualOperation.getmDuration() - remainTime);
        if ((int) f == lastProgressTime) return;
        if (f > 100) f = 100f;

        int timeProgress = (int) (f < 0 ? 0 : f);
        setToProgressBar(timeProgress, false);
        lastProgressTime = timeProgress;
    }

    private void UpdateQuantityCountUI() {
        // A negative remaining quantity means no quantity limit, shown as ∞.
        if (manualOperation.getQuantityRemain() < 0) {
            m_QuantityChart.setText("∞");
            return;
        }
        //quantity stop
        int currentQuantity = manualOperation.getQuantityRemain();
        m_QuantityChart.setText(niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits("" +
                niskoDeviceController().getNiskoDeviceGeneralData().getFactoredUnits(currentQuantity)));

        // Used quantity as a percent of the program quantity, worked out and clamped the same way
        // as for time.
        float quantity = translateProgressToPercent(0, manualOperation.getmQuantity(), manualOperation.getmQuantity() - currentQuantity);
        if ((int) quantity == lastProgressQuantity) return;
        if (quantity > 100) quantity = 100;

        int quantityProgress = (int) (quantity < 0 ? 0 : quantity);
        setToProgressBar(quantityProgress, false);
        lastProgressQuantity = quantityProgress;

    }

    /**
     * Pads to two digits; for example, 7 gives "07".
     */
    private String addZiro(int x) {
        return x > 9 ? "" + x : "0" + x;
    }

    /**
     * Each call schedules one status request after delay ms. Calls stack, so several may be
     * pending at once.
     */
    public void readProgram(int delay) {
        new Delayer(new Runnable() {
            @Override
            public void run() {
                readStep();
            }
        }, delay, "readProgram in immidiate").startInFutur();
    }

    private void readStep() {
        niskoDeviceController().sendForStatus((byte) NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX);
    }

    @Override
    protected void shareAction() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        readProgram(200);
    }

    @Override
    public StringBuilder getOrganizedData() {
        return null;
    }

    @Override
    public void updateUI() {
        super.updateUI();
        String msg;
        // No reply has been parsed yet, so only the log message is set.
        if (manualOperation.getmRawData() == null) {
            msg = "mdataService is Null";
        } else if (manualOperation.isActive()) {
            // First active report: show the status rows and turn the start button into a stop
            // button.
            if (!alreadyActive) {
                showProgramStatus();
                setop.setText(getString(R.string.stop));
                alreadyActive = true;
            }
            UpdateQuantityCountUI();
            UpdateTimeCountUI();
            msg = "mdataService is running";
        } else {
            UpdateQuantityCountUI();
            UpdateTimeCountUI();
            setop.setText(getString(R.string.start));
            Utils.sleep(50);
            initChart();
            m_QuantityChart.setText(getString(R.string.done));
            m_CountDwon.setText(getString(R.string.done));
            msg = "mdataService is done";
            if (alreadyActive)
                finish();

            alreadyActive = false;
        }
        // Near the end of a run (a remaining quantity or time, negative when there is no such
        // limit, about to reach 0) extra delayed reads are queued and the connection timeout
        // extended so the final state is caught.
        if (alreadyActive && (manualOperation.getQuantityRemain() >= 0 && manualOperation.getQuantityRemain() < 0.1
                || manualOperation.getTimeRemain() >= 0 && manualOperation.getTimeRemain() < 3)) {
            Log.e(TAG, msg + " almost done " + countUi);
            readProgram(5000);
            readProgram(8000);
            readProgram(12000);
            niskoDeviceController().getNiskoDeviceCommunicator().setMY_TIME_OUT_CONNECTION(90);
        }
        Log.e(TAG, msg + " run updateUI manOper " + countUi);
    }

    private void showProgramStatus() {

        if (findViewById(R.id.linearStatus1).getVisibility() != View.VISIBLE) {
            findViewById(R.id.linearStatus1).setVisibility(View.VISIBLE);
            findViewById(R.id.linearStatus2).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns progressValue as a percent of the range maxValue − minValue. An empty range gives 0
     * rather than dividing by zero.
     */
    private float translateProgressToPercent(int minValue, int maxValue, int progressValue) {

        int absoluteDifferenceOfValues = maxValue - minValue;
        if (maxValue == minValue) return 0f;
        double percentPerUnit = 100.0 / absoluteDifferenceOfValues;
        float result = (float) (progressValue * percentPerUnit);
        Log.e("tprogress", "abs = " + absoluteDifferenceOfValues + " ,(" + progressValue + "*" + percentPerUnit + ") = " + result);
        return result;

    }

}
