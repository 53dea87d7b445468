/*
 * Shows one step's attachment full screen, as either an image or a video, using values passed in
 * the launching intent's extras. onCreate builds the toolbar, and then InitControls binds the
 * views and hooks up the video player. InitData reads the extras, picks the root URL and shows the
 * matching view. For a video, the loading animation stays visible until the player reports that it
 * is prepared.
 */
package rms.printdaily.com.recipeapp.activity.sop.card;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import pl.droidsonroids.gif.GifImageView;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;

public class ActivityViewSopStepMedia extends AppCompatActivity {
	private static final String TAG = "ViewSopStepMedia";
	private static final int RECOVERY_REQUEST = 1;

	VideoView _stepVideo = null;
	ImageView _stepImage = null;
	GifImageView _loadingImage = null;
	
	/**
	 * Set to the application context in onCreate and used for preference and string lookups.
	 */
	private static Context context;
	
	String mStepId = "";
	String mStepNo = "";
	String mMediaType = "";
	String mMediaPath = "";
	String mIsVimeoConverted = "";
	String mVimeoVideoId = "";
	String mVimeoVideoUrl = "";
	String thumbnail = "";

	public ActivityViewSopStepMedia(){
		//Update app locale
		HelperLocale.updateConfig(ActivityViewSopStepMedia.this);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		context = getApplicationContext();

        setContentView(R.layout.activity_view_step_media);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //hide android notification bar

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
	public void onBackPressed() {
		GoBack();
	}

	private void InitControls(){
		_stepVideo = (VideoView)findViewById(R.id.video_player);
		_stepImage = (ImageView)findViewById(R.id.image_step);
		_loadingImage = (GifImageView)findViewById(R.id.video_loading);

		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(_stepVideo);
		_stepVideo.setMediaController(mediaController);
		// Hides the loading animation once the video is ready to play.
		_stepVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				_loadingImage.setVisibility(View.GONE);
			}
		});
	}
	
	private void InitData(){
		Bundle b = this.getIntent().getExtras();
		mStepId = b.getString("stepId");
		mStepNo = b.getString("stepNo");
		mMediaType = b.getString("attachmentType");
		mMediaPath = b.getString("attachmentLocation");
		mIsVimeoConverted = b.getString("isVimeoConverted");
		mVimeoVideoId = b.getString("vimeoVideoId");
		mVimeoVideoUrl = b.getString("vimeoVideoUrl");
		thumbnail = b.getString("thumbnail");
		// The step number arrives zero-based and is shown one-based: "0" becomes "1" and the title
		// reads "Step #1". A missing or non-numeric value throws here.
		mStepNo = String.valueOf(Integer.parseInt(mStepNo) + 1);	
		
		String rootURL = "";
		HelperPrefs helperPrefs = new HelperPrefs(context);
		// SERVERMODE 0 selects the local URL and 1 selects the blob URL; any other value leaves
		// rootURL empty.
		if (helperPrefs.GetPrefFloat("SERVERMODE") == 0){
			rootURL = context.getString(R.string.localURL);
		}
		else if (helperPrefs.GetPrefFloat("SERVERMODE") == 1){
			rootURL = context.getString(R.string.blobURL);
		}
		
		// A type that starts with neither "image" nor "video" loads nothing and leaves the title
		// unchanged.
		if (mMediaType.startsWith("image")){
			this.setTitle("Step #" + mStepNo + " - Image");
			// The image is loaded from the thumbnail path joined to the root URL, not from the
			// attachment location.
			Picasso.get().load(rootURL + thumbnail).into(_stepImage);

			_loadingImage.setVisibility(View.GONE);
			_stepVideo.setVisibility(View.GONE);
		}
		else if (mMediaType.startsWith("video")){
			this.setTitle("Step #" + mStepNo + " - Video");
			_stepImage.setVisibility(View.GONE);
			// The video plays straight from the Vimeo URL, without the root URL.
			_stepVideo.setVideoPath(mVimeoVideoUrl);
			_stepVideo.start();
		}
	}
	
	private void GoBack()
	{
		finish();
	}
}
