/*
 * Runs the home screen reached after login. The scan button asks for camera and coarse-location
 * permissions and, once they are granted, opens ScanActivity only if Bluetooth is switched on. The
 * toolbar's right-hand text opens OrderListActivity, and its left-hand icon asks whether to log
 * out; confirming clears the SharedUtils data and returns to LoginActivity. A new intent tagged
 * logout that is delivered to the running instance also sends the user to LoginActivity,
 * forwarding the isTokenFailed flag so that screen can say why.
 */
package com.welrator.yixing.activity;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import butterknife.OnClick;

import com.welrator.yixing.R;
import com.welrator.yixing.base.BaseActivity;
import com.welrator.yixing.dialog.BaseAlertDialog;
import com.welrator.yixing.utils.SharedUtils;
import com.welrator.yixing.utils.ToastUtils;

public class MainActivity extends BaseActivity {
    /**
     * Passed to performRequestPermissions together with the two permissions below.
     */
    private final static int REQUEST_CODE_ASK_PERMISSIONS = 1;
    private static final String[] permissionsArray = new String[]{
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION};
    BluetoothAdapter blueadapter;
    Dialog logoutDialog;

    @Override
    protected void bindContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initView() {
        tvToolbarTitle.setText(R.string.app_name);
        // Removes the toolbar's navigation icon; initData gives the left toolbar image a logout
        // icon instead.
        toolbar.setNavigationIcon(null);
        tvToolbarRight.setText("充值记录");
    }

    @Override
    protected void initData() {
        // On a device without Bluetooth, getDefaultAdapter returns null, and the scan button then
        // asks for Bluetooth.
        blueadapter = BluetoothAdapter.getDefaultAdapter();
        imgToolbarLeft.setImageResource(R.mipmap.ic_logout);
    }

    @OnClick({ R.id.scan_barcode_btn, R.id.tv_toolbar_right, R.id.img_toolbar_left})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.scan_barcode_btn:
                // 先判断摄像头权限，再判断蓝牙功能是否开启
                performRequestPermissions("", permissionsArray, REQUEST_CODE_ASK_PERMISSIONS, new PermissionsResultListener() {
                    @Override
                    public void onPermissionGranted() {
                        try {
                            // A null adapter and a disabled adapter both end in a toast asking the
                            // user to turn Bluetooth on.
                            if (blueadapter != null && blueadapter.isEnabled()) {
                                startActivity(new Intent(MainActivity.this, ScanActivity.class));
                            } else {
                                ToastUtils.showToast(MainActivity.this, "请打开蓝牙");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPermissionDenied() {
                        ToastUtils.showToast(MainActivity.this, "请打开相关权限");
                    }
                });
                break;
            case R.id.tv_toolbar_right:
                startActivity(new Intent(this, OrderListActivity.class));
                break;
            case R.id.img_toolbar_left:
                showNormalDialog();
                break;
        }
    }

    private void showNormalDialog() {
        logoutDialog = new BaseAlertDialog(this, "是否退出登录？", new BaseAlertDialog.OnSubmitListener() {
            @Override
            public void onSubmit() {
                // Stored data is cleared before LoginActivity starts, and finish removes this
                // screen so the back button does not return to it.
                SharedUtils.clearData(MainActivity.this);
                logoutDialog.dismiss();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        });
        logoutDialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the tag value logout acts; any other tag, or no tag, leaves this screen as it is.
        String tag = intent.getStringExtra("tag");
        if ("logout".equals(tag)) {
            // The flag defaults to false, so LoginActivity shows its signed-in-elsewhere dialog
            // only when the sender set the flag.
            startActivity(new Intent(this, LoginActivity.class).putExtra("isTokenFailed", intent.getBooleanExtra("isTokenFailed", false)));
            finish();
        }
    }
}
