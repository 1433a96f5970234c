/*
 * Plays a chosen video with one-second stepping and asks ExtractionClient to extract the frame at
 * the current second, with an effect choice kept in AppPreferences. The video path comes from
 * saved state, the launching intent or the VideoChooserFragment drawer. loadVideo and prepareVideo
 * hand that path to the VideoView, and playback starts through playEvent once the video is
 * prepared. Starting playback posts three self-repeating runnables: one updates the time label,
 * one moves the seek bar and one watches for the end of the video. Capture goes through the
 * storage permission before grabFrame, and a preview layout can show an image over the player
 * until its button or Back closes it.
 */
package com.elberio.photoslide;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.elberio.photoslide.utils.AppPreferences;
import com.elberio.photoslide.utils.ExtractionClient;
import com.elberio.photoslide.utils.MediaUtils;
import com.elberio.photoslide.utils.PermissionUtils;
import com.elberio.picextractor.R;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class ExtractorActivity extends AdBannerActivity
        implements View.OnClickListener, VideoChooserFragment.NavigationDrawerCallbacks {

    /**
     * Built from videoPath in loadVideo; a non-null value is what playEvent and the capture action
     * treat as a loaded video.
     */
    private Uri videoUri;
    /**
     * Kept across recreation through onSaveInstanceState under EXTRA_VIDEO_PATH.
     */
    private String videoPath = null;

    /**
     * Runs completionChecker, while timeUpdater uses timeHandler and seekBarUpdater posts through
     * the seek bar itself.
     */
    private Handler progressHandler = new Handler();
    private Handler timeHandler = new Handler();

    private View mainLayout, chooseVideoLayout;
    private VideoView videoView;
    private SeekBar seekBar;
    private TextView positionText;
    private ImageButton minusButton, plusButton, playButton;

    /**
     * Holds one item_effect view per effect; the click handlers rely on every child having an
     * imgMark view.
     */
    LinearLayout effectsLayout;

    PhotoView previewView;
    private View previewLayout;

    private VideoChooserFragment drawerFragment;

    /**
     * Copies the playback position in milliseconds to the seek bar, whose max is the duration. It
     * reposts itself every second only while playing, so pausing ends the loop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                seekBar.setProgress(videoView.getCurrentPosition());
            }
            if (videoView.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };

    // Stops playback and rewinds once the end of the video is reached
    private Runnable completionChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // Polls every 100 ms, playing or paused, until the position reaches the duration.
                // It then pauses, restores the play icon, rewinds to 0 and stops reposting.
                if (videoView.getCurrentPosition() >= videoView.getDuration()) {
                    pauseVideo();
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    videoView.seekTo(0);
                } else {
                    progressHandler.postDelayed(completionChecker, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Refreshes the time label every 100 ms while playing; the first run that finds the video
     * stopped ends the loop without updating.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (videoView.isPlaying()) {
                    positionText.setText(MediaUtils.formatTimestamp(videoView.getCurrentPosition()));
                    timeHandler.postDelayed(timeUpdater, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Resets the play icon and stores the path. A null or empty path stops there, leaving the
     * previous videoUri and layouts untouched.
     */
    private void loadVideo(String videoPath) {
        playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        this.videoPath = videoPath;
        if (this.videoPath != null && !this.videoPath.equals("")) {
            File file = new File(this.videoPath);
            videoUri = Uri.fromFile(file);
            prepareVideo();
        }
    }

    /**
     * The request uses code 1001, and onRequestPermissionsResult calls this again once the
     * permission is granted, so capture continues without a second tap.
     */
    private void grabFrame() {
        if (!PermissionUtils.hasStoragePermission(this)) {
            PermissionUtils.requestStoragePermission(this, 1001, getString(R.string.required_storage_permission_save_image));
        } else if (videoView.isPlaying()) {
            MediaUtils.showToast(this, getString(R.string.msg_stop_video_grab_frame));
        } else {
            ExtractionClient client = ExtractionClient.getInstance(this);
            // The position is passed in whole seconds, so the sub-second part is dropped: 12,345
            // ms becomes 12.
            client.startExtraction(videoPath, videoView.getCurrentPosition() / 1000);
        }
    }

    private void pauseVideo() {
        videoView.pause();
        playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
    }

    /**
     * Used after the minus and plus steps, when playback is paused and no updater moves the label
     * or bar.
     */
    private void updateTimeDisplay() {
        positionText.setText(MediaUtils.formatTimestamp(videoView.getCurrentPosition()));
        seekBar.setProgress(videoView.getCurrentPosition());
    }

    /**
     * Swaps the chooser layout for the player, then waits for preparation, since only then is the
     * duration known for the seek bar max.
     */
    private void prepareVideo() {
        chooseVideoLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);

        positionText.setText(R.string.lbl_time);

        videoView.setVideoURI(videoUri);
        videoView.setMediaController(null);
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                seekBar.setMax(videoView.getDuration());
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user pause and seek. Progress set by seekBarUpdater or
                        // updateTimeDisplay arrives with fromUser false, so position updates from
                        // code never trigger a seek or a pause.
                        if (fromUser) {
                            pauseVideo();
                            videoView.seekTo(progress);
                            positionText.setText(MediaUtils.formatTimestamp(videoView.getCurrentPosition()));
                        }
                    }
                });
                seekBar.setProgress(videoView.getCurrentPosition());
                // Starts playback as soon as the video is prepared; null fills playEvent's View
                // parameter.
                playEvent(null);
            }
        });
    }

    /**
     * Must run before showPreview, onBackPressed or the close button are used, since they rely on
     * previewLayout and previewView.
     */
    void setupPreview() {
        previewLayout = findViewById(R.id.previewLayout);
        previewView = (PhotoView) previewLayout.findViewById(R.id.previewPhotoView);
        previewLayout.findViewById(R.id.btnClosePreview).setOnClickListener(this);
    }

    public void showPreview(String path) {
        String url = "file://" + path;
        MediaUtils.loadThumbnail(this, url, R.drawable.ic_empty, previewView);
        previewLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVideoSelected(String path) {
        loadVideo(path);
    }

    /**
     * The icon at index i pairs with the name at index i of video_effects, so that array needs at
     * least as many entries as the 13 icons. The index stored by getImageEffect gets its mark when
     * the items are built.
     */
    void populateEffects() {
        int[] effectIcons = {R.drawable.original, R.drawable.cross_process, R.drawable.hflip, R.drawable.lutyuv,
                R.drawable.lutyuv128, R.drawable.negate, R.drawable.edgedetect, R.drawable.swapuv, R.drawable.tile2_2,
                R.drawable.unsharp, R.drawable.unsharp_luma_msize, R.drawable.vignette, R.drawable.vintage};

        String[] effectNames = getResources().getStringArray(R.array.video_effects);

        int selectedEffectIndex = AppPreferences.getInstance(this).getImageEffect();

        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < effectIcons.length; i++) {
            View view = inflater.inflate(R.layout.item_effect, null, false);
            view.setTag(i);
            ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            imgIcon.setImageDrawable(ContextCompat.getDrawable(this, effectIcons[i]));
            TextView txtEffect = (TextView) view.findViewById(R.id.txtEffect);
            txtEffect.setText(effectNames[i]);

            if (i == selectedEffectIndex) {
                view.findViewById(R.id.imgMark).setVisibility(View.VISIBLE);
            }

            effectsLayout.addView(view);

            // A tap clears the mark on every child, marks the tapped item and saves its tag, which
            // is its index, as the effect preference.
            view.setOnClickListener(v -> {
                for (int j = 0; j < effectsLayout.getChildCount(); j++) {
                    effectsLayout.getChildAt(j).findViewById(R.id.imgMark).setVisibility(View.GONE);
                }
                v.findViewById(R.id.imgMark).setVisibility(View.VISIBLE);
                AppPreferences.getInstance(ExtractorActivity.this).setImageEffect((int) v.getTag());
            });
        }
    }

    public void setActionBarTitle() {
        getSupportActionBar().setTitle(getString(R.string.title_photo_extractor));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open preview and only leaves the activity when none is shown.
        if (previewLayout.getVisibility() == View.VISIBLE) {
            previewLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnMinus) {
            // Steps back to the previous whole second: at 12,345 ms pos is 12 and the video seeks
            // to 11,000 ms; at pos 0 nothing happens.
            int pos = videoView.getCurrentPosition() / 1000;
            if (pos - 1 >= 0) {
                pauseVideo();
                videoView.seekTo((pos - 1) * 1000);
                updateTimeDisplay();
            }
        } else if (v.getId() == R.id.btnPlus) {
            int pos = videoView.getCurrentPosition() / 1000;
            // The upper bound is the duration in whole seconds: with 30,500 ms a step may reach
            // 30,000 ms, and from pos 30 the button does nothing.
            if (pos + 1 <= videoView.getDuration() / 1000) {
                pauseVideo();
                videoView.seekTo((pos + 1) * 1000);
                updateTimeDisplay();
            }
        } else if (v.getId() == R.id.btnChooseVideo) {
            drawerFragment.openDrawer();
        } else if (v.getId() == R.id.btnClosePreview) {
            previewLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extractor);

        // Saved state wins over the intent extra, so a recreated activity reopens the video it
        // last had.
        if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_VIDEO_PATH")) {
            videoPath = savedInstanceState.getString("EXTRA_VIDEO_PATH");
        } else {
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("EXTRA_VIDEO_PATH")) {
                videoPath = intent.getStringExtra("EXTRA_VIDEO_PATH");
            }
        }

        drawerFragment = (VideoChooserFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // videoPath has to be settled before this call, since the drawer is told whether a video
        // is already known.
        drawerFragment.setupDrawer(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), videoPath == null);

        effectsLayout = (LinearLayout) findViewById(R.id.llEffect);

        mainLayout = findViewById(R.id.mainLayout);
        chooseVideoLayout = findViewById(R.id.chooseVideoLayout);
        videoView = (VideoView) findViewById(R.id.videoView);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        positionText = (TextView) findViewById(R.id.txtCurrPos);

        minusButton = (ImageButton) findViewById(R.id.btnMinus);
        plusButton = (ImageButton) findViewById(R.id.btnPlus);
        playButton = (ImageButton) findViewById(R.id.btnPlay);

        minusButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        findViewById(R.id.btnChooseVideo).setOnClickListener(this);

        // Runs after all views are looked up, because loadVideo and prepareVideo use playButton
        // and the layouts.
        populateEffects();
        setupPreview();
        if (videoPath != null) {
            onVideoSelected(videoPath);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The capture menu and title are set only while the drawer is closed; with the drawer open
        // the superclass decides.
        if (!drawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.menu_extractor, menu);
            setActionBarTitle();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Without a loaded video the drawer opens to pick one. With one, external storage must be
        // mounted before grabFrame runs.
        if (id == R.id.action_capture) {
            if (videoUri != null && !videoUri.equals("")) {
                if (!MediaUtils.isExternalStorageMounted()) {
                    MediaUtils.showToast(this, getString(R.string.error_storage));
                    return true;
                }
                grabFrame();
            } else {
                drawerFragment.openDrawer();
                MediaUtils.showToast(this, getString(R.string.error_select_video));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1001 matches the request made in grabFrame; a denial does nothing.
        if (1001 == requestCode
                && PermissionUtils.isGranted(grantResults)) {
            grabFrame();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a known path is saved, so otherwise onCreate falls back to the intent extra.
        if (videoPath != null) {
            outState.putString("EXTRA_VIDEO_PATH", videoPath);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Toggles playback and does nothing until a video has been loaded. Starting posts
     * completionChecker and timeUpdater after 100 ms and seekBarUpdater after a second, and each
     * of them reposts itself.
     */
    public void playEvent(View view) {
        if (videoUri != null) {
            if (videoView.isPlaying()) {
                pauseVideo();
            } else {
                videoView.start();
                progressHandler.postDelayed(completionChecker, 100);
                timeHandler.postDelayed(timeUpdater, 100);
                playButton.setImageResource(R.drawable.ic_pause_white_24dp);
                if (seekBar != null) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    }

}
