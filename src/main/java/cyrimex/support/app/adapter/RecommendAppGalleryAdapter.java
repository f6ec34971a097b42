/*
 * Feeds a grid of recommended apps in which every cell is forced to a square of wh by wh pixels.
 * reset copies in a new list without notifying, and getView inflates a cell only when none is
 * offered for reuse, then binds the name and icon on every call.
 */
package cyrimex.support.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyrimex.R;

import java.util.ArrayList;
import java.util.List;

import cyrimex.core.holder.IconTextHolder;
import cyrimex.core.service.ImageLoader;
import cyrimex.support.app.dto.App;

public class RecommendAppGalleryAdapter extends BaseAdapter {

	private List<App> list = new ArrayList<App>();

	private Context ctx;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private int wh = 0;

	public RecommendAppGalleryAdapter(Context ctx, int wh) {
		this.ctx = ctx;
		this.wh = wh;
	}

	/**
	 * Copies the items; no change notification is sent, so the grid redraws only after
	 * notifyDataSetChanged.
	 */
	public void reset(List<App> list) {
		this.list.clear();
		this.list.addAll(list);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// This holder is filled only for a newly inflated cell; for a recycled cell it is replaced
		// by the holder in the tag.
		IconTextHolder holder = new IconTextHolder();

		App item = (App) getItem(position);

		if (convertView == null) {

			convertView = LayoutInflater.from(ctx).inflate(R.layout.grid_fav_item, null);

			// Both width and height are set to wh, so a wh of 0 gives cells of zero size.
			convertView.setLayoutParams(new AbsListView.LayoutParams(wh, wh));

			holder.tvText = (TextView) convertView.findViewById(R.id.tvFavGirdText);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivFavGirdIcon);
			holder.ivIcon.setDrawingCacheEnabled(false);

			convertView.setTag(holder);
		} else {
			holder = (IconTextHolder) convertView.getTag();
		}

		holder.tvText.setText(item.getName());
		// Tags the icon view with the app id as a string before the icon load starts.
		holder.ivIcon.setTag(String.valueOf(item.getId()));
		imageLoader.loadImage(item.getIcon(), holder.ivIcon);

		return convertView;
	}
}
