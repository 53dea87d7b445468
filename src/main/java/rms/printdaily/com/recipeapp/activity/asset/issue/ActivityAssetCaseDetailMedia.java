/*
 * Displays a single case media item full screen, using only the extras sent by the detail screen's
 * LaunchPreview. InitControls binds the views, attaches a media controller to the video view and
 * hides the loading animation once the video is prepared. InitData then reads the extras, sets the
 * title and subtitle, and either loads the image with Picasso or starts the video.
 */
package rms.printdaily.com.recipeapp.activity.asset.issue;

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

public class ActivityAssetCaseDetailMedia extends AppCompatActivity
{
    private static final String TAG = "AssetCaseDetailMedia";
    private static Context context;

    PhotoView _image = null;
    VideoView _video = null;
    GifImageView _loadingImage = null;
    Toolbar toolbar;

    String mCaseNo = "";
    String mMediaType = "";
    String mMediaPath = "";
    String mMediaRemarks = "";
    String mIsVimeoConverted = "";
    String mVimeoVideoId = "";
    String mVimeoVideoUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        setContentView(R.layout.activity_asset_case_detail_media);
        // Hides the status bar so the media fills the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GoBack();
            }
        });

        // InitControls must run first, because InitData uses the bound views and relies on the
        // prepared listener being attached before the video starts.
        InitControls();
        InitData();
    }

    public ActivityAssetCaseDetailMedia()
    {
        HelperLocale.updateConfig(this);
    }

    private void InitControls()
    {
        _image = findViewById(R.id.image_viewer);
        _video = findViewById(R.id.video_player);
        _loadingImage = findViewById(R.id.video_loading);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(_video);
        _video.setMediaController(mediaController);

        // The loading animation stays visible for videos until the player reports it is prepared.
        _video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                _loadingImage.setVisibility(View.GONE);
            }
        });
    }

    private void InitData()
    {
        Bundle extras = getIntent().getExtras();
        mCaseNo = extras.getString("caseNo");
        mMediaType = extras.getString("mediaType");
        mMediaPath = extras.getString("mediaFile");
        mMediaRemarks = extras.getString("mediaRemarks");
        mIsVimeoConverted = extras.getString("isVimeoConverted");
        mVimeoVideoId = extras.getString("vimeoVideoId");
        mVimeoVideoUrl = extras.getString("vimeoVideoUrl");

        setTitle(mCaseNo);
        toolbar.setSubtitle(mMediaRemarks);

        // mediaType must equal "image" or "video" exactly. Any other value, such as a type with a
        // subtype suffix, matches neither branch and leaves the views as laid out.
        if(mMediaType.equals("image"))
        {
            Picasso.get().load(mMediaPath).into(_image);

            _loadingImage.setVisibility(View.GONE);
            _video.setVisibility(View.GONE);
        }
        else if(mMediaType.equals("video"))
        {
            // The image view is not hidden for videos; it is filled with black instead.
            _image.setBackgroundColor(Color.BLACK);

            // Plays from the vimeoVideoUrl extra, not from mediaFile; the detail screen opens a
            // video only when that URL is non-empty.
            _video.setVideoPath(mVimeoVideoUrl);
            _video.start();
        }
    }

    private void GoBack()
    {
        // Only closes the screen; the detail screen started it without asking for a result.
        finish();
    }
}
