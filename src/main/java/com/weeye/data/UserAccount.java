/*
 * Gives every caller the same private preferences file, UserAccount, through the application
 * instance.
 */
package com.weeye.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralalin.babycamera.MyApplication;

public class UserAccount {

    public static SharedPreferences getSharedPreferences() {
        return MyApplication.instance.getSharedPreferences("UserAccount", Context.MODE_PRIVATE);
    }
}
