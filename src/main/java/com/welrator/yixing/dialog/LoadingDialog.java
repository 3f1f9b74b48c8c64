/*
 * A dialog in the app's dialog style that shows the loading layout; onCreate fills its message
 * view from the text given to the constructor.
 */
package com.welrator.yixing.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welrator.yixing.R;

/**
 * A spinner with a message; an empty message shows the spinner alone.
 */
public class LoadingDialog extends Dialog {

    private String msg;

    public LoadingDialog(Context context, String msg) {
        super(context, R.style.dialog);
        this.msg = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        // Touches outside the dialog don't close it, so it stays until it is dismissed in code or
        // cancelled with back.
        setCanceledOnTouchOutside(false);
        TextView tvMsg = findViewById(R.id.tv_loading_msg);
        tvMsg.setText(msg);
        tvMsg.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }
}
