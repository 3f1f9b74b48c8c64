/*
 * Shows a failure dialog with three choices: a call action whose label is the given hint, a
 * recharge action, and cancel. The first two run the caller's callback and then close the dialog;
 * cancel only closes it.
 */
package com.welrator.yixing.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welrator.yixing.R;

/**
 * 充值失败
 */
public class RechargeFailedDialog extends Dialog {

    OnCall onCall;
    OnRecharge onRecharge;
    String hint;
    Context context;

    /**
     * Both callbacks are required: a null one fails only when its button is tapped.
     */
    public RechargeFailedDialog(Context context, String hint, OnCall onCall, OnRecharge onRecharge) {
        // Uses the platform's default dialog theme, because no style is passed.
        super(context);
        this.context = context;
        this.onCall = onCall;
        this.hint = hint;
        this.onRecharge = onRecharge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.dialog_recharge_failed, null);
        TextView tv_call = mView.findViewById(R.id.tv_call);
        // The hint is the call button's label, not a separate message line.
        tv_call.setText(hint);
        TextView tvGoRecharge = mView.findViewById(R.id.tv_go_recharge);
        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);

        // 拨打电话
        tv_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs while the dialog is still showing, and dismiss follows, so a
                // callback that opens another screen does so before this one closes.
                onCall.onCall();
                dismiss();
            }
        });

        // 充值页面
        tvGoRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecharge.onRecharge();
                dismiss();
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(mView);
    }

    public interface OnCall {
        void onCall();
    }

    public interface OnRecharge {
        void onRecharge();
    }

}
