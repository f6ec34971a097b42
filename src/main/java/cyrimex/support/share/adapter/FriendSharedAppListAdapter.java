/*
 * Backs a list of friends' shared apps with its own ArrayList, which refresh replaces and loadMore
 * appends to. Each row's icon, name and score are bound through a SharedAppHolder cached as the
 * row's tag. Every change calls notifyDataSetChanged so the attached list redraws.
 */
package cyrimex.support.share.adapter;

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
import cyrimex.support.share.dto.SharedApp;
import cyrimex.support.share.holder.SharedAppHolder;

/**
 * 好友分享的应用
 */
public class FriendSharedAppListAdapter extends BaseAdapter {
	
	private List<SharedApp> data = new ArrayList<SharedApp>();
	
	private LayoutInflater inflater = null;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * 构造方法
	 * 
	 * @param ctx
	 */
	public FriendSharedAppListAdapter(Context ctx) {
		inflater = LayoutInflater.from(ctx);	
	}

	/**
	 * 重设
	 */
	public void reset() {
		// Skips the notify when the list is already empty, which avoids a needless redraw.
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
	public void refresh(List<SharedApp> data) {
		// The passed list is copied in, so later changes to it do not reach the adapter; a null
		// list throws at addAll.
		this.data.clear();
		this.data.addAll(data);
		notifyDataSetChanged();
	}
	
	/**
	 * 加载更多
	 * 
	 * @param data
	 */
	public void loadMore(List<SharedApp> data) {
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
		SharedAppHolder holder;
		// Only a new row inflates the layout and looks up its views; a recycled row reuses the
		// holder from its tag.
		if (view == null) {
			view = inflater.inflate(R.layout.lv_item_shared_app, null);

			holder = new SharedAppHolder();
			holder.ivAppIcon = (ImageView) view.findViewById(R.id.ivAppIcon);
			holder.tvAppName = (TextView) view.findViewById(R.id.tvAppName);
			holder.appRatingBar = (RatingBar) view.findViewById(R.id.appRatingBar);

			view.setTag(holder);
		} else {
			holder = (SharedAppHolder) view.getTag();
		}

		SharedApp app = data.get(possition);
		imageLoader.loadImage(app.getIcon(), holder.ivAppIcon);
		holder.tvAppName.setText(app.getName());
		// The score is used directly as the bar's progress value.
		holder.appRatingBar.setProgress(app.getScore());
		
		return view;
	}

}
