/*
 * Grid adapter for one geek's shared wallpapers as thumbnails: reset swaps in a geek and copies
 * its stuff, and every entry must be a SharedWallpaper for the cast in getView.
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

import cyrimex.core.service.ImageLoader;
import cyrimex.support.recommend.dto.ShareGeek;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.support.share.holder.SharedWallpaperHolder;

public class WallpaperGeekStuffAdapter extends BaseAdapter {

	/**
	 * 达人推荐项
	 */
	private ShareGeek geek;

	private List<Object> stuff;

	{
		// A separate list, emptied and refilled by reset, so it is never null and starts empty.
		stuff = new ArrayList<Object>(6);
	}

	private ImageLoader imageLoader;
	private LayoutInflater layoutInflater;

	public WallpaperGeekStuffAdapter(Context ctx) {
		imageLoader = ImageLoader.getInstance();
		layoutInflater = LayoutInflater.from(ctx);
	}

	/**
	 * Until the first reset the grid is empty and getGeek returns null.
	 */
	public void reset(ShareGeek geek) {
		this.geek = geek;
		stuff.clear();
		stuff.addAll(geek.stuff);
	}

	public ShareGeek getGeek() {
		return geek;
	}

	@Override
	public int getCount() {
		return stuff.size();
	}

	@Override
	public Object getItem(int position) {
		return stuff.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SharedWallpaperHolder holder = null;

		// Each row is inflated once and its ImageView is kept in a SharedWallpaperHolder tag;
		// recycled rows only get a new thumbnail.
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.gv_item_sharegeek_stuff_wallpaper, null);

			holder = new SharedWallpaperHolder();
			holder.ivWallpaper = (ImageView) convertView
					.findViewById(R.id.ivShareGeekStuffWallpaper);
	
			convertView.setTag(holder);
		} else {
			holder = (SharedWallpaperHolder) convertView.getTag();
		}

		SharedWallpaper wallpaper = (SharedWallpaper) getItem(position);

		imageLoader.loadImage(wallpaper.thumbnail, holder.ivWallpaper);

		return convertView;
	}

}
