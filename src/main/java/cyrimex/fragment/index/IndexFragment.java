/*
 * Builds a scrolling home screen with recommended shared apps and wallpapers, the top app and
 * wallpaper sharer with their items, and news and knowledge lists, and opens a detail activity
 * when something is tapped. onCreateView wraps the inflated layout in a ScrollView and stores root
 * and ctx. onActivityCreated then uses both to find views, attach adapters and start the loads, so
 * the two hooks must run in that order. Remote results come back through FetchCallback objects or
 * background threads, and each reaches its adapter through a Runnable posted on handler. One
 * onClick and one onItemClick serve several views by switching on the view or parent id.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyrimex.R;

import java.util.List;

import cyrimex.activity.AppDetailActivity;
import cyrimex.activity.NativeWallpaperActivity;
import cyrimex.activity.NewsActivity;
import cyrimex.activity.ProfileActivity;
import cyrimex.activity.ShareableAppListActivity;
import cyrimex.activity.WallpaperActivity;
import cyrimex.core.callback.FetchCallback;
import cyrimex.core.constant.DtoKey;
import cyrimex.core.service.ImageLoader;
import cyrimex.core.service.MainApplication;
import cyrimex.fragment.BaseFragment;
import cyrimex.support.reading.adapter.NewsAdapter;
import cyrimex.support.reading.dto.News;
import cyrimex.support.reading.service.ReadingService;
import cyrimex.support.recommend.adapter.AppGeekStuffAdapter;
import cyrimex.support.recommend.adapter.RecommendSharedAppAdapter;
import cyrimex.support.recommend.adapter.RecommendSharedWallpaperAdapter;
import cyrimex.support.recommend.adapter.WallpaperGeekStuffAdapter;
import cyrimex.support.recommend.dto.RecommendGeek;
import cyrimex.support.recommend.dto.RecommendShared;
import cyrimex.support.recommend.dto.ShareGeek;
import cyrimex.support.recommend.service.RecommendService;
import cyrimex.support.share.dto.SharedApp;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.view.HorizontalListView;

/**
 * The fragment is itself the click and item-click listener for several views, so the switch
 * statements below must have a case for every id it is registered on.
 */
public class IndexFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Taken from the inflater in onCreateView and used for adapters, intents and ReadingService
	 * calls, so it is null before that hook runs.
	 */
	private Context ctx;

	// news & knowledges
	private NewsAdapter newsAdapter;
	/**
	 * A second NewsAdapter: knowledge items are News objects too and differ only in the list that
	 * shows them and the back label set on tap.
	 */
	private NewsAdapter knowledgeAdapter;

	// shared apps
	private RecommendSharedAppAdapter recommendSharedAppsAdapter;

	// shared wallpapers
	private RecommendSharedWallpaperAdapter recommendSharedWallpaperAdapter;

	// view ref
	private View root;
	/**
	 * Its tag holds the ShareGeek shown in it; the tag stays null until the geek fetch posts a
	 * result, which onClick checks for.
	 */
	private View layoutAppGeek;
	private ImageView ivAppGeekAvatar;
	private HorizontalListView appGeekStuff;
	private AppGeekStuffAdapter appGeekStuffAdapter;
	private View layoutWallpaperGeek;
	private ImageView ivWallpaperGeekAvatar;
	private HorizontalListView wallpaperGeekStuff;
	private WallpaperGeekStuffAdapter wallpaperGeekStuffAdapter;

	/**
	 * The no-argument constructor binds the Handler to the looper of the thread that creates the
	 * fragment; every view and adapter update from the callbacks and threads goes through it.
	 */
	private Handler handler = new Handler();

	// //// callbacks //////
	private FetchCallback<Integer, RecommendGeek> fetchShareGeekCallback = new FetchCallback<Integer, RecommendGeek>() {

		@Override
		public void onReceive(Integer tag, RecommendGeek geeks) {
			// If appGeeks is empty, appGeek stays null: no avatar is loaded, nothing is posted,
			// and the layout keeps its old tag.
			ShareGeek appGeek = null;
			if (!geeks.appGeeks.isEmpty()) {
				appGeek = geeks.appGeeks.get(0);
				ImageLoader.getInstance().loadImage(
						appGeek.user.avatarThumbnail, ivAppGeekAvatar);
			}
			// Only the first geek of each kind is shown. The tag and the adapter are set on the UI
			// thread through the handler, with notifyDataSetChanged, because the callback runs on
			// another thread and adapter observers must run there.
			final ShareGeek shownAppGeek = appGeek;
			if (appGeek != null)
				handler.post(new Runnable() {

					@Override
					public void run() {
						// onClick later casts this tag back to ShareGeek to open the sharer's
						// profile.
						layoutAppGeek.setTag(shownAppGeek);
						appGeekStuffAdapter.reset(shownAppGeek);
						appGeekStuffAdapter.notifyDataSetChanged();
					}
				});

			ShareGeek wallpaperGeek = null;
			if (!geeks.wallpaperGeeks.isEmpty()) {
				wallpaperGeek = geeks.wallpaperGeeks.get(0);
				ImageLoader.getInstance().loadImage(
						wallpaperGeek.user.avatarThumbnail,
						ivWallpaperGeekAvatar);

			}
			final ShareGeek shownWallpaperGeek = wallpaperGeek;
			if (wallpaperGeek != null)
				handler.post(new Runnable() {

					@Override
					public void run() {
						layoutWallpaperGeek.setTag(shownWallpaperGeek);
						wallpaperGeekStuffAdapter.reset(shownWallpaperGeek);
						wallpaperGeekStuffAdapter.notifyDataSetChanged();
					}
				});
		}

		// Both failure paths do nothing, so the geek sections keep their empty adapters and
		// untagged layouts.
		@Override
		public void unauthorized(Integer tag) {
		}

		@Override
		public void onException(Integer tag, Exception e) {
		}
	};

	/**
	 * One RecommendShared result fills both the recommended apps grid and the wallpaper strip.
	 */
	private FetchCallback<Object, RecommendShared> getPopularSharedCallback = new FetchCallback<Object, RecommendShared>() {

		@Override
		public void onReceive(Object tag, final RecommendShared ps) {
			// Apps and wallpapers are each reset and notified in their own post to the UI thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					recommendSharedAppsAdapter.reset(ps.apps);
					recommendSharedAppsAdapter.notifyDataSetChanged();
				}
			});
			handler.post(new Runnable() {

				@Override
				public void run() {
					recommendSharedWallpaperAdapter.reset(ps.wallpapers);
					recommendSharedWallpaperAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void unauthorized(Object tag) {
		}

		@Override
		public void onException(Object tag, Exception e) {
		}
	};

	// ~~~~~~ cycle hooks ~~~~~~~~

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The ScrollView becomes the fragment's view so the whole inflated layout scrolls as one;
		// it matches the parent's width and wraps its content's height.
		ScrollView contentView = new ScrollView(inflater.getContext());
		contentView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		contentView.setVerticalScrollBarEnabled(false);

		// Inflated with a null parent; root is kept for the findViewById calls in
		// onActivityCreated.
		root = inflater.inflate(R.layout.fragment_index, null);
		contentView.addView(root);
		ctx = inflater.getContext();

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Every lookup below goes through root, so this depends on onCreateView having run first.
		super.onActivityCreated(savedInstanceState);

		TextView btnShareWallpaper = (TextView) root
				.findViewById(R.id.btnShareWallpaper);
		btnShareWallpaper.setOnClickListener(this);
		TextView btnShareApp = (TextView) root.findViewById(R.id.btnShareApp);
		btnShareApp.setOnClickListener(this);

		recommendSharedAppsAdapter = new RecommendSharedAppAdapter(ctx);
		GridView recommendSharedAppsContainer = (GridView) root
				.findViewById(R.id.recommendSharedAppsContainer);
		recommendSharedAppsContainer.setAdapter(recommendSharedAppsAdapter);
		// onItemClick tells this grid apart from the other lists by its id.
		recommendSharedAppsContainer.setOnItemClickListener(this);

		recommendSharedWallpaperAdapter = new RecommendSharedWallpaperAdapter(
				ctx);
		HorizontalListView recommendSharedWallpapersContainer = (HorizontalListView) root
				.findViewById(R.id.recommendSharedWallpapersContainer);
		recommendSharedWallpapersContainer
				.setAdapter(recommendSharedWallpaperAdapter);
		recommendSharedWallpapersContainer.setOnItemClickListener(this);

		// Requested only after both shared adapters are assigned, because the callback's posted
		// runnables reset them and would hit null fields otherwise.
		RecommendService.getRecommendShared(getPopularSharedCallback);

		layoutAppGeek = root.findViewById(R.id.layoutAppGeek);
		layoutAppGeek.setOnClickListener(this);
		ivAppGeekAvatar = (ImageView) root.findViewById(R.id.ivAppGeekAvatar);
		appGeekStuff = (HorizontalListView) root.findViewById(R.id.appGeekStuff);
		appGeekStuffAdapter = new AppGeekStuffAdapter(ctx);
		appGeekStuff.setAdapter(appGeekStuffAdapter);
		appGeekStuff.setOnItemClickListener(this);
		
		
		layoutWallpaperGeek = root.findViewById(R.id.layoutWallpaperGeek);
		layoutWallpaperGeek.setOnClickListener(this);
		ivWallpaperGeekAvatar = (ImageView) root
				.findViewById(R.id.ivWallpaperGeekAvatar);
		wallpaperGeekStuff = (HorizontalListView) root
				.findViewById(R.id.wallpaperGeekStuff);
		wallpaperGeekStuffAdapter = new WallpaperGeekStuffAdapter(ctx);
		wallpaperGeekStuff.setAdapter(wallpaperGeekStuffAdapter);
		wallpaperGeekStuff.setOnItemClickListener(this);
		
		// Issued after the geek layouts, avatar views and adapters are all assigned, since the
		// callback touches every one of them.
		RecommendService.getShareGeek(fetchShareGeekCallback);

		fillNews();
		fillKnowledge();
	}

	// fill news
	private void fillNews() {
		ListView lvNews = (ListView) root.findViewById(R.id.lvNews);

		TextView btnRefreshNews = (TextView) root
				.findViewById(R.id.btnRefreshNews);
		btnRefreshNews.setOnClickListener(this);

		newsAdapter = new NewsAdapter(ctx);
		lvNews.setAdapter(newsAdapter);

		// The list stays empty until the background load posts its result.
		refreshNewsList();

		lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the adapter's current items, so the News sent to NewsActivity
				// is the one shown in the tapped row.
				News news = (News) newsAdapter.getItem(position);
				Intent intent = new Intent(ctx, NewsActivity.class);
				intent.putExtra(DtoKey.NEWS, news);
				startActivity(intent);
			}
		});

	}

	// fill knowledge list
	private void fillKnowledge() {
		View layoutKnowledgeSection = root
				.findViewById(R.id.layoutKnowledgeSection);
		layoutKnowledgeSection.setOnClickListener(this);

		ListView lvKnowledge = (ListView) root.findViewById(R.id.lvKnowledge);

		knowledgeAdapter = new NewsAdapter(ctx);
		lvKnowledge.setAdapter(knowledgeAdapter);

		refreshKnowledgeList();

		lvKnowledge.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				News news = (News) knowledgeAdapter.getItem(position);
				// Only knowledge items get backLable set, from the reading-section string, before
				// the intent is built; news items are passed without it.
				news.backLable = getString(R.string.section_recommends_reading);
				Intent intent = new Intent(ctx, NewsActivity.class);
				intent.putExtra(DtoKey.NEWS, news);
				startActivity(intent);
			}
		});

	}

	/**
	 * refresh knowledge list.
	 */
	private void refreshKnowledgeList() {
		// start thread.
		new Thread() {

			@Override
			public void run() {
				// This runs on the new thread; the adapter is touched only inside the posted
				// Runnable. An empty result posts nothing, so the list keeps its earlier items
				// instead of being cleared.
				List<News> list = ReadingService.getKnowledgeList(ctx);
				if (list.size() > 0) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							knowledgeAdapter.refresh(list);
						}
					});
				}
			};
		}.start();
	}

	/**
	 * refresh news list.
	 */
	private void refreshNewsList() {
		// start thread.
		new Thread() {

			@Override
			public void run() {
				// Each refresh-button tap starts another such thread, so overlapping taps can each
				// post their own refresh.
				List<News> list = ReadingService.getNews(ctx);
				if (list.size() > 0) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							newsAdapter.refresh(list);
						}
					});
				}
			};
		}.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onClick(View view) {
		// One handler for the share buttons, both geek layouts and the news refresh button; any
		// other id falls to default and does nothing.
		switch (view.getId()) {
		case R.id.btnShareWallpaper:
			startActivity(new Intent(ctx, NativeWallpaperActivity.class));
			break;
		case R.id.btnShareApp:
			startActivity(new Intent(ctx, ShareableAppListActivity.class));
			break;

		case R.id.layoutAppGeek:
		case R.id.layoutWallpaperGeek:
			// Both geek layouts share this branch because the tag carries the user to show.
			ShareGeek geek = (ShareGeek) view.getTag();
			// no geek loaded yet
			if (geek == null)
				break;
			Intent intent = new Intent(MainApplication.getContext(),
					ProfileActivity.class);
			intent.putExtra(DtoKey.USER_INFO, geek.user);
			startActivity(intent);
			break;

		case R.id.btnRefreshNews:
			// Only news has a refresh button; the knowledge list is loaded just once, from
			// fillKnowledge.
			refreshNewsList();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Switching on the parent's id lets the shared-wallpaper strip and the wallpaper geek's
		// strip open the same activity. The casts below rely on those adapters returning
		// SharedWallpaper, and the app adapters SharedApp, from getItem.
		switch (parent.getId()) {
		case R.id.recommendSharedWallpapersContainer:
		case R.id.wallpaperGeekStuff:
			SharedWallpaper wallpaper = (SharedWallpaper) parent
					.getAdapter().getItem(position);
			Intent intent = new Intent(ctx, WallpaperActivity.class);
			intent.putExtra(DtoKey.WALLPAPER, wallpaper);
			startActivity(intent);
			break;
		case R.id.recommendSharedAppsContainer:
		case R.id.appGeekStuff:
			SharedApp app = (SharedApp) parent.getAdapter()
					.getItem(position);
			// This reuses the intent variable declared in the wallpaper case: the switch body is
			// one scope, and the variable is assigned here before use.
			intent = new Intent(ctx, AppDetailActivity.class);
			// Only the app id is passed, whereas the wallpaper branch passes the whole object.
			intent.putExtra(DtoKey.APP_ID, app.getAppId());
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
