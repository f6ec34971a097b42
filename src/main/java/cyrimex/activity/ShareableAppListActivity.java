/*
 * Lists the apps installed on the phone under a "local apps" title. onCreate attaches the adapter
 * and calls refreshApps, which loads the app list on a worker thread and hands it back through the
 * Handler, so the adapter is filled on the main thread.
 */
package cyrimex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyrimex.R;

import java.util.List;

import cyrimex.core.adapter.ShareableAppListAdapter;
import cyrimex.support.app.dto.NativeApp;
import cyrimex.util.PhoneHelper;

public class ShareableAppListActivity extends Activity implements
        View.OnClickListener {
    private ShareableAppListAdapter adapter;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_shareable_apps);
        this.adapter = new ShareableAppListAdapter(this);
        ListView lvApps = (ListView) this.findViewById(R.id.lvApps);
        lvApps.setAdapter(this.adapter);
        // Runs before the title bar setup; the result is posted back later, so this order does not
        // hold up the rest of onCreate.
        this.refreshApps();
        // init activity title bar
        ImageView btnBack = (ImageView) this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        TextView btnBackLable = (TextView) this.findViewById(R.id.btnBackLable);
        btnBackLable.setText(this.getResources().getString(
                R.string.local_apps));
        btnBackLable.setOnClickListener(this);
    }

    private void refreshApps() {
        // PhoneHelper.getApps runs off the main thread; only the adapter update is posted back,
        // since views must change on the main thread.
        new Thread() {
            @Override
            public void run() {
                final List<NativeApp> list = PhoneHelper
                        .getApps(ShareableAppListActivity.this);
                ShareableAppListActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ShareableAppListActivity.this.adapter.refresh(list);
                    }
                });
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnBack:
        case R.id.btnBackLable: {
            this.finish();
            break;
        }
        }

    }
}
