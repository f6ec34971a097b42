/*
 * Lets the signed-in account set a new password and, when it has no address yet, an email, and
 * submits any change when a back view is tapped. Each field is reduced to null when it matches the
 * stored account, and only what is left goes to UserService.update. The shared callback then
 * either closes the screen or shows a toast chosen by the exception type.
 */
package cyrimex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyrimex.R;

import java.util.UUID;

import cyrimex.core.callback.RequestCallback;
import cyrimex.core.service.MainApplication;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.exception.IllegalNameException;
import cyrimex.support.user.exception.UserConflictedException;
import cyrimex.support.user.service.UserService;
import cyrimex.util.Helper;
import cyrimex.util.StringUtil;

public class AccountUpdateActivity extends Activity implements View.OnClickListener {
	private Handler handler = new Handler();
	private EditText tvAccountUpdateUserEmail;
	private EditText tvAccountUpdateUserPasswd;
	/**
	 * Placeholder put in the password field; finding it unchanged on exit means no new password
	 * was typed.
	 */
	private String randPasswd;
	
	public AccountUpdateActivity(){
		String uuid = UUID.randomUUID().toString();
		long ts = System.nanoTime();
		
		// MD5 of a random UUID plus a nanosecond timestamp, so the placeholder is hard to type by
		// chance.
		randPasswd = Helper.MD5(uuid + "_" + ts);
	}

	private RequestCallback<Object> updateCallback = new RequestCallback<Object>() {

		@Override
		public void onResponse(Object tag, final boolean success, final Exception e) {
			// Results are posted to the handler built with the activity, so the toasts and finish
			// run on that handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!success) {
						if (e instanceof IllegalNameException) {
							Toast.makeText(AccountUpdateActivity.this, R.string.tips_illegal_nickname,
									Toast.LENGTH_SHORT).show();
						} else if (e instanceof UserConflictedException) {
							Toast.makeText(AccountUpdateActivity.this, R.string.tips_email_conflicated, Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(AccountUpdateActivity.this, R.string.tips_exception, Toast.LENGTH_SHORT).show();
						}
					} else {
						finish();
					}
				}
			});
		}

		@Override
		public void unauthorized(Object tag) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(AccountUpdateActivity.this, R.string.tips_loginfirst, Toast.LENGTH_SHORT).show();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_update);
		
		Account userDTO = MainApplication.getAccount();

		tvAccountUpdateUserPasswd = (EditText) findViewById(R.id.tvAccountUpdateUserPasswd);
		tvAccountUpdateUserPasswd.setText(randPasswd);
		
		tvAccountUpdateUserEmail = (EditText) findViewById(R.id.tvAccountUpdateUserEmail);
		// An address with an at sign is treated as already set and locked; otherwise the field
		// stays editable so one can be entered.
		if (userDTO.email.contains("@")) {
			tvAccountUpdateUserEmail.setText(userDTO.email);
			tvAccountUpdateUserEmail.setEnabled(false);
		}

		ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		TextView btnBackLable = (TextView) findViewById(R.id.btnBackLable);
		btnBackLable.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
		case R.id.btnBackLable:{
			Account userDTO = MainApplication.getAccount();
			String etPasswd = tvAccountUpdateUserPasswd.getText().toString();
			if (StringUtil.isEmpty(etPasswd) || etPasswd.equals(randPasswd)) {
				etPasswd = null;
			}
			if (etPasswd != null) {
				// Typed text is hashed before the compare, e.g. typing the current password yields
				// the stored hash, and so no password change is sent.
				etPasswd = Helper.MD5(etPasswd);
				if (etPasswd.equals(userDTO.passwd)) {
					etPasswd = null;
				}
			}
			String etEmail = tvAccountUpdateUserEmail.getText().toString();
			if (StringUtil.isEmpty(etEmail) || userDTO.email.equals(etEmail.trim())) {
				etEmail = null;
			}
			
			// With nothing changed the screen closes without a request; if only the password
			// changed, the email is null and the update goes out without a format check.
			if (StringUtil.isEmpty(etEmail) && StringUtil.isEmpty(etPasswd)) {
				finish();
			} else if (StringUtil.isEmpty(etEmail) || userDTO.email.equals(etEmail.trim()) || StringUtil.isEmail(etEmail)) {
				UserService.update(null, etEmail, etPasswd, updateCallback);
			} else {
				Toast.makeText(this, R.string.tips_wrong_email_format, Toast.LENGTH_SHORT).show();
			}
			}break;
		}
	}
}
