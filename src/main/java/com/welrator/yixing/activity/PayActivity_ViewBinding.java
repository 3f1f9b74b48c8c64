/*
 * Connects PayActivity's views to its fields and its click handler. The constructor looks up each
 * view by id, stores it in the activity's field, and routes its clicks to onViewClicked; unbind
 * undoes all of this. The one-argument constructor uses the window's decor view as the root, so it
 * must run after the content view is set. Each viewNNN field keeps one clicked view, so unbind can
 * detach its listener after the activity's fields are cleared.
 */
package com.welrator.yixing.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrator.yixing.R;
import com.welrator.yixing.base.BaseActivity_ViewBinding;

/**
 * 支付
 */
public class PayActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * unbind sets this to null, which is how a second unbind call is detected.
   */
  private PayActivity target;

  /**
   * Ten fields, one per click target, each holding the view whose listener unbind must remove.
   */
  private View view2131165240;

  private View view2131165239;

  private View view2131165351;

  private View view2131165354;

  private View view2131165356;

  private View view2131165352;

  private View view2131165353;

  private View view2131165355;

  private View view2131165223;

  private View view2131165278;

  @UiThread
  public PayActivity_ViewBinding(PayActivity target) {
    // The decor view is the root of the activity's whole window, so every id below is searched for
    // there.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PayActivity_ViewBinding(final PayActivity target, View source) {
    // The base binding runs first, before any PayActivity field is set.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws when the id is missing, and the description text names the field and
    // method for that error. castView then checks that the view is a CheckBox.
    view = Utils.findRequiredView(source, R.id.check_wechat, "field 'checkWechat' and method 'onViewClicked'");
    target.checkWechat = Utils.castView(view, R.id.check_wechat, "field 'checkWechat'", CheckBox.class);
    view2131165240 = view;
    // DebouncingOnClickListener drops rapid repeat clicks before passing a click to doClick, so a
    // double tap does not run onViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.check_alipay, "field 'checkAlipay' and method 'onViewClicked'");
    target.checkAlipay = Utils.castView(view, R.id.check_alipay, "field 'checkAlipay'", CheckBox.class);
    view2131165239 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The six sum options are bound the same way, each to its matching CheckedTextView field.
    view = Utils.findRequiredView(source, R.id.sum_10, "field 'sum10' and method 'onViewClicked'");
    target.sum10 = Utils.castView(view, R.id.sum_10, "field 'sum10'", CheckedTextView.class);
    view2131165351 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sum_30, "field 'sum30' and method 'onViewClicked'");
    target.sum30 = Utils.castView(view, R.id.sum_30, "field 'sum30'", CheckedTextView.class);
    view2131165354 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sum_50, "field 'sum50' and method 'onViewClicked'");
    target.sum50 = Utils.castView(view, R.id.sum_50, "field 'sum50'", CheckedTextView.class);
    view2131165356 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sum_100, "field 'sum100' and method 'onViewClicked'");
    target.sum100 = Utils.castView(view, R.id.sum_100, "field 'sum100'", CheckedTextView.class);
    view2131165352 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sum_200, "field 'sum200' and method 'onViewClicked'");
    target.sum200 = Utils.castView(view, R.id.sum_200, "field 'sum200'", CheckedTextView.class);
    view2131165353 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sum_300, "field 'sum300' and method 'onViewClicked'");
    target.sum300 = Utils.castView(view, R.id.sum_300, "field 'sum300'", CheckedTextView.class);
    view2131165355 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // This text view has no click handler, so no viewNNN field keeps it.
    target.tvCanRechargeNum = Utils.findRequiredViewAsType(source, R.id.tv_can_recharge_num, "field 'tvCanRechargeNum'", TextView.class);
    // The pay and back buttons get listeners but no activity field, only the reference that unbind
    // uses.
    view = Utils.findRequiredView(source, R.id.btn_pay, "method 'onViewClicked'");
    view2131165223 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_toolbar_left, "method 'onViewClicked'");
    view2131165278 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    PayActivity target = this.target;
    // A second unbind fails here instead of detaching the listeners twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // These fields are cleared so the activity holds no views after unbinding.
    target.checkWechat = null;
    target.checkAlipay = null;
    target.sum10 = null;
    target.sum30 = null;
    target.sum50 = null;
    target.sum100 = null;
    target.sum200 = null;
    target.sum300 = null;
    target.tvCanRechargeNum = null;

    // Listeners are removed so the views no longer hold target through their anonymous classes.
    view2131165240.setOnClickListener(null);
    view2131165240 = null;
    view2131165239.setOnClickListener(null);
    view2131165239 = null;
    view2131165351.setOnClickListener(null);
    view2131165351 = null;
    view2131165354.setOnClickListener(null);
    view2131165354 = null;
    view2131165356.setOnClickListener(null);
    view2131165356 = null;
    view2131165352.setOnClickListener(null);
    view2131165352 = null;
    view2131165353.setOnClickListener(null);
    view2131165353 = null;
    view2131165355.setOnClickListener(null);
    view2131165355 = null;
    view2131165223.setOnClickListener(null);
    view2131165223 = null;
    view2131165278.setOnClickListener(null);
    view2131165278 = null;

    // The base binding is released last, after this class's own references.
    super.unbind();
  }
}
