package cyrimex.support.share.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyrimex.R;

import java.util.ArrayList;
import java.util.List;

import cyrimex.core.service.ImageLoader;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.support.share.holder.SharedWallpaperHolder;

/**
 * 好友分享的壁纸
 */
public class FriendSharedWallpaperListAdapter extends BaseAdapter {
	
	private List<SharedWallpaper> data = new ArrayList<SharedWallpaper>();
	
	private LayoutInflater inflater = null;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	private DisplayMetrics dm;
	
	/**
	 * 构造函数
	 * 
	 * @param ctx
	 */
	public FriendSharedWallpaperListAdapter(Context ctx) {
		inflater = LayoutInflater.from(ctx);
		// Display metrics are read once; the image width follows the screen width at construction
		// time.
		dm = ctx.getResources().getDisplayMetrics();
	}

	/**
	 * 重设
	 */
	public void reset() {
		if (!data.isEmpty()) {
			data.clear();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * 刷新
	 * 
	 * @param data
	 */
	public void refresh(List<SharedWallpaper> data) {
		this.data.clear();
		this.data.addAll(data);
		notifyDataSetChanged();
	}
	
	/**
	 * 加载更多
	 * 
	 * @param data
	 */
	public void loadMore(List<SharedWallpaper> data) {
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
		SharedWallpaperHolder holder;
		// Read before inflating because the item size is needed for the layout parameters.
		SharedWallpaper sw = data.get(possition);
		
		if (view == null) {
			view = inflater.inflate(R.layout.lv_item_shared_wallpaper, null);
			holder = new SharedWallpaperHolder();
			holder.ivWallpaper = (ImageView) view.findViewById(R.id.friendSharedWallpaperImage);
			holder.tvInfo = (TextView) view.findViewById(R.id.friendSharedWallpaperInfo);
			
			view.setTag(holder);
		} else {
			holder = (SharedWallpaperHolder) view.getTag();
		}
		
		// Height is set for every wallpaper shown, so a recycled view takes the new one's height.
		ViewGroup.LayoutParams params = holder.ivWallpaper.getLayoutParams();
		params.width = dm.widthPixels;
		// Scales to screen width, e.g. 1440x2560 on a 720px screen gives 2560*720/1440 = 1280.
		// Narrower images scale up the same way, e.g. 480x800 on 720px gives 800*720/480 = 1200.
		// A zero sw.width divides by zero.
		params.height = sw.height * dm.widthPixels / sw.width;	// 对应的比例
		holder.ivWallpaper.setLayoutParams(params);

		holder.tvInfo.setText("壁纸尺寸：" + sw.width + "x" + sw.height);
		// Loads the small image, not the full-size one.
		imageLoader.loadImage(sw.small, holder.ivWallpaper);
		
		return view;
	}

}
