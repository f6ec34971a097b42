/*
 * Backs a list of timeline feed rows: refresh replaces and loadMore appends TimelineInfo items,
 * each followed by notifyDataSetChanged so the list view asks again for getCount and getView.
 * getView recycles row views through a FeedsHolder stored as the row's tag, fills in the author's
 * name and avatar, then branches on eventType to show either a shared app or a shared wallpaper.
 * The author click listener must be set before rows are first inflated, because it is attached
 * only at inflation time.
 */
package cyrimex.support.timeline.adapter;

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
import cyrimex.core.service.MainApplication;
import cyrimex.support.share.dto.TimelineSharedApp;
import cyrimex.support.share.dto.TimelineSharedWallpaper;
import cyrimex.support.timeline.dto.TimelineInfo;
import cyrimex.support.timeline.holder.FeedsHolder;
import cyrimex.support.user.dto.UserProfile;
import cyrimex.util.Helper;

/**
 * 朋友圈布局适配器
 */
public class FeedsAdapter extends BaseAdapter {
	/**
	 * Owned by the adapter and never replaced; refresh and loadMore copy the caller's items into
	 * it, so later changes to the caller's list do not reach the adapter.
	 */
	private List<TimelineInfo> list;//展示数据
	/**
	 * Shared by every row; it tells rows apart by the Integer position tag that getView puts on
	 * the avatar and name views.
	 */
	private View.OnClickListener feedsAuthorOnClickListener;//设置分享人的头像的点击事件
	private ImageLoader imageLoader;//图片加载
	
	public FeedsAdapter(){
		super();
		this.list = new ArrayList<TimelineInfo>();
		imageLoader = ImageLoader.getInstance();
	}
	//设置分享人的头像的点击事件,给头像和名称添加监听，分享人的详细信息
	public void setFeedsAuthorOnClickListener(View.OnClickListener listener){
		this.feedsAuthorOnClickListener = listener;
	}
	
	//刷新展示数据
	public void refresh(List<TimelineInfo> list){
		// Clearing first makes this a full replacement: with 20 rows shown, refresh with 10 items
		// leaves getCount at 10, while loadMore with the same 10 would give 30.
		this.list.clear();//先清空
		this.list.addAll(list);//添加集合信息
		notifyDataSetChanged();
	}
	//加载更多
	public void loadMore(List<TimelineInfo> list){
		this.list.addAll(list);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the server id rather than the position, so an id stays tied to its entry when a
		// refresh moves rows.
		return this.list.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TimelineInfo timelineInfo = (TimelineInfo) this.getItem(position);
		//布局
		FeedsHolder holder;
		// Inflation and findViewById run only for a new row; recycled rows reuse the holder from
		// the tag, so the listeners attached here stay with the view for its whole life.
		if(convertView == null){
			holder = new FeedsHolder();
			//布局加载器 lv_item_feeds  就是一个整体item
			convertView = LayoutInflater.from(MainApplication.getContext()).inflate(R.layout.lv_item_feeds, null);
			holder.masterAvatar = (ImageView) convertView.findViewById(R.id.ivFeedsMasterAvatar);//分享人头像
			holder.masterName = (TextView)convertView.findViewById(R.id.tvFeedsMasterName);//名称
			holder.eventDesc = (TextView) convertView.findViewById(R.id.tvFeedsEventDesc);//描述
		 	holder.photo=(ImageView) convertView.findViewById(R.id.ivFeedsPhoto);//照片
		 	holder.photoName=(TextView) convertView.findViewById(R.id.tvFeedsPhotoName);//名称
		 	holder.photoExtInfo=(TextView) convertView.findViewById(R.id.tvFeedsPhotoExtInfo);//附属信息
		 	
			// Attached once per inflated view, so a listener set after the first rows exist
			// reaches only rows inflated later.
			holder.masterAvatar.setOnClickListener(this.feedsAuthorOnClickListener);
			holder.masterName.setOnClickListener(this.feedsAuthorOnClickListener);
			//tag保存控件
			convertView.setTag(holder);
		} else {
			holder = (FeedsHolder) convertView.getTag();
		}
		//记录位置，供点击事件使用
		holder.masterAvatar.setTag(position);
		holder.masterName.setTag(position);
		//设置布局内容
		UserProfile profile = timelineInfo.author;
		holder.masterName.setText(profile.name);
		//设置位图
		this.imageLoader.loadImage(profile.avatar, holder.masterAvatar);
		
		//图片的布局参数
		ViewGroup.LayoutParams iconLayoutParams = holder.photo.getLayoutParams();
		//内容 
		switch(timelineInfo.eventType){
		//1:分享的应用
		case TimelineInfo.EVENT_APP:
			holder.eventDesc.setText(MainApplication.obtainString(R.string.lable_shared_app));
			// The event object must match eventType, as TimelineInfo.fromJSON builds it; a
			// mismatch throws ClassCastException here.
			TimelineSharedApp app = (TimelineSharedApp) timelineInfo.event;//分享出来的app
			holder.photoName.setText(app.name);//分享出来的app的名称
			holder.photoExtInfo.setText(Helper.convertFileSize(app.size));//大小格式转换
			// App icons are forced to a square of the icon_size dimension; the wallpaper branch
			// sets WRAP_CONTENT again, because a recycled row keeps whatever size the previous
			// event type gave its photo view.
			iconLayoutParams.width = (int) holder.photo.getContext().getResources().getDimension(R.dimen.icon_size);//宽度
			iconLayoutParams.height = iconLayoutParams.width;//高度
			//设置位图
			this.imageLoader.loadImage(app.icon, holder.photo);
			break;
		 	//2:分享的壁纸	
		case TimelineInfo.EVENT_WALLPAPER:
			holder.eventDesc.setText(MainApplication.obtainString(R.string.lable_shared_wallpaper));
			TimelineSharedWallpaper wallpaper = (TimelineSharedWallpaper) timelineInfo.event;
		   	// For example, a 1920 by 1080 wallpaper shows 尺寸：1920x1080.
		   	holder.photoName.setText("尺寸："+wallpaper.width+"x"+wallpaper.height);
		   	holder.photoExtInfo.setText("大小："+Helper.convertFileSize(wallpaper.size));
		   	//设置大小
		   	iconLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		   	iconLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		   	this.imageLoader.loadImage(wallpaper.thumbnail, holder.photo);
			break;		
		}
		return convertView;
	}
}
