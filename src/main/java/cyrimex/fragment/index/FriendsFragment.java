/*
 * Lists the user's relationships in an XListView with pull to refresh and load more. Each request
 * passes an action tag, ACT_PULL or ACT_FLIP, that comes back as the callback's tag and decides
 * whether the page replaces the list or is appended to it. offset grows only by the number of
 * users actually received. Errors and unauthorized replies show a toast and stop the loading
 * indicators. Tapping a row opens that user's profile.
 */
package cyrimex.fragment.index;

import android.content.Context;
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

import cyrimex.activity.ProfileActivity;
import cyrimex.core.callback.FetchCallback;
import cyrimex.core.constant.Constants;
import cyrimex.core.constant.DtoKey;
import cyrimex.fragment.BaseFragment;
import cyrimex.support.user.adapter.RelationshipListAdapter;
import cyrimex.support.user.dto.UserProfile;
import cyrimex.support.user.service.UserService;
import cyrimex.util.DateUtil;
import cyrimex.view.XListView;

public class FriendsFragment extends BaseFragment implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	private XListView lvFriends;
	private RelationshipListAdapter adapter;
	/**
	 * Count of users received since the last refresh, used as the start of the next page. A
	 * refresh that returns 50 sets it to 50, and a following load more that returns 12 sets it to
	 * 62.
	 */
	private int offset = 0;
	/**
	 * Page size asked for in every request.
	 */
	private int count = 50;
	private Handler handler = new Handler();
	private boolean inited = false;
	private long refreshTime = System.currentTimeMillis();
	/**
	 * Saved from the inflater for the adapter, the toasts and the profile intent.
	 */
	private Context ctx;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ctx = inflater.getContext();
		return inflater.inflate(R.layout.fragment_friends, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new RelationshipListAdapter(ctx);
		lvFriends = (XListView) getView().findViewById(R.id.lvFriends);
		lvFriends.setPullRefreshEnable(true);
		lvFriends.setPullLoadEnable(true);
		lvFriends.setAdapter(adapter);
		lvFriends.setXListViewListener(this);
		lvFriends.setOnItemClickListener(this);
	}

	@Override
	public void onSelected() {
		if (!inited) {
			onRefresh();
		}
	}

	/**
	 * Unlike stopLoad, this also updates the refresh-time label, so only a successful reply
	 * changes the label.
	 */
	private void onLoad() {
		stopLoad();
		lvFriends.setRefreshTime(DateUtil.diffWithNowDesc(refreshTime));
	}
	
	private void stopLoad(){
		lvFriends.stopRefresh();
		lvFriends.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		offset = 0;
		// The ACT_PULL tag returns as act in onReceive, where it selects refresh.
		UserService.listRelationship(Constants.ACT_PULL, offset, count, listener);
	}

	@Override
	public void onLoadMore() {
		// The offset is not changed here; it only advances when a page arrives, so a failed load
		// more retries from the same position.
		UserService.listRelationship(Constants.ACT_FLIP, offset, count, listener);
	}

	private void setOffset(List<UserProfile> list) {
		// A null or empty page leaves the offset where it is.
		if (list != null && !list.isEmpty()) {
			offset += list.size();
		}
	}

	private FetchCallback<Integer, List<UserProfile>> listener = new FetchCallback<Integer, List<UserProfile>>() {
		@Override
		public void onReceive(final Integer act, final List<UserProfile> list) {
			// The offset advances on the callback's thread, before the adapter update that is
			// posted to the handler.
			setOffset(list);
			handler.post(new Runnable() {
				@Override
				public void run() {
					onLoad();
					if(!list.isEmpty()){
						// act is a boxed Integer, so it is compared with equals.
						if(act.equals(Constants.ACT_PULL)){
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
		public void onException(Integer tag, Exception e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, ctx.getString(R.string.tips_exception), Toast.LENGTH_SHORT).show();
					stopLoad();
				}
			});
		}

		@Override
		public void unauthorized(Integer tag) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, ctx.getString(R.string.tips_loginfirst), Toast.LENGTH_SHORT).show();
					stopLoad();
				}
			});
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent intent = new Intent(ctx, ProfileActivity.class);
		// The whole UserProfile is passed under DtoKey.USER_INFO.
		intent.putExtra(DtoKey.USER_INFO, (UserProfile) parent.getAdapter().getItem(position));
		startActivity(intent);
	}

}
