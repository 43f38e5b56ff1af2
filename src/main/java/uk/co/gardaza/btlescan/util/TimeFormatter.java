package uk.co.gardaza.btlescan.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

    /**
     * The time as an ISO 8601 date-time string with its time zone offset.
     */
    public static String getIsoDateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(millis));
    }
}
