/*
 * Connects LoginActivity to its layout. The constructor looks up the phone field, the code field
 * and the get-code button in the given root view, writes them into the activity, and wires the
 * get-code and confirm buttons to onViewClicked. The button views are also kept here so that
 * unbind can detach their listeners and clear the activity's fields, after which the binding
 * cannot be used again.
 */
package com.welrator.yixing.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrator.clearedittext.ClearEditText;
import com.welrator.yixing.R;
import com.welrator.yixing.base.BaseActivity_ViewBinding;

public class LoginActivity_ViewBinding extends BaseActivity_ViewBinding {
  private LoginActivity target;

  private View view2131165222;

  private View view2131165219;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // With no root given, the lookups search the activity window's decor view, so the layout must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    // The base binding runs first, before this class's own lookups.
    super(target, source);

    this.target = target;

    View view;
    target.etLoginPhone = Utils.findRequiredViewAsType(source, R.id.et_login_phone, "field 'etLoginPhone'", ClearEditText.class);
    target.etLoginVerificationCode = Utils.findRequiredViewAsType(source, R.id.et_login_verification_code, "field 'etLoginVerificationCode'", ClearEditText.class);
    // The get-code button is looked up once and serves both as the btnLoginGetCode field and as a
    // click source; the message names both uses, so an error for a missing view reports each of
    // them.
    view = Utils.findRequiredView(source, R.id.btn_login_get_code, "field 'btnLoginGetCode' and method 'onViewClicked'");
    target.btnLoginGetCode = Utils.castView(view, R.id.btn_login_get_code, "field 'btnLoginGetCode'", Button.class);
    view2131165222 = view;
    // Clicks pass through a debouncing listener, so rapid repeat taps do not each reach
    // onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_login_confirm, "method 'onViewClicked'");
    view2131165219 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind finds target already null and throws, so the bindings can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etLoginPhone = null;
    target.etLoginVerificationCode = null;
    target.btnLoginGetCode = null;

    view2131165222.setOnClickListener(null);
    view2131165222 = null;
    view2131165219.setOnClickListener(null);
    view2131165219 = null;

    // The base class unbinds last, after this class's own views are released.
    super.unbind();
  }
}
