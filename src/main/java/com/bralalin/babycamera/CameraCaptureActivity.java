/*
 * Runs the recording screen: a camera preview drawn by a GLSurfaceView renderer, a toggle that
 * records video through the shared static encoder and microphone audio on a separate looper
 * thread, and an overlay with the date, time and the baby's age. The lifecycle callbacks open the
 * camera before resuming the GL view and release it before pausing it. Calls into the renderer
 * after setup are queued onto the GL thread with queueEvent, and the surface texture and time
 * updates reach the UI thread as CameraHandler messages. Stopping a recording waits in a
 * background task until the encoder is no longer recording, then opens a share screen with the
 * segment count and duration and resets the counters.
 */
package com.bralalin.babycamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralalin.util.BitmapUtils;
import com.bralalin.util.LocaleUtils;
import com.bralalin.util.TimeUtils;
import com.weeye.data.UserAccount;
import com.weeye.dialog.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class CameraCaptureActivity extends Activity
        implements SurfaceTexture.OnFrameAvailableListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = "camera";

    private CameraHandler mCameraHandler;
    private Camera mCamera;
    private CameraSurfaceRenderer mRenderer;
    private GLSurfaceView mGLView;

    /**
     * Static, written by openCamera on the UI thread and read by runnables queued to the GL
     * thread; they hold the preview size that was set on the camera.
     */
    public static int mCameraPreviewWidth, mCameraPreviewHeight;

    private static final boolean VERBOSE = false;
    private boolean mRecordingEnabled;
    public static final int REQUEST_CODE_CHOOSE_VIDEO = 101;
    public static final int REQUEST_CODE_ADD_TIME_AND_BIRTHDAY = 201;
    public static final int REQUEST_CODE_SHARE = 301;
    public static Bitmap infoBitmap = null;
    /**
     * One encoder shared by every instance of this activity, so a new instance reads its recording
     * state in onCreate instead of assuming it is idle.
     */
    public static TextureMovieEncoder sVideoEncoder = new TextureMovieEncoder();
    private static final int DESIRED_CAMERA_WIDTH = 1280;
    private static final int DESIRED_CAMERA_HEIGHT = 720;
    TextView durationTextView,timeTextView,dayCountTextView ;
    public static final long MAX_DURATION = 15 * 1000;
    /**
     * Milliseconds recorded so far, grown by updateTime while recording and cleared by reset.
     */
    long recordDuration = 0;
    long lastUpdateTime = 0;
    long babyBirthday;
    String babyName;
    RecordAudioThread recordAudioThread;
    public static final int BIT_RATE = 2880000;
    /**
     * Camera filters
     */
    static final int FILTER_NONE = 0;
    static final int FILTER_BLACK_WHITE = 1;
    static final int FILTER_BLUR = 2;
    static final int FILTER_SHARPEN = 3;
    static final int FILTER_EDGE_DETECT = 4;
    static final int FILTER_EMBOSS = 5;

    public static final String EXTRA_TIME = MyApplication.packageName + ".time";
    public static final String EXTRA_DATE = MyApplication.packageName + ".date";
    public static final String EXTRA_LOCATION = MyApplication.packageName + ".location";
    LoadingDialog loadingDialog;
    /**
     * The facing that openCamera looks for first; switchCamera flips it between the facings the
     * device reports.
     */
    int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);
        String path = Environment.getExternalStorageDirectory() + "/jizha";
        File outputFile = new File(path, "camera-test.mp4");
        mCameraHandler = new CameraHandler(this);
        // Takes the recording flag from the shared encoder, so the button state matches an encoder
        // that is still running.
        mRecordingEnabled = sVideoEncoder.isRecording();
        mGLView = findViewById(R.id.cameraPreview_surfaceView);
        durationTextView = findViewById(R.id.duration_tv);
        ((Spinner) findViewById(R.id.filter_spinner)).setOnItemSelectedListener(this);
        Log.d(TAG, "onCreate complete: " + this);
        findViewById(R.id.switchCamera_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as onPause followed by onResume: the camera is released before the
                // renderer is paused, and openCamera throws if a camera is still held.
                releaseCamera();
                mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Tell the renderer that it's about to be paused so it can clean up.
                        mRenderer.notifyPausing();
                    }
                });
                mGLView.onPause();
                updateControls();
                switchCamera();
                // Opening before mGLView.onResume fills the static preview size, which the
                // runnable queued below then hands to the renderer on the GL thread.
                openCamera(DESIRED_CAMERA_WIDTH, DESIRED_CAMERA_HEIGHT);
                mGLView.onResume();
                mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.setCameraPreviewSize(mCameraPreviewWidth, mCameraPreviewHeight);
                    }
                });
            }
        });

        timeTextView = findViewById(R.id.time_tv);
        dayCountTextView = findViewById(R.id.dayCount_tv);

        Typeface.createFromAsset(getAssets(), "fonts/VCR_OSD_MONO.ttf");

        // Configure the GLSurfaceView.  This will start the Renderer thread, with an
        // appropriate EGL context.
        mGLView.setEGLContextClientVersion(2);     // select GLES 2.0
        // handleSetSurfaceTexture and updateTime are reached only through CameraHandler messages,
        // and this handler is the one the renderer receives.
        mRenderer = new CameraSurfaceRenderer(mCameraHandler, sVideoEncoder, outputFile);
        mGLView.setRenderer(mRenderer);
        // Frames are drawn only when requestRender is called, which onFrameAvailable does for each
        // new camera frame.
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // The thread assigns its handler field inside run, so messages can be sent to it only
        // after its looper has started.
        recordAudioThread = new RecordAudioThread();
        recordAudioThread.start();
        babyName = UserAccount.getSharedPreferences().getString("name","");
        babyBirthday = UserAccount.getSharedPreferences().getLong("timestamp",0);
        // A birthday of 0 means none is stored; the name and birthday screen then opens unless
        // TimeUtils reports the "set-baby-name" step as done.
        if(babyBirthday == 0){
            if(!TimeUtils.thisVersionHasDoneThis("set-baby-name"))
                addNameAndTime();
        }else{
            setupNameAndBirthday(babyName,babyBirthday);
        }
    }

    void setupNameAndBirthday(String name,long birthday){
        babyName = name;
        babyBirthday = birthday;
        // The label is the age text alone when no name is stored, otherwise the name, a space and
        // the age text.
        if(TextUtils.isEmpty(babyName)){
            dayCountTextView.setText(generateAgeString(babyBirthday));
        }else{
            dayCountTextView.setText(babyName + " " + generateAgeString(babyBirthday));
        }
        // Spaces become underscores and the current milliseconds are appended, so the label " 1m.
        // 8d. old" yields "_1m._8d._old_" followed by the time and ".mp4".
        BaseShareActivity.OUTPUT_NAME = dayCountTextView.getText().toString().replace(' ','_') + '_' + System.currentTimeMillis() + ".mp4";
        ((ImageView) findViewById(R.id.toggleRecording_img)).setImageResource(R.drawable.start_record);
        setupCurrentTime();
    }

    void setupCurrentTime(){
        // The date pattern is month/day/year, or year.month.day when LocaleUtils reports a Chinese
        // locale.
        String time = TimeUtils.timestampToDateString(System.currentTimeMillis(),"M/d/yyyy");
        if(LocaleUtils.getInstance().isChinese()){
            time = TimeUtils.timestampToDateString(System.currentTimeMillis(),"yyyy.M.d");
        }
        timeTextView.setText(time + ' ' + LocaleUtils.getInstance().timestampToTime(System.currentTimeMillis()));
        // Posting lets the view apply the new text first, so the snapshot of info_layout stored in
        // the static infoBitmap shows the current time and label.
        timeTextView.post(new Runnable() {
            @Override
            public void run() {
                infoBitmap = BitmapUtils.getViewCache(findViewById(R.id.info_layout));
            }
        });
    }

    /**
     * Builds the age text from calendar fields, not from elapsed milliseconds, so month lengths
     * and leap years decide the result; a birthday later than today gives the distance until birth
     * instead.
     */
    String generateAgeString(long timestamp){
        StringBuffer sb = new StringBuffer();
        // Formatting today as yyyy-MM-dd and parsing it back drops the time of day, so a birthday
        // stored at the start of today is not treated as lying in the future.
        long roundedCurrentTimestamp = TimeUtils.dateStringToTimestamp(TimeUtils.timestampToDateString(System.currentTimeMillis(),"yyyy-MM-dd"),"yyyy-MM-dd");
        String birthdayStr = TimeUtils.timestampToDateString(timestamp,"yyyy-MM-dd");
        String[] birthday = birthdayStr.split("-");
        String currentDayStr = TimeUtils.timestampToDateString(roundedCurrentTimestamp,"yyyy-MM-dd");
        String[] currentDay = currentDayStr.split("-");
        int bYear = Integer.valueOf(birthday[0]);
        int bMonth = Integer.valueOf(birthday[1]);
        int bDay = Integer.valueOf(birthday[2]);
        int cYear = Integer.valueOf(currentDay[0]);
        int cMonth = Integer.valueOf(currentDay[1]);
        int cDay = Integer.valueOf(currentDay[2]);
        int yearCount = cYear - bYear;
        int monthCount = cMonth - bMonth;
        int dayCount = cDay - bDay;
        // For a birthday in the future all three differences are negated so they measure from
        // today to the birthday; the borrowing below then works the same way in both directions.
        if(roundedCurrentTimestamp < timestamp){
            yearCount = 0 - yearCount;
            monthCount = 0 - monthCount;
            dayCount = 0 - dayCount;
        }
        // Borrows a year when the month difference is negative: born on the 10th of month 11,
        // today the 15th of month 3 a year later, gives 1 year and -8 months, which becomes 0
        // years and 4 months, and 5 days, so " 4m. 5d. old".
        if(monthCount < 0){
            monthCount += 12;
            yearCount--;
        }
        if(dayCount < 0) {
            // Borrowing a month uses the length of the month before the later date's month. Example:
            // born on the 28th of February, today the 5th of April: day 5-28 = -23 becomes 8 with
            // March's 31 days, month 2 becomes 1, so the label reads " 1m. 8d. old". An earlier day
            // past the end of that month counts from its last day.
            boolean beforeBirth = roundedCurrentTimestamp < timestamp;
            // For the 1-based month m of the later date, (m + 10) % 12 is the zero-based index of
            // the month before it: 4 gives 2, and 1 wraps to 11.
            int previousMonth = ((beforeBirth ? bMonth : cMonth) + 10) % 12;
            // The later date's day is the lower bound: born on the 31st and today the 1st of the
            // month after a 28-day February gives 1 - 31 + 28 = -2, so the count becomes 1.
            dayCount = Math.max(dayCount + (TimeUtils.isLeapYear(beforeBirth ? bYear : cYear) ? TimeUtils.DAYS_OF_LEAP_YEAR_MONTH[previousMonth] : TimeUtils.DAYS_OF_MONTH[previousMonth]), beforeBirth ? bDay : cDay);
            monthCount--;
        }

        if(LocaleUtils.getInstance().isChinese()){
            // The Chinese text uses a years-old suffix for past birthdays and a "until birth"
            // prefix with a years suffix for future ones; months and days follow, and a zero
            // difference gives the birth day text.
            if(roundedCurrentTimestamp >= timestamp) {
                if (yearCount > 0) {
                    sb.append(yearCount).append("岁");
                }
            }else{
                sb.append("距出生");
                if (yearCount > 0) {
                    sb.append(yearCount).append("年");
                }
            }
            if (monthCount > 0) {
                sb.append(monthCount).append("个月");
            }
            if (dayCount > 0) {
                sb.append(dayCount).append("天");
            }
            if(dayCount == 0 && monthCount == 0 && yearCount == 0){
                sb.append("出生日");
            }
        }else {
            // Zero parts are left out, and the leading space of the month and day parts stays at
            // the front when no years are shown, so a 1-year, 0-month, 3-day age reads "1y. 3d.
            // old".
            if (yearCount > 0){
                sb.append(yearCount).append("y.");
            }
            if (monthCount > 0){
                sb.append(' ').append(monthCount).append("m.");
            }
            if (dayCount > 0) {
                sb.append(' ').append(dayCount).append("d.");
            }
            if(dayCount == 0 && monthCount == 0 && yearCount == 0){
                sb.append("birthdate");
            }
            if(roundedCurrentTimestamp < timestamp){
                sb.append(" before birth");
            }else{
                sb.append(" old");
            }
        }
        return sb.toString();
    }

    public void onGalleryClick(View v) {
        Intent intent = new Intent(this, LoadLocalVideoActivity.class);
        startActivity(intent);
    }

    public void toggleFlashLight(View v) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            String mode = parameters.getFlashMode();
            // A camera in torch mode is turned off; otherwise torch is set only if the camera
            // lists it, and the parameters are written back in both cases.
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            mCamera.setParameters(parameters);
        }
    }

    public void updateTime() {
        long current = System.currentTimeMillis();
        // Time is added only while recording and only once a previous update exists, so the first
        // call after reset just marks the starting point.
        if (mRecordingEnabled && lastUpdateTime != 0) {
            recordDuration += (current - lastUpdateTime);
        }
        lastUpdateTime = current;
        // Shown as minutes and seconds, so 75400 ms reads "01:15".
        durationTextView.setText(String.format("%02d:%02d", recordDuration / 1000 / 60, (recordDuration / 1000) % 60));
    }

    public void updateRecordIcon(int videoCount) {

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume -- acquiring camera");
        super.onResume();
        updateControls();
        // The camera must be opened before the GL view resumes, so the preview size fields are set
        // when the queued runnable reads them.
        openCamera(DESIRED_CAMERA_WIDTH, DESIRED_CAMERA_HEIGHT);      // updates mCameraPreviewWidth/Height

        // Set the preview aspect ratio.
        mGLView.onResume();
        mGLView.queueEvent(new Runnable() {
            @Override public void run() {
                mRenderer.setCameraPreviewSize(mCameraPreviewWidth, mCameraPreviewHeight);
            }
        });
        Log.d(TAG, "onResume complete: " + this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause -- releasing camera");
        super.onPause();
        // Releasing first and queueing notifyPausing before mGLView.onPause lets the renderer
        // clean up on its own thread before it is paused.
        releaseCamera();
        mGLView.queueEvent(new Runnable() {
            @Override public void run() {
                // Tell the renderer that it's about to be paused so it can clean up.
                mRenderer.notifyPausing();
            }
        });
        mGLView.onPause();
        Log.d(TAG, "onPause complete");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Clearing the weak reference makes CameraHandler drop any messages still pending for this
        // activity.
        mCameraHandler.invalidateHandler();
        // Messages are handled in the order they are sent, so the recorder is stopped and released
        // before the looper quits.
        recordAudioThread.handler.sendEmptyMessage(RecordAudioHandler.MSG_STOP_RECORD);
        recordAudioThread.handler.sendEmptyMessage(RecordAudioHandler.MSG_QUIT);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Set the camera effect to the chosen filter.
        final int filterNum = parent.getSelectedItemPosition();
        Log.d(TAG, "onItemSelected: " + filterNum);

        mGLView.queueEvent(new Runnable() {
            @Override public void run() {
                mRenderer.changeFilterMode(filterNum);
            }
        });
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    void switchCamera(){
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        // Takes the facing of the first camera that differs from the current one; with a single
        // camera, or with all cameras facing the same way, cameraFacing stays as it is.
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing != cameraFacing) {
                cameraFacing = info.facing;
                break;
            }
        }
    }

    void showNoCameraDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
        alert.setMessage(R.string.no_camera_tips);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alert.show();
    }

    /**
     * Opens a camera, and attempts to establish preview mode at the specified width and height.
     * <p>
     * Sets mCameraPreviewWidth and mCameraPreviewHeight to the actual width/height of the preview.
     */
    private void openCamera(int desiredWidth, int desiredHeight) {
        // Callers must release the camera before opening it again, as onPause and the switch
        // button do.
        if (mCamera != null) {
            throw new RuntimeException("camera already initialized");
        }

        Camera.CameraInfo info = new Camera.CameraInfo();

        // Try to find a camera facing the chosen direction.
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                mCamera = Camera.open(i);
                break;
            }
        }
        // Camera.open() with no index opens the first back-facing camera and returns null when
        // there is none, which leads to the no-camera dialog below.
        if (mCamera == null) {
            Log.d(TAG, "No front-facing camera found; opening default");
            mCamera = Camera.open();    // opens first back-facing camera
        }
        if (mCamera == null) {
            Log.d(TAG, "no camera");
            showNoCameraDialog();
        } else {
            Camera.Parameters parms = mCamera.getParameters();

            // Continuous video focus is set only when the camera lists it among its supported
            // focus modes.
            if (parms.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            if (parms.getSupportedFlashModes() != null && parms.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            }

            Camera.Size previewSize = CameraUtils.getPreferPreviewSize(desiredWidth, desiredHeight, parms.getSupportedPreviewSizes());
            parms.setPreviewSize(previewSize.width, previewSize.height);
            // Give the camera a hint that we're recording video.
            parms.setRecordingHint(true);
            // leave the frame rate set to default
            mCamera.setParameters(parms);
            // Rotates the preview by 90 degrees for display.
            mCamera.setDisplayOrientation(90);
            int[] fpsRange = new int[2];
            Camera.Size actualPreviewSize = parms.getPreviewSize();
            parms.getPreviewFpsRange(fpsRange);
            // These values are the preview size set above; the renderer receives them through the
            // runnables queued in onResume and on camera switch.
            mCameraPreviewWidth = actualPreviewSize.width;
            mCameraPreviewHeight = actualPreviewSize.height;
        }
    }

    /**
     * Stops camera preview, and releases the camera to the system.
     */
    private void releaseCamera() {
        // Does nothing when no camera is held, so calling it twice is harmless.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            Log.d(TAG, "releaseCamera -- done");
        }
    }

    /**
     * Set by the first finish tap and cleared only by reset, so further taps do nothing until the
     * share screen has been opened.
     */
    boolean isFinished = false;
    public void onFinishRecordClick(View v) {
        if(isFinished)
            return;
        isFinished = true;
        // Stopping an active recording already shows the loading dialog and opens the share screen
        // once the encoder has finished.
        if (mRecordingEnabled) {
            clickToggleRecording(null);
            return;
        }
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.show();
        new CheckRecordTask().execute();
    }

    void reset(){
        recordDuration = 0;
        lastUpdateTime = 0;
        isFinished = false;
        durationTextView.setText("");
        findViewById(R.id.duration_layout).setVisibility(View.GONE);
        // The static segment count is zeroed here, so the next recording starts from audio file 0.
        CameraSurfaceRenderer.videoCount = 0;
        setupCurrentTime();
    }

    void showBirthdayDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
        alert.setMessage(R.string.please_input_baby_birthday);
        alert.setPositiveButton(R.string.got_it, null).show();
    }

    /**
     * Starts or stops recording video and audio; requires the baby's birthday to be set.
     */
    public void clickToggleRecording(View unused) {
        // Recording requires a stored birthday; without one only a prompt is shown and the state
        // stays unchanged.
        if(babyBirthday == 0){
            showBirthdayDialog();
            return;
        }
        // The flag flips on the UI thread and the new value is passed to the renderer on the GL
        // thread.
        mRecordingEnabled = !mRecordingEnabled;
        mGLView.queueEvent(new Runnable() {
            @Override public void run() {
                // notify the renderer that we want to change the encoder's state
                mRenderer.changeRecordingState(mRecordingEnabled);
            }
        });
        updateControls();
        if(mRecordingEnabled) {
            // Audio starts on the audio thread's looper, so MediaRecorder setup does not run on
            // the UI thread.
            recordAudioThread.handler.sendEmptyMessage(RecordAudioHandler.MSG_START_RECORD);
            ((ImageView) findViewById(R.id.toggleRecording_img)).setImageResource(R.drawable.start_record_pressed);
            findViewById(R.id.switchCamera_btn).setVisibility(View.GONE);
            findViewById(R.id.add_btn).setVisibility(View.GONE);
            findViewById(R.id.duration_layout).setVisibility(View.VISIBLE);
        }
        else{
            recordAudioThread.handler.sendEmptyMessage(RecordAudioHandler.MSG_STOP_RECORD);
            ((ImageView) findViewById(R.id.toggleRecording_img)).setImageResource(R.drawable.start_record);
            findViewById(R.id.switchCamera_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.add_btn).setVisibility(View.VISIBLE);
            // The dialog stays up until CheckRecordTask sees that the encoder has stopped, then
            // the share screen opens.
            loadingDialog = LoadingDialog.createLoadingDialog(this);
            loadingDialog.show();
            new CheckRecordTask().execute();
        }
    }

    public void onAddClick(View v) {
        addNameAndTime();
    }

    void addNameAndTime(){
        Intent intent = new Intent(this,AddNameAndBirthday.class);
        // The current name and birthday are passed along, and the result returns through
        // onActivityResult.
        intent.putExtra("timestamp",babyBirthday);
        intent.putExtra("name",babyName);
        startActivityForResult(intent,REQUEST_CODE_ADD_TIME_AND_BIRTHDAY);
    }

    /**
     * Updates the on-screen controls to reflect the current state of the app.
     */
    private void updateControls() {
        findViewById(R.id.toggleRecording_img).setBackgroundResource(mRecordingEnabled ?
                R.drawable.start_record_pressed :
                R.drawable.start_record);
    }

    /**
     * Sets the SurfaceTexture for the camera preview.
     */
    private void handleSetSurfaceTexture(SurfaceTexture st) {
        // The listener is registered before the preview starts, so each new frame triggers
        // requestRender.
        st.setOnFrameAvailableListener(this);
        try {
            // Requires an open camera; an IOException from attaching the texture is rethrown
            // unchecked.
            mCamera.setPreviewTexture(st);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        mCamera.startPreview();
    }

    @Override   // SurfaceTexture.OnFrameAvailableListener; runs on arbitrary thread
    public void onFrameAvailable(SurfaceTexture st) {
        mGLView.requestRender();
    }

    /**
     * Holds the activity weakly so pending messages do not keep it alive; messages that arrive
     * after it is gone or cleared are logged and dropped.
     */
    static class CameraHandler extends Handler {
        public static final int MSG_SET_SURFACE_TEXTURE = 0;
        public static final int MSG_UPDATE_TIME = 1;
        public static final int MSG_UPDATE_RECORD_ICON = 2;
        private WeakReference<CameraCaptureActivity> mWeakActivity;

        public CameraHandler(CameraCaptureActivity activity) {
            mWeakActivity = new WeakReference<>(activity);
        }

        public Activity getActivity() {
            return mWeakActivity.get();
        }

        public void invalidateHandler() {
            mWeakActivity.clear();
        }

        @Override  // runs on UI thread
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            final CameraCaptureActivity activity = mWeakActivity.get();
            if (activity == null) {
                Log.w(TAG, "CameraHandler.handleMessage: activity is null");
                return;
            }
            switch (what) {
                case MSG_SET_SURFACE_TEXTURE:
                    activity.handleSetSurfaceTexture((SurfaceTexture) inputMessage.obj);
                    break;
                case MSG_UPDATE_TIME:
                    activity.updateTime();
                    break;
                case MSG_UPDATE_RECORD_ICON:
                    // The message object is unboxed to an int as the segment count.
                    activity.updateRecordIcon((int) inputMessage.obj);
                    break;
                default:
                    // Any other message code is treated as a programming error.
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored; only the name and birthday result changes state here,
        // falling back to 0, meaning no birthday, if the timestamp extra is missing.
        if(resultCode != RESULT_OK){
            return;
        }
        switch (requestCode){
            case REQUEST_CODE_ADD_TIME_AND_BIRTHDAY:
                setupNameAndBirthday(data.getStringExtra("name"),data.getLongExtra("timestamp",0));
                break;
        }
    }

    /**
     * Disables the record button from onPreExecute until the background loop sees that the encoder
     * is no longer recording.
     */
    class ToggleRecordStateTask extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            findViewById(R.id.toggleRecording_img).setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Spins on a background thread until the encoder stops recording.
            while(sVideoEncoder.isRecording()){

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            findViewById(R.id.toggleRecording_img).setEnabled(true);
        }
    }
    class CheckRecordTask extends AsyncTask<Void,Integer,Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "start checking...");
            long startTime = System.currentTimeMillis();
            // Spins on a background thread until the shared encoder stops recording; the log then
            // shows how many milliseconds the wait took.
            while(sVideoEncoder.isRecording()){

            }
            Log.d(TAG, "cost:" + (System.currentTimeMillis() - startTime));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingDialog.dismiss();
            // The share screen is chosen by locale; the count and duration must be put into the
            // intent before reset zeroes them.
            Intent intent = new Intent(CameraCaptureActivity.this,LocaleUtils.getInstance().isChinese() ? ZHShareActivity.class : ShareActivity.class);
            intent.putExtra("video-count",CameraSurfaceRenderer.videoCount);
            intent.putExtra("video-duration",recordDuration);
            startActivityForResult(intent,REQUEST_CODE_SHARE);
            reset();
        }
    }

    /**
     * Runs a looper so that the start, stop and quit messages are handled one at a time on this
     * thread.
     */
    class RecordAudioThread extends Thread{
        public RecordAudioHandler handler;
        @Override
        public void run() {
            Looper.prepare();
            handler = new RecordAudioHandler();
            Looper.loop();
        }
    }

    static class RecordAudioHandler extends Handler{
        public static final int MSG_START_RECORD = 0x1;
        public static final int MSG_STOP_RECORD = 0x2;
        MediaRecorder audioRecorder;
        public static final int MSG_QUIT = 0x3;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_START_RECORD:
                    startAudioRecord();
                    break;
                case MSG_STOP_RECORD:
                    stopAudioRecord();
                    break;
                case MSG_QUIT:
                    // Quits the looper of the thread handling the message, which ends
                    // RecordAudioThread.run.
                    Looper.myLooper().quit();
                    break;
            }
        }
        /**
         * Creates a recorder for each segment; the file name carries the segment count, so count 0
         * writes audio0.mp4 in the temporary directory.
         */
        public void startAudioRecord() {
            audioRecorder = new MediaRecorder();
            // MediaRecorder needs the source, then the output format, then the encoder settings,
            // before prepare.
            audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            audioRecorder.setOutputFile(MyApplication.TMP_DIR.getAbsolutePath() + "/audio" + CameraSurfaceRenderer.videoCount + ".mp4");
            audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            audioRecorder.setAudioChannels(1);
            audioRecorder.setAudioEncodingBitRate(CameraCaptureActivity.BIT_RATE);
            // Mono AAC at 44100 Hz with the class's BIT_RATE as the encoding bit rate.
            audioRecorder.setAudioSamplingRate(44100);
            try {
                audioRecorder.prepare();
                audioRecorder.start();
                Log.d(TAG, "audio start time:" + System.currentTimeMillis());
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                // A failed start leaves no recorder, so the later stop message does nothing.
                audioRecorder.release();
                audioRecorder = null;
            }
        }
        public void stopAudioRecord() {
            if (audioRecorder != null) {
                try {
                    audioRecorder.stop();
                } catch (RuntimeException e) {
                    // Thrown when no audio was captured yet.
                    e.printStackTrace();
                }
                // The recorder is reset and released even after a failed stop, and the field is
                // cleared so a repeated stop message is a no-op.
                audioRecorder.reset();
                audioRecorder.release();
                audioRecorder = null;
            }
        }
    }
}
