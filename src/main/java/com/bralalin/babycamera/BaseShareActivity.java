/*
 * Does its work as soon as the screen opens. It shows the capture screen's infoBitmap behind a
 * loading dialog the user cannot cancel and joins the clips on a background AsyncTask.
 * onPostExecute then runs on the main thread: it dismisses the dialog, shares the movie or shows a
 * message, and finishes. The number of clips comes from the intent's video-count extra, and
 * shareVideo is reused by the local-video picker.
 */
package com.bralalin.babycamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.weeye.dialog.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins the recorded clips, video0..N-1 with audio0..N-1, into one MP4 and offers it to other apps.
 */
public class BaseShareActivity extends Activity {

    private static final String TAG = "share";
    /**
     * File name of the joined movie inside the jizha folder of external storage; each join
     * overwrites it.
     */
    public static String OUTPUT_NAME = "baby.mp4";
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView picture = new ImageView(this);
        picture.setImageBitmap(CameraCaptureActivity.infoBitmap);
        setContentView(picture);
        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.show();
        File folder = new File(Environment.getExternalStorageDirectory() + "/jizha");
        folder.mkdirs();
        new JoinTask().execute(new File(folder, OUTPUT_NAME));
    }

    /**
     * Sends the video with ACTION_SEND through a chooser, so the user picks the receiving app.
     */
    static void shareVideo(Activity activity, Uri video) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("video/mp4");
        send.putExtra(Intent.EXTRA_STREAM, video);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
    }

    class JoinTask extends AsyncTask<File, Void, File> {
        /**
         * Read from the intent that opened this screen when the task is created; it is 0 when the
         * extra is missing.
         */
        final int videoCount = getIntent().getIntExtra("video-count", 0);

        @Override
        protected File doInBackground(File... output) {
            List<Track> videoTracks = new ArrayList<>();
            List<Track> audioTracks = new ArrayList<>();
            try {
                // Clips go in index order, video0 and audio0 first, so the joined movie plays them
                // in the order they were recorded.
                for (int i = 0; i < videoCount; i++) {
                    videoTracks.addAll(MovieCreator.build(new File(MyApplication.TMP_DIR, "video" + i + ".mp4").getPath()).getTracks());
                    audioTracks.addAll(MovieCreator.build(new File(MyApplication.TMP_DIR, "audio" + i + ".mp4").getPath()).getTracks());
                }
                Movie movie = new Movie();
                // AppendTrack plays its tracks one after another, so a single video track and a
                // single audio track span every clip.
                movie.addTrack(new AppendTrack(videoTracks.toArray(new Track[0])));
                movie.addTrack(new AppendTrack(audioTracks.toArray(new Track[0])));
                Container container = new DefaultMp4Builder().build(movie);
                try (FileOutputStream out = new FileOutputStream(output[0])) {
                    container.writeContainer(out.getChannel());
                }
                return output[0];
            } catch (Exception e) {
                Log.w(TAG, "could not join the clips", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(File output) {
            loadingDialog.dismiss();
            // An empty recording is reported before the join's outcome is looked at, whatever that
            // outcome was.
            if (videoCount == 0) {
                Toast.makeText(BaseShareActivity.this, R.string.no_video, Toast.LENGTH_SHORT).show();
            } else if (output == null) {
                Toast.makeText(BaseShareActivity.this, R.string.video_error, Toast.LENGTH_SHORT).show();
            } else {
                shareVideo(BaseShareActivity.this, Uri.fromFile(output));
            }
            // The screen finishes in all three cases; the chooser runs as its own screen.
            finish();
        }
    }
}
