package com.bralalin.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class LocaleUtils {

    private static final LocaleUtils INSTANCE = new LocaleUtils();

    public static LocaleUtils getInstance() {
        return INSTANCE;
    }

    public boolean isChinese() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /**
     * The time of day in the default locale's short format, e.g. "3:07 PM".
     */
    public String timestampToTime(long timestamp) {
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(timestamp));
    }
}
