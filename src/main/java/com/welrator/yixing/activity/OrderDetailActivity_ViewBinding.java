/*
 * Binds OrderDetailActivity's five text views and two buttons from a view tree, and sends clicks
 * on the refund button, the appeal button and the toolbar's left icon to the activity's
 * onViewClicked(View), which gets the clicked view so it can tell the three apart. The constructor
 * must finish before the activity reads those fields. unbind clears the fields, detaches the three
 * listeners, then lets the base binding clear its own, and works only once.
 */
package com.welrator.yixing.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrator.yixing.R;
import com.welrator.yixing.base.BaseActivity_ViewBinding;

public class OrderDetailActivity_ViewBinding extends BaseActivity_ViewBinding {
  private OrderDetailActivity target;

  /**
   * Each view2131165xxx field keeps a clicked view only so unbind can detach its listener later.
   */
  private View view2131165221;

  private View view2131165220;

  private View view2131165278;

  @UiThread
  public OrderDetailActivity_ViewBinding(OrderDetailActivity target) {
    // Binds against the window's decor view, so the whole window content is searched for the ids.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OrderDetailActivity_ViewBinding(final OrderDetailActivity target, View source) {
    // The base binding runs first, so the shared toolbar views are bound before this class adds
    // its own.
    super(target, source);

    this.target = target;

    View view;
    target.tvOrderInfoMoney = Utils.findRequiredViewAsType(source, R.id.tv_order_info_money, "field 'tvOrderInfoMoney'", TextView.class);
    target.tvOrderInfoNo = Utils.findRequiredViewAsType(source, R.id.tv_order_info_no, "field 'tvOrderInfoNo'", TextView.class);
    target.tvOrderInfoTime = Utils.findRequiredViewAsType(source, R.id.tv_order_info_time, "field 'tvOrderInfoTime'", TextView.class);
    target.tvRechargeHint = Utils.findRequiredViewAsType(source, R.id.tv_recharge_hint, "field 'tvRechargeHint'", TextView.class);
    target.tvOrderInfoPayStyle = Utils.findRequiredViewAsType(source, R.id.tv_order_info_pay_style, "field 'tvOrderInfoPayStyle'", TextView.class);
    // findRequiredView throws if the id is absent, and the description string feeds that error
    // message.
    view = Utils.findRequiredView(source, R.id.btn_go_refund, "field 'btnGoRefund' and method 'onViewClicked'");
    target.btnGoRefund = Utils.castView(view, R.id.btn_go_refund, "field 'btnGoRefund'", Button.class);
    view2131165221 = view;
    // The debouncing listener ignores further clicks until it re-enables itself on a later
    // main-thread pass, so a double tap makes one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_go_appeal, "field 'btnGoAppeal' and method 'onViewClicked'");
    target.btnGoAppeal = Utils.castView(view, R.id.btn_go_appeal, "field 'btnGoAppeal'", Button.class);
    view2131165220 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The toolbar icon gets a listener but no field on the activity.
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
    OrderDetailActivity target = this.target;
    // A second unbind throws here instead of clearing an already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvOrderInfoMoney = null;
    target.tvOrderInfoNo = null;
    target.tvOrderInfoTime = null;
    target.tvRechargeHint = null;
    target.tvOrderInfoPayStyle = null;
    target.btnGoRefund = null;
    target.btnGoAppeal = null;

    view2131165221.setOnClickListener(null);
    view2131165221 = null;
    view2131165220.setOnClickListener(null);
    view2131165220 = null;
    view2131165278.setOnClickListener(null);
    view2131165278 = null;

    // Base bindings are released last, mirroring the constructor order.
    super.unbind();
  }
}
