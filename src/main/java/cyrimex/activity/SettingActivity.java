/*
 * Settings screen that routes taps to profile editing, account editing, logout or closing. onClick
 * picks an Intent for the two editor screens and starts it after the switch; the other buttons
 * finish the activity instead.
 */
package cyrimex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyrimex.R;

import cyrimex.support.user.service.UserService;

/**
 * 前端：设置界面
 * 
 */
public class SettingActivity extends Activity implements View.OnClickListener {

    private TextView btnSettingProfile;
    private TextView btnSettingAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        btnSettingProfile = (TextView) findViewById(R.id.btnSettingProfile);
        btnSettingProfile.setOnClickListener(this);
        btnSettingAccount = (TextView) findViewById(R.id.btnSettingAccount);
        btnSettingAccount.setOnClickListener(this);
        ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        TextView btnBackLable = (TextView) findViewById(R.id.btnBackLable);
        btnBackLable.setOnClickListener(this);
        TextView btnSettingLogout = (TextView) findViewById(R.id.btnSettingLogout);
        btnSettingLogout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Stays null for logout and back, so only the two editor cases start another screen.
        Intent intent = null;
        switch (v.getId()) {
        case R.id.btnSettingProfile:
            intent = new Intent(this, ProfileUpdateActivity.class);
            break;
        case R.id.btnSettingAccount:
            intent = new Intent(this, AccountUpdateActivity.class);
            break;
        case R.id.btnSettingLogout:
            // 登出
            UserService.logout();
        case R.id.btnBackLable:
        case R.id.btnBack:
            finish();
            break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
}
