/*
 * Static date helpers. They format and parse with SimpleDateFormat in Locale.US and the default
 * time zone, test for leap years, and keep one-shot flags per app version in the UserAccount
 * preferences.
 */
package com.bralalin.util;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.bralalin.babycamera.MyApplication;
import com.weeye.data.UserAccount;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * Index 0 is January; the leap table differs only in February.
     */
    public static final int[] DAYS_OF_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    public static final int[] DAYS_OF_LEAP_YEAR_MONTH = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Formats in the local time zone.
     */
    public static String timestampToDateString(long timestamp, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timestamp));
    }

    /**
     * Parses in the local time zone.
     */
    public static long dateStringToTimestamp(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            // An unparseable date becomes an IllegalArgumentException, so callers need not catch
            // ParseException.
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean isLeapYear(int year) {
        // 2024 and 2000 are leap years; 1900 is not, being divisible by 100 but not by 400.
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /**
     * False the first time this app version asks for the key, true from then on.
     */
    public static boolean thisVersionHasDoneThis(String key) {
        String versionKey;
        try {
            // The version name is appended to the key, so each new app version starts with the
            // flag unset.
            versionKey = key + '-' + MyApplication.instance.getPackageManager()
                    .getPackageInfo(MyApplication.packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        SharedPreferences preferences = UserAccount.getSharedPreferences();
        if (preferences.getBoolean(versionKey, false)) {
            return true;
        }
        preferences.edit().putBoolean(versionKey, true).apply();
        return false;
    }
}
