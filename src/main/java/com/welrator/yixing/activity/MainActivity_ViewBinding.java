/*
 * Wires MainActivity's logout icon, order-list text and scan button to its single onViewClicked
 * handler through debouncing click listeners; it binds no fields of its own. Each view it finds is
 * kept so that unbind can remove that view's listener. unbind clears the target first and throws
 * if it is called again.
 */
package com.welrator.yixing.activity;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrator.yixing.R;
import com.welrator.yixing.base.BaseActivity_ViewBinding;

public class MainActivity_ViewBinding extends BaseActivity_ViewBinding {
  private MainActivity target;

  private View view2131165278;

  private View view2131165389;

  private View view2131165322;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // With no root given, the lookups run against the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Each lookup is required, so a layout that lacks any of the three ids fails here rather than
    // when a view is clicked.
    view = Utils.findRequiredView(source, R.id.img_toolbar_left, "method 'onViewClicked'");
    view2131165278 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_toolbar_right, "method 'onViewClicked'");
    view2131165389 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.scan_barcode_btn, "method 'onViewClicked'");
    view2131165322 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // No target fields are nulled here, because this binding sets none on MainActivity.
    target = null;

    view2131165278.setOnClickListener(null);
    view2131165278 = null;
    view2131165389.setOnClickListener(null);
    view2131165389 = null;
    view2131165322.setOnClickListener(null);
    view2131165322 = null;

    super.unbind();
  }
}
