/*
 * Formats money amounts and short durations for display. Times use the resource format strings
 * once getFormatStrings has loaded them; money uses the currency format for the locale given to
 * setLocale, or US currency before that.
 */
package com.ixvavik.factory;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatter {
    /**
     * Until getFormatStrings loads them, times show as bare numbers.
     */
    private static String sFormatShortSeconds = "%d";
    private static String sFormatShortMinutes = "%d";

    private static NumberFormat sCurrencyFormatter = null;

    public static void getFormatStrings(Context context) {
        sFormatShortSeconds = context.getResources().getString(R.string.label_time_seconds_short);
        sFormatShortMinutes = context.getResources().getString(R.string.label_time_minutes_short);
    }

    public static void setLocale(Locale locale) {
        sCurrencyFormatter = NumberFormat.getCurrencyInstance(locale);
    }

    public static NumberFormat getNumberFormatInstance() {
        return sCurrencyFormatter == null ?
                NumberFormat.getCurrencyInstance(Locale.US) :
                sCurrencyFormatter;
    }

    public static String formatCurrency(double value) {
        NumberFormat fmt = getNumberFormatInstance();
        fmt.setMaximumFractionDigits(2);
        String ret = fmt.format(value);
        // avoid showing a negative zero amount
        if (ret.equals(fmt.format(-1e-5))) {
            ret = fmt.format(1e-5);
        }
        return ret;
    }

    public static String formatTime(double seconds) {
        // Rounds first, then switches to whole minutes at 60: 59.4 shows as 59 seconds, 59.6
        // rounds to 60 and shows as 1 minute, and 125 shows as 2 minutes.
        int iSeconds = (int)Math.round(seconds);
        return iSeconds >= 60 ?
                String.format(sFormatShortMinutes, iSeconds / 60) :
                String.format(sFormatShortSeconds, iSeconds);
    }
}
