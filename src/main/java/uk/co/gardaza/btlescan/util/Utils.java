/*
 * Static helpers for the app: date and time formatting and parsing, byte packing and unpacking in
 * both byte orders, and lenient number parsing with fallbacks. They also cover small file writes,
 * a share Intent, and array and map lookups. No state is kept apart from the logging TAG; each
 * method works on its arguments, the current time, the default locale, or the files it is given.
 * Most parsers catch their own exceptions, print them and return a default, -1 or null, so callers
 * check the returned value instead of catching errors.
 */
package uk.co.gardaza.btlescan.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import uk.co.gardaza.btlescan.Entities.Consts;

/**
 * General utilities.
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * Masks the byte to its unsigned value 0..255; the 0x00 << 24 term is zero and changes
     * nothing. Example: (byte) 0xF0, which is -16 in Java, becomes 240.
     */
    public static int byteToUnsignedInt(byte b) {
        return 0x00 << 24 | b & 0xff;
    }

    /**
     * Same 0..255 value widened to long, so callers can shift it past 31 bits, as the 40-bit shift
     * in convert6ByteToUintBackWard does.
     */
    public static long byteToUnsignedLong(byte b) {
        return 0x00 << 24 | b & 0xff;
    }


    /**
     * Both ends are inclusive, so isBetween(0, 23, 23) is true; if min exceeds max the result is
     * always false.
     */
    public static boolean isBetween(int minValueInclusive, int valueToTest, int maxValueInclusive) {
        return (minValueInclusive <= valueToTest && valueToTest <= maxValueInclusive);
    }

    public static String formatedDateForTests(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
    }

    /**
     * Formats the current time with a new SimpleDateFormat on each call, so no formatter is shared
     * between threads; an invalid pattern throws IllegalArgumentException.
     */
    public static String getDateInFormat(String sFormat) {
        SimpleDateFormat format = new SimpleDateFormat(sFormat);
        Calendar calendar = Calendar.getInstance();
        return format.format(calendar.getTime());
    }

    public static String getDateInFormat(String sFormat, Date date) {
        return new SimpleDateFormat(sFormat).format(date);
    }

    public static String getDateInFormat(DateFormat format) {
        Calendar calendar = Calendar.getInstance();
        return format.format(calendar.getTime());
    }

    public static String getDateInFormat(DateFormat format, Date date) {
        return format.format(date);
    }

    /**
     * Just date
     *
     * @return Example : 19/4/2018
     */
    public static DateFormat getLocalDateFormatShort() {
        // The pattern and the day/month order come from the default locale.
        return DateFormat.getDateInstance(DateFormat.SHORT);
    }

    public static DateFormat getLocalTimeFormatShort() {
        return DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    public static String getLocalDateShortFormatted(Date date) {
        return getDateInFormat(getLocalDateFormatShort(), date);
    }

    /**
     * Returns null when ss doesn't match the locale's short date pattern; the ParseException is
     * only printed.
     */
    public static Date parseLocalDateShortFormatted(String ss) {

        Date d = null;
        try {
            d = getLocalDateFormatShort().parse(ss);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Example:
     * <br>Date date = Utils.getDateBySimpleFormat(timeString, 0);
     * <br>return java.text.DateFormat.getTimeInstance(SHORT).format(date);
     *
     * @param so    string time in format "29/12/2000 23:59"
     * @param other time in milliseconds returned when the string can't be parsed. Example: 0
     * @return the parsed date
     */
    public static Date getDateBySimpleFormat(String so, long other) {

        // Starts as the fallback, so a failed parse returns the instant other milliseconds after
        // the epoch.
        Date date = new Date(other);

        SimpleDateFormat timeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            date =
                    timeFormat.parse(so);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Formats the date with the local short pattern after removing the run of replaceChar
     * together with the character that follows it.
     *
     * @see Utils#getLocalDateFormatShort()
     */

    public static String getLocalDateShortFormatted(Date date, char replaceChar) {


        // The cast relies on the locale's short date format being a SimpleDateFormat, because
        // toLocalizedPattern exists only there.
        SimpleDateFormat localDateFormat = (SimpleDateFormat) getLocalDateFormatShort();

        String ss = localDateFormat.toLocalizedPattern();

        StringBuilder sb = new StringBuilder(ss);

        // Trace with pattern "MM/dd/yy" and replaceChar 'd': start 3 and count 2 give end 6, so
        // [3,6) removes "dd/", leaving "MM/yy". With "dd/MM/yy" and 'y', end 9 reaches the length
        // 8, so the range shifts to [5,8) and removes "/yy", leaving "dd/MM".
        int start = sb.indexOf(Character.toString(replaceChar));
        int count = 1;
        for (int pos = start + 1; sb.length() > pos && sb.charAt(pos) == replaceChar; pos++)
            count++;
        int end = count + start + 1;

        if (start > 1 && end >= sb.length()) {//at the end: remove the preceding separator instead
            start--;
            end--;
        }
        // A missing char gives start -1, and a run at index 0 gives start 0; both leave the
        // pattern unchanged.
        if (start > 0)
            sb.delete(start, end);

        sb.trimToSize();

        return getDateInFormat(sb.toString(), date);
    }


    /**
     * Example: <br>
     * 22 ינו 2018 23:19:22 [yyyy/MM/dd HH:mm:ss]
     * @return current date and time in the default local format
     */
    public static String getDateByDefaultFormat() {
        return DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
    }

    /**
     * Example: <br>
     * 22 ינו 2018 23:19:22 [yyyy/MM/dd HH:mm:ss]
     *
     * @param date of time to convert
     * @return the date in the default local format
     */
    public static String getFormatDateToLocal(Date date) {
        return DateFormat.getDateTimeInstance().format(date);
    }

    /**
     * Combines two bytes into an unsigned int, b2 being the high byte
     * @param b1 low byte
     * @param b2 high byte
     * @return the unsigned value
     */
    public static int bytes2UIntBackWard(byte b1, byte b2) {
        // Example: b1 0x34 and b2 0x12 give 0x1234, which is 4660; the result is always 0..65535.
        return (byteToUnsignedInt(b2) << 8) + byteToUnsignedInt(b1);
    }

    /**
     * Here b1 is the high byte, so 0x12, 0x34 also gives 4660.
     */
    public static int bytes2UIntForward(byte b1, byte b2) {
        return (byteToUnsignedInt(b1) << 8) +
                byteToUnsignedInt
                        (b2);
    }

    /**
     * Pads each part to two digits, so (5, 7) gives "05 : 07"; values of 100 or more keep all
     * their digits.
     */
    public static String showTime(int h, int m) {
        if (h <= 0 & m <= 0) {
            return "";
        }
        String value, v;
        if (h < 10) value = 0 + "" + (h);
        else value = (h) + "";
        if (m < 10) v = 0 + "" + (m);
        else v = (m) + "";

        return value + " : " + v;

    }

    /**
     * Each byte is shifted by 8 times its distance from the end of the array, so the first byte is
     * the most significant, and the results are summed. Each byte is taken unsigned, so
     * {0x01, 0x02} gives 258 and {0x80, 0xFF} gives 33023.
     */
    public static int getUnsignedInt(byte[] bytes) {
        int product = 0;
        for (int i = 0; i < bytes.length; i++) {
            product += (byteToUnsignedInt(bytes[i]) << (8 * (bytes.length - 1 - i)));
        }
        return product;
    }

    /**
     * Adding 0.5 before the cast rounds whole days: 36 hours gives 1.5 and then 2, while 11 hours
     * gives about 0.46 and then 0. The cast truncates toward zero, so -36 hours gives -1.
     */
    public static int daysBetween(Date pCurrentDate, Date pFutureDate1) {
        double difference = (pFutureDate1.getTime() - pCurrentDate.getTime()) /
                (60 * 60 * 1000 * 24d);

        return (int) (difference + 0.5);
    }

    /**
     * TimeUnit.convert truncates, so 90 minutes in HOURS gives 1; the result is positive when
     * date2 is later.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillisec = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillisec, TimeUnit.MILLISECONDS);
    }

    /**
     * Subtracts only the chosen Calendar field, not elapsed time. With Calendar.MONTH, 15 December
     * to 10 January gives 0 - 11 = -11.
     */
    public static long getDateDiff(Date date1, Date date2, int field) {
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        return cal2.get(field) - cal1.get(field);
    }

    /**
     * Exact, case-sensitive equals; search must not be null because equals is called on it, while
     * null list entries are fine.
     */
    public static boolean isElementInArrayContainString(List<String> arr, String search) {
        for (String s : arr) {
            if (search.equals(s))
                return true;
        }
        return false;
    }

    /**
     * An interrupt ends the sleep early and is only printed; Thread.sleep clears the thread's
     * interrupted flag when it throws.
     */
    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a uniquely named file in the app cache directory and makes it readable by everyone,
     * since setReadable(true, false) lifts the owner-only limit. createTempFile needs a prefix of
     * at least three characters. Returns null only when the file can't be created; write errors
     * are printed and the file is still returned.
     */
    public static File getFileFromText(Context context, String fileName, String ext, StringBuilder stringBuilder) {

        File outputDir = context.getCacheDir();
        File outputFile;

        try {
            outputFile = File.createTempFile(fileName, ext, outputDir);
            outputFile.setReadable(true, false);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }


        writeToFile(outputFile, stringBuilder.toString());
        return outputFile;
    }

    /**
     * Only builds the ACTION_SEND intent with the file attached as a file URI; hand it to
     * shareFileToMailorCloud to start it.
     */
    public static Intent getIntentFromFile(File file, String to, String subj, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        try {
            emailIntent.setType("plain/text");

            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emailIntent;
    }

    public static void shareFileToMailorCloud(Context context, Intent emailIntent, String title) {

        // Starting an activity from a Context that isn't an Activity needs FLAG_ACTIVITY_NEW_TASK
        // on the intent.
        context.startActivity(Intent.createChooser(emailIntent, title));

    }

    /*
     ****************** File operations *****************************************
     * */
    private static FileWriter writeToFile(File file, String data) {
        // FileWriter without the append flag replaces the file's contents. The finally block
        // closes the writer whether or not writing failed, so the writer returned is already
        // closed.
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            fileWriter.append(data);
            fileWriter.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileWriter != null)
                    fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileWriter;
    }

    /**
     * Asks the VM to run finalization and garbage collection on a background thread.
     */
    public static void runGC(final String tag) {
        // Each call starts a new thread; runFinalization and gc are only requests that the VM may
        // ignore.
        new Thread(new Runnable() {
            @Override
            public void run() {
                System.runFinalization();
                System.gc();
                try {
                    finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                Log.e(TAG, "GC run at " + (System.currentTimeMillis()) + " for " + tag);
            }
        }).start();
    }

    /**
     * Returns model[values[key]], or model[defult] when that index is not between 1 and model.length - 1.
     */
    public static <T> T getFromArr(T[] model, byte[] values, int key, int defult) {
        // Example: with model of length 4, values[key] == 2 gives model[2], while 0, 4 or a
        // negative byte gives model[defult]. defult itself is not range-checked.
        return model[!(1 <= values[key] && values[key] < model.length) ? defult : values[key]];
    }

    /**
     * Same range rule for a plain index: only 1..model.length-1 is used directly.
     */
    public static <T> T getFromArr(T[] model, int index, int defult) {
        return model[!(1 <= index && index < model.length) ? defult : index];
    }

    /**
     * Returns the first matching key in the map's iteration order, or null if none matches; value
     * must not be null.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Writes the int little-endian into a buffer of bytesCount bytes: 0x0102 with 4 gives {0x02,
     * 0x01, 0, 0}. A count below 4 throws BufferOverflowException, and a count above 4 leaves
     * trailing zeros.
     */
    public static byte[] IntToCustomBytes(int i, int bytesCount) {
        ByteBuffer preArray = ByteBuffer.allocate(bytesCount);
        preArray.order(ByteOrder.LITTLE_ENDIAN);
        preArray.putInt(i);
        return preArray.array();

    }

    /**
     * Same as IntToCustomBytes for a long, which needs bytesCount of at least 8.
     */
    public static byte[] LongToCustomBytes(long i, int bytesCount) {
        ByteBuffer preArray = ByteBuffer.allocate(bytesCount);
        preArray.order(ByteOrder.LITTLE_ENDIAN);
        preArray.putLong(i);
        return preArray.array();

    }

    /**
     * Reversing gives big-endian order, {0, 0, 0x01, 0x02} for 0x0102 with 4; with a count of 6,
     * the padding zeros move to the front.
     */
    public static byte[] IntToCustomBytesBackward(int i, int bytesCount) {
        return reverseArray(IntToCustomBytes(i, bytesCount));
    }

    public static byte[] LongToCustomBytesBackward(long i, int bytesCount) {
        return reverseArray(LongToCustomBytes(i, bytesCount));
    }

    /**
     * lsb is masked but msb is not, so the sign of msb carries over: (0x34, 0x12) gives 0x1234,
     * while msb 0xFF with lsb 0x01 gives -255.
     */
    public static int byteArrayToIntBackward(final byte lsb, final byte msb) {
        return (msb << 8) | (lsb & 0xFF);
    }

    /**
     * Returns a new array and leaves the input unchanged; an empty input gives an empty array.
     */
    public static byte[] reverseArray(final byte[] array) {
        final byte[] result = new byte[array.length];

        for (int i = 0; i < array.length; i++) {
            result[i] = array[array.length - 1 - i];
        }
        return result;
    }

    public static int ParseInt(String s, int def) {
        try {
            // A string longer than one character that starts with '0' loses that first '0', so
            // "07" gives 7 and "0123" gives 123. Null, empty or non-numeric input prints the
            // exception and returns def.
            return Integer.parseInt((s.length() <= 1 || s.charAt(0) != '0' ? s : s.substring(1)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    /*
     ****************** Byte operations *****************************************
     * */
    public static long convert6ByteToUintBackWard(byte b6, byte b5, byte b4, byte b3, byte b2, byte b1) {
        // b6 is the least significant byte and b1 the most, each taken unsigned, so the result is
        // a 48-bit value from 0 to 2^48 - 1.
        return (Utils.byteToUnsignedLong(b1) << 40) +
                (Utils.byteToUnsignedLong(b2) << 32) +
                (Utils.byteToUnsignedLong(b3) << 24) +
                (Utils.byteToUnsignedLong(b4) << 16) +
                (Utils.byteToUnsignedLong(b5) << 8) +
                Utils.byteToUnsignedLong(b6);

    }

    public static long convert4ByteToUintBackWard(byte b1, byte b2, byte b3, byte b4) {

        // b1 is the least significant byte: (0x78, 0x56, 0x34, 0x12) gives 0x12345678. The long
        // result keeps 0xFFFFFFFF positive as 4294967295.
        return (Utils.byteToUnsignedLong(b4) << 24) +
                (Utils.byteToUnsignedLong(b3) << 16) +
                (Utils.byteToUnsignedLong(b2) << 8) +
                Utils.byteToUnsignedLong(b1);
    }

    public static long convert4ByteToUintForWard(byte b1, byte b2, byte b3, byte b4) {
        // The forward order makes b1 the most significant byte, so (0x12, 0x34, 0x56, 0x78) gives
        // 0x12345678.
        return (Utils.byteToUnsignedLong(b1) << 24) +
                (Utils.byteToUnsignedLong(b2) << 16) +
                (Utils.byteToUnsignedLong(b3) << 8) +
                Utils.byteToUnsignedLong(b4);
    }

    /*
     ****************** Math functions *****************************************
     * */
    public static double roundDecimal(double value, int numberOfKeys) {
        double powered = Math.pow(10.0, numberOfKeys);
        // Scales, adds 0.5 and truncates through int: 1.234 with 2 places gives 123.4 + 0.5, then
        // 123, then 1.23.
        return ((int) (((value * powered) + 0.5))) / powered;
    }

    public static SpannableString underLineString(String string) {
        SpannableString spanString = new SpannableString(string);
        spanString.setSpan(new UnderlineSpan(), 0, string.length(), 0);
        return spanString;
    }

    public static long ParseLong(String s, long def) {
        try {

            // Any exception, including one from a null s, is printed and def is returned;
            // ParseDouble below follows the same rule.
            return Long.parseLong(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }


    public static double ParseDouble(String s, double def) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }


    /*
     ***************** Chars and calender **********************************
     */

    /**
     * Formats a number of minutes as hours:minutes, e.g. "01:05".
     */
    public static String durationToString(int key) {
        // Hours aren't capped at 24, so 1500 minutes gives "25:00"; negative input and 65535 or
        // more give "".
        if (key >= 65535 || key < 0)
            return "";
        int hours = key / 60;
        int minutes = key % 60;
        String duration = "";
        if (hours < 10)
            duration += "0";
        duration += hours;
        duration += ":";
        if (minutes < 10)
            duration += "0";

        duration += minutes;
        return duration;
    }

    public static String TimeToFormat(int h, int m) {
        // Accepts h from 0 to 23 and m from 0 to 60 and formats them with the locale's short time
        // pattern on today's date; anything else gives "".
        if (isBetween(0, h, 23) && isBetween(0, m, 60)) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, h);
            calendar.set(Calendar.MINUTE, m);
            return getLocalTimeFormatShort().format(calendar.getTime());
        }
        return "";

    }

    /**
     * @param time string in hours:minutes format
     * @return the number of minutes, or -1 if the string isn't in that format
     */
    public static int StringTimeToMinuts(String time) {
        String[] arr = time.split(":");//e.g. "25:45"
        // Any count of parts other than two, as in "90" or "1:2:3", gives -1. Each part goes
        // through ParseInt with a fallback of 0, so "ab:30" gives 30.
        if (arr == null || arr.length != 2)
            return -1;
        return (Utils.ParseInt(arr[0], 0) * 60) + Utils.ParseInt(arr[1], 0);//25*60 + 45
    }

    public static int[] FormatToTime(String s) {
        int[] arr = new int[]{-1, -1};
        Calendar calendar = Calendar.getInstance();
        Date date;
        try {
            // The result is {hour, minute}; it stays {-1, -1} when s doesn't match the locale's
            // short time pattern.
            date = getLocalTimeFormatShort().parse(s);
            calendar.setTime(date);

            arr[0] = calendar.get(Calendar.HOUR_OF_DAY);
            arr[1] = calendar.get(Calendar.MINUTE);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return arr;
    }


    /*
     ****************** Others and String concatenation*****************************************
     * */

    /**
     * Convert string array to bytes
     */
    public static byte[] stringArrToBytes(String[] a, byte defaultInt) {

        byte[] arr = new byte[a.length];
        for (int i = 0; i < arr.length; i++) {
            // Each entry is trimmed and parsed, and the cast keeps only the low 8 bits, so "300"
            // becomes 44; unparsable entries become defaultInt.
            arr[i] = (byte) ParseInt(a[i].trim(), defaultInt);
        }
        return arr;
    }

    /**
     * Append a line to a txt file
     */
    public static boolean saveToFile(String outPut, String folder, String file) {

        // With WRITE_LOG off, nothing is written and true is still returned.
        if (!Consts.WRITE_LOG)
            return true;
        try {
            File rootDir = new File(folder);
            // mkdir creates only the last directory level, and its result is ignored, so an
            // existing folder is fine.
            rootDir.mkdir();

            // The path is plain concatenation, so folder must end with a separator.
            File f = new File(folder + file);


            // Opened in append mode; the line and a newline are encoded in the platform default
            // charset. Any IO failure closes the file, is logged and false is returned.
            outPut += "\n";
            try (FileOutputStream out = new FileOutputStream(f, true)) {
                out.write(outPut.getBytes());
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }
        return false;
    }

    public static String bytesToHex(byte[] bytes) {

        final String[] byteStrings = new String[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            final int byteValue = bytes[i];
            final String byteHex = Integer.toHexString(byteValue);
            // toHexString works on the sign-extended int, so -1 gives "ffffffff" and the last two
            // characters, "ff", are kept, while 5 gives "5", padded to "05". The output looks like
            // "[0a, ff]".
            final String byteString = (byteHex.length() == 1 ? "0" + byteHex : byteHex.substring(byteHex.length() - 2));
            byteStrings[i] = byteString;
        }

        return Arrays.toString(byteStrings);
    }

    public static <T> T[] mergeAllArrays(T[]... arrays) {
        int size = 0;
        for (T[] a : arrays)
            size += a.length;

        // The element type comes from the varargs array's runtime class, so String[][] gives a
        // String[]. Arrays are copied in argument order.
        T[] arr = (T[]) Array.newInstance(arrays.getClass().getComponentType().getComponentType(), size);
        int destPos = 0;
        for (T[] a : arrays) {
            System.arraycopy(a, 0, arr, destPos, a.length);
            destPos += a.length;
        }
        return arr;
    }

}
