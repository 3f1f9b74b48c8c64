/*
 * Base class for the app's activities that fixes the startup order and supplies shared helpers.
 * onCreate drops the title bar, lets the subclass set its layout, binds the toolbar views through
 * ButterKnife, then calls initView and initData. The permission helpers keep one pending request
 * code and listener, which onRequestPermissionsResult answers with a granted or denied callback.
 * It also offers a loading dialog, a logout redirect on expired tokens, and a countdown for
 * verification-code buttons.
 */
package com.welrator.yixing.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welrator.yixing.R;
import com.welrator.yixing.activity.MainActivity;
import com.welrator.yixing.dialog.LoadingDialog;
import com.welrator.yixing.utils.SharedUtils;

public abstract class BaseActivity extends AppCompatActivity {

    //授权的回调
    private PermissionsResultListener mListener;
    /**
     * Together with mListener this holds only the most recent request; a newer
     * performRequestPermissions call replaces both, and results for any other code are ignored.
     */
    private int mRequestCode;

    //绑定视图
    protected abstract void bindContentView();
    //初始化
    protected abstract void initView();
    //初始化数据
    protected abstract void initData();


    //加载对话框
    public LoadingDialog dialog;


    /**
     * The four toolbar fields are filled by BaseActivity_ViewBinding as required views, so every
     * subclass layout must contain these ids or binding throws during onCreate.
     */
    @BindView(R.id.img_toolbar_left)
    protected ImageView imgToolbarLeft;

    @BindView(R.id.tv_toolbar_title)
    protected TextView tvToolbarTitle;

    @BindView(R.id.tv_toolbar_right)
    protected TextView tvToolbarRight;

    @BindView(R.id.toolbar)
    protected Toolbar toolbar;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so the no-title
        // request precedes bindContentView; ButterKnife.bind must follow it so the toolbar views
        // exist, and initView and initData run last so they can use the bound fields.
        super.onCreate(savedInstanceState);

        //去掉标题栏
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        //绑定布局
        bindContentView();
        //初始化控件
        ButterKnife.bind(this);
        //初始化视图和数据
        initView();
        initData();
    }


    /**
     * 显示自定义进度对话框
     * @param msg
     */
    public void showDialog(String msg) {
        // Each call builds a new dialog and overwrites the field, so a dialog shown earlier is no
        // longer reachable through hideDialog.
        dialog = new LoadingDialog(this, msg);
        dialog.show();
    }

    /**
     * 关闭显示自定义进度对话框
     */
    public void hideDialog() {
        // Does nothing when showDialog was never called or the dialog is already closed.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }

    }

    /**
     * Clears stored data, opens MainActivity with tag "logout" and isTokenFailed true, then
     * finishes this activity so going back does not return to it.
     */
    public void tokenFailed(){
        //清除本地存储的数据
        SharedUtils.clearData(BaseActivity.this);
        //token过期，跳转到登录界面
        Intent intent  = new Intent(BaseActivity.this,MainActivity.class);
        intent.putExtra("tag","logout");
        intent.putExtra("isTokenFailed",true);
        startActivity(intent);
        finish();
    }


    /**
     * 用户权限处理,
     * 如果需要的权限都已授权则直接执行操作，否者申请权限
     * @param deniedPermissions 需要权限的数组
     * @param requestCode 申请权限的请求码
     */
    protected void performRequestPermissions(String permissionName, String[] deniedPermissions,
                                             int requestCode, PermissionsResultListener listener) {
        // A null or empty array returns at once and neither listener callback is called.
        if (deniedPermissions == null || deniedPermissions.length == 0) {
            return;
        }

        // Stored before any request so onRequestPermissionsResult can match the code and reach the
        // listener.
        this.mRequestCode = requestCode;
        this.mListener = listener;

        // 6.0才用动态权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查是否拥有权限
            if (checkEachSelfPermission(deniedPermissions)) {
                // 请求权限
                requestEachPermissions(permissionName, deniedPermissions, requestCode);
            } else {
                // Every permission is already granted, so the listener is called synchronously
                // before this method returns and no request is made.
                if (mListener != null) {
                    mListener.onPermissionGranted();
                }
            }
        } else {
            // Below API 23 permissions are granted at install time, so success is reported at
            // once.
            if (mListener != null) {
                mListener.onPermissionGranted();
            }
        }
    }

    /**
     * Shows the rationale dialog first when the system wants an explanation for any permission,
     * otherwise asks directly; either path ends in onRequestPermissionsResult.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestEachPermissions(String permissionName, String[] uncheckedPermissions, int requestCode) {
        //判断是否需要 向用户解释，为什么要申请该权限
        if (shouldShowRequestPermissionRationale(uncheckedPermissions)) {
            showRationaleDialog(permissionName, uncheckedPermissions, requestCode);
        } else {
            requestPermissions(uncheckedPermissions, requestCode);
        }
    }

    /**
     * Back and outside touches cannot dismiss the dialog; confirming issues the same request,
     * while cancelling kills the app process, so the listener never hears of it.
     */
    private void showRationaleDialog(String permissionName, final String[] permissions, final int requestCode) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("请打开相关权限")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions, requestCode);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Returns true as soon as one permission needs an explanation.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 逐个判断指定的权限是否已经被授予
     * 有任何一个没有授予，就返回 true
     */
    private boolean checkEachSelfPermission(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == mRequestCode) {
            // An empty grantResults array (an interrupted request) is reported as denied.
            if (checkEachPermissionsGranted(grantResults)) {
                if (mListener != null) {
                    mListener.onPermissionGranted();
                }
            } else {
                if (mListener != null) {
                    mListener.onPermissionDenied();
                }
            }
        }
    }

    /**
     * 判断指定的权限组，是否 已经全部被授权完毕
     * 有任何一个没有授予，就返回 false
     *
     * @param grantResults requestPermissions() 方法执行后，请求结果数组
     * @return 是否获取全部权限
     */
    private boolean checkEachPermissionsGranted(int[] grantResults) {
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            // One refused entry decides the result: {GRANTED, DENIED} returns false at the second
            // entry.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return grantResults.length > 0;
    }

    /**
     * Each answered request triggers exactly one of these; onPermissionGranted may also fire
     * synchronously from performRequestPermissions.
     */
    public interface PermissionsResultListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }


    /**
     * Countdown for a verification-code button, as an inner class tied to its activity; the caller
     * must call start(), since the constructor only stores the button.
     */
    public class TimeCount extends CountDownTimer {

        private Button mButton;

        public TimeCount(long millisInFuture, long countDownInterval, Button button) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
            mButton = button;
        }

        @Override
        public void onFinish() {
            // Restores the label and makes the button clickable again once the countdown ends.
            mButton.setText("获取验证码");
            mButton.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            mButton.setClickable(false);
            // Whole seconds by integer division: 59400 ms left shows "59s", and the button stays
            // unclickable until onFinish.
            mButton.setText(millisUntilFinished / 1000 + "s");
        }
    }

}
