/*
 * Fills a grid with the icons of recommended shared apps. reset replaces the held list, and
 * getView loads each cell's icon through the shared ImageLoader, which tags the ImageView with the
 * URL so that a recycled cell drops an icon requested for an earlier position.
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
import cyrimex.support.share.dto.SharedApp;

public class RecommendSharedAppAdapter extends BaseAdapter {

	/**
	 * 推荐的分享应用
	 */
	private List<SharedApp> apps = new ArrayList<SharedApp>();

	private ImageLoader imageLoader;
	private LayoutInflater layoutInflater;

	public RecommendSharedAppAdapter(Context ctx) {
		imageLoader = ImageLoader.getInstance();
		layoutInflater = LayoutInflater.from(ctx);
	}

	/**
	 * Copies the items into the adapter's own list; nothing here calls notifyDataSetChanged, so
	 * redrawing is left to the caller.
	 */
	public void reset(List<SharedApp> apps) {
		this.apps.clear();
		this.apps.addAll(apps);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		IconHolder holder = null;

		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.gv_item_recommed_sharedapp, null);

			holder = new IconHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.ivPopularSharedAppIcon);

			convertView.setTag(holder);
		} else {
			holder = (IconHolder) convertView.getTag();
		}

		SharedApp app = (SharedApp) getItem(position);

		// A null or empty icon URL makes loadImage return at once, leaving a recycled view with
		// the image it already had.
		imageLoader.loadImage(app.getIcon(), holder.icon);

		return convertView;
	}

}
