/*
 * Builds CSV fields: each value is wrapped in double quotes and followed by a comma, and newLine
 * ends a row.
 */
package uk.co.gardaza.btlescan.util;

public class CsvWriterHelper {
    private static final String QUOTE = "\"";

    public static String addStuff(final Integer stuff) {
        return QUOTE + stuff + QUOTE + ",";
    }

    public static String addStuff(final Long stuff) {
        return QUOTE + stuff + QUOTE + ",";
    }

    public static String addStuff(final boolean stuff) {
        return QUOTE + stuff + QUOTE + ",";
    }

    /**
     * null becomes <blank>. Inner double quotes become single quotes and the text is trimmed, so
     * a"b  becomes "a'b",.
     */
    public static String addStuff(final String stuff) {
        final String valueToWrite;

        if (stuff == null) {
            valueToWrite = "<blank>";
        } else {
            valueToWrite = stuff;
        }

        return QUOTE + valueToWrite.replace(QUOTE, "'").trim() + QUOTE + ",";
    }

    public static String newLine() {
        return "\n";
    }
}
