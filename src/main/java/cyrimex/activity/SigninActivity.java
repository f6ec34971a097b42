/*
 * Sign-in screen: it takes an account and password, sends them to UserService and reports the
 * result back to the caller. onCreate prefills the most recent account id, onClick disables the
 * sign-in button and starts the request, and signinCallback handles each outcome on the UI thread.
 * Every outcome re-enables the button that onClick disabled. On success the activity returns
 * ResultCode.SUCCESS with the account name and closes.
 */
package cyrimex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyrimex.R;

import cyrimex.core.constant.DtoKey;
import cyrimex.core.constant.ResultCode;
import cyrimex.support.user.callback.SigninCallback;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.service.UserService;
import cyrimex.util.Helper;

public class SigninActivity extends Activity implements View.OnClickListener {
    private TextView tvSigninBtnSignup;
    private TextView tvSigninBtn;
    private EditText etSigninAccountInput;
    private EditText tvSigninAccountPasswdInput;
    private ImageView btnBack;
    private TextView btnBackLable;
    private TextView tvSigninTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_signin);
        this.btnBack = (ImageView) this.findViewById(R.id.btnBack);
        this.btnBack.setOnClickListener(this);
        this.btnBackLable = (TextView) this.findViewById(R.id.btnBackLable);
        this.btnBackLable.setOnClickListener(this);
        this.tvSigninTips = (TextView) this.findViewById(R.id.tvSigninTips);
        // 注册按钮
        this.tvSigninBtnSignup = (TextView) this
                .findViewById(R.id.tvSigninBtnSignup);
        this.tvSigninBtnSignup.setOnClickListener(this);
        // 登录按钮
        this.tvSigninBtn = (TextView) this.findViewById(R.id.tvSigninBtn);
        this.tvSigninBtn.setOnClickListener(this);
        this.etSigninAccountInput = (EditText) this
                .findViewById(R.id.etSigninAccountInput);
        this.tvSigninAccountPasswdInput = (EditText) this
                .findViewById(R.id.tvSigninAccountPasswdInput);
        // 取最近一个登录的用户id，填入EditText
        long uid = UserService.getRencentAccountId();
        if (uid > 0) {
            this.etSigninAccountInput.setText(String.valueOf(uid));
            // 因EditText已有填充数据，直接focus到密码输入框
            this.tvSigninAccountPasswdInput.requestFocus();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btnBack:
        case R.id.btnBackLable: {
            this.finish();
            break;
        }
        case R.id.tvSigninBtnSignup: {
            this.startActivity(new Intent(this, SignupActivity.class));
            // Sign-in closes when switching to sign-up; SignupActivity's back button starts a
            // fresh SigninActivity in turn.
            this.finish();
            break;
        }
        case R.id.tvSigninBtn: {
            // Disabled so repeated taps cannot send a second request while one is pending; each
            // callback re-enables it.
            this.tvSigninBtn.setClickable(false);
            // The password is hashed with Helper.MD5 before it is passed on; the account field is
            // sent as typed.
            UserService.signin(this.etSigninAccountInput.getText().toString(),
                    Helper.MD5(this.tvSigninAccountPasswdInput.getText()
                            .toString()), this.signinCallback);
            break;
        }
        }
    }

    /**
     * Callbacks may arrive off the main thread, so each wraps its view changes in runOnUiThread.
     */
    private SigninCallback signinCallback = new SigninCallback() {

        @Override
        public void onPasswordNotMatch() {
            SigninActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SigninActivity.this.tvSigninBtn.setClickable(true);
                    SigninActivity.this.tvSigninBtn
                            .setText(SigninActivity.this
                                    .getText(R.string.signin));
                    // The label is reset and a tip names the cause; onFailure below resets the
                    // button without any tip.
                    SigninActivity.this.tvSigninTips.setText(R.string.incorrect_password);
                }
            });
        }

        @Override
        public void onFailure() {
            SigninActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SigninActivity.this.tvSigninBtn.setClickable(true);
                    SigninActivity.this.tvSigninBtn
                            .setText(SigninActivity.this
                                    .getText(R.string.signin));
                }
            });

        }

        @Override
        public void onSuccessed(final Account user) {
            SigninActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SigninActivity.this.tvSigninBtn.setClickable(true);
                    SigninActivity.this.tvSigninBtn
                            .setText(SigninActivity.this
                                    .getText(R.string.signin));
                    Intent data = new Intent();
                    // Only user.name goes back under DtoKey.ACCOUNT, paired with
                    // ResultCode.SUCCESS as the result code.
                    data.putExtra(DtoKey.ACCOUNT, user.name);
                    SigninActivity.this.setResult(ResultCode.SUCCESS, data);
                    SigninActivity.this.finish();
                }
            });
        }

        @Override
        public void onAccountNotFouned() {
            SigninActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SigninActivity.this.tvSigninBtn.setClickable(true);
                    SigninActivity.this.tvSigninBtn
                            .setText(SigninActivity.this
                                    .getText(R.string.signin));
                    SigninActivity.this.tvSigninTips.setText(R.string.tips_account_notfound);
                }
            });
        }

    };
}
