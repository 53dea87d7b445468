/*
 * ButterKnife binding for ActivityResetPassword. The constructor fills _email, _buttonReset and
 * _buttonBack from txt_email, btn_reset and btn_back under the given root, or under the decor view
 * by default. unbind sets them back to null.
 */
package rms.printdaily.com.recipeapp.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import rms.printdaily.com.recipeapp.R;

public class ActivityResetPassword_ViewBinding implements Unbinder {
  private ActivityResetPassword target;

  public ActivityResetPassword_ViewBinding(ActivityResetPassword target) {
    this(target, target.getWindow().getDecorView());
  }

  public ActivityResetPassword_ViewBinding(ActivityResetPassword target, View source) {
    this.target = target;

    target._email = Utils.findRequiredViewAsType(source, R.id.txt_email, "field '_email'", EditText.class);
    target._buttonReset = Utils.findRequiredViewAsType(source, R.id.btn_reset, "field '_buttonReset'", Button.class);
    target._buttonBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field '_buttonBack'", Button.class);
  }

  @Override
  public void unbind() {
    ActivityResetPassword target = this.target;
    // Clearing target first makes unbind one-shot: a repeat call finds null and throws instead of
    // nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._email = null;
    target._buttonReset = null;
    target._buttonBack = null;
  }
}
