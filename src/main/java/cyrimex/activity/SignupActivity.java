/*
 * Sign-up screen that sends email, password and nickname to UserService and shows a tip for each
 * rejected attempt. onCreate fills the nickname with a random name, a tap on the sign-up button
 * starts the request, and signupCallback reacts to the outcome; back returns to the sign-in screen
 * rather than simply closing.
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

import cyrimex.support.user.callback.SignupCallback;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.service.UserService;

public class SignupActivity extends Activity implements View.OnClickListener {
    private ImageView btnBack;
    private TextView btnBackLable;
    private EditText etSignupNameInput;
    private EditText etSignupEmailInput;
    private EditText etSignupPasswdInput;
    private TextView signupBtnUserAgreement;
    private TextView tvSignupTips;
    private TextView tvSignupBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnBackLable = (TextView) findViewById(R.id.btnBackLable);
        btnBackLable.setOnClickListener(this);
        tvSignupTips = (TextView) findViewById(R.id.tvSignupTips);
        signupBtnUserAgreement = (TextView) findViewById(R.id.signupBtnUserAgreement);
        signupBtnUserAgreement.setOnClickListener(this);
        tvSignupBtn = (TextView) findViewById(R.id.tvSignupBtn);
        tvSignupBtn.setOnClickListener(this);
        etSignupNameInput = (EditText) findViewById(R.id.etSignupNameInput);
        etSignupEmailInput = (EditText) findViewById(R.id.etSignupEmailInput);
        etSignupPasswdInput = (EditText) findViewById(R.id.etSignupPasswdInput);
        // 随机昵称
        etSignupNameInput.setText(UserService.getRandomName());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btnBackLable:
        case R.id.btnBack: {
            // 切换回登录
            startActivity(new Intent(this, SigninActivity.class));
            finish();
            break;
        }
        case R.id.tvSignupBtn: {
            // Argument order is email, password, nickname; the password text is passed as typed.
            UserService.signup(etSignupEmailInput.getText().toString(),
                    etSignupPasswdInput.getText().toString(),
                    etSignupNameInput.getText().toString(), signupCallback);
            break;
        }
        }
    }

    /**
     * Failure outcomes only change the tip text, posted to the UI thread; the inputs keep their
     * contents for another try.
     */
    private SignupCallback signupCallback = new SignupCallback() {

        @Override
        public void onFailure() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSignupTips.setText(R.string.tips_signup_failure);
                }
            });
        }

        @Override
        public void onSuccessed(Account user) {
            // Closes without setting a result, unlike sign-in, which returns the account name.
            finish();
        }

        @Override
        public void onConflicted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSignupTips.setText(R.string.tips_account_conflicted);
                }
            });
        }

        @Override
        public void onIllegalName() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSignupTips.setText(R.string.tips_illegal_nickname);
                }
            });

        }
    };

}
