/*
 * Binds RechargeActivity's views and click handlers to its layout and clears them again. The
 * two-argument constructor looks up five required views by id, each typed as TextView or
 * PullToRefreshListView, and stores them in the activity's fields. It then sends clicks on the
 * recharge button and on the recharge-record text to the activity's onViewClicked through
 * debouncing listeners. unbind may run once after construction: it nulls the fields, detaches both
 * listeners and then lets the base binding unbind its own views.
 */
package com.welrator.yixing.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrator.pulltorefresh.PullToRefreshListView;
import com.welrator.yixing.R;
import com.welrator.yixing.base.BaseActivity_ViewBinding;

public class RechargeActivity_ViewBinding extends BaseActivity_ViewBinding {
  private RechargeActivity target;

  /**
   * Kept so that unbind can detach the click listener from the same view it was set on.
   */
  private View view7f070028;

  private View view7f0700c3;

  @UiThread
  public RechargeActivity_ViewBinding(RechargeActivity target) {
    // The window's decor view is the root, so every lookup searches the activity's whole view
    // tree.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RechargeActivity_ViewBinding(final RechargeActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.tvCardNo = Utils.findRequiredViewAsType(source, R.id.tv_card_no, "field 'tvCardNo'", TextView.class);
    target.tvCardBalance = Utils.findRequiredViewAsType(source, R.id.tv_card_balance, "field 'tvCardBalance'", TextView.class);
    target.tvCardType = Utils.findRequiredViewAsType(source, R.id.tv_card_type, "field 'tvCardType'", TextView.class);
    target.tvNoData = Utils.findRequiredViewAsType(source, R.id.tv_no_data, "field 'tvNoData'", TextView.class);
    target.lvCardWaitRecharge = Utils.findRequiredViewAsType(source, R.id.lv_card_wait_recharge, "field 'lvCardWaitRecharge'", PullToRefreshListView.class);
    // findRequiredView throws if the id is absent; the quoted text names the member in that error.
    view = Utils.findRequiredView(source, R.id.btn_recharge, "method 'onViewClicked'");
    view7f070028 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_card_recharge_record, "method 'onViewClicked'");
    view7f0700c3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    RechargeActivity target = this.target;
    // The first call clears target, so a second unbind fails here instead of touching views twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCardNo = null;
    target.tvCardBalance = null;
    target.tvCardType = null;
    target.tvNoData = null;
    target.lvCardWaitRecharge = null;

    view7f070028.setOnClickListener(null);
    view7f070028 = null;
    view7f0700c3.setOnClickListener(null);
    view7f0700c3 = null;

    // The base binding is released only after this class has dropped its own references and
    // listeners.
    super.unbind();
  }
}
