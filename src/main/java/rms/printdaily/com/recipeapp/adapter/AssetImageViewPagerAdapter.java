/*
 * Supplies ViewPager pages, one per asset media entry, each showing an image in a PhotoView with a
 * delete button. instantiateItem inflates a page, starts a Picasso load from rootUrl joined with
 * the entry's mediaFile, adds the page to the pager and returns the view itself as the page key.
 * isViewFromObject and destroyItem rely on that key being the view. Tapping the delete button
 * hands the entry to the listener, and the adapter leaves its list unchanged.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonAssetMedia;

public class AssetImageViewPagerAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater layoutInflater;

    private List<JsonAssetMedia> medias;

    private String rootUrl;

    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(JsonAssetMedia jam);
    }

    public AssetImageViewPagerAdapter(Context context, List<JsonAssetMedia> images, String rootUrl, OnItemClickListener listener) {
        this.context = context;
        this.medias = images;
        this.rootUrl = rootUrl;
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return medias.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, so an identity check is enough to match them.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = layoutInflater.inflate(R.layout.viewpager_asset_image_item, null);
        PhotoView photoView = (PhotoView) v.findViewById(R.id.image_asset);
        ImageView imgClose = (ImageView) v.findViewById(R.id.btn_delete);

        final JsonAssetMedia model = medias.get(position);

        // An empty mediaFile skips the load, so the PhotoView keeps whatever the layout gives it.
        if (!model.mediaFile.equals("")) {
            try {
                Picasso.get().load(rootUrl + model.mediaFile).placeholder(R.drawable.asset_mgmt_placeholder).into(photoView);
            }
            catch (Exception e) {
                Picasso.get().load(rootUrl + model.mediaFile).placeholder(R.drawable.asset_mgmt_placeholder).error(R.drawable.asset_mgmt_placeholder).into(photoView);
            }
        }

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(model);
            }
        });

        ViewPager vp = (ViewPager) container;
        vp.addView(v, 0);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager vp = (ViewPager) container;
        // The key returned by instantiateItem is the page view, so it can be removed directly.
        vp.removeView((View) object);
    }
}
