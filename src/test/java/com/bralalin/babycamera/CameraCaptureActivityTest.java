/*
 * Robolectric tests that drive the capture screen: preview sizing, the first-run name screen, age
 * labels in two languages, recording and sharing, switching cameras, the torch, filters, pause and
 * resume, and the no-camera dialog. Camera, MediaRecorder and the loopers are Robolectric shadows.
 * start saves a name and birthday before building the activity, because the screen reads them from
 * the shared preferences. Renderer callbacks run on the GLSurfaceView's own thread through
 * onGlThread. Main-looper work is flushed with idle or waitFor, so posted messages and results
 * take effect before the assertions.
 */
package com.bralalin.babycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralalin.util.TimeUtils;
import com.weeye.data.UserAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureActivityTest {

    /**
     * Midnight of 10 Feb 2025 in local time, the same value the name screen produces from 2025, 1,
     * 10.
     */
    static final long BIRTHDAY = TimeUtils.dateStringToTimestamp("2025-02-10", "yyyy-MM-dd");

    @Before
    public void setUp() {
        // Static state is reset so each test starts with no clips and no bitmap, whatever earlier
        // tests left behind.
        CameraSurfaceRenderer.videoCount = 0;
        CameraCaptureActivity.infoBitmap = null;
        ShadowCamera.clearCameraInfo();
        // Only a back camera by default; tests that switch cameras add a front one as id 1.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /** A camera with real-looking preview sizes and focus modes, as StartApp gives the app too. */
    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        // The camera is opened only to reach its parameters, then released so the activity can
        // open the same id.
        Camera camera = Camera.open(id);
        ShadowCamera.ShadowParameters parameters = shadowOf(camera.getParameters());
        parameters.initSupportedPreviewSizes();
        parameters.addSupportedPreviewSize(1920, 1080);
        parameters.addSupportedPreviewSize(1280, 960);
        parameters.addSupportedPreviewSize(640, 480);
        parameters.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            parameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        }
        camera.release();
    }

    static ActivityController<CameraCaptureActivity> start(String name, long birthday) {
        // commit writes synchronously, so the values are stored before setup runs the activity
        // through to resumed and visible.
        UserAccount.getSharedPreferences().edit().putString("name", name).putLong("timestamp", birthday).commit();
        return Robolectric.buildActivity(CameraCaptureActivity.class).setup();
    }

    static Camera camera(CameraCaptureActivity activity) {
        // Reads the activity's private camera field through reflection.
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    /** The renderer, once its surface is created on the GL thread as on a phone. */
    static CameraSurfaceRenderer createSurface(CameraCaptureActivity activity) throws InterruptedException {
        CameraSurfaceRenderer renderer = ReflectionHelpers.getField(activity, "mRenderer");
        // The renderer ignores both arguments, so null is enough here.
        onGlThread(activity, () -> renderer.onSurfaceCreated(null, null));
        return renderer;
    }

    /** Runs on the view's GL thread, where the renderer's callbacks run on a phone. */
    static void onGlThread(CameraCaptureActivity activity, Runnable runnable) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ((GLSurfaceView) activity.findViewById(R.id.cameraPreview_surfaceView)).queueEvent(() -> {
            runnable.run();
            done.countDown();
        });
        // Fails the test if the GL thread does not run the task within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so work
        // posted there from other threads can run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startOpensTheNearestPreviewSizeTurnedAndPreviewsOnceTheRendererHandsOverItsTexture() throws Exception {
        // Of 1920x1080, 1280x960 and 640x480, the test expects 1280x960, turned 90 degrees, and no
        // preview until the renderer's texture arrives.
        CameraCaptureActivity activity = start("Lily", BIRTHDAY).get();
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(1280, size.width);
        assertEquals(960, size.height);
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertFalse(shadowOf(camera).isPreviewing());

        createSurface(activity);
        // Idling delivers work the camera handler posted to the main looper, and the preview
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(camera).isPreviewing());
        // The time label begins with today's date in M/d/yyyy followed by a space.
        assertTrue(text(activity, R.id.time_tv).startsWith(TimeUtils.timestampToDateString(System.currentTimeMillis(), "M/d/yyyy") + ' '));
        assertNotNull(CameraCaptureActivity.infoBitmap);
    }

    @Test
    public void firstRunWithoutBirthdayOpensTheNameScreenOncePerVersion() {
        // A first start with no name and no birthday opens the name screen.
        Intent next = shadowOf(start("", 0).get()).getNextStartedActivity();
        assertEquals(AddNameAndBirthday.class.getName(), next.getComponent().getClassName());
        // A second start in the same app version opens nothing.
        assertNull(shadowOf(start("", 0).get()).getNextStartedActivity());
    }

    @Test
    public void nameScreenStoresAndReturnsNameAndBirthdayAndBackChangesNothing() {
        CameraCaptureActivity activity = start("", 0).get();
        // Takes the first-run start off the queue, so the next start read is the add button's.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.add_btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Builds the name screen from the same intent the capture screen sent.
        AddNameAndBirthday screen = Robolectric.buildActivity(AddNameAndBirthday.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.name_et)).setText("Lily");
        ((DatePicker) screen.findViewById(R.id.birthday_picker)).updateDate(2025, 1, 10);
        // onOkClick does not use its view, so null stands in for the button.
        screen.onOkClick(null);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Lily", UserAccount.getSharedPreferences().getString("name", null));
        // Matches BIRTHDAY because the picker was set to 2025, 1, 10.
        assertEquals(BIRTHDAY, UserAccount.getSharedPreferences().getLong("timestamp", 0));
        // Feeds the saved result back to the capture screen, which then shows the name followed by
        // the age.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        String label = text(activity, R.id.dayCount_tv);
        assertEquals("Lily " + activity.generateAgeString(BIRTHDAY), label);
        // A cancelled result carries no data and must leave the label as it was.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(label, text(activity, R.id.dayCount_tv));
    }

    @Test
    public void ageLabelsInEnglishAndChinese() {
        CameraCaptureActivity activity = start("", BIRTHDAY).get();
        assertEquals(activity.generateAgeString(BIRTHDAY), text(activity, R.id.dayCount_tv));
        // Today at local midnight, made by formatting the current date and parsing it back.
        long today = TimeUtils.dateStringToTimestamp(TimeUtils.timestampToDateString(System.currentTimeMillis(), "yyyy-MM-dd"), "yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(today);
        calendar.add(Calendar.YEAR, -4);
        long fourYearsAgo = calendar.getTimeInMillis();
        // Four years back and then eight forward gives four years ahead of today.
        calendar.add(Calendar.YEAR, 8);
        long inFourYears = calendar.getTimeInMillis();
        assertEquals("4y. old", activity.generateAgeString(fourYearsAgo));
        assertEquals("4y. before birth", activity.generateAgeString(inFourYears));
        assertEquals("birthdate old", activity.generateAgeString(today));
        // From here on the labels are expected in Chinese.
        Locale.setDefault(Locale.CHINA);
        assertEquals("4岁", activity.generateAgeString(fourYearsAgo));
        assertEquals("距出生4年", activity.generateAgeString(inFourYears));
        assertEquals("出生日", activity.generateAgeString(today));
    }

    @Test
    @Config(instrumentedPackages = "com.bralalin.babycamera")
    public void ageDaysBorrowTheMonthBeforeTheLaterDate() {
        // The app package is instrumented so its clock reads see the advanced time, and today
        // becomes 5 Apr 2026.
        ShadowSystemClock.advanceBy(Duration.ofMillis(TimeUtils.dateStringToTimestamp("2026-04-05", "yyyy-MM-dd")));
        CameraCaptureActivity activity = start("", BIRTHDAY).get();
        // 28 Feb to 28 Mar is one month. The remaining days borrow March, the month before April:
        // 31 - 28 + 5 = 8.
        assertEquals(" 1m. 8d. old", activity.generateAgeString(TimeUtils.dateStringToTimestamp("2026-02-28", "yyyy-MM-dd")));
        // 5 Apr to 5 May is one month. The remaining days borrow May, the month before June: 31 -
        // 5 + 3 = 29.
        assertEquals(" 1m. 29d. before birth", activity.generateAgeString(TimeUtils.dateStringToTimestamp("2026-06-03", "yyyy-MM-dd")));
    }

    @Test
    public void recordAsksForTheBirthdayFirstThenRecordsAClipWithSoundAndSharesIt() throws Exception {
        CameraCaptureActivity activity = start("", 0).get();
        shadowOf(activity).getNextStartedActivity();
        View record = activity.findViewById(R.id.toggleRecording_img);
        // Without a birthday, recording shows a dialog asking for one and the encoder stays off.
        record.performClick();
        assertEquals(activity.getString(R.string.please_input_baby_birthday), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(CameraCaptureActivity.sVideoEncoder.isRecording());

        // Supplies the birthday directly, without going through the name screen.
        activity.setupNameAndBirthday("Lily", BIRTHDAY);
        CameraSurfaceRenderer renderer = createSurface(activity);
        // The click only sets the flag; the next frame on the GL thread starts the encoder.
        record.performClick();
        onGlThread(activity, () -> renderer.onDrawFrame(null));
        ShadowMediaRecorder video = shadowOf(CameraCaptureActivity.sVideoEncoder.mRecorder);
        assertEquals(MyApplication.TMP_DIR + "/video0.mp4", video.getOutputPath());
        assertEquals(MediaRecorder.VideoEncoder.H264, video.getVideoEncoder());
        // The renderer swaps the preview's sides, so the 1280x960 preview records as 960 wide by
        // 1280 high.
        assertEquals(960, video.getVideoWidth());
        assertEquals(1280, video.getVideoHeight());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, video.getState());
        CameraCaptureActivity.RecordAudioHandler audio = activity.recordAudioThread.handler;
        // Runs the audio thread's pending messages, which start the matching audio0.mp4.
        shadowOf(audio.getLooper()).idle();
        assertEquals(MyApplication.TMP_DIR + "/audio0.mp4", shadowOf(audio.audioRecorder).getOutputPath());
        // The switch-camera button stays hidden while a clip is recording.
        assertEquals(View.GONE, activity.findViewById(R.id.switchCamera_btn).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // Waits over a second so the next recorded frame's time update shows 00:01.
        Thread.sleep(1100);
        onGlThread(activity, () -> renderer.onDrawFrame(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:01", text(activity, R.id.duration_tv));

        record.performClick();
        // This frame sees the cleared flag, counts the clip and stops the encoder.
        onGlThread(activity, () -> renderer.onDrawFrame(null));
        // The share screen is started asynchronously, so the test polls for it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share screen gets one clip, after which the test expects the count back at 0 and the
        // audio recorder released.
        assertEquals(1, share.getIntExtra("video-count", 0));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, video.getState());
        shadowOf(audio.getLooper()).idle();
        assertNull(audio.audioRecorder);
        assertEquals(0, CameraSurfaceRenderer.videoCount);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switchCamera_btn).getVisibility());
    }

    @Test
    public void finishWhileRecordingOpensTheChineseShareScreenOnceAndLeavesNoDialog() throws Exception {
        // A Chinese locale is expected to choose ZHShareActivity.
        Locale.setDefault(Locale.CHINA);
        CameraCaptureActivity activity = start("", BIRTHDAY).get();
        CameraSurfaceRenderer renderer = createSurface(activity);
        activity.clickToggleRecording(null);
        onGlThread(activity, () -> renderer.onDrawFrame(null));
        // Finishing while a clip records; the next frame stops it.
        activity.onFinishRecordClick(null);
        onGlThread(activity, () -> renderer.onDrawFrame(null));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZHShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(1, share.getIntExtra("video-count", 0));
        // Waits and drains the main looper again to check that the share screen is not started a
        // second time.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Every dialog shown during the run must be closed by now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void switchOpensTheOtherCameraAndReleasesTheFirst() {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraCaptureActivity activity = start("", BIRTHDAY).get();
        Camera back = camera(activity);
        activity.findViewById(R.id.switchCamera_btn).performClick();
        // Switching releases the back camera and opens id 1; switching again returns to id 0.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.switchCamera_btn).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void flashTurnsTheTorchOnAndOffOnlyWhereTheCameraHasOne() {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraCaptureActivity activity = start("", BIRTHDAY).get();
        // The back camera lists torch and off, so two toggles go on and then off.
        activity.toggleFlashLight(null);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        activity.toggleFlashLight(null);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
        activity.findViewById(R.id.switchCamera_btn).performClick();
        // The front camera lists no flash modes, so toggling must not turn the torch on.
        activity.toggleFlashLight(null);
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
    }

    @Test
    public void eachFilterReachesTheRenderer() throws Exception {
        CameraCaptureActivity activity = start("", BIRTHDAY).get();
        CameraSurfaceRenderer renderer = createSurface(activity);
        Spinner spinner = activity.findViewById(R.id.filter_spinner);
        // Spinner positions are taken to equal the FILTER_ constants. Walking down from emboss
        // makes each selection differ from the previous one.
        for (int filter = CameraCaptureActivity.FILTER_EMBOSS; filter >= CameraCaptureActivity.FILTER_NONE; filter--) {
            spinner.setSelection(filter);
            shadowOf(Looper.getMainLooper()).idle();
            // A frame on the GL thread, after idling, shows that the spinner's choice reached the
            // renderer.
            onGlThread(activity, () -> renderer.onDrawFrame(null));
            assertEquals(filter, renderer.mFilter);
        }
    }

    @Test
    public void pauseReleasesTheCameraResumeReopensItAndDestroyStopsTheAudioThread() throws Exception {
        ActivityController<CameraCaptureActivity> controller = start("", BIRTHDAY);
        CameraCaptureActivity activity = controller.get();
        Camera first = camera(activity);
        // Pause releases the camera and clears the field; resume opens a new one.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertNull(camera(activity));
        controller.resume();
        assertNotNull(camera(activity));
        controller.pause().stop().destroy();
        // Destroying the screen must end the audio thread within five seconds.
        activity.recordAudioThread.join(5000);
        assertFalse(activity.recordAudioThread.isAlive());
    }

    @Test
    public void noCameraDialogClosesTheScreen() {
        CameraCaptureActivity activity = start("", BIRTHDAY).get();
        activity.showNoCameraDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_camera_tips), shadowOf(dialog).getMessage());
        // Pressing OK on the no-camera dialog finishes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
