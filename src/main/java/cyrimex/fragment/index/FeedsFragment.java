/*
 * Shows a paged timeline of subscribed events in an XListView that supports pull to refresh and
 * load more. Both gestures call TimelineService.listSubscribed with offset and size and share one
 * callback. The callback runs its work through handler and picks between replacing and appending
 * by whether offset is 0. Tapping a row opens a wallpaper or an app detail screen, depending on
 * the event type. Tapping an author's avatar or name opens that author's profile.
 */
package cyrimex.fragment.index;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.cyrimex.R;

import java.util.List;

import cyrimex.activity.AppDetailActivity;
import cyrimex.activity.ProfileActivity;
import cyrimex.activity.WallpaperActivity;
import cyrimex.core.callback.FetchCallback;
import cyrimex.core.constant.DtoKey;
import cyrimex.core.service.MainApplication;
import cyrimex.fragment.BaseFragment;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.support.share.dto.TimelineSharedApp;
import cyrimex.support.timeline.adapter.FeedsAdapter;
import cyrimex.support.timeline.dto.TimelineInfo;
import cyrimex.support.timeline.service.TimelineService;
import cyrimex.util.DateUtil;
import cyrimex.view.XListView;

public class FeedsFragment extends BaseFragment implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener, View.OnClickListener {

	private XListView lvFeeds;
	private FeedsAdapter adapter;
	/**
	 * Start of the last requested page: 0 means a refresh, and each load more adds size. After a
	 * refresh and two load mores it is 40, which asks for items 40 to 59.
	 */
	private int offset = 0;
	private int size = 20;
	/**
	 * Created with the fragment, so the posted callbacks run on the thread that built it.
	 */
	private Handler handler = new Handler();
	private boolean inited = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_feeds, null);
	}

	@Override
	public void onSelected() {
		if (!inited) {
			onRefresh();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new FeedsAdapter();
		// The adapter reports avatar and name clicks to onClick below.
		adapter.setFeedsAuthorOnClickListener(this);
		lvFeeds = (XListView) getView().findViewById(R.id.lvFeeds);
		lvFeeds.setPullRefreshEnable(true);
		lvFeeds.setPullLoadEnable(true);
		lvFeeds.setAdapter(adapter);
		lvFeeds.setXListViewListener(this);
		lvFeeds.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFeedsMasterAvatar:
		case R.id.tvFeedsMasterName:
			// The clicked view's tag must hold its row position as an Integer, because it is used
			// to look up the row's TimelineInfo.
			Integer position = (Integer) v.getTag();
			TimelineInfo timeline = (TimelineInfo) adapter.getItem(position);
			Intent intent = new Intent(MainApplication.getContext(), ProfileActivity.class);
			intent.putExtra(DtoKey.USER_INFO, timeline.author);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		TimelineInfo timeline = (TimelineInfo) parent.getAdapter().getItem(
				position);
		// Only wallpaper and app events open a screen; a tap on any other event type does nothing.
		switch (timeline.eventType) {
		case TimelineInfo.EVENT_WALLPAPER:
			Intent intent = new Intent(v.getContext(), WallpaperActivity.class);
			intent.putExtra(DtoKey.WALLPAPER,
					SharedWallpaper.fromTimeline(timeline));
			startActivity(intent);
			break;
		case TimelineInfo.EVENT_APP:
			// For app events the event payload is a TimelineSharedApp, and only its appId is
			// passed on.
			TimelineSharedApp app = (TimelineSharedApp) timeline.event;
			intent = new Intent(v.getContext(), AppDetailActivity.class);
			intent.putExtra(DtoKey.APP_ID, app.appId);
			startActivity(intent);
			break;
		}
	}

	private void onLoad() {
		lvFeeds.stopRefresh();
		lvFeeds.stopLoadMore();
		// onLoad runs before refreshTime is updated in onReceive, so the label shows the time
		// since the previous successful load, or since the fragment was created.
		lvFeeds.setRefreshTime(DateUtil.diffWithNowDesc(refreshTime));
	}

	@Override
	public void onRefresh() {
		// Resetting to 0 makes the callback replace the list instead of appending.
		offset = 0;
		TimelineService.listSubscribed(offset, size, listener);
	}

	@Override
	public void onLoadMore() {
		// The offset moves forward before the response arrives, for example from 0 to 20.
		offset += size;
		TimelineService.listSubscribed(offset, size, listener);
	}

	private long refreshTime = System.currentTimeMillis();
	private FetchCallback<Object, List<TimelineInfo>> listener = new FetchCallback<Object, List<TimelineInfo>>() {
		@Override
		public void onReceive(Object tag, final List<TimelineInfo> list) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onLoad();
					// An empty page leaves the adapter's rows unchanged.
					if(!list.isEmpty()){
						if(offset == 0){ // refresh
							adapter.refresh(list);
						} else {
							adapter.loadMore(list);
						}
					}
					refreshTime = System.currentTimeMillis();
				}
			});
		}

		@Override
		public void onException(Object tag, Exception e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onLoad();
					// A failed load more gives back its page, so the next try asks for it again.
					if (offset > 0) {
						offset -= size;
					}
					Toast.makeText(MainApplication.getContext(), R.string.tips_exception, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void unauthorized(Object tag) {
			// Handled by the BaseFragment helper, which receives the handler.
			toastLoginFirst(handler);
		}
	};

}
