/*
 * Fills list rows for installed apps with a name, an icon and a share button, and keeps the set of
 * package names already shared, filled at construction through ShareService. Each button's tag
 * holds a one-character flag, 0 for not shared and 1 for shared, followed by the package name.
 * getView writes that tag from the set, and the click listener reads it back. A successful share
 * updates ShareService, the set and the button if it still shows the same app, so later getView
 * calls draw that app as shared.
 */
package cyrimex.core.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyrimex.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cyrimex.core.callback.RequestCallback;
import cyrimex.core.holder.ShareableAppHolder;
import cyrimex.core.service.ImageLoader;
import cyrimex.support.app.dto.NativeApp;
import cyrimex.support.share.service.ShareService;

public class ShareableAppListAdapter extends BaseAdapter{
	private Context ctx;
	private List<NativeApp> apps = new ArrayList<NativeApp>();
	private NativeApp app = null;
	
	/**
	 * Package names already shared; read by getView and extended after each successful share.
	 */
	private Set<String> sharedApps = new HashSet<String>();
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private Handler handler = new Handler();
	
	public ShareableAppListAdapter(Context ctx) {
		this.ctx = ctx;
		ShareService.getSharedApps(sharedApps);
	}
	
	/**
	 * Copies the given list into the adapter's own list, so later changes to the caller's list
	 * reach the rows only through another refresh.
	 */
	public void refresh(List<NativeApp> apps) {
		this.apps.clear();
		this.apps.addAll(apps);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return apps.size();
	}
	
	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEmpty() {
		return apps.isEmpty();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		app = (NativeApp) getItem(position);
		ShareableAppHolder holder;
		// Rows are recycled: a new one is inflated only when there is none to reuse. The holder
		// kept in its tag saves repeated findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.lv_item_shareable_app, null);
			holder = new ShareableAppHolder();
			holder.tvAppName = (TextView) convertView.findViewById(R.id.shareableAppItemAppName);
			holder.ivAppIcon = (ImageView) convertView.findViewById(R.id.shareableAppItemAppIcon);
			holder.btnShareApp = (TextView) convertView.findViewById(R.id.shareableAppItemShareAppBtn);
			
			convertView.setTag(holder);
		} else {
			holder = (ShareableAppHolder) convertView.getTag();
		}
		
		holder.tvAppName.setText(app.alias);
		holder.ivAppIcon.setTag(app.packageName);
		imageLoader.loadAppIcon(app.packageName, holder.ivAppIcon);
		// setOnClickListener also makes the button clickable, so a recycled button that was
		// disabled for a shared app becomes clickable again. The shared branch then turns it off.
		holder.btnShareApp.setOnClickListener(btnShareAppListener);
		if (sharedApps.contains(app.packageName)) {
			holder.btnShareApp.setText(R.string.shared);
			// Example: a shared package com.example.app gets the tag "1com.example.app". The click
			// listener strips the first character to get the package name back.
			holder.btnShareApp.setTag("1" + app.packageName);
			holder.btnShareApp.setClickable(false);
			holder.btnShareApp.setBackgroundColor(ctx.getResources().getColor(R.color.btn_shared_bg));
			holder.btnShareApp.setTextColor(ctx.getResources().getColor(R.color.main_title_normal));
		} else {
			holder.btnShareApp.setText(R.string.share);
			holder.btnShareApp.setTag("0" + app.packageName);
			holder.btnShareApp.setBackgroundResource(R.drawable.btn_shareapp);
			holder.btnShareApp.setTextColor(ctx.getResources().getColor(R.color.main_clickable_text));
		}
		
		return convertView;
	}

	private View.OnClickListener btnShareAppListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// Disabled at once so a second tap cannot start another request. It is re-enabled only
			// on failure or in the unauthorized callback.
			view.setClickable(false);
			String flagAndPackageName = (String) view.getTag();
			final String packageName = flagAndPackageName.substring(1, flagAndPackageName.length());
			// A tag starting with 1 does nothing, and the button stays disabled.
			if (flagAndPackageName.charAt(0) == '0') {// 第一字节标识该App是否已分享  1-已分享    0-未分享
				RequestCallback<String> shareListener = new RequestCallback<String>() {
					@Override
					public void onResponse(final String packageName, final boolean success, Exception e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (success) {
									// The button is marked only while it still shows this app; a
									// row recycled for another app meanwhile is left to getView.
									if (("0" + packageName).equals(view.getTag())) {
										((TextView) view).setText(ctx.getString(R.string.shared));
										// The new 1 flag stops later taps from sharing again, even
										// before the row is rebound.
										view.setTag("1" + packageName);
										((TextView) view).setTextColor(ctx.getResources().getColor(R.color.main_title_normal));
										view.setBackgroundColor(ctx.getResources().getColor(R.color.btn_shared_bg));
									}
									// Recorded even when the row now shows another app, so this
									// app's row is drawn as shared the next time getView runs for
									// it.
									ShareService.addSharedApp(packageName);
									sharedApps.add(packageName);
								} else {
									view.setClickable(true);
									Toast.makeText(ctx, ctx.getString(R.string.tips_share_fail), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}

					@Override
					public void unauthorized(String packageName) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								view.setClickable(true);
								Toast.makeText(ctx, R.string.tips_loginfirst, Toast.LENGTH_SHORT).show();
							}
						});
					}
				};
				ShareService.shareApp(packageName, shareListener);
			}
		}
	};
}
