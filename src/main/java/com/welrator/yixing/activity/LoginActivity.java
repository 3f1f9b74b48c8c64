/*
 * Runs the phone-number login screen. The get-code button validates the number and posts it to
 * request a verification code, then starts a 60-second countdown tied to that button once the
 * server answers. The confirm button validates the number and code and posts both to log in. A
 * login with status "0" stores the phone, token and user id through SharedUtils, opens
 * MainActivity and closes this screen; any other status or a failed request only shows a toast.
 * When launched with the isTokenFailed extra set, the screen first shows a dialog saying the
 * account was signed in on another phone.
 */
package com.welrator.yixing.activity;

import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.OnClick;

import com.welrator.clearedittext.ClearEditText;
import com.welrator.yixing.R;
import com.welrator.yixing.base.BaseActivity;
import com.welrator.yixing.constant.IP;
import com.welrator.yixing.dialog.BaseAlertDialog;
import com.welrator.yixing.model.CommonBackJson;
import com.welrator.yixing.model.LoginInfo;
import com.welrator.yixing.utils.CommUtils;
import com.welrator.yixing.utils.HttpUtil;
import com.welrator.yixing.utils.SharedUtils;
import com.welrator.yixing.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity {
    @BindView(R.id.et_login_phone)
    ClearEditText etLoginPhone;
    @BindView(R.id.et_login_verification_code)
    ClearEditText etLoginVerificationCode;
    @BindView(R.id.btn_login_get_code)
    Button btnLoginGetCode;
    /**
     * Held in a field so that the dialog's own submit listener can dismiss it.
     */
    Dialog logoutDialog;

    /**
     * Created in initData and cancelled in onDestroy; getCode starts it on every successful
     * response, whatever status the server returns.
     */
    private TimeCount time;

    @Override
    protected void bindContentView() {
        setContentView(R.layout.login_activity);
    }

    @Override
    protected void initView() {
        // Hides the shared toolbar inherited from BaseActivity, so this screen has no title bar.
        toolbar.setVisibility(View.GONE);
    }

    @Override
    protected void initData() {
        // The countdown runs 60,000 ms in 1,000 ms steps, which gives 60 ticks, and is bound to
        // the get-code button.
        time = new TimeCount(60 * 1000, 1000, btnLoginGetCode);
        // MainActivity.onNewIntent sets this extra when a logout arrives with isTokenFailed; if
        // the extra is absent it counts as false and no dialog is shown.
        if (getIntent().getBooleanExtra("isTokenFailed", false))
            showNormalDialog();
    }

    @OnClick({ R.id.bt_login_confirm, R.id.btn_login_get_code })
    public void onViewClicked(View view) {
        // Each branch reads the phone field fresh and runs the same empty-then-format checks
        // before any request, returning early with a toast at the first check that fails.
        switch (view.getId()) {
            case R.id.bt_login_confirm:
                final String phone = CommUtils.getTextViewContent(etLoginPhone);
                String verificationCode = CommUtils.getTextViewContent(etLoginVerificationCode);
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.showToast(this, R.string.str_input_phone_num);
                    return;
                } else if (!CommUtils.isMobile(phone)) {
                    ToastUtils.showToast(this, R.string.str_input_right_phone_num);
                    return;
                } else if (TextUtils.isEmpty(verificationCode)) {
                    ToastUtils.showToast(this, R.string.str_input_verification_code);
                    return;
                }
                login(phone, verificationCode);
                break;
            case R.id.btn_login_get_code:
                String getCodePhone = CommUtils.getTextViewContent(etLoginPhone);
                if (TextUtils.isEmpty(getCodePhone)) {
                    ToastUtils.showToast(this, R.string.str_input_phone_num);
                    return;
                } else if (!CommUtils.isMobile(getCodePhone)) {
                    ToastUtils.showToast(this, R.string.str_input_right_phone_num);
                    return;
                }
                getCode(getCodePhone);
                break;
        }
    }

    private void showNormalDialog() {
        // Tapping submit only dismisses the dialog and leaves the user on the login form.
        logoutDialog = new BaseAlertDialog(this, "您的账号已在其他手机登录，请重新登录", new BaseAlertDialog.OnSubmitListener() {
            @Override
            public void onSubmit() {
                logoutDialog.dismiss();
            }
        });
        logoutDialog.show();
    }

    /**
     * 获取验证码
     */
    private void getCode(final String phone) {
        // The request carries only the phone number, under the key phone.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        HttpUtil.post(params, IP.GET_CODE, new HttpUtil.SuccessCallback() {
            @Override
            public void onSuccess(String data) {
                // The countdown starts before the status is checked, so a reply with a non-zero
                // status still starts it.
                time.start();
                hideDialog();
                Gson gson = new Gson();
                Type type = new TypeToken<CommonBackJson<LoginInfo>>() {
                }.getType();
                // The reply is parsed with the same LoginInfo wrapper that login uses, but only
                // the status and message are read here; status "0" means the code was sent.
                CommonBackJson<LoginInfo> backData = gson.fromJson(data, type);
                if (backData.getStatus().equals("0")) {
                    ToastUtils.showToast(LoginActivity.this, "验证码发送成功");
                } else {
                    ToastUtils.showToast(LoginActivity.this, backData.getMessage());
                }
            }
        }, new HttpUtil.FailedCallback() {
            @Override
            public void onFail(String message) {
                // On a failed request the countdown is not started, and the failure text is shown
                // as received.
                hideDialog();
                ToastUtils.showToast(LoginActivity.this, message);
            }
        });
    }

    /**
     * 登录
     */
    private void login(final String phone, String code) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        HttpUtil.post(params, IP.LOGIN, new HttpUtil.SuccessCallback() {
            @Override
            public void onSuccess(String data) {
                Gson gson = new Gson();
                Type type = new TypeToken<CommonBackJson<LoginInfo>>() {
                }.getType();
                // Gson fills the wrapper from the JSON reply; obj holds the LoginInfo, which is
                // read only when the status is "0".
                CommonBackJson<LoginInfo> backData = gson.fromJson(data, type);
                LoginInfo loginInfo = backData.getObj();
                if (backData.getStatus().equals("0")) {
                    // The phone, token and user id are saved before MainActivity starts; later
                    // requests such as OrderDetailActivity's appeal and refund read the token and
                    // user id back from SharedUtils.
                    SharedUtils.setPhone(LoginActivity.this, phone);
                    SharedUtils.setToken(LoginActivity.this, loginInfo.getUserToken());
                    SharedUtils.setUserId(LoginActivity.this, loginInfo.getId());
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // Finishing this screen keeps the back button from returning to the login
                    // form.
                    finish();
                } else {
                    ToastUtils.showToast(LoginActivity.this, backData.getMessage());
                }
            }
        }, new HttpUtil.FailedCallback() {
            @Override
            public void onFail(String message) {
                ToastUtils.showToast(LoginActivity.this, message);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A countdown still running would keep ticking on the get-code button of a closed screen.
        time.cancel();
        super.onDestroy();
    }
}
