/*
 * Shows one media attachment of a case full screen, as an image file or a video, using extras from
 * the starting intent. onCreate sets up the toolbar, then calls InitControls and InitData in that
 * order, because InitData writes to the viewers that InitControls looks up. InitData sets the
 * title and subtitle and picks a viewer by media type. The loading GIF stays visible until the
 * image is handed to Picasso or the video player reports that it is prepared.
 */
package rms.printdaily.com.recipeapp.activity.asset.management;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import java.io.File;

import pl.droidsonroids.gif.GifImageView;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;

public class ActivityAssetReportProblemMedia extends AppCompatActivity {

	private static final String TAG = "AssetCaseDetailMedia";

	Toolbar toolbar;
	/**
	 * Static, so it holds the application context set in onCreate and is shared by every instance.
	 */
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

	public ActivityAssetReportProblemMedia() {
		HelperLocale.updateConfig(this);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.activity_asset_case_detail_media);
		getWindow().setFlags(1024, 1024);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The toolbar's up arrow and the back key both go through GoBack, which only finishes the
		// activity.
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

	private void InitControls() {
		_image = (PhotoView) findViewById(R.id.image_viewer);
		_video = (VideoView) findViewById(R.id.video_player);
		_loadingImage = (GifImageView) findViewById(R.id.video_loading);

		MediaController mc = new MediaController(this);
		mc.setAnchorView(_video);
		_video.setMediaController(mc);

		// Hides the loading GIF once the video is ready to play; until then it stays visible.
		_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				_loadingImage.setVisibility(View.GONE);
			}
		});
	}

	private void InitData() {
		// Every extra is read as a String, and mediaType must be present because equals is called
		// on it; a type other than image or video loads nothing and leaves the loading GIF
		// visible.
		Bundle bundle = getIntent().getExtras();
		mCaseNo = bundle.getString("caseNo");
		mMediaType = bundle.getString("mediaType");
		mMediaPath = bundle.getString("mediaFile");
		mMediaRemarks = bundle.getString("mediaRemarks");
		mIsVimeoConverted = bundle.getString("isVimeoConverted");
		mVimeoVideoId = bundle.getString("vimeoVideoId");
		mVimeoVideoUrl = bundle.getString("vimeoVideoUrl");

		setTitle(mCaseNo);
		toolbar.setSubtitle(mMediaRemarks);

		if (mMediaType.equals("image")) {
			File file = new File(mMediaPath);
			Picasso.get().load(file).into(_image);
			_loadingImage.setVisibility(View.GONE);

			_video.setVisibility(View.GONE);
		}else if (mMediaType.equals("video")) {
			// For video the image view gets the black color resource and playback uses
			// vimeoVideoUrl; mediaFile is not read in this branch.
			_image.setImageResource(R.color.black);
			_video.setVideoPath(mVimeoVideoUrl);
			_video.start();

		}
	}

	private void GoBack() {
		finish();
	}


}
