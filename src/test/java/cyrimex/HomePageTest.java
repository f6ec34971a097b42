/*
 * Exercises the home screen of MainActivity against the data the app loads: loadedHome starts the
 * activity and waits until all six list sections have rows, and each test then reads the adapters,
 * taps items through tapItem and checks the Intent that each tap produced through started. started
 * takes the next recorded activity start off a queue. Each tap is therefore followed by its own
 * started call before the next tap, or a later check would read an older Intent.
 */
package cyrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.cyrimex.R;
import cyrimex.activity.AppDetailActivity;
import cyrimex.activity.MainActivity;
import cyrimex.activity.NewsActivity;
import cyrimex.activity.ProfileActivity;
import cyrimex.activity.WallpaperActivity;
import cyrimex.core.constant.DtoKey;
import cyrimex.support.reading.dto.News;
import cyrimex.support.recommend.adapter.AppGeekStuffAdapter;
import cyrimex.support.recommend.adapter.WallpaperGeekStuffAdapter;
import cyrimex.support.share.dto.SharedApp;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.support.user.dto.UserProfile;

public class HomePageTest extends AppTest {

	@Test
	public void homeShowsSharesGeeksAndReadingAndTapsOpenThem() throws Exception {
		MainActivity main = loadedHome();
		AdapterView<?> apps = list(main, R.id.recommendSharedAppsContainer);
		AdapterView<?> appGeek = list(main, R.id.appGeekStuff);
		AdapterView<?> walls = list(main, R.id.recommendSharedWallpapersContainer);
		AdapterView<?> wallGeek = list(main, R.id.wallpaperGeekStuff);
		// The shared-apps section shows exactly six entries for the data loaded here.
		assertEquals(6, apps.getAdapter().getCount());
		UserProfile appGeekUser = ((AppGeekStuffAdapter) appGeek.getAdapter()).getGeek().user;
		// The geek section shows at most six of the geek's shared apps: a geek with 4 shared apps
		// gives 4 rows, and one with 10 gives 6.
		assertEquals(Math.min(6, appGeekUser.sharedApps), appGeek.getAdapter().getCount());
		SharedApp firstGeekApp = (SharedApp) appGeek.getAdapter().getItem(0);
		// getChildAt(0) is the first laid-out row. loadedHome waited for appGeekStuff to have
		// children, so this row exists.
		assertEquals(firstGeekApp.getName(), text(appGeek.getChildAt(0), R.id.tvShareGeekStuffAppName));
		UserProfile wallGeekUser = ((WallpaperGeekStuffAdapter) wallGeek.getAdapter()).getGeek().user;
		assertEquals(Math.min(6, wallGeekUser.sharedWallpapers), wallGeek.getAdapter().getCount());
		assertEquals(3, list(main, R.id.lvNews).getAdapter().getCount());
		assertEquals("电影节落幕", ((News) list(main, R.id.lvNews).getItemAtPosition(0)).title);
		assertEquals("如何省电", ((News) list(main, R.id.lvKnowledge).getItemAtPosition(0)).title);

		// Taps the second shared app. Its id must arrive in the APP_ID extra, where a missing
		// extra would read as 0.
		SharedApp app = (SharedApp) tapItem(apps, 1);
		Intent detail = started(main, AppDetailActivity.class);
		assertEquals(app.getAppId(), detail.getIntExtra(DtoKey.APP_ID, 0));
		// Builds the detail screen from the very Intent the tap produced, so the check covers the
		// path from tap to shown name. The name is awaited rather than asserted at once.
		AppDetailActivity detailScreen = Robolectric.buildActivity(AppDetailActivity.class, detail).setup().get();
		await(() -> app.getName().equals(text(detailScreen.getWindow().getDecorView(), R.id.tvAppName)));

		tapItem(appGeek, 0);
		assertEquals(firstGeekApp.getAppId(), started(main, AppDetailActivity.class).getIntExtra(DtoKey.APP_ID, 0));

		SharedWallpaper wall = (SharedWallpaper) tapItem(walls, 0);
		// Wallpapers travel as a Serializable extra, so ids are compared rather than the objects
		// themselves.
		assertEquals(wall.id, ((SharedWallpaper) started(main, WallpaperActivity.class).getSerializableExtra(DtoKey.WALLPAPER)).id);
		wall = (SharedWallpaper) tapItem(wallGeek, 0);
		assertEquals(wall.id, ((SharedWallpaper) started(main, WallpaperActivity.class).getSerializableExtra(DtoKey.WALLPAPER)).id);

		// Clicking the geek header, not a list row, opens that geek's profile with the UserProfile
		// under USER_INFO.
		main.findViewById(R.id.layoutAppGeek).performClick();
		assertEquals(appGeekUser.id, ((UserProfile) started(main, ProfileActivity.class).getSerializableExtra(DtoKey.USER_INFO)).id);
		main.findViewById(R.id.layoutWallpaperGeek).performClick();
		assertEquals(wallGeekUser.id, ((UserProfile) started(main, ProfileActivity.class).getSerializableExtra(DtoKey.USER_INFO)).id);

		tapItem(list(main, R.id.lvNews), 0);
		// The news tap's Intent is turned into a real NewsActivity, which must show the tapped
		// item's title.
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, started(main, NewsActivity.class)).setup().get();
		assertEquals("电影节落幕", text(news.getWindow().getDecorView(), R.id.tvNewsTitle));
	}

	@Test
	public void refreshNewsReplacesTheListAndKnowledgeOpensWithItsBackLabel() throws Exception {
		MainActivity main = loadedHome();
		AdapterView<?> news = list(main, R.id.lvNews);
		Object before = news.getItemAtPosition(0);
		main.findViewById(R.id.btnRefreshNews).performClick();
		// The await compares references: it ends only when position 0 holds a different object
		// than before the refresh.
		await(() -> news.getItemAtPosition(0) != before);
		assertEquals(3, news.getAdapter().getCount());
		// The new list still has three items and starts with the same news id, so the refresh put
		// new objects in place of the old ones.
		assertEquals(((News) before).id, ((News) news.getItemAtPosition(0)).id);

		tapItem(news, 1);
		// An item opened from the news list carries no back label. Knowledge item 3 carries one.
		assertNull(((News) started(main, NewsActivity.class).getSerializableExtra(DtoKey.NEWS)).backLable);
		tapItem(list(main, R.id.lvKnowledge), 3);
		News knowledge = (News) started(main, NewsActivity.class).getSerializableExtra(DtoKey.NEWS);
		assertEquals("备份通讯录", knowledge.title);
		assertEquals("推荐阅读", knowledge.backLable);
	}

	/** Starts the app and waits until every section of the home page is filled. */
	private static MainActivity loadedHome() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		int[] sections = { R.id.recommendSharedAppsContainer, R.id.recommendSharedWallpapersContainer, R.id.appGeekStuff,
				R.id.wallpaperGeekStuff, R.id.lvNews, R.id.lvKnowledge };
		// Returns false at the first section whose adapter is still empty, so every section must
		// have rows before the wait ends.
		await(() -> {
			for (int id : sections) {
				if (list(main, id).getAdapter().getCount() == 0) {
					return false;
				}
			}
			// A filled adapter is not enough for appGeekStuff, because tests read its child views,
			// so its rows must also be laid out.
			return list(main, R.id.appGeekStuff).getChildCount() > 0;
		});
		return main;
	}

	private static AdapterView<?> list(MainActivity main, int id) {
		// The cast is unchecked. Every id passed in names an AdapterView in MainActivity's layout.
		return (AdapterView<?>) main.findViewById(id);
	}

	/** Taps the item at position as the list shows it, and returns the item. */
	private static Object tapItem(AdapterView<?> list, int position) {
		// performItemClick needs the row view, and the row's child index is the position minus the
		// first visible position: position 3 with first visible 1 is child 2. The assert fails
		// when no item-click listener ran.
		assertTrue(list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position)));
		return list.getItemAtPosition(position);
	}

	private static Intent started(MainActivity main, Class<?> screen) {
		// A null here, when nothing was started, makes getComponent throw rather than fail the
		// assert.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
