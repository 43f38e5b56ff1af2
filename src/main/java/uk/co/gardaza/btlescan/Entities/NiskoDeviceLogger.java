package uk.co.gardaza.btlescan.Entities;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceLogger {
    // one value per day; index 0 belongs to upperDate, each next index one day earlier
    private List<Double> mDataLogger;
    private Date upperDate;

    public NiskoDeviceLogger(List<Double> mDataLogger) {
        // With the permission flag off, both the list and upperDate stay null, and every later
        // method that touches the list throws NullPointerException.
        if (!Consts.LOGGER_PERMISSION) {
            return;
        }
        this.mDataLogger = mDataLogger;
        // Index 0 is dated to the moment of construction, not to when the data was read.
        upperDate = Calendar.getInstance().getTime();
    }

    public Date getUpperDate() {
        return upperDate;
    }

    public void setUpperDate(Date upperDate) {
        this.upperDate = upperDate;
    }

    public NiskoDeviceLogger() {
        if (!Consts.LOGGER_PERMISSION) {
            return;
        }

        mDataLogger = new ArrayList<>();
        upperDate = Calendar.getInstance().getTime();
    }

    public List<Double> getmDataLogger() {
        return mDataLogger;
    }

    public void setmDataLogger(List<Double> mDataLogger) {
        this.mDataLogger = mDataLogger;
    }

    public void addToLogger(double d) {
        mDataLogger.add(d);
    }

    public void addRange(double[] doubles) {
        for (double d : doubles) {
            mDataLogger.add(d);
        }
    }

    /**
     * Each packet holds 8 values; packet 1 goes to indices 0..7, packet 3 to 16..23. The list is
     * inserted into, not overwritten, so packets must arrive in order: if packet 3 arrives while
     * the list has fewer than 16 entries, add throws and the first missing packet is asked for.
     */
    public void addRangeByPacket(double[] doubles, int packetNumber, byte pid) {
        try {
            int index = (packetNumber - 1) * 8;

            for (double d : doubles) {
                // If an insert fails partway, the values already added stay in the list when the
                // packet is requested again.
                mDataLogger.add(index++, d);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The request carries the pid and the missing packet's number cut to one byte.
            int missingPacket = mDataLogger.size() / 8 + 1;
            byte[] data = new byte[]{pid, (byte) missingPacket};

            // ask the device to send the missing packet
            App.niskoDeviceController().requestDeviceForPacket(missingPacket, data);
            Log.e("Logger packet", "fail on packet " + packetNumber + " therefore retry to get packet " + missingPacket);

        }


    }

    public void addToLogger(int index, double d) {
        mDataLogger.add(index, d);
    }

    public int size() {
        return mDataLogger.size();
    }

    /**
     * Turns the log into dated entries, counting back one day per index from upperDate, so entry i
     * is dated i days before it.
     */
    public static List<DayValueLog> LoggerToDayLog(NiskoDeviceLogger logger) {

        List<DayValueLog> logs = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(logger.getUpperDate());

        for (int i = 0; i < logger.size(); i++) {

            // Each date is formatted before the calendar is moved back, so index 0 gets upperDate
            // itself.
            String key = Utils.getLocalDateShortFormatted(calendar.getTime(), 'y');
            Double value = logger.getmDataLogger().get(i);

            logs.add(new DayValueLog(key.trim(), value));
            calendar.add(Calendar.DATE, -1);

        }
        Log.e("dayLogs", Arrays.toString(logs.toArray()));
        return logs;
    }

    @Override
    public String toString() {
        return "NiskoDeviceLogger{" +
                "mDataLogger=" + mDataLogger +
                '}';
    }
}
