/*
 * Turns StatAlert values into display text from the app's string resources, for either a single
 * value or a comma-joined list. Both methods read the Context from App.getContext. OK maps to the
 * NONE string, explicitly in the single-value method and through the default branch in the list
 * method.
 */
package uk.co.gardaza.btlescan.util;

import android.content.Context;

import java.util.List;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.R;

public final class StatusAlert {
    public enum StatAlert {
        LEAK, OK, OVERFLOW, UNDERFLOW, OPEN_NOFLOW, CLOSE_WITH_FLOW;
    }

    /**
     * Appends each alert's text followed by ", ". A list such as [LEAK, OK] gives the LEAK text, a
     * comma and space, then the NONE text. A null or empty list gives just the NONE text.
     */
    public static String StatToString(List<StatAlert> statAlerts) {
        Context context = App.getContext();
        if (context != null && statAlerts != null && statAlerts.size() != 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (StatAlert s : statAlerts) {
                switch (s) {
                    case LEAK:
                        stringBuilder.append(context.getString(R.string.LEAK));
                        break;
                    case OVERFLOW:
                        stringBuilder.append(context.getString(R.string.overflow));
                        break;
                    case UNDERFLOW:
                        stringBuilder.append(context.getString(R.string.underfow));
                        break;
                    case OPEN_NOFLOW:
                        stringBuilder.append(context.getString(R.string.open_noflow));
                        break;
                    case CLOSE_WITH_FLOW:
                        stringBuilder.append(context.getString(R.string.closed_and_flowing));
                        break;
                    default:
                        stringBuilder.append(context.getString(R.string.NONE));
                }
                stringBuilder.append(", ");
            }
            // Removes the trailing separator after the last item. The size check above guarantees
            // at least one item was appended.
            stringBuilder = stringBuilder.delete(stringBuilder.length() - ", ".length(), stringBuilder.length());
            return stringBuilder.toString();
        } else
            return context.getString(R.string.NONE);
    }

    /**
     * A null alert gives the NONE text, as OK does.
     */
    public static String StatToString(StatAlert statAlert) {
        Context context = App.getContext();
        if (context != null && statAlert != null)
            switch (statAlert) {
                case LEAK:
                    return context.getString(R.string.LEAK);
                case OVERFLOW:
                    return context.getString(R.string.overflow);
                case UNDERFLOW:
                    return context.getString(R.string.underfow);
                case OPEN_NOFLOW:
                    return context.getString(R.string.open_noflow);
                case CLOSE_WITH_FLOW:
                    return context.getString(R.string.closed_and_flowing);
                case OK:
                    return context.getString(R.string.NONE);
                default:
                    return context.getString(R.string.NONE);
            }
        else
            return context.getString(R.string.NONE);
    }
}
