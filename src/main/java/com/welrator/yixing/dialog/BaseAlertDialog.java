/*
 * Shows a two-button confirmation dialog with an optional title and message laid over the layout's
 * own text. The confirm button hands control to the caller's listener, and the cancel button only
 * closes the dialog.
 */
package com.welrator.yixing.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welrator.yixing.R;

public class BaseAlertDialog  extends Dialog {
    protected OnSubmitListener onSubmitListener;
    Context context;
    protected String title;
    protected String content;
    /**
     * In this title-only form the content stays null, so the layout's default message text
     * remains.
     */
    public BaseAlertDialog(Context context, String title, OnSubmitListener onSubmitListener) {
        super(context, R.style.dialog);
        this.context = context;
        this.title = title;
        this.onSubmitListener = onSubmitListener;
    }

    public BaseAlertDialog(Context context, String title,String content, OnSubmitListener onSubmitListener) {
        super(context, R.style.dialog);
        this.context = context;
        this.title = title;
        this.content = content;
        this.onSubmitListener = onSubmitListener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates from the stored context rather than getContext(), so the views use the context
        // passed in, not the theme wrapper that the dialog style adds.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.alert_dialog_base, null);
        TextView dialogTitle = mView.findViewById(R.id.dialogTitle);
        TextView dialogContent = mView.findViewById(R.id.dialogContent);
        TextView positiveButton = mView.findViewById(R.id.positiveButton);
        TextView negativeButton = mView.findViewById(R.id.negativeButton);
        // Empty or null values leave the layout's text untouched instead of blanking it.
        if( !TextUtils.isEmpty(title) ){
            dialogTitle.setText(title);
        }
        if( !TextUtils.isEmpty(content) ){
            dialogContent.setText(content);
        }

        // The confirm click does not dismiss, so the listener must close the dialog itself if
        // needed; a null listener fails only here, on click.
        positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSubmitListener.onSubmit();
                    }
                });

        negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

        setContentView(mView);
    }

    public interface OnSubmitListener {
        void onSubmit();
    }
}
