/*
 * Tests that the share screens join recorded clips and offer the result through a chooser, that
 * they show a toast and close when no clip is usable, and that the gallery path hands a picked
 * video straight to a send intent. The join test copies four fixture clips into
 * MyApplication.TMP_DIR before calling share(), so the screen finds them there. sampleSizes then
 * checks that the joined file keeps every sample of each source clip in order.
 */
package com.bralalin.babycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * Builds the screen with a "video-count" extra and runs its whole lifecycle through setup().
     * It then waits with CameraCaptureActivityTest.waitFor until the activity is finishing, so
     * callers read toasts and started intents only after the screen's work is done.
     */
    static BaseShareActivity share(Class<? extends BaseShareActivity> screen, int videoCount) throws Exception {
        BaseShareActivity activity = Robolectric.buildActivity(screen, new Intent().putExtra("video-count", videoCount)).setup().get();
        CameraCaptureActivityTest.waitFor(activity::isFinishing);
        return activity;
    }

    /**
     * Gathers the size of every sample in each track whose handler equals the given type ("vide"
     * or "soun" here), file by file. Two clips with sample sizes [a, b] and [c] give [a, b, c], so
     * a joined file matches only if its samples appear in that same order.
     */
    static List<Long> sampleSizes(String handler, File... files) throws Exception {
        List<Long> sizes = new ArrayList<>();
        for (File file : files) {
            for (Track track : MovieCreator.build(file.getPath()).getTracks()) {
                if (track.getHandler().equals(handler)) {
                    for (Sample sample : track.getSamples()) {
                        sizes.add(sample.getSize());
                    }
                }
            }
        }
        return sizes;
    }

    @Test
    public void joinsTheClipsInOrderWithSoundAndOffersTheFile() throws Exception {
        File[] clips = new File[4];
        String[] names = {"video0", "video1", "audio0", "audio1"};
        // Files.copy without options fails if the target already exists, so these names must not
        // be present in TMP_DIR before the test.
        for (int i = 0; i < 4; i++) {
            clips[i] = new File(MyApplication.TMP_DIR, names[i] + ".mp4");
            try (InputStream in = getClass().getResourceAsStream("/clips/" + clips[i].getName())) {
                Files.copy(in, clips[i].toPath());
            }
        }
        // This static is set before the activity is built so the output name can be asserted; it
        // stays set for later tests in the same JVM.
        BaseShareActivity.OUTPUT_NAME = "Lily_1y._old_1.mp4";
        // The count of 2 matches the two video clips and two audio clips copied above.
        Intent chooser = shadowOf(share(ShareActivity.class, 2)).getNextStartedActivity();

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        File joined = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("jizha/Lily_1y._old_1.mp4", joined.getParentFile().getName() + '/' + joined.getName());
        // The joined video must hold video0's samples followed by video1's, and the next line
        // checks the sound track against audio0 then audio1.
        assertEquals(sampleSizes("vide", clips[0], clips[1]), sampleSizes("vide", joined));
        assertEquals(sampleSizes("soun", clips[2], clips[3]), sampleSizes("soun", joined));
    }

    @Test
    public void withoutAUsableClipItSaysSoAndCloses() throws Exception {
        Locale.setDefault(Locale.CHINA);
        BaseShareActivity activity = share(ZHShareActivity.class, 0);
        assertEquals(activity.getString(R.string.no_video), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A count of 1 leads to the video_error toast instead, again with no chooser started.
        activity = share(ZHShareActivity.class, 1);
        assertEquals(activity.getString(R.string.video_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void galleryPicksAVideoAndOffersItAndCancelCloses() {
        CameraCaptureActivity camera = CameraCaptureActivityTest.start("", CameraCaptureActivityTest.BIRTHDAY).get();
        // The intent the camera starts is reused unchanged to build the picker, so the picker is
        // tested with exactly what the camera sends.
        camera.onGalleryClick(null);
        Intent gallery = shadowOf(camera).getNextStartedActivity();
        LoadLocalVideoActivity picker = Robolectric.buildActivity(LoadLocalVideoActivity.class, gallery).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        assertEquals(CameraCaptureActivity.REQUEST_CODE_CHOOSE_VIDEO, pick.requestCode);

        Uri video = Uri.parse("content://media/external/video/media/7");
        // An OK result carrying a content Uri must produce a chooser whose inner send intent
        // streams that same Uri, and the picker must finish.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));
        Intent send = shadowOf(picker).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(video, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(picker.isFinishing());

        picker = Robolectric.buildActivity(LoadLocalVideoActivity.class, gallery).setup().get();
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // After a cancel, any started intent may only be the original GET_CONTENT request; no send
        // may follow.
        for (Intent started; (started = shadowOf(picker).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        }
        assertTrue(picker.isFinishing());
    }
}
