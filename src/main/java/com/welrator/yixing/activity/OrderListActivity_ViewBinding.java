/*
 * Binds OrderListActivity's pull-to-refresh list and no-data image from a view tree, and sends
 * clicks on the toolbar's left icon to the activity's onViewClicked(), which closes the screen.
 * unbind clears both fields and the listener, then the base binding's, and works only once.
 */
package com.welrator.yixing.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrator.pulltorefresh.PullToRefreshListView;
import com.welrator.yixing.R;
import com.welrator.yixing.base.BaseActivity_ViewBinding;

public class OrderListActivity_ViewBinding extends BaseActivity_ViewBinding {
  private OrderListActivity target;

  /**
   * Keeps the toolbar icon only so unbind can remove its click listener.
   */
  private View view2131165278;

  @UiThread
  public OrderListActivity_ViewBinding(OrderListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OrderListActivity_ViewBinding(final OrderListActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.lvOrder = Utils.findRequiredViewAsType(source, R.id.lv_order, "field 'lvOrder'", PullToRefreshListView.class);
    target.imgNoData = Utils.findRequiredViewAsType(source, R.id.img_no_data, "field 'imgNoData'", ImageView.class);
    // The icon gets a listener but no field here, because the activity has no field for it.
    view = Utils.findRequiredView(source, R.id.img_toolbar_left, "method 'onViewClicked'");
    view2131165278 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    OrderListActivity target = this.target;
    // A second unbind throws here instead of clearing an already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvOrder = null;
    target.imgNoData = null;

    view2131165278.setOnClickListener(null);
    view2131165278 = null;

    super.unbind();
  }
}
