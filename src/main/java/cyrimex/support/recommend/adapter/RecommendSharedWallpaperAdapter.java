/*
 * Fills a grid with the thumbnails of recommended shared wallpapers, reading each item's thumbnail
 * field directly. getView recycles cells through an IconHolder in the view tag and hands the URL
 * to the shared ImageLoader, which decodes off the UI thread, caches by URL and drops results
 * meant for an earlier item.
 */
package cyrimex.support.recommend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.cyrimex.R;

import java.util.ArrayList;
import java.util.List;

import cyrimex.core.holder.IconHolder;
import cyrimex.core.service.ImageLoader;
import cyrimex.support.share.dto.SharedWallpaper;

public class RecommendSharedWallpaperAdapter extends BaseAdapter {

	/**
	 * 推荐的分享壁纸
	 */
	private List<SharedWallpaper> wallpapers = new ArrayList<SharedWallpaper>();

	private ImageLoader imageLoader;
	private LayoutInflater layoutInflater;

	public RecommendSharedWallpaperAdapter(Context ctx) {
		imageLoader = ImageLoader.getInstance();
		layoutInflater = LayoutInflater.from(ctx);
	}

	/**
	 * The adapter keeps its own list, so the caller may change its list afterwards without
	 * affecting the grid; calling notifyDataSetChanged is left to the caller.
	 */
	public void reset(List<SharedWallpaper> wallpapers) {
		this.wallpapers.clear();
		this.wallpapers.addAll(wallpapers);
	}

	@Override
	public int getCount() {
		return wallpapers.size();
	}

	@Override
	public Object getItem(int position) {
		return wallpapers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IconHolder holder = null;

		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.gv_item_recommend_sharedwallpaper, null);

			holder = new IconHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.ivPopularSharedWallpaper);

			convertView.setTag(holder);
		} else {
			holder = (IconHolder) convertView.getTag();
		}

		SharedWallpaper wallpaper = (SharedWallpaper) getItem(position);

		// A thumbnail URL already decoded is served from ImageLoader's memory cache without a new
		// request.
		imageLoader.loadImage(wallpaper.thumbnail, holder.icon);

		return convertView;
	}

}
