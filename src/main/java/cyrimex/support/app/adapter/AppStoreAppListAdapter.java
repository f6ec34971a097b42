/*
 * Backs a store list of apps that fetches its own data: the constructor asks AppService for apps
 * of the given type, and the callback hands results back through a Handler. Received apps are
 * appended and the view redrawn, while a failure or a missing login shows a short toast instead.
 * refresh replaces the whole list at once. Rows are recycled through a holder kept in each view's
 * tag.
 */
package cyrimex.support.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyrimex.R;

import java.util.ArrayList;
import java.util.List;

import cyrimex.core.callback.FetchCallback;
import cyrimex.core.service.ImageLoader;
import cyrimex.support.app.dto.App;
import cyrimex.support.app.holder.AppStoreAppHolder;
import cyrimex.support.app.service.AppService;
import cyrimex.util.Helper;

public class AppStoreAppListAdapter extends BaseAdapter {

	private List<App> data = new ArrayList<App>();

	private LayoutInflater inflater = null;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private Context ctx;
	private Handler handler;

	/**
	 * AppService calls these methods from inside its worker Runnable, so each one posts its work
	 * to the handler rather than touching the list or showing a toast directly. The Integer tag is
	 * ignored.
	 */
	private FetchCallback<Integer, List<App>> listener = new FetchCallback<Integer, List<App>>() {

		@Override
		public void onReceive(Integer tag, final List<App> t) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Appends rather than replaces, so each delivery adds to whatever is already
					// shown.
					data.addAll(t);
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onException(Integer tag, Exception e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, R.string.tips_exception, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void unauthorized(Integer tag) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, R.string.tips_loginfirst, Toast.LENGTH_SHORT).show();
				}
			});
		}

	};

	public AppStoreAppListAdapter(Context ctx, int type) {
		this.ctx = ctx;
		// Created before the fetch starts. A Handler built with no arguments is bound to the
		// constructing thread's Looper, so posted updates run on whichever thread constructed the
		// adapter.
		handler = new Handler();
		inflater = LayoutInflater.from(ctx);
		// Starts the fetch right away; results arrive later through listener.
		AppService.getList(type, listener);
	}

	/**
	 * Replaces the current items and redraws at once; a fetch result that arrives afterwards is
	 * appended on top of these.
	 */
	public void refresh(List<App> data) {
		this.data.clear();
		this.data.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int possition) {
		return data.get(possition);
	}

	@Override
	public long getItemId(int possition) {
		return possition;
	}

	@Override
	public View getView(int possition, View view, ViewGroup parent) {

		AppStoreAppHolder holder;

		if (view == null) {

			view = inflater.inflate(R.layout.lv_item_appstore_app, null);

			holder = new AppStoreAppHolder();

			holder.ivAppIcon = (ImageView) view.findViewById(R.id.ivAppIcon);
			holder.tvAppName = (TextView) view.findViewById(R.id.tvAppName);
			holder.tvAppDownloadsAndSize = (TextView) view.findViewById(R.id.tvAppDownloadsAndSize);
			holder.appRatingBar = (RatingBar) view.findViewById(R.id.appRatingBar);

			view.setTag(holder);

		} else {
			holder = (AppStoreAppHolder) view.getTag();
		}

		App app = data.get(possition);

		imageLoader.loadImage(app.getIcon(), holder.ivAppIcon);
		holder.tvAppName.setText(app.getName());
		holder.tvAppDownloadsAndSize.setText(new StringBuilder(Helper.convertAmountOfDownloads(app
			.getAmountOfDownloads())).append("\u4eba\u4e0b\u8f7d   ").append(Helper.convertFileSize(app.getSize())).toString());
		holder.appRatingBar.setProgress(app.getScore());

		return view;
	}
}
