/*
 * Shows one case media item full screen. onCreate hides the status bar, sets up the views and
 * reads the extras passed by the case detail screen. An image is loaded with Picasso into the
 * zoomable view, and the video player and loading animation are hidden. A video plays from the
 * vimeoVideoUrl extra, with the loading animation shown until the player reports it is prepared.
 * Any other media type leaves the views as the layout defines them.
 */
package rms.printdaily.com.recipeapp.activity.services.casemanagement;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import pl.droidsonroids.gif.GifImageView;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;

public class ActivityAssetCaseDetailMedia extends AppCompatActivity {
    private static final String TAG = "AssetCaseDetailMedia";

    Toolbar toolbar;
    private static Context context;
    PhotoView _image = null;
    VideoView _video = null;
    GifImageView _loadingImage = null;

    String mCaseNo = "";
    String mMediaType = "";
    String mMediaPath = "";
    String mMediaRemarks = "";
    String mIsVimeoConverted = "";
    String mVimeoVideoId = "";
    String mVimeoVideoUrl = "";

    public ActivityAssetCaseDetailMedia() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        setContentView(R.layout.activity_asset_case_detail_media);

        // Hides the status bar for full-screen viewing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });
        InitControls();
        InitData();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    private void InitControls() {
        _image = findViewById(R.id.image_viewer);
        _video = findViewById(R.id.video_player);
        _loadingImage = findViewById(R.id.video_loading);

        // Gives the video player playback controls anchored to it.
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(_video);
        _video.setMediaController(mediaController);
        // The loading GIF stays visible from the start until this fires, so it covers the video's
        // preparation time.
        _video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Hide loading cursor upon video is prepared for playback
                _loadingImage.setVisibility(View.GONE);
            }
        });
    }

    private void InitData() {
        // Get media's detail
        Bundle extras = getIntent().getExtras();
        mCaseNo = extras.getString("caseNo");
        mMediaType = extras.getString("mediaType");
        // mediaFile already carries the root URL added by the detail screen, and only images use
        // it.
        mMediaPath = extras.getString("mediaFile");
        mMediaRemarks = extras.getString("mediaRemarks");
        mIsVimeoConverted = extras.getString("isVimeoConverted");
        mVimeoVideoId = extras.getString("vimeoVideoId");
        mVimeoVideoUrl = extras.getString("vimeoVideoUrl");

        setTitle(mCaseNo);
        toolbar.setSubtitle(mMediaRemarks);

        // Display the media by its type
        if (mMediaType.equals("image")) {
            // Picasso loads the image asynchronously, so the loading GIF is hidden right away
            // rather than when the image arrives.
            Picasso.get().load(mMediaPath).into(_image);

            _loadingImage.setVisibility(View.GONE);
            _video.setVisibility(View.GONE);
        }
        else if (mMediaType.equals("video")) {
            // Set resource as background
            _image.setBackgroundColor(Color.BLACK);

            // Videos play from the Vimeo URL rather than mediaFile; the detail screen only opens
            // videos whose Vimeo URL is non-empty.
            _video.setVideoPath(mVimeoVideoUrl);
            _video.start();
        }
    }
    /**
     * Only finishes, without setting a result.
     */
    private void GoBack() {
        finish();
    }
}
