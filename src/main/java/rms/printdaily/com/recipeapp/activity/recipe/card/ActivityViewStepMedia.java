/*
 * Shows one recipe step's attachment full screen, either as a zoomable image or as a streamed
 * video with playback controls. onCreate sets up the window and toolbar. InitControls wires the
 * video controller and a loading animation that hides once the video is prepared. InitData reads
 * the step's extras and picks which view to show from the attachment type.
 */
package rms.printdaily.com.recipeapp.activity.recipe.card;

import android.content.Context;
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

public class ActivityViewStepMedia extends AppCompatActivity {
    private final static String TAG = "ViewStepMedia";
    private static Context context;

    VideoView _stepVideo = null;
    PhotoView _stepImage = null;
    GifImageView _loadingImage = null;
    String mStepId = "";
    String mStepNo = "";
    String mMediaType = "";
    String mMediaPath= "";
    String mIsVimeoConverted= "";
    String mVimeoVideoId= "";
    String mVimeoVideoUrl= "";
    String thumbnail = "";

    public ActivityViewStepMedia(){
        HelperLocale.updateConfig(ActivityViewStepMedia.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        setContentView(R.layout.activity_view_step_media);
        // Hides the status bar so the media can fill the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        InitControls();
        InitData();
    }

    @Override
    public void onBackPressed()
    {
        GoBack();
    }

    private void InitControls() {
        _stepImage = (PhotoView)findViewById(R.id.image_step);
        _stepVideo = (VideoView)findViewById(R.id.video_player);
        _loadingImage = (GifImageView)findViewById(R.id.video_loading);

        MediaController mc = new MediaController(this);
        mc.setAnchorView(_stepVideo);
        _stepVideo.setMediaController(mc);
        // The loading GIF stays visible from launch until the video is ready to play; for images,
        // InitData hides it directly.
        _stepVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                _loadingImage.setVisibility(View.GONE);
            }
        });
    }

    private void InitData(){
        Bundle extras = getIntent().getExtras();
        mStepId = extras.getString("stepId");
        mStepNo = extras.getString("stepNo");
        mMediaType = extras.getString("attachmentType");
        mMediaPath = extras.getString("attachmentLocation");
        mIsVimeoConverted = extras.getString("isVimeoConverted");
        mVimeoVideoId = extras.getString("vimeoVideoId");
        mVimeoVideoUrl = extras.getString("vimeoVideoUrl");
        thumbnail = extras.getString("thumbnail");

        // The incoming step number is zero-based, so "0" is shown as "Step #1"; a null or
        // non-numeric value throws NumberFormatException here.
        mStepNo = String.valueOf(Integer.parseInt(mStepNo)+1);

        // Get preferences
        String SERVER_URL = "";
        HelperPrefs prefs = new HelperPrefs(context);
        // SERVERMODE 0 selects localURL and 1 selects blobURL; any other value leaves the prefix
        // empty, so the thumbnail path is loaded as given.
        if(prefs.GetPrefFloat("SERVERMODE") == 0f){
            SERVER_URL = context.getString(R.string.localURL);
        }
        else if(prefs.GetPrefFloat("SERVERMODE") == 1f){
            SERVER_URL = context.getString(R.string.blobURL);
        }

        // The type is matched by prefix; a type that is neither image nor video leaves all three
        // views as laid out, and a null type throws.
        if(mMediaType.startsWith("image")){
            setTitle("Step #" + mStepNo + " - Image");
            // Loads the thumbnail extra under the chosen server prefix, not the attachmentLocation
            // extra.
            Picasso.get().load(SERVER_URL + thumbnail).into(_stepImage);

            _loadingImage.setVisibility(View.GONE);
            _stepVideo.setVisibility(View.GONE);
        }
        else if(mMediaType.startsWith("video")){
            setTitle("Step #" + mStepNo + " - Video");

            _stepImage.setVisibility(View.GONE);
            // The video URL extra is played as given, without the server prefix; start only
            // requests playback, which begins once the player is prepared.
            _stepVideo.setVideoPath(mVimeoVideoUrl);
            _stepVideo.start();
        }
    }

    private void GoBack(){
        finish();
    }
}
