/*
 * A progress dialog the back key cannot dismiss. Callers create it through createLoadingDialog and
 * must dismiss it themselves.
 */
package com.weeye.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {

    LoadingDialog(Context context) {
        super(context);
    }

    public static LoadingDialog createLoadingDialog(Context context) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setCancelable(false);
        return dialog;
    }
}
