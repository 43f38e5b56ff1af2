// Stand-in for the kobjects library's Csv (not served by any registry): only the member this app calls.
package org.kobjects.util;

public class Csv {
    /** One CSV line of the values (no line end); a value holding a comma, a quote or a line break is quoted. */
    public static String encode(Object[] values) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                line.append(',');
            }
            String value = values[i] == null ? "" : values[i].toString();
            if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
                line.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else {
                line.append(value);
            }
        }
        return line.toString();
    }
}
