package com.garsavex.helpers;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Date formatting in the user's chosen date format.
 */
public final class DateHelper {

    private DateHelper() {
    }

    public static String getFormattedDate(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date);
    }
}
