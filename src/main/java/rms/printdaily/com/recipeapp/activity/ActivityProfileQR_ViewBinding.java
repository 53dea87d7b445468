/*
 * ButterKnife binding that copies the views with ids img_account_qrcode and img_loading into
 * ActivityProfileQR's fields. It looks them up under the window's decor view unless another root
 * is given. unbind nulls those fields and clears the target, so a second unbind throws
 * IllegalStateException.
 */
package rms.printdaily.com.recipeapp.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import rms.printdaily.com.recipeapp.R;

public class ActivityProfileQR_ViewBinding implements Unbinder {
  private ActivityProfileQR target;

  public ActivityProfileQR_ViewBinding(ActivityProfileQR target) {
    this(target, target.getWindow().getDecorView());
  }

  public ActivityProfileQR_ViewBinding(ActivityProfileQR target, View source) {
    this.target = target;

    // The quoted field name is used only in the error raised when the view is missing or has
    // another type.
    target._imgCompanyQrCode = Utils.findRequiredViewAsType(source, R.id.img_account_qrcode, "field '_imgCompanyQrCode'", ImageView.class);
    target._imgLoading = Utils.findRequiredViewAsType(source, R.id.img_loading, "field '_imgLoading'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ActivityProfileQR target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._imgCompanyQrCode = null;
    target._imgLoading = null;
  }
}
