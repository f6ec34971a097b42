/*
 * Shows a user's profile page with two paged lists of what that user shared, apps and wallpapers,
 * plus a top-right button that opens settings on one's own profile or follows and unfollows
 * another user. onCreate decides whose profile it is from the intent's UserProfile extra or the
 * signed-in account, builds the footer and requests the first page. Each page arrives in a
 * FetchCallback, which posts to the handler, appends to the current tab's adapter and advances
 * offset. Switching tabs through onTabSelected resets both adapters and offset, then requests a
 * fresh page. Follow state is cached in SP under SP_KEY_FOLLOWED plus the account id, and
 * confirmCallback updates that cache and the button label once the server replies.
 */
package cyrimex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyrimex.R;

import java.util.List;

import cyrimex.core.callback.FetchCallback;
import cyrimex.core.callback.RequestCallback;
import cyrimex.core.constant.Constants;
import cyrimex.core.constant.DtoKey;
import cyrimex.core.service.ImageLoader;
import cyrimex.core.service.MainApplication;
import cyrimex.support.share.adapter.FriendSharedAppListAdapter;
import cyrimex.support.share.adapter.FriendSharedWallpaperListAdapter;
import cyrimex.support.share.dto.SharedApp;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.support.share.service.ShareService;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.dto.UserProfile;
import cyrimex.support.user.service.UserService;
import cyrimex.util.SP;

public class ProfileActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * TAB_APPS and TAB_WALLPAPERS also index navIds, so their order must match the array built in
	 * onCreate.
	 */
	private static final int TAB_APPS = 0;
	private static final int TAB_WALLPAPERS = 1;

	/**
	 * These values are stored in SP and sent as the action to UserService.relationshipConfirm;
	 * confirmCallback compares the returned action with UNFOLLOW to choose the new label.
	 */
	private static int UNFOLLOW = 0;
	private static int FOLLOW = 1;

	/**
	 * Id of the profile owner, used as the SP key suffix for follow state and as the user filter
	 * sent to ShareService for another user's profile.
	 */
	private long accountId;
	private String accountName;
	private String accountAvatar;
	private TextView tvAccountName;

	private int[] navIds;//我的分享2个nav的id
	private View loadMoreBtn;
	private TextView tvProfileTopRightBtn;
	/**
	 * Starts at 0, which is TAB_APPS and matches the initial currTabIndex, so the first
	 * onTabSelected resets the apps nav colour.
	 */
	private int lastTabIndex;
	private ListView lvSharedStuffs;
	private FriendSharedAppListAdapter sharedAppsAdapter = null; // 分享的软件的adapter
	private FriendSharedWallpaperListAdapter sharedWallpapersAdapter = null;// 分享的壁纸的adapter

	private int currTabIndex = TAB_APPS;//当前tab

	private Handler handler = new Handler();
	private String footerHintNormal = MainApplication.obtainString(R.string.xlistview_footer_hint_normal);
	private String footerHintNotanymore = MainApplication.obtainString(R.string.notanymore);
	private TextView footerHint;
	/**
	 * True when the profile is the signed-in user's own; loadMore then sends null instead of
	 * accountId, the top-right button opens settings, and onResume refreshes name and avatar.
	 */
	private boolean isHome = false;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	
	/* 回调函数，在一个分页的结果回来后，把结果添加到adapter中去展现，并为下一个分页搜索更新需要的参数 */
	private FetchCallback<Object, List<SharedApp>> loadMoreSharedAppcallback = new FetchCallback<Object, List<SharedApp>>() {

		@Override
		public void onReceive(Object tag, List<SharedApp> list) {
			// The result is posted to handler, created with the activity, so the adapter and
			// footer are changed on that handler's thread.
			handler.post(new Runnable() {
				public void run() {
					// A page that arrives after a switch to the other tab is dropped.
					if (currTabIndex != TAB_APPS) {
						return;
					}
					if (!list.isEmpty()) {
						// A short page means the server has nothing more: with PAGE_SIZE 20 and 7
						// items, the footer switches to notanymore, yet the 7 items are still
						// appended and offset grows by 7.
						if (list.size() < Constants.PAGE_SIZE) {
							notanymore();
						}
						offset += list.size();//更新offset开始位置，下一页的搜索会用到
						sharedAppsAdapter.loadMore(list);
					} else {
						notanymore();
					}
				}
			});
		}

		@Override
		public void unauthorized(Object tag) {
			toastLoginFirst(handler);
		}

		@Override
		public void onException(Object tag, Exception e) {
			toastException(handler);
		}

	};
	
	/**
	 * Wallpaper counterpart of loadMoreSharedAppcallback with the same paging rules; it drops
	 * pages once the wallpapers tab is no longer current.
	 */
	private FetchCallback<Object, List<SharedWallpaper>> loadMoreSharedWallpapercallback = new FetchCallback<Object, List<SharedWallpaper>>() {

		@Override
		public void onReceive(Object tag, List<SharedWallpaper> list) {
			handler.post(new Runnable() {
				public void run() {
					if (currTabIndex != TAB_WALLPAPERS) {
						return;
					}
					if (!list.isEmpty()) {
						if (list.size() < Constants.PAGE_SIZE) {
							notanymore();
						}
						offset += list.size();
						sharedWallpapersAdapter.loadMore(list);
					} else {
						notanymore();
					}
				}
			});
		}

		@Override
		public void unauthorized(Object tag) {
			toastLoginFirst(handler);
		}

		@Override
		public void onException(Object tag, Exception e) {
			toastException(handler);
		}

		
	};
	
	/**
	 * Reset to 0 on every tab switch. A page from the old tab that arrives after the switch is
	 * dropped, so it does not add to it.
	 */
	private int offset = 0;

	private RequestCallback<Integer> confirmCallback = new RequestCallback<Integer>() {

		@Override
		public void onResponse(Integer action, boolean success, Exception ex) {
			// On success the label shows the next possible action: after a follow it reads
			// cancel_follow, after an unfollow it reads follow.
			if(success){
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(action==UNFOLLOW){
							// Writing the cache makes the next onClick and the next onCreate use
							// this state instead of user.followed from the intent.
							SP.saveInt(Constants.SP_KEY_FOLLOWED + accountId, UNFOLLOW);
							tvProfileTopRightBtn.setText(MainApplication.obtainString(R.string.follow));
						}else{
							SP.saveInt(Constants.SP_KEY_FOLLOWED + accountId, FOLLOW);
							tvProfileTopRightBtn.setText(MainApplication.obtainString(R.string.cancel_follow));
						}
					}
				});
			}else{
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(action==UNFOLLOW){
							Toast.makeText(ProfileActivity.this, R.string.cancel_follow_failure, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(ProfileActivity.this, R.string.follow_failure, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			// Runs outside handler.post, on whatever thread delivers the response. It re-enables
			// the button that onClick disabled to block repeat requests, as the unauthorized path
			// does.
			tvProfileTopRightBtn.setClickable(true);
		}

		@Override
		public void unauthorized(Integer action) {
			toastLoginFirst(handler);
			tvProfileTopRightBtn.setClickable(true);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myprofile);
		navIds = new int[] { R.id.myprofileTabSharedApps, R.id.myprofileTabSharedWallpapers };
		tvProfileTopRightBtn = (TextView) findViewById(R.id.tvProfileTopRightBtn);
		tvProfileTopRightBtn.setOnClickListener(this);

		Account account = MainApplication.getAccount();
		isHome = true;
		// Without a USER_INFO extra the page is the signed-in user's own, filled from
		// MainApplication.getAccount().
		UserProfile user = (UserProfile)this.getIntent().getSerializableExtra(DtoKey.USER_INFO);
		if(user != null){
			accountId = user.id;
			accountName = user.name;
			accountAvatar = user.avatarThumbnail;
			// Opening one's own profile through a UserProfile extra also counts as home.
			isHome = (account != null && account.id == user.id);
			if(isHome){
				tvProfileTopRightBtn.setText(getString(R.string.setting));
			}else{
				// -1 means no cached state, and then the server's user.followed decides; a cached
				// value wins because it records a later follow or unfollow.
				int followed = SP.getInt(Constants.SP_KEY_FOLLOWED + user.id, -1);
				if(followed == FOLLOW){
					tvProfileTopRightBtn.setText(getString(R.string.cancel_follow));
				}else if(followed == UNFOLLOW){
					tvProfileTopRightBtn.setText(getString(R.string.follow));
				}else{
					if(user.followed){
						tvProfileTopRightBtn.setText(getString(R.string.cancel_follow));
					}else{
						tvProfileTopRightBtn.setText(getString(R.string.follow));
					}
				}
			}
		}else{
			isHome = true;
			tvProfileTopRightBtn.setText(getString(R.string.setting));
			accountId = account.id;
			accountName = account.name;
			accountAvatar = account.avatarThumbnail;
		}
		
		tvAccountName = (TextView) findViewById(R.id.tvAccountName);
		// On home the name is written in onResume instead, with the id appended.
		if(!isHome){
			//对方主页，展示账号接口返回的用户名
			tvAccountName.setText(accountName);
		}
		//显示头像
		ImageView ivAccountAvatar = (ImageView) findViewById(R.id.ivAccountAvatar);
		imageLoader.loadImage(accountAvatar, ivAccountAvatar);
		
		findViewById(R.id.myprofileTabSharedApps).setOnClickListener(this);
		findViewById(R.id.myprofileTabSharedWallpapers).setOnClickListener(this);
		ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		TextView btnBackLable = (TextView) findViewById(R.id.btnBackLable);
		btnBackLable.setOnClickListener(this);
		
		// The footer is the load-more button; notanymore disables its clicks once the server runs
		// out.
		loadMoreBtn = LayoutInflater.from(this).inflate(R.layout.view_xlist_footer, null);
		loadMoreBtn.setOnClickListener(this);
		footerHint = (TextView) loadMoreBtn.findViewById(R.id.xlistview_footer_hint_textview);

		sharedWallpapersAdapter = new FriendSharedWallpaperListAdapter(this);
		sharedAppsAdapter = new FriendSharedAppListAdapter(this);

		lvSharedStuffs = (ListView) findViewById(R.id.lvSharedStuffs);
		lvSharedStuffs.setOnItemClickListener(this);
		lvSharedStuffs.setAdapter(sharedAppsAdapter);
		// isSelectable false keeps the footer out of onItemClick.
		lvSharedStuffs.addFooterView(loadMoreBtn, null, false);

		// First request for the apps tab, starting at offset 0.
		loadMore();
	}

	/**
	 * On home, each resume rereads the account so name or avatar changes made elsewhere show up;
	 * with no signed-in account the user is sent to sign in and this page closes.
	 */
	protected void onResume() {
		super.onResume();
		
		if (isHome) {
			Account account = MainApplication.getAccount();
			if (account != null) {
				accountAvatar = account.avatar;
				accountName = account.name;
				tvAccountName.setText(accountName + " [ID: " + accountId + "]");
				//显示头像
				ImageView ivAccountAvatar = (ImageView) findViewById(R.id.ivAccountAvatar);
				imageLoader.loadImage(accountAvatar, ivAccountAvatar);
			} else {
				startActivity(new Intent(this, SigninActivity.class));
				this.finish();
			}
		}
	}

	/**
	 * The footer stays in this state until onTabSelected restores the normal hint and
	 * clickability.
	 */
	private void notanymore() {
		footerHint.setText(footerHintNotanymore);
		loadMoreBtn.setClickable(false);
	}

	private void loadMore(){
		switch (currTabIndex) {
		case TAB_APPS:
			// Home sends null as the user filter rather than its own id.
			ShareService.listSharedApp(isHome ? null : accountId, offset, Constants.PAGE_SIZE, loadMoreSharedAppcallback);
			break;
		case TAB_WALLPAPERS:
			ShareService.listSharedWallpaper(isHome ? null : accountId, offset, Constants.PAGE_SIZE, loadMoreSharedWallpapercallback);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Also runs when the current tab is tapped again, which reloads that list from the start.
	 */
	public void onTabSelected(int index) {
		currTabIndex = index;

		TextView lastNav = (TextView) findViewById(navIds[lastTabIndex]);
		lastNav.setTextColor(getResources().getColor(R.color.main_title_normal));

		TextView currNav = (TextView) findViewById(navIds[index]);
		currNav.setTextColor(getResources().getColor(R.color.main_title_active));

		lastTabIndex = index;

		// offset is zeroed before loadMore so the new request starts at the first item; late pages
		// for the old tab are dropped by the currTabIndex check in the callbacks.
		offset = 0;
		footerHint.setText(footerHintNormal);
		loadMoreBtn.setClickable(true);

		sharedAppsAdapter.reset();
		sharedWallpapersAdapter.reset();
		
		// The reply is posted to handler, so it is handled after this method has also swapped the
		// adapter below.
		loadMore();

		switch (currTabIndex) {
		case TAB_APPS:
			lvSharedStuffs.setAdapter(sharedAppsAdapter);
			break;
		case TAB_WALLPAPERS:
			lvSharedStuffs.setAdapter(sharedWallpapersAdapter);
			break;
		default:
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
		case R.id.btnBackLable:
			finish();
			break;
		case R.id.tvProfileTopRightBtn:
			if(isHome){
				Intent intent = new Intent(this, SettingActivity.class);
				startActivity(intent);
			}else{
				// Stays disabled until confirmCallback re-enables it, which blocks repeat
				// requests.
				v.setClickable(false);
				// A missing cache entry takes the server's user.followed, as onCreate labelled it.
				int followed = SP.getInt(Constants.SP_KEY_FOLLOWED+accountId,
						((UserProfile) getIntent().getSerializableExtra(DtoKey.USER_INFO)).followed ? FOLLOW : UNFOLLOW);
				// The action sent is the opposite of the current state: a cached FOLLOW sends
				// UNFOLLOW, anything else sends FOLLOW.
				UserService.relationshipConfirm((followed==UNFOLLOW?FOLLOW:UNFOLLOW), accountId, confirmCallback);
			}
			break;
		case R.id.myprofileTabSharedApps:
			onTabSelected(TAB_APPS);
			break;
		case R.id.myprofileTabSharedWallpapers:
			onTabSelected(TAB_WALLPAPERS);
			break;
		case R.id.xlistviewFooter:
			loadMore();
			break;
		default:
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = null;
		switch (currTabIndex) {
		case TAB_APPS:
			// An empty list has no item to open, so the tap is ignored.
			if (sharedAppsAdapter.getCount() == 0) {
				return;
			}
			// parent.getAdapter() is the list's own adapter, which includes the footer, so
			// position maps to it without adjustment.
			SharedApp app = (SharedApp) parent.getAdapter().getItem(position);
			intent = new Intent(this, AppDetailActivity.class);
			intent.putExtra(DtoKey.APP_ID, app.getAppId());
			break;
		case TAB_WALLPAPERS:
			if (sharedWallpapersAdapter.getCount() == 0) {
				return;
			}
			SharedWallpaper wallpaper = (SharedWallpaper) parent.getAdapter().getItem(position);
			intent = new Intent(this, WallpaperActivity.class);
			intent.putExtra(DtoKey.WALLPAPER, wallpaper);
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}
}
