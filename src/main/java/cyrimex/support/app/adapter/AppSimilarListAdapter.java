/*
 * Shows a list of similar apps as recycled rows, one row per App, each with an icon, name, rating
 * bar and a line giving downloads and size. Callers load items through reset, and getView reads
 * rows from that same list by position.
 */
package cyrimex.support.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.cyrimex.R;

import java.util.ArrayList;
import java.util.List;

import cyrimex.core.service.ImageLoader;
import cyrimex.support.app.dto.App;
import cyrimex.support.app.holder.AppSimilarHolder;
import cyrimex.util.Helper;

public class AppSimilarListAdapter extends BaseAdapter {

	private List<App> data = new ArrayList<App>();

	private LayoutInflater inflater = null;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	public AppSimilarListAdapter(Context ctx) {
		inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Copies the given items into the adapter's own list, so later changes to the caller's list do
	 * not show here. No change notification is sent, so the view updates only after
	 * notifyDataSetChanged is called.
	 */
	public void reset(List<App> data) {
		this.data.clear();
		this.data.addAll(data);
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
		// The row id is the position itself, so an id names a different app after the list is
		// replaced.
		return possition;
	}

	@Override
	public View getView(int possition, View view, ViewGroup parent) {

		AppSimilarHolder holder;

		// A null view means there is no row to recycle, so one is inflated and its child views are
		// cached in a holder stored as the tag; otherwise the cached holder is reused.
		if (view == null) {

			view = inflater.inflate(R.layout.lv_item_similar_app, null);

			holder = new AppSimilarHolder();

			holder.ivAppIcon = (ImageView) view.findViewById(R.id.ivAppIcon);
			holder.tvAppName = (TextView) view.findViewById(R.id.tvAppName);
			holder.appRatingBar = (RatingBar) view.findViewById(R.id.appRatingBar);
			holder.tvAppDownloadsAndSize = (TextView) view.findViewById(R.id.tvAppDownloadsAndSize);

			view.setTag(holder);

		} else {
			holder = (AppSimilarHolder) view.getTag();
		}

		App app = data.get(possition);

		// Clearing the bitmap first keeps a recycled row from showing the previous app's icon
		// until the loader sets the new one.
		holder.ivAppIcon.setImageBitmap(null);
		imageLoader.loadImage(app.getIcon(), holder.ivAppIcon);
		holder.tvAppName.setText(app.getName());
		holder.appRatingBar.setProgress(app.getScore());
		// Joins the formatted download count, a fixed text suffix and the formatted size into one
		// string.
		holder.tvAppDownloadsAndSize.setText(new StringBuilder(Helper.convertAmountOfDownloads(app
			.getAmountOfDownloads())).append("\u4eba\u4e0b\u8f7d   ").append(Helper.convertFileSize(app.getSize())).toString());

		return view;
	}

}
