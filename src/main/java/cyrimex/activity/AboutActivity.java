/*
 * Shows an about screen whose version line is the layout's preset label text followed by the
 * installed package's version name. The back icon and its label both close the screen.
 */
package cyrimex.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyrimex.R;

public class AboutActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		TextView btnBackLable = (TextView) findViewById(R.id.btnBackLable);
		btnBackLable.setOnClickListener(this);
		
		TextView aboutVersion = (TextView) findViewById(R.id.aboutVersion);
		PackageManager manager = this.getPackageManager();
		// Stays empty if the package lookup fails, so the label then ends with a lone space.
		String vName = "";
		try {
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			vName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		aboutVersion.setText(aboutVersion.getText() + " " + vName);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Both back views fall through to the same finish call.
		case R.id.btnBack:
		case R.id.btnBackLable:
			finish();
			break;
		}
	}
}
