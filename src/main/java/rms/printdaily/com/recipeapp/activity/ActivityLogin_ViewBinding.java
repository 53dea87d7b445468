/*
 * Binds the login screen's views into an ActivityLogin's fields and later releases them.
 * Construction looks up each view by id under a root view, checks its type and stores it in the
 * matching field. unbind sets all of those fields to null and drops the link to the target. Each
 * instance can be unbound only once.
 */
package rms.printdaily.com.recipeapp.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import rms.printdaily.com.recipeapp.R;

/**
 * The activity is held until unbind; a null target marks the bindings as already cleared.
 */
public class ActivityLogin_ViewBinding implements Unbinder {
  private ActivityLogin target;

  /**
   * The window's decor view is the search root, so every id below must be in the activity's
   * current content, and this constructor is only usable after the layout is set.
   */
  public ActivityLogin_ViewBinding(ActivityLogin target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup is required: if an id is missing from source or its view is not of the given
   * class, Butter Knife throws and quotes the field name, so a layout lacking any id fails here
   * instead of leaving a null field.
   */
  public ActivityLogin_ViewBinding(ActivityLogin target, View source) {
    this.target = target;

    target._formLogin = Utils.findRequiredViewAsType(source, R.id.login_form, "field '_formLogin'", LinearLayout.class);
    target._formCompany = Utils.findRequiredViewAsType(source, R.id.company_form, "field '_formCompany'", LinearLayout.class);
    target._companyId = Utils.findRequiredViewAsType(source, R.id.txt_company_id, "field '_companyId'", TextView.class);
    target._branchId = Utils.findRequiredViewAsType(source, R.id.txt_branch_id, "field '_branchId'", TextView.class);
    target._companyName = Utils.findRequiredViewAsType(source, R.id.txt_company_name, "field '_companyName'", TextView.class);
    target._branchName = Utils.findRequiredViewAsType(source, R.id.txt_branch_name, "field '_branchName'", TextView.class);
    target._buttonRegister = Utils.findRequiredViewAsType(source, R.id.btn_register, "field '_buttonRegister'", TextView.class);
    target._buttonResetPwd = Utils.findRequiredViewAsType(source, R.id.btn_reset_pwd, "field '_buttonResetPwd'", TextView.class);
    target._username = Utils.findRequiredViewAsType(source, R.id.txtUsername, "field '_username'", EditText.class);
    target._password = Utils.findRequiredViewAsType(source, R.id.txtPassword, "field '_password'", EditText.class);
    target._companies = Utils.findRequiredViewAsType(source, R.id.dd_company, "field '_companies'", Spinner.class);
    target._branches = Utils.findRequiredViewAsType(source, R.id.dd_branch, "field '_branches'", Spinner.class);
    target._buttonLogin = Utils.findRequiredViewAsType(source, R.id.btn_login, "field '_buttonLogin'", Button.class);
    target._buttonExit = Utils.findRequiredViewAsType(source, R.id.btn_exit, "field '_buttonExit'", Button.class);
    target._buttonNext = Utils.findRequiredViewAsType(source, R.id.btn_proceed, "field '_buttonNext'", Button.class);
    target._buttonBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field '_buttonBack'", Button.class);
    target._buttonKiosk = Utils.findRequiredViewAsType(source, R.id.btn_kiosk, "field '_buttonKiosk'", Button.class);
    target._buttonPN = Utils.findRequiredViewAsType(source, R.id.btn_pn, "field '_buttonPN'", Button.class);
    target._chkRemUsername = Utils.findRequiredViewAsType(source, R.id.chk_remember_username, "field '_chkRemUsername'", CheckBox.class);
    target._btnClearUsername = Utils.findRequiredViewAsType(source, R.id.btn_clear_username, "field '_btnClearUsername'", ImageView.class);
    target._btnClearPassword = Utils.findRequiredViewAsType(source, R.id.btn_clear_password, "field '_btnClearPassword'", ImageView.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local before the field is cleared, so the assignments below still
    // reach the activity.
    ActivityLogin target = this.target;
    // A second unbind stops here with a clear message instead of a NullPointerException on the
    // first assignment below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every view field is nulled so the activity no longer holds its view tree, and the activity
    // must not use these fields after unbind.
    target._formLogin = null;
    target._formCompany = null;
    target._companyId = null;
    target._branchId = null;
    target._companyName = null;
    target._branchName = null;
    target._buttonRegister = null;
    target._buttonResetPwd = null;
    target._username = null;
    target._password = null;
    target._companies = null;
    target._branches = null;
    target._buttonLogin = null;
    target._buttonExit = null;
    target._buttonNext = null;
    target._buttonBack = null;
    target._buttonKiosk = null;
    target._buttonPN = null;
    target._chkRemUsername = null;
    target._btnClearUsername = null;
    target._btnClearPassword = null;
  }
}
