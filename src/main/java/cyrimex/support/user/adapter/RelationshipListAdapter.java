/*
 * Shows a list of user profiles, each row with a name, an avatar and counts of shared apps and
 * wallpapers. refresh replaces, loadMore appends and clear empties the adapter's own list, each
 * notifying the list view so it redraws. Rows are recycled through a RelationshipHolder kept in
 * the view tag, and inflation uses the Context given to the constructor.
 */
package cyrimex.support.user.adapter;

import android.content.Context;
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
import cyrimex.support.user.dto.UserProfile;
import cyrimex.support.user.holder.RelationshipHolder;

/**
 * 用户关系的适配器
 */
public class RelationshipListAdapter extends BaseAdapter{

	private List<UserProfile> list;//集合用户
	/**
	 * Used only to get the LayoutInflater for new rows.
	 */
	private Context ctx;//上下文
	private ImageLoader imageLoader;//通过单例加载图片
	
	public RelationshipListAdapter(Context ctx){
		super();
		this.list = new ArrayList<UserProfile>();//关系信息列表
		this.ctx = ctx;
		this.imageLoader = ImageLoader.getInstance();
		
	}
	//信息数据、刷新的数据
	public void refresh(List<UserProfile> list){
		this.list.clear();//先清空
		this.list.addAll(list);//添加刷新内容
		notifyDataSetChanged();//刷新数据源监听
	}
	
	public void clear(){
		this.list.clear();
		notifyDataSetChanged();
	}
	
	//加载集合
	public void loadMore(List<UserProfile> list){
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
		// The position serves as the id, so the same id names a different user after refresh or
		// clear changes the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserProfile user = (UserProfile) this.getItem(position);//当前用户
		//缓存对象
		RelationshipHolder holder;
		// Only new rows inflate and look up their views; recycled rows take the holder from their
		// tag and are just rebound below.
		if(convertView == null){
			//加载item布局
			convertView = LayoutInflater.from(this.ctx).inflate(R.layout.lv_item_relationship, null);
			holder = new RelationshipHolder();
			holder.tvUserName = (TextView)convertView.findViewById(R.id.tvRelationshipUserName);//用户名称
			holder.ivUserAvatar = (ImageView) convertView.findViewById(R.id.ivRelationshipUserAvatar);//用户头像
			holder.tvStats = (TextView) convertView.findViewById(R.id.tvRelationshipUserStats);//用户统计
			//view设置holder标记
			convertView.setTag(holder);
		} else {
			//复用已有的holder
			holder = (RelationshipHolder) convertView.getTag();
		}
		//设置用户名称
		holder.tvUserName.setText(user.name);
		//分享应用和壁纸个数
		holder.tvStats.setText("应用："+user.sharedApps + "个     壁纸："+user.sharedWallpapers+"张");
		//设置头像
		this.imageLoader.loadImage(user.avatar, holder.ivUserAvatar);
		return convertView;		
	}
	@Override
	public boolean isEmpty() {
		// Reports emptiness straight from the backing list, the same answer that getCount() == 0
		// would give.
		return list.isEmpty();
	}
}
