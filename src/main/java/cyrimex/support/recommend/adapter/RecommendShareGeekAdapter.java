/*
 * List adapter of recommended sharers: each row shows a user's name and avatar plus a grid of
 * their shared items, backed by a new ShareGeekStuffAdapter. Tapping a row opens ProfileActivity
 * for that user. Tapping a grid cell opens AppDetailActivity or WallpaperActivity, depending on
 * the geek's type. Both listeners are attached once, when a row is inflated, and find their data
 * through the row's tag or the grid's adapter at click time.
 */
package cyrimex.support.recommend.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyrimex.R;

import java.util.ArrayList;
import java.util.List;

import cyrimex.activity.AppDetailActivity;
import cyrimex.activity.ProfileActivity;
import cyrimex.activity.WallpaperActivity;
import cyrimex.core.constant.DtoKey;
import cyrimex.core.service.ImageLoader;
import cyrimex.support.recommend.dto.ShareGeek;
import cyrimex.support.recommend.holder.ShareGeekHolder;
import cyrimex.support.share.dto.SharedApp;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.support.user.dto.UserProfile;

public class RecommendShareGeekAdapter extends BaseAdapter {

	private List<ShareGeek> list;
	{
		list = new ArrayList<ShareGeek>();
	}

	private ImageLoader imageLoader;

	private LayoutInflater layoutInflater;

	public RecommendShareGeekAdapter(Context ctx) {
		imageLoader = ImageLoader.getInstance();
		layoutInflater = LayoutInflater.from(ctx);
	}

	/**
	 * A null or empty list is ignored and the current rows stay.
	 */
	public void reset(List<ShareGeek> list) {
		if (list == null || list.isEmpty()) {
			return;
		}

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
		ShareGeekHolder holder = new ShareGeekHolder();

		ShareGeek item = (ShareGeek) getItem(position);

		// Listeners are bound only on inflation; they still work for recycled rows because they
		// look up their data when clicked.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.lv_item_sharegeek,
					null);

			holder.geekAvatar = (ImageView) convertView
					.findViewById(R.id.ivShareGeekAvatar);
			holder.geekName = (TextView) convertView
					.findViewById(R.id.tvShareGeekName);
			holder.stuff = (GridView) convertView
					.findViewById(R.id.gvShareGeekStuff);
			
			holder.stuff.setOnItemClickListener(stuffClickListener);
			convertView.setOnClickListener(userClickListener);

			convertView.setTag(holder);
		} else {
			holder = (ShareGeekHolder) convertView.getTag();
		}

		// Set on every bind so userClickListener, which reads it from the tag, opens the profile
		// of the row now shown.
		holder.position = position;

		UserProfile user = item.user;
		holder.geekName.setText(user.name);
		imageLoader.loadImage(user.avatar, holder.geekAvatar);

		// Each bind gets a new grid adapter over the geek's own stuff list.
		ShareGeekStuffAdapter adapter = new ShareGeekStuffAdapter(convertView.getContext(), item, item.stuff);
		holder.stuff.setAdapter(adapter);

		return convertView;
	}

	private AdapterView.OnItemClickListener stuffClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The grid's adapter is the ShareGeekStuffAdapter set in getView, so both the geek and
			// the item come from the clicked row.
			ShareGeekStuffAdapter adapter = (ShareGeekStuffAdapter) parent.getAdapter();
			ShareGeek geek = adapter.getGeek();
			
			Intent intent = null;
			
			Context ctx = view.getContext();
			
			// Any type other than app or wallpaper leaves intent null, so the tap does nothing.
			switch (geek.type) {
			case ShareGeek.TYPE_APP:
				SharedApp app = (SharedApp) adapter.getItem(position);
				intent = new Intent(ctx, AppDetailActivity.class);
				intent.putExtra(DtoKey.APP_ID, app.getAppId());
				break;
			case ShareGeek.TYPE_WALLPAPER:
				SharedWallpaper wallpaper = (SharedWallpaper) adapter.getItem(position);
				
				intent = new Intent(ctx, WallpaperActivity.class);
				intent.putExtra(DtoKey.WALLPAPER, wallpaper);
				
				break;
			default:
				break;
			}
			
			if (intent != null) {
				ctx.startActivity(intent);
			}
		}
	};
	
	private View.OnClickListener userClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The clicked view is the row itself, so its tag is the holder set in getView.
			ShareGeekHolder holder = (ShareGeekHolder) v.getTag();
			ShareGeek geek = (ShareGeek) getItem(holder.position);

			Intent intent = new Intent(v.getContext(), ProfileActivity.class);
			intent.putExtra(DtoKey.USER_INFO, geek.user);
			v.getContext().startActivity(intent);
			
		}
	};
}
