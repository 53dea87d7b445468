/*
 * Shows one asset's screen. On creation it reads the asset id and code from the launching intent,
 * fetches the asset over HTTP, and then fills the header labels, a photo pager with dot pagination
 * and five tabbed fragments. A photo from the camera or gallery keeps its local path in
 * mNewPhotoPath and gets a server-side location in mCurrPhotoPath. That location is sent with a
 * PUT, the file is handed to a background upload service, and the image list is reloaded; deleting
 * a photo sends a DELETE and reloads the list the same way. Each network call is an AsyncTask with
 * a modal progress dialog whose outcome handlers post their UI work through runOnUiThread.
 */
package rms.printdaily.com.recipeapp.activity.asset.management;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.AssetImageViewPagerAdapter;
import rms.printdaily.com.recipeapp.adapter.SmartFragmentStatePagerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperAzure;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperUpload;
import rms.printdaily.com.recipeapp.object.JsonAssetMedia;
import rms.printdaily.com.recipeapp.object.JsonAssetObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;

/**
 * Suppresses the lint warning for constants inlined from newer API levels, such as the immersive
 * system UI flags used in SetFullScreen.
 */
@SuppressLint("InlinedApi")
public class ActivityAsset extends AppCompatActivity
{
    private static final String TAG = "ActivityAsset";
    /**
     * Request codes tell the two results apart in onActivityResult, so the two values must stay
     * different.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int RESULT_PICK_IMAGE = 2;
    /**
     * Shared by the whole class: each request task's constructor points it at the activity, while
     * onCreate and onDestroy set it back to the application context.
     */
    private static Context context;
    private int currentApiVersion, flags;
    MyPagerAdapter adapterViewPager;
    ViewPager viewPager = null;
    JsonAssetObject mAsset;
    ViewPager _imageViewPager = null;
    LinearLayout _imageViewPagination;
    /**
     * Filled from the intent in InitData; request tasks copy it into their URLs when they are
     * constructed, so it must be set before any request is created.
     */
    String mAssetId = "", mAssetCode = "";
    /**
     * mNewPhotoPath is the local file of the photo being added, and mCurrPhotoPath is the location
     * that UploadPhoto derives for the server; an empty mNewPhotoPath means there is nothing to
     * upload.
     */
    String mCurrPhotoPath = "", mNewPhotoPath = "";
    TextView _assetCode, _assetName;
    ImageView _emptyBg;
    RelativeLayout _viewAssetImage;
    TabLayout _tabLayout;
    /**
     * Tracks which way the next ToggleAssetImageZoom call goes; it starts true, so the first call
     * expands.
     */
    Boolean isImageAssetCollapsed = true;
    MenuItem _btnCamera, _btnZoom;

    /**
     * Applies the locale at construction, before onCreate and before any string resource is looked
     * up.
     */
    public ActivityAsset()
    {
        //CHANGE LANGUAGE
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The camera writes to the file chosen in CreateImageFile without returning its path, so
        // the path must survive if the activity is recreated while the camera app is in front.
        if(savedInstanceState != null)
            mNewPhotoPath = savedInstanceState.getString("newPhotoPath", "");

        // Set before InitData, because the first request task reads context in its field
        // initializers.
        context = getApplicationContext();

        // SetFullScreen calls setContentView, so it must run before InitControl looks views up,
        // and InitData runs last because it starts the network load.
        SetFullScreen();
        InitControl();
        InitData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate so UploadPhoto still finds the file after the camera
        // returns to a recreated activity.
        outState.putString("newPhotoPath", mNewPhotoPath);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Points the shared static field back at the application context, so it no longer holds
        // the activity that a request task stored there.
        context = getApplicationContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A camera result carries no path; UploadPhoto uses the mNewPhotoPath set by
        // CreateImageFile before the camera started.
        if(requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK)
        {
            UploadPhoto();
        }
        else if(requestCode == RESULT_PICK_IMAGE && resultCode == RESULT_OK )
        {
            // A gallery pick returns a content URI; it is turned into a file path, and when it
            // resolves to an empty string UploadPhoto does nothing.
            Uri photoUri = data.getData();
            mNewPhotoPath = getRealPathFromURI(photoUri);
            UploadPhoto();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_asset, menu);
        // Keeps the camera item so that other code can reach it after the menu is inflated.
        _btnCamera = menu.findItem(R.id.action_camera);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // The menu item opens the asset's bottom sheet, and the camera item opens the
            // camera-or-gallery chooser.
            case R.id.action_menu:
                ToggleBottomMenu();
                return true;
            case R.id.action_camera:
                PromptCameraDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        GoBack();
    }

    private void SetFullScreen()
    {
        // requestWindowFeature must be called before setContentView, which is why the layout is
        // set here rather than in onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_asset);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // Immersive flags hide both the status bar and the navigation bar, and the layout flags
        // keep the content from resizing when the bars come and go.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if(currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Re-apply fullscreen whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
                    {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility)
                        {
                            // The bars have come back when the FULLSCREEN bit is cleared in
                            // visibility, for example after a swipe from the edge; the hiding
                            // flags are then applied again.
                            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                                decorView.setSystemUiVisibility(flags);
                        }
                    });
        }
    }

    private void InitTabs()
    {
        _tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter's fragments read mAsset, so this is only called from onPostSuccess, after
        // the asset has arrived.
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapterViewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(_tabLayout));
        _tabLayout.setTabsFromPagerAdapter(adapterViewPager);
        _tabLayout.setupWithViewPager(viewPager);
        // Selecting a tab moves the pager to the same index; together with the page-change
        // listener above, this keeps tabs and pages in step both ways.
        _tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });

        // Icons are set by index 0 to 4, which relies on MyPagerAdapter.getCount returning 5; with
        // fewer pages getTabAt would return null here.
        _tabLayout.getTabAt(0).setIcon(R.drawable.information_outline);//Labeling Image
        _tabLayout.getTabAt(1).setIcon(R.drawable.folder_clock_outline);//Folder Image
        _tabLayout.getTabAt(2).setIcon(R.drawable.file_document_outline);//Doc Image
        _tabLayout.getTabAt(3).setIcon(R.drawable.tooltip_edit_outline);//Edit Image
        _tabLayout.getTabAt(4).setIcon(R.drawable.calendar_clock);//Calendar Image
    }

    private void InitControl()
    {
        _imageViewPager = (ViewPager) findViewById(R.id.imageViewPager);
        _imageViewPagination = (LinearLayout) findViewById(R.id.imageViewPagination);
        _viewAssetImage = (RelativeLayout) findViewById(R.id.view_asset_image);
        _assetName = (TextView) findViewById(R.id.label_asset_name);
        _assetCode = (TextView) findViewById(R.id.label_asset_code);
        _emptyBg = (ImageView) findViewById(R.id.empty_bg);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Both the toolbar's up arrow and the system back key go through GoBack.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                GoBack();
            }
        });
    }

    private void InitData()
    {
        Bundle extras = getIntent().getExtras();
        // These are the keys the launching intent must carry; the load request below builds its
        // URL from assetId.
        mAssetId = extras.getString("assetId");
        mAssetCode = extras.getString("assetCode");
        // Clears the toolbar title, since the asset name and code are shown in their own labels
        // once loaded. The load request that follows shows its own progress dialog.
        setTitle(null);

        //async load & call web service
        new LoadAssetRequest(this).execute();
    }

    private void GoBack()
    {
        // Only finishes the activity and sets no result.
        finish();
    }

    private void InitImageViewPager()
    {
        // SERVERMODE picks the image base URL: 0.0 gives localURL, 1.0 gives blobURL, and any
        // other value gives an empty base that is passed to the adapter.
        HelperPrefs prefs = new HelperPrefs(context);
        // SERVERMODE 0 = local server, 1 = Azure blob storage
        String LANDING_SERVER_URL = HelperPrefs.GetPrefFloat("SERVERMODE") == 0.0F ? context.getString(R.string.localURL) : HelperPrefs
                .GetPrefFloat("SERVERMODE") == 1.0F ? context.getString(R.string.blobURL) : "";

        //update view pager
        AssetImageViewPagerAdapter imageViewPager = new AssetImageViewPagerAdapter(this, mAsset.assetMedias, LANDING_SERVER_URL, new AssetImageViewPagerAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(final JsonAssetMedia item)
            {
                // Tapping an image asks for confirmation; only Yes starts the delete, passing the
                // media id as the task's first parameter.
                new AlertDialog.Builder(ActivityAsset.this)
                    .setIcon(R.drawable.ic_delete)
                    .setTitle(getString(R.string.delete_confirmation))
                    .setMessage(getString(R.string.confirm_remove_this_photo))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            //async load & call web service
                            new DeleteAssetImageRequest(ActivityAsset.this).execute(item.id);
                        }

                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
            }
        });
        // A new adapter is built on every call, so each reload of the media list replaces the
        // pager's content completely.
        _imageViewPager.setAdapter(imageViewPager);

        // One params object is shared by every dot; setMargins is in pixels, giving 8 on the left
        // and right of each dot.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final ImageView[] pages;
        int numPagerSize = mAsset.assetMedias.size();
        _imageViewPagination.removeAllViews();

        // With no media, a single dot is created but never added to the layout, which keeps pages
        // non-empty, and the empty background is shown instead.
        if(numPagerSize == 0)
        {
            pages = new ImageView[1];
            pages[0] = new ImageView(this);
            _emptyBg.setVisibility(View.VISIBLE);
        }
        else
        {
            _emptyBg.setVisibility(View.GONE);
            pages = new ImageView[numPagerSize];

            // One inactive dot per image, with the first marked active to match the pager's
            // opening page; three images give three dots with index 0 lit.
            for(int i = 0; i < pages.length; i++)
            {
                pages[i] = new ImageView(this);
                pages[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.asset_image_view_pagination_inactive_dot));
                layoutParams.setMargins(8, 0, 8, 0);
                _imageViewPagination.addView(pages[i], layoutParams);
            }
            pages[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.asset_image_view_pagination_active_dot));
        }

        // This method runs again after every media reload, so old listeners holding stale dot
        // arrays are cleared before the new one is added.
        _imageViewPager.clearOnPageChangeListeners();
        _imageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // Resets every dot and then lights the selected one; with three images, selecting
                // position 2 leaves dots 0 and 1 inactive and dot 2 active.
                for(int i = 0; i < mAsset.assetMedias.size(); i++)
                {
                    pages[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.asset_image_view_pagination_inactive_dot));
                }

                pages[position].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.asset_image_view_pagination_active_dot));
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }
        });
    }

    /**
     * Supplies the five tab pages; each fragment gets mAsset, one of its lists, or mAssetId at the
     * moment the fragment is created.
     */
    private class MyPagerAdapter extends SmartFragmentStatePagerAdapter
    {
        public MyPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount()
        {
            // Must stay at 5 to match the five icons set by index in InitTabs.
            return 5;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position)
        {
            // Positions follow the tab icon order in InitTabs: details, history, technical
            // documents, SOPs, then schedule. Any other position falls back to details.
            switch(position)
            {
                case 0:
                    return FragmentViewDetail.newInstance(mAsset);
                case 1:
                    return FragmentViewHistory.newInstance(mAssetId);
                case 2:
                    return FragmentViewTechDoc.newInstance(mAsset.technicalDocuments);
                case 3:
                    return FragmentViewSop.newInstance(mAsset.sops);
                case 4:
                    return FragmentViewSchedule.newInstance(mAssetId);
                default:
                    return FragmentViewDetail.newInstance(mAsset);
            }
        }
    }

    private void ToggleBottomMenu()
    {
        //show menu
        FragmentAssetBottomSheet menu = (FragmentAssetBottomSheet) FragmentAssetBottomSheet.newInstance(mAsset);
        // The fragment's own tag is passed as the transaction tag.
        menu.show(getSupportFragmentManager(), menu.getTag());
    }

    /**
     * Animates both the image container and the image pager between two heights, converting 250
     * and 350 through HelperMisc.getValueInDp first and passing 500 as the animation argument.
     */
    private void ToggleAssetImageZoom()
    {
        //zoom in / zoom out image
        float collapsedViewHeightInDP = 250;
        float expandedViewHeightInDP = 350;

        float collapsedViewHeightInDP2 = HelperMisc.getValueInDp(ActivityAsset.this, collapsedViewHeightInDP);
        float expandedViewHeightInDP2 = HelperMisc.getValueInDp(ActivityAsset.this, expandedViewHeightInDP);

        // When collapsed, the views are expanded with the 250 value and the flag flips to false.
        // Otherwise they are collapsed with the 350 value and the flag flips back to true.
        if(isImageAssetCollapsed)
        {
            HelperMisc.expandView(_viewAssetImage, 500, (int) collapsedViewHeightInDP2);
            HelperMisc.expandView(_imageViewPager, 500, (int) collapsedViewHeightInDP2);
            isImageAssetCollapsed = false;
        }
        else
        {
            HelperMisc.collapseView(_viewAssetImage, 500, (int) expandedViewHeightInDP2);
            HelperMisc.collapseView(_imageViewPager, 500, (int) expandedViewHeightInDP2);
            isImageAssetCollapsed = true;
        }
    }

    /**
     * Without a cursor, the URI's own path is used. Otherwise the DATA column of the first row is
     * used, or an empty path when there is none.
     */
    private String getRealPathFromURI(Uri contentUri)
    {
        String result;
        // Queries every column of the URI; a null cursor happens, for example, when no provider
        // answers for the URI.
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);

        if(cursor == null)
        {
            result = contentUri.getPath();
        }
        else
        {
            result = null;
            if(cursor.moveToFirst())
            {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if(idx >= 0)
                    result = cursor.getString(idx);
            }
            // The cursor is closed before the fallback, so the empty-string case leaves nothing
            // open.
            cursor.close();
            if(result == null)
                result = "";
        }

        return result;
    }

    private void PromptCameraDialog()
    {
        // The camera icon and its label both start the camera, and the gallery icon and its label
        // both open the picker. The dialog is dismissed before either intent is launched.
        final Dialog dialog = new Dialog(ActivityAsset.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_camera_gallery);
        dialog.setTitle(getString(R.string.select_an_option));
        ImageView _new_camera = (ImageView) dialog.findViewById(R.id.button_camera);
        ImageView _gallery = (ImageView) dialog.findViewById(R.id.button_gallery);
        TextView _new_camera_txt = (TextView) dialog.findViewById(R.id.button_camera_text);
        TextView _gallery_txt = (TextView) dialog.findViewById(R.id.button_gallery_text);

        _new_camera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                StartCamera();
            }
        });

        _gallery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                SelectImage();
            }
        });

        _new_camera_txt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                StartCamera();
            }
        });

        _gallery_txt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                SelectImage();
            }
        });

        dialog.show();
    }

    private void StartCamera()
    {
        // resolveActivity returns null when no installed app handles image capture; that case
        // shows the camera-busy toast instead.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if(takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            // Create the File where the photo should go
            File photoFile = null;

            try
            {
                // On an IOException, photoFile stays null, so the camera is not launched after the
                // error toast.
                photoFile = CreateImageFile();
            }
            catch(IOException ex)
            {
                // Error occurred while creating the File
                Toast.makeText(context, getString(R.string.error) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            // Continue only if the File was successfully created
            if(photoFile != null)
            {
                // The FileProvider authority must match a provider declared in the manifest, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, "rms.printdaily.com.recipeapp", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The camera writes the full image to photoURI, and onActivityResult then uploads
                // the file whose path CreateImageFile stored.
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
        else
        {
            Toast.makeText(context, getString(R.string.camera_is_busy_now), Toast.LENGTH_LONG).show();
        }
    }

    public void SelectImage()
    {
        //CHOOSE AN IMAGE FROM GALLERY
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Only image types are offered; the result comes back under RESULT_PICK_IMAGE.
        intent.setType("image/*");
        startActivityForResult(intent, RESULT_PICK_IMAGE);
    }

    @SuppressLint("SimpleDateFormat")
    private File CreateImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "RMS_RC_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds random characters between the prefix and ".jpg", so two photos taken
        // in the same second still get distinct files in the app's Pictures folder. The absolute
        // path is then stored in mNewPhotoPath, which is how the later result handler finds the
        // file.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Save a file: path for use with ACTION_VIEW intents
        mNewPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void UploadPhoto()
    {
        // An empty path, such as an unresolved gallery pick, skips the upload silently.
        if(!mNewPhotoPath.equals(""))
        {
            HelperAzure helperAzure = new HelperAzure(ActivityAsset.this, context);
            HelperPrefs prefs = new HelperPrefs(context);
            HelperUpload helperUpload = new HelperUpload();

            // When HelperAzure reports the quota as exceeded, only an error toast is shown and
            // nothing is sent.
            if(helperAzure.IsExceedQuota())
            {
                Toast.makeText(context, getString(R.string.error_upload_media), Toast.LENGTH_LONG).show();
            }
            else
            {
                // Determine the photo path for the local or the Azure server
                if(HelperPrefs.GetPrefFloat("SERVERMODE") == 0.0F)
                {
                    mCurrPhotoPath = helperUpload.GetLocalBlobPath("asset", mNewPhotoPath);
                }
                else if(HelperPrefs.GetPrefFloat("SERVERMODE") == 1.0F)
                {
                    mCurrPhotoPath = helperAzure.GetAzureBlobFilePath("asset", mNewPhotoPath);
                }

                //async load & call web service
                new UpdateAssetImageRequest(ActivityAsset.this).execute();
            }
        }
    }

    /**
     * Called from the request's background thread; all view work is posted to the UI thread.
     */
    private void onPostSuccess(final JsonAssetObject resObj)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // mAsset must be assigned before both initialisers run, since the image pager and
                // every tab fragment read it.
                mAsset = resObj;
                _assetCode.setText(mAsset.code);
                _assetName.setText(mAsset.name);

                InitImageViewPager();
                InitTabs();
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj)
    {
        final String TAG = "ActivityAsset";
        // A null error body, for example from unparsable JSON, leaves an empty message under the
        // failed-to-load text.
        final String message = resObj != null ? resObj.message : "";

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.failed_to_load_asset) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage)
    {
        // Used for exceptions and empty responses; String.valueOf turns a null exception message
        // into the text "null".
        final String TAG = "ActivityAsset";

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_ingredients_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostSuccess1(final List<JsonAssetMedia> resObj)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // With no asset loaded, there is no media list to replace, so the reload result is
                // dropped.
                if(mAsset == null)
                    return;
                mAsset.assetMedias = resObj;
                InitImageViewPager();
            }
        });
    }

    private void onPostSuccess2()
    {
        //Init Background Service to continuously upload media
        //---CALL BACKGROUND SERVICE FUNCTION---
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The random notifyId gives the service a separate notification for each upload.
                // The service receives the local file and the server location that was just
                // registered.
                Intent service = new Intent(ActivityAsset.this, RmsBackgroundUploadService.class);
                int notifyId = HelperMisc.GetRandomNumber();
                service.putExtra("notifyId", notifyId);
                service.putExtra("objectId", "");
                service.putExtra("objectType", "asset");
                service.putExtra("mediaPath", mNewPhotoPath);
                service.putExtra("azurePath", mCurrPhotoPath);
                ActivityAsset.this.startService(service);

                // Reloads the image list so the new entry shows up. mNewPhotoPath is cleared only
                // after its value has been put into the intent, which keeps its own copy of the
                // reference.
                new LoadAssetMediaRequest(ActivityAsset.this).execute();
                mNewPhotoPath = "";
            }
        });
    }

    private void onPostSuccess3()
    {
        // Reload the image list after a photo was removed
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // After a successful delete, the same media reload rebuilds the pager and its
                // dots.
                new LoadAssetMediaRequest(ActivityAsset.this).execute();
            }
        });
    }

    private class LoadAssetRequest extends AsyncTask<String, String, String>
    {
        /**
         * Field initializers run before the constructor body, so this URL uses mAssetId and
         * whichever context the static field held before this task was created.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "assets/" + mAssetId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading_asset) + "...";
        private ProgressDialog dialog;

        LoadAssetRequest(Activity activity)
        {
            // Points the shared static context at the activity, so the ProgressDialog gets a
            // window-capable context and later toasts and lookups use it too.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute()
        {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The dialog cannot be cancelled by the back key or by touching outside it, so the
            // screen stays blocked until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result)
        {
            // Dismissing a dialog whose activity is already destroyed would fail, so that case is
            // skipped.
            if(!isDestroyed() && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpClient httpClient = new DefaultHttpClient();
            try
            {
                HttpGet get = new HttpGet(SERVER_URL);
                // The stored TOKEN is sent as-is after the "basic " prefix.
                get.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpClient.execute(get);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                //ACTION ON RESPONSE STATUS
                if(statusLine.getStatusCode() == 200)
                {
                    // Gson returns null when the body is empty, which is reported as "Empty
                    // response" rather than passed on as an asset.
                    JsonAssetObject resObj = gson.fromJson(inputStreamReader, JsonAssetObject.class);
                    if (resObj != null)
                        onPostSuccess(resObj);
                    else
                        onPostFailure("Empty response");
                }
                else
                {
                    // Any status other than 200 is read as a JsonErrorObject, and its message is
                    // shown in the failure toast.
                    JsonErrorObject resErrObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resErrObj);
                }

                inputStream.close();
            }
            catch(Exception e)
            {
                // Network, parsing and null-entity failures all end up here and are reported by
                // their exception message.
                onPostFailure(e.getMessage());
            }
            finally
            {
                // The client is created fresh for each task, so its connection manager is shut
                // down whether the request succeeded or not.
                httpClient.getConnectionManager().shutdown();
            }

            // Results go through the callbacks instead, so the AsyncTask result is always null.
            return null;
        }
    }

    private class LoadAssetMediaRequest extends AsyncTask<String, String, String>
    {
        /**
         * Same URL as the upload PUT, but read with GET to fetch the asset's current media list.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "assets/image/" + mAssetId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.refreshing_image_list) + "...";
        private ProgressDialog dialog;

        LoadAssetMediaRequest(Activity activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute()
        {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result)
        {
            if(!isDestroyed() && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpClient httpClient = new DefaultHttpClient();
            try
            {
                HttpGet get = new HttpGet(SERVER_URL);
                get.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpClient.execute(get);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                //ACTION ON RESPONSE STATUS
                if(statusLine.getStatusCode() == 200)
                {
                    // A JSON array becomes a fixed-size list; a null body makes Arrays.asList
                    // throw, which lands in the catch below.
                    List<JsonAssetMedia> list = Arrays.asList(gson.fromJson(inputStreamReader, JsonAssetMedia[].class));
                    onPostSuccess1(list);
                }
                else
                {
                    JsonErrorObject resErrObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resErrObj);
                }

                inputStream.close();
            }
            catch(Exception e)
            {
                onPostFailure(e.getMessage());
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private class UpdateAssetImageRequest extends AsyncTask<String, String, String>
    {
        /**
         * Sends the location that UploadPhoto derived; the file itself is uploaded afterwards by
         * the service that onPostSuccess2 starts.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "assets/image/" + mAssetId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.saving_photo) + "...";
        private ProgressDialog dialog;

        UpdateAssetImageRequest(Activity activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute()
        {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result)
        {
            if(!isDestroyed() && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpClient httpClient = new DefaultHttpClient();
            try
            {
                HttpPut put = new HttpPut(SERVER_URL);
                put.setHeader("Authorization", "basic " + TOKEN);

                // Form-encoded body with two fields: the asset id and the server-side image
                // location.
                List<NameValuePair> pairs = new ArrayList<>(2);
                pairs.add(new BasicNameValuePair("assetId", mAssetId));
                pairs.add(new BasicNameValuePair("imageLocation", mCurrPhotoPath));

                UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(pairs);
                put.setEntity(encodedFormEntity);
                HttpResponse response = httpClient.execute(put);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                //ACTION ON RESPONSE STATUS
                if(statusLine.getStatusCode() == 200)
                {
                    // A 200 response body is not read; success alone starts the upload service and
                    // the list reload.
                    onPostSuccess2();
                }
                else
                {
                    JsonErrorObject resErrObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resErrObj);
                }

                inputStream.close();
            }
            catch(Exception e)
            {
                onPostFailure(e.getMessage());
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private class DeleteAssetImageRequest extends AsyncTask<String, String, String>
    {
        /**
         * The media id is appended in doInBackground, so each DELETE targets one image.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "assets/image/";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        /**
         * Reuses the saving-photo message for the progress dialog while the delete runs.
         */
        final String DIALOG_MSG = getString(R.string.saving_photo) + "...";
        private ProgressDialog dialog;

        DeleteAssetImageRequest(Activity activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute()
        {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result)
        {
            if(!isDestroyed() && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpClient httpClient = new DefaultHttpClient();
            try
            {
                // params[0] is the media id passed from the delete confirmation in
                // InitImageViewPager.
                HttpDelete delete = new HttpDelete(SERVER_URL + params[0]);
                delete.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpClient.execute(delete);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                //ACTION ON RESPONSE STATUS
                if(statusLine.getStatusCode() == 200)
                {
                    // Only a 200 status triggers the reload; other statuses show the server's
                    // error message.
                    onPostSuccess3();
                }
                else
                {
                    JsonErrorObject resErrObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resErrObj);
                }

                inputStream.close();
            }
            catch(Exception e)
            {
                onPostFailure(e.getMessage());
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
}
