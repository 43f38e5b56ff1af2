/*
 * Shows the connected device's daily consumption log as a bar chart and lets the user export it as
 * a CSV file, both limited to a start and end date the user picks. updateUI drives the flow: it
 * reloads dayValueLogs from the device logger, derives minDate from maxDate and the number of
 * logged days, resets both selections to the full range, and redraws the chart. The chart and the
 * export share one indexing rule: the day offset that Utils.daysBetween gives between a selected
 * date and maxDate is used as the index into dayValueLogs. Users with the needed permissions can
 * also start a longer logger read in the background, which ends in another updateUI.
 */
package uk.co.gardaza.btlescan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.kobjects.util.Csv;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.DayValueLog;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceLogger;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.processes.KeyProcessor;
import uk.co.gardaza.btlescan.processes.NiskoDeviceProcessMap;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.Utils;

/**
 * Extends DeviceActivity, which supplies the device controller, the progress dialog helpers, the
 * share action hook and the base updateUI.
 */
public class LoggerActivity extends DeviceActivity {
    private BarChart m_Chart;
    /**
     * Replaced as a whole by each updateUI; its size sets how far back minDate reaches.
     */
    List<DayValueLog> dayValueLogs = new ArrayList<>();

    private TextView m_EndDate;
    private TextView mstartDate;
    /**
     * Earliest selectable day, computed in initDates and never later than the current time.
     */
    private Date minDate;
    /**
     * Newest logged day, read from the logger once in onCreate and used as day offset zero for all
     * range indexing.
     */
    private Date maxDate;
    /**
     * Current user selection; the chart and the export read only these two, and initDates resets
     * them to the full logged range.
     */
    private Date mMinDateSelected;
    private Date mMaxDateSelected;

    /**
     * Closes the activity at once for users without logger permission.
     */
    @Override
    protected void filterByAuthorization() {
        if (!Consts.LOGGER_PERMISSION) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) throws ArrayIndexOutOfBoundsException {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logger);
        // The long logger read is offered only to technicians on a device that passed
        // authentication; otherwise the button is hidden.
        if (Consts.TECH_PERMISSION && niskoDeviceController().IsAutanticationSuccess()) {
            findViewById(R.id.btnhlog).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Disabling the button stops a second read from starting while one is still
                    // running.
                    findViewById(R.id.btnhlog).setEnabled(false);
                    awakeProgress(getString(R.string.retrieving_long_logger), false);
                    // The read runs off the UI thread with no delay; the process is created as the
                    // default for the logger read operation, executed, then removed from the
                    // process map so it does not linger there.
                    new Delayer(new Runnable() {
                        public void run() {
                            KeyProcessor keyProcessor = niskoDeviceController().getNiskoDeviceProcessMap().setDefaultProcess(NiskoDeviceBLEProtocol.LOGGER_READ_op);
                            NiskoDeviceProcessMap.executeProcess(keyProcessor);
                            niskoDeviceController().getNiskoDeviceProcessMap().remove(keyProcessor);
                            // Views may only be touched on the UI thread, so the progress dialog,
                            // the button and the refresh are handed back to it.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dismissProgress();
                                    findViewById(R.id.btnhlog).setEnabled(true);
                                    updateUI();
                                }
                            });
                        }
                    }, 0, "LongLogger").startInFutur();
                }
            });
        } else {
            findViewById(R.id.btnhlog).setVisibility(View.GONE);
        }
        enableShareItem();

        m_EndDate = (TextView) findViewById(R.id.end_date);
        mstartDate = (TextView) findViewById(R.id.start_date_dyn);
        m_Chart = (BarChart) findViewById(R.id.chart);
        maxDate = niskoDeviceController().getNiskoDeviceLogger().getUpperDate();
        mstartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the currently selected start date.
                Calendar now = Calendar.getInstance();
                now.setTime(mMinDateSelected);
                DatePickerDialog dialog = DatePickerDialog.newInstance(

                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, monthOfYear, dayOfMonth);
                                // The dialog already limits its range, but the chosen day is
                                // checked again against minDate and the current time; an
                                // out-of-range pick is rejected with a toast and leaves the
                                // selection unchanged.
                                if(calendar.getTime().before(minDate) || calendar.getTime().after(Calendar.getInstance().getTime())) {
                                    Toast.makeText(getApplicationContext(), "Date selected not in range", Toast.LENGTH_SHORT).show();
                                }else{
                                    mMinDateSelected = calendar.getTime();
                                   mstartDate.setText(Utils.getLocalDateShortFormatted(mMinDateSelected));
                                }
                            }
                        },
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                Calendar calendarmin = Calendar.getInstance();
                calendarmin.setTime(minDate);
                dialog.setMinDate(calendarmin);
                dialog.setMaxDate(Calendar.getInstance());
                dialog.show(getFragmentManager(), "StartDatePicker");
            }
        });
        // Works like the start picker; the end date is not checked against the start date, because
        // the range code takes the smaller and larger day offset whichever way round they are.
        m_EndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar now = Calendar.getInstance();
                    now.setTime(mMaxDateSelected);
                DatePickerDialog dialog = DatePickerDialog.newInstance(

                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, monthOfYear, dayOfMonth);
                                if(calendar.getTime().after(Calendar.getInstance().getTime()) || calendar.getTime().before(minDate)) {
                                    Toast.makeText(getApplicationContext(), "Date selected not in range", Toast.LENGTH_SHORT).show();
                                }else {
                                    mMaxDateSelected = calendar.getTime();
                                    m_EndDate.setText(Utils.getLocalDateShortFormatted(mMaxDateSelected));
                                }
                            }
                        },
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                Calendar calendarmin = Calendar.getInstance();
                calendarmin.setTime(minDate);
                dialog.setMinDate(calendarmin);
                dialog.setMaxDate(Calendar.getInstance());
                dialog.show(getFragmentManager(), "EndDatePicker");
            }
        });
    }

    /**
     * Must run after dayValueLogs is loaded, since the log count sets the range. With maxDate on
     * the 10th and 5 logged days, minDate is 10 minus 4, the 6th, so the range covers one day per
     * entry.
     */
    private void initDates() {
        Calendar calmax = Calendar.getInstance();
        calmax.setTime(maxDate);
        Date currentDate = Calendar.getInstance().getTime();
        calmax.add(Calendar.DAY_OF_MONTH, -(dayValueLogs.size()-1));
        minDate = new Date(calmax.getTimeInMillis());
        if(minDate.after(currentDate))
            minDate = currentDate;
        // Copies are taken so that later changes to a selection do not change minDate or maxDate.
        mMinDateSelected = (Date) minDate.clone();
        mMaxDateSelected = (Date) maxDate.clone();
    }

    private void initDateTV() {
        mstartDate.setText(Utils.getLocalDateShortFormatted(minDate));
        m_EndDate.setText(Utils.getLocalDateShortFormatted(maxDate));
    }

    /**
     * Builds the export: a header, one numbered row per day in the selected range, a blank line,
     * then a summary row of average, sum, maximum and the device's factored accumulator. For
     * example, day offsets 4 for the start and 1 for the end give rows for indices 1 to 4, so
     * howMany is 4 and the average is sum / 4. The loop also stops at the end of the list, and an
     * empty range gives an average of 0.
     */
    @Override
    public StringBuilder getOrganizedData() {
        int maxFrom = Utils.daysBetween(mMaxDateSelected, maxDate);
        int minFrom = Utils.daysBetween(mMinDateSelected, maxDate);
        double avg = 0;
        int howMany = 0;
        StringBuilder csv = new StringBuilder();
        csv.append(Csv.encode(new String[]{"#", "Date", "Consumption"}));
        csv.append("\n");
        double sum = 0;
        double max = 0;
        for (int i = Math.min(maxFrom, minFrom); i <= Math.max(maxFrom, minFrom) && i < dayValueLogs.size(); i++) {
            double cons = dayValueLogs.get(i).value;
            howMany++;
            csv.append(Csv.encode(new Object[]{howMany, dayValueLogs.get(i).date, cons}));
            csv.append("\n");
            sum += cons;
            if (cons > max)
                max = cons;
        }
        csv.append("\n");
        csv.append(Csv.encode(new String[]{"Average", "Sum", "Max", "Accumulator"}));
        csv.append("\n");
        avg = howMany == 0 ? 0 : sum / howMany;
        // Average and sum are rounded to two decimals; the maximum is written as read.
        avg= Utils.roundDecimal(avg, 2);
        sum= Utils.roundDecimal(sum, 2);
        csv.append(Csv.encode(new Object[]{avg, sum, max, niskoDeviceController().getNiskoDeviceGeneralData().getFactoredAccumulator()}));

        return csv;
    }

    @Override
    protected void shareAction() {
        // The CSV is written to a file whose name includes the current time in milliseconds,
        // attached to an intent, and offered through a chooser for mail or cloud targets.
        final StringBuilder csv = getOrganizedData();

        String[] emails = new String[]{""};
        String chooserTitle = getString(R.string.exporter_email_device_list_picker_text);
        Intent intent = Utils.getIntentFromFile(Utils.getFileFromText(this, "Logger - " + System.currentTimeMillis(), ".csv", csv), emails[0], "Logger Details", "Logger Details File is Attached");

        Utils.shareFileToMailorCloud(this, intent, chooserTitle);
    }

    /**
     * Public and taking a View so it can be bound as a click handler; it redraws the chart for the
     * current selection without reloading the log.
     */
    public void onInitLoggerClicked(View view) throws ParseException {
        initChartData();
    }

    /**
     * Returns early with no logs, leaving any previous chart as it is. Otherwise it clears the old
     * limit lines, axis bounds and values first so that repeated calls do not stack average lines
     * or keep stale bars.
     */
    private void initChartData() {
        if (dayValueLogs.size() == 0) return;
        if (!m_Chart.isEmpty()) {
            m_Chart.getAxisLeft().getLimitLines().clear();
            m_Chart.getXAxis().resetAxisMaxValue();
            m_Chart.getXAxis().resetAxisMinValue();
            m_Chart.clearValues();
            m_Chart.clear();
            m_Chart.fitScreen();
        }
        m_Chart.notifyDataSetChanged();
        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();
        int i = 0;
        int maxFrom = Utils.daysBetween(mMaxDateSelected, maxDate);
        int minFrom = Utils.daysBetween(mMinDateSelected, maxDate);
        double avg;
        double sum = 0;
        double max = 0;
        int datCount = 0;
        // Uses the same offset range as getOrganizedData; datCount gives each bar its x position
        // from 0, independent of the list index i.
        for (i = Math.min(maxFrom, minFrom); i <= Math.max(maxFrom, minFrom) && i < dayValueLogs.size(); i++, datCount++) {
            double cons = dayValueLogs.get(i).value;
            yVals1.add(new BarEntry((float) cons, datCount));
            xVals.add(dayValueLogs.get(i).date);
            sum += cons;
            if (cons > max)
                max = cons;
        }
        avg = sum / datCount;

        sum= Utils.roundDecimal(sum, 2);
        avg= Utils.roundDecimal(avg, 2);

        BarDataSet set1 = new BarDataSet(yVals1, "# Cons");
        // Sized to the whole log, which is never smaller than the selected range, so every bar has
        // a slot.
        int[] colors = new int[dayValueLogs.size()];
        int indexOfColors = 0;
        // bars under the critical share of the average get a different colour
        for (BarEntry val : set1.getYVals()) {
            // If the critical deviation factor were 0.5 and the average 10, bars below 5 would get
            // the first colour and all others the second.
            if (val.getVal() < Consts.AVG_CRITICAL_DEVIATION * avg) {
                colors[indexOfColors] = -1775082343;
            } else {
                colors[indexOfColors] = -1723579342;
            }
            indexOfColors++;
        }
        set1.setColors(colors);
        BarData data = new BarData(xVals, set1);
        m_Chart.setData(data);
        m_Chart.setDrawValueAboveBar(true);
        m_Chart.animateY(5000);

        // A thick horizontal line on the left axis marks the range average.
        LimitLine ll1 = new LimitLine((float) avg);
        YAxis leftAxis = m_Chart.getAxisLeft();
        ll1.setLineWidth(4f);
        leftAxis.addLimitLine(ll1);

        // At most seven bars are visible at once; the rest are reached by scrolling.
        m_Chart.setVisibleXRange(0, 7);

        m_Chart.notifyDataSetChanged();

        // Average and maximum are shown with up to four fraction digits; the sum is already
        // rounded to two.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(4);
        ((TextView) findViewById(R.id.avg_consumption)).setText(addUnits(df.format(avg)));
        ((TextView) findViewById(R.id.max_consumption)).setText(addUnits(df.format(max)));
        ((TextView) findViewById(R.id.total_for_range)).setText(addUnits(sum + ""));

    }

    @Override
    public void onDataReceived(byte[] data) {
    }

    /**
     * Order matters here: the logs must be loaded before initDates, and the dates set before
     * initChartData reads the selection.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        dayValueLogs = NiskoDeviceLogger.LoggerToDayLog(niskoDeviceController().getNiskoDeviceLogger());
        ((TextView) findViewById(R.id.accumulated)).setText(addUnits((float) niskoDeviceController().getNiskoDeviceGeneralData().getFactoredAccumulator() + ""));
        m_Chart.setDescription(getString(R.string.day_cons));

        initDates();
        initDateTV();
        initChartData();
    }

    /**
     * Wraps a value in the device's styled unit text for display.
     */
    private Spanned addUnits(String val) {
        return niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits(val);
    }
}
