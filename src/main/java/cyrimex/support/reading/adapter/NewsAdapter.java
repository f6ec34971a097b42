/*
 * Binds News items to rows. refresh copies the given items into the adapter's own list, so later
 * changes to the caller's list do not reach the rows; getView reuses recycled rows through a
 * NewsHolder kept in the view's tag.
 */
package cyrimex.support.reading.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cyrimex.R;

import java.util.ArrayList;
import java.util.List;

import cyrimex.support.reading.dto.News;
import cyrimex.support.reading.holder.NewsHolder;
import cyrimex.util.DateUtil;

/**
 * 新闻列表：标题、来源、发布时间
 */
public class NewsAdapter extends BaseAdapter {

	private List<News> data = new ArrayList<News>();

	private LayoutInflater inflater;

	public NewsAdapter(Context ctx) {
		inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Replaces the items and redraws; call on the UI thread.
	 */
	public void refresh(List<News> data) {
		// Clearing first means the new list wholly replaces the old; an empty list leaves the
		// adapter empty, and null throws NullPointerException at addAll.
		this.data.clear();
		this.data.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a row slot, not a particular News item,
		// across refreshes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		NewsHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.lv_item_news, null);

			holder = new NewsHolder();
			holder.title = (TextView) view.findViewById(R.id.tvNewsTitle0);
			holder.origin = (TextView) view.findViewById(R.id.tvNewsOriginName0);
			holder.publish = (TextView) view.findViewById(R.id.tvNewsPublishDate0);

			view.setTag(holder);
		} else {
			// A recycled row was built by the branch above, so its tag is always a NewsHolder.
			holder = (NewsHolder) view.getTag();
		}

		News news = data.get(position);
		holder.title.setText(news.title);
		holder.origin.setText(news.originName);
		holder.publish.setText(DateUtil.diffWithNowDesc(news.publishTime));

		return view;
	}
}
