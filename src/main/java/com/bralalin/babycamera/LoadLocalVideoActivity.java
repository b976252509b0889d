/*
 * Has no layout of its own. It opens a picker for any video type, passes a chosen video straight
 * to the share chooser, and finishes whether or not the user picked one.
 */
package com.bralalin.babycamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lets the user pick a video on the device and offers it to other apps.
 */
public class LoadLocalVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("video/*");
        startActivityForResult(pick, CameraCaptureActivity.REQUEST_CODE_CHOOSE_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CameraCaptureActivity.REQUEST_CODE_CHOOSE_VIDEO && resultCode == RESULT_OK && data != null) {
            BaseShareActivity.shareVideo(this, data.getData());
        }
        finish();
    }
}
