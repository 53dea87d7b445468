/*
 * Shows one work order media item full screen, chosen by the mediaType extra. InitControls
 * attaches a MediaController to the video view and hides the loading animation once the video is
 * prepared. InitData then reads the extras and either uses Picasso to load an image into the
 * PhotoView from a server prefix plus mediaFile, or plays the vimeoVideoUrl extra in the
 * VideoView. Back and the toolbar arrow both just finish the activity.
 */
package rms.printdaily.com.recipeapp.activity.services.workorder;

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
import rms.printdaily.com.recipeapp.helper.HelperPrefs;

public class ActivityWorkOrderDetailMediaPreview extends AppCompatActivity {

    private static final String TAG = "WorkOrderMediaPreview";

    // -------------------------------------------
    // CONTEXTS
    // -------------------------------------------
    private static Context context;

    // -------------------------------------------
    // OBJECTS DECLARATION
    // -------------------------------------------
    Toolbar toolbar;

    // -------------------------------------------
    // COMPONENT DECLARATION
    // -------------------------------------------
    PhotoView _imgMedia = null;
    VideoView _videoPlayer = null;
    GifImageView _loadingImage = null;

    // -------------------------------------------
    // VARIABLES DECLARATION
    // -------------------------------------------
    String mWorkNo = "";
    String mMediaType = "";
    String mMediaFile = "";
    String mIsVimeoConverted = "";
    String mVimeoVideoId = "";
    String mVimeoVideoUrl = "";
    private static final int RECOVERY_REQUEST = 1;


    public ActivityWorkOrderDetailMediaPreview() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        setContentView(R.layout.activity_workorder_detail_media_preview);

        // Asks the window to go full screen, which hides the status bar during the preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        // InitControls runs first, because InitData starts playback on the player that
        // InitControls configures.
        InitControls();
        InitData();
    }

    @Override
    public void onBackPressed() {

        GoBack();
    }

    private void InitControls() {

        _imgMedia = findViewById(R.id.image_step);
        _videoPlayer = findViewById(R.id.video_player);
        _loadingImage = findViewById(R.id.video_loading);

        // Anchored to the video view so the playback controls appear over it.
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(_videoPlayer);

        _videoPlayer.setMediaController(mediaController);
        _videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                // The loading animation stays visible from the start until the video is ready. For
                // images, InitData hides it straight away.
                _loadingImage.setVisibility(View.GONE);
            }
        });
    }

    private void InitData() {

        // set incoming data
        Bundle bundle = getIntent().getExtras();

        // mediaType must be "image" or "video". Any other non-null value leaves both views as the
        // layout defines them, and nothing loads.
        mWorkNo = bundle.getString("workNo");
        mMediaType = bundle.getString("mediaType");
        mMediaFile = bundle.getString("mediaFile");
        mIsVimeoConverted = bundle.getString("isVimeoConverted");
        mVimeoVideoId = bundle.getString("vimeoVideoId");
        mVimeoVideoUrl = bundle.getString("vimeoVideoUrl");


        HelperPrefs h = new HelperPrefs(context);
        // A SERVERMODE of 0 picks the localURL string and 1 picks the blobURL string; any other
        // value gives an empty prefix. The prefix is used only for images.
        String SERVER_URL = HelperPrefs.GetPrefFloat("SERVERMODE") == 0.0F ? context.getString(R.string.localURL) : HelperPrefs.GetPrefFloat("SERVERMODE") == 1.0F ? context.getString(R.string.blobURL) : "";

        if (mMediaType.equals("image")) {

            setTitle(mWorkNo);
            toolbar.setSubtitle("Photo");

            // Picasso loads in the background, so the image appears after this method returns. The
            // video view and the loading animation are hidden at once.
            Picasso.get().load(SERVER_URL + mMediaFile).into(_imgMedia);

            _loadingImage.setVisibility(View.GONE);
            _videoPlayer.setVisibility(View.GONE);
        }
        else if (mMediaType.equals("video")) {

            setTitle(mWorkNo);
            toolbar.setSubtitle("Video");

            _imgMedia.setBackgroundColor(Color.BLACK);

            _imgMedia.setVisibility(View.GONE);
            // Videos play from vimeoVideoUrl and use neither the server prefix nor mediaFile.
            // Calling start() before preparation is allowed, and playback begins once the video is
            // prepared.
            _videoPlayer.setVideoPath(this.mVimeoVideoUrl);
            _videoPlayer.start();
        }
    }

    private void GoBack() {

        // No result is set before finishing.
        finish();
    }
}
