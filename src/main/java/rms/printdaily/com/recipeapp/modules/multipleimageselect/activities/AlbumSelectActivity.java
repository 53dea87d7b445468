/*
 * onCreate runs SetFullScreen, InitControls and InitData in that order. The first sets the content
 * view that the second looks up views in. InitData fills four parallel lists from the media store,
 * with each index matching an adapter position. Taps go to ToggleImage, which flips mSelected,
 * rebinds that cell and updates the selected count in the subtitle. SendResult turns every
 * selected index into an Image for the caller.
 */
package rms.printdaily.com.recipeapp.modules.multipleimageselect.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.ImageAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.modules.multipleimageselect.models.Image;

/**
 * Picks one or more images from the device's media store. Tapping a thumbnail toggles it; the
 * done action returns the picked images as the Parcelable list extra "images" with RESULT_OK.
 * Back returns RESULT_CANCELED.
 */
public class AlbumSelectActivity extends AppCompatActivity {

    private static final String TAG = "AlbumSelect";

    /**
     * Kept so the visibility listener can reapply the same immersive flags.
     */
    private int flags;

    RecyclerView mRecyclerView = null;
    LinearLayout lblEmpty = null;

    /**
     * Parallel lists: one index refers to the same image in all four, and they must stay the same
     * length.
     */
    List<Long> mIds = new ArrayList<>();
    List<String> mNames = new ArrayList<>();
    List<String> mPaths = new ArrayList<>();
    List<Boolean> mSelected = new ArrayList<>();

    public AlbumSelectActivity() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onBackPressed() {
        // No data is attached; the caller only sees the cancel.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_album_select, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            SendResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void SetFullScreen() {
        // This must come before setContentView, which is why the content view is set here rather
        // than in InitControls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_album_select);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            // When the system shows the bars again (fullscreen bit cleared), the saved flags hide
            // them again.
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flags);
                }
            });
        }
    }

    private void InitControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow acts like back, returning RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setTitle(getString(R.string.select_images));

        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        lblEmpty = findViewById(R.id.empty_view);
    }

    /**
     * Reads every image in the external media store, newest first.
     */
    private void InitData() {
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // A null cursor skips the loop, leaving the empty view shown.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                // Rows without a file path are skipped, so every index has a usable path.
                if (path == null) continue;
                mIds.add(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
                mNames.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)));
                mPaths.add(path);
                mSelected.add(false);
            }
        } catch (Exception e) {
            // On failure the lists keep whatever rows were read before it.
            Log.e(TAG, "Loading images failed: " + e.getMessage());
        }

        lblEmpty.setVisibility(mPaths.size() > 0 ? View.GONE : View.VISIBLE);
        mRecyclerView.setVisibility(mPaths.size() > 0 ? View.VISIBLE : View.GONE);

        // Picked thumbnails are dimmed; the alpha is set on every bind because views are recycled.
        mRecyclerView.setAdapter(new ImageAdapter(mPaths, this, (path, position) -> ToggleImage(position)) {
            @Override
            public void onBindViewHolder(ImageAdapter.ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                holder.itemView.setAlpha(mSelected.get(position) ? 0.5f : 1f);
            }
        });
    }

    private void ToggleImage(int position) {
        boolean selected = !mSelected.get(position);
        mSelected.set(position, selected);

        // Rebinding the cell reapplies its alpha.
        mRecyclerView.getAdapter().notifyItemChanged(position);

        int count = 0;
        // Counted by a full scan. Three picks give "3 " followed by the item_selected text, and
        // none clears the subtitle.
        for (Boolean b : mSelected) if (b) count++;
        getSupportActionBar().setSubtitle(count > 0 ? count + " " + getString(R.string.item_selected) : null);
    }

    private void SendResult() {
        ArrayList<Image> images = new ArrayList<>();
        for (int i = 0; i < mPaths.size(); i++) {
            // Results follow list order (newest first), not the order the images were picked.
            if (mSelected.get(i))
                images.add(new Image(mIds.get(i), mNames.get(i), mPaths.get(i), true));
        }

        Intent data = new Intent();
        // With nothing picked, an empty list is still returned with RESULT_OK.
        data.putParcelableArrayListExtra("images", images);
        setResult(RESULT_OK, data);
        finish();
    }
}
