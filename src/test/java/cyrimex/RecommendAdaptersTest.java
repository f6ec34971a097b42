/*
 * Tests three adapters outside their screens, fed with data from the server or an empty fetch. The
 * share-geek test binds an app geek and a wallpaper geek into one recycled row and checks that
 * grid taps and a row click start the right screens. The gallery test checks each cell's text,
 * icon tag and width. The app-store test checks that a fetched list reaches its adapter only
 * through the main looper.
 */
package cyrimex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import cn.cyrimex.R;
import cyrimex.ServicesTest.Got;
import cyrimex.activity.AppDetailActivity;
import cyrimex.activity.ProfileActivity;
import cyrimex.activity.WallpaperActivity;
import cyrimex.core.constant.DtoKey;
import cyrimex.support.app.adapter.AppStoreAppListAdapter;
import cyrimex.support.app.adapter.RecommendAppGalleryAdapter;
import cyrimex.support.app.dto.App;
import cyrimex.support.app.service.AppService;
import cyrimex.support.recommend.adapter.RecommendShareGeekAdapter;
import cyrimex.support.recommend.dto.RecommendGeek;
import cyrimex.support.recommend.dto.ShareGeek;
import cyrimex.support.recommend.service.RecommendService;
import cyrimex.support.share.dto.SharedApp;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.support.user.dto.UserProfile;

/** The share-geek list and the app gallery, filled from the server. */
public class RecommendAdaptersTest extends AppTest {

	@Test
	public void shareGeekRowsShowGeeksAndTapsOpenTheirScreens() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		Got<Integer, RecommendGeek> geeks = new Got<>();
		// The first app geek and the first wallpaper geek from the server's reply are used as the
		// two rows.
		RecommendService.getShareGeek(geeks);
		await(() -> geeks.received);
		ShareGeek appGeek = geeks.data.appGeeks.get(0), wallpaperGeek = geeks.data.wallpaperGeeks.get(0);
		RecommendShareGeekAdapter adapter = new RecommendShareGeekAdapter(activity);
		adapter.reset(Arrays.asList(appGeek, wallpaperGeek));
		// A reset with an empty list keeps the two geeks set before, as the count of 2 shows.
		adapter.reset(Collections.<ShareGeek>emptyList());
		assertEquals(2, adapter.getCount());
		ListView list = new ListView(activity);
		list.setAdapter(adapter);

		// Row 0 is the app geek. Its grid has one cell per shared item, and tapping cell 0 opens
		// AppDetailActivity with that app's id.
		View row = adapter.getView(0, null, list);
		assertEquals(appGeek.user.name, ((TextView) row.findViewById(R.id.tvShareGeekName)).getText().toString());
		GridView stuff = (GridView) row.findViewById(R.id.gvShareGeekStuff);
		assertEquals(appGeek.stuff.size(), stuff.getAdapter().getCount());
		tap(stuff, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(((SharedApp) appGeek.stuff.get(0)).getAppId(), detail.getIntExtra(DtoKey.APP_ID, 0));

		// Row 1 is bound into the same view, so stuff, the grid found in it, now shows the
		// wallpaper geek's items.
		assertEquals(row, adapter.getView(1, row, list));
		assertEquals(wallpaperGeek.user.name, ((TextView) row.findViewById(R.id.tvShareGeekName)).getText().toString());
		int last = wallpaperGeek.stuff.size() - 1;
		// The last cell opens WallpaperActivity with that wallpaper under WALLPAPER.
		tap(stuff, last);
		Intent wallpaper = shadowOf(activity).getNextStartedActivity();
		assertEquals(WallpaperActivity.class.getName(), wallpaper.getComponent().getClassName());
		assertEquals(((SharedWallpaper) wallpaperGeek.stuff.get(last)).id,
				((SharedWallpaper) wallpaper.getSerializableExtra(DtoKey.WALLPAPER)).id);
		// A click on the row itself opens the geek's profile with the user under USER_INFO.
		row.performClick();
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(wallpaperGeek.user.id, ((UserProfile) profile.getSerializableExtra(DtoKey.USER_INFO)).id);
	}

	@Test
	public void appGalleryShowsRecommendedApps() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		Got<Object, List<App>> apps = new Got<>();
		// Asks for four recommended apps and expects exactly four.
		AppService.getRecommends(null, 4, apps);
		await(() -> apps.received);
		assertEquals(4, apps.data.size());
		// Each cell's layout width equals the width given to the constructor, 120 here.
		RecommendAppGalleryAdapter adapter = new RecommendAppGalleryAdapter(activity, 120);
		adapter.reset(apps.data);
		GridView grid = new GridView(activity);
		grid.setAdapter(adapter);
		for (int i = 0; i < apps.data.size(); i++) {
			View cell = adapter.getView(i, null, grid);
			App app = apps.data.get(i);
			assertEquals(app.getName(), ((TextView) cell.findViewById(R.id.tvFavGirdText)).getText().toString());
			// The icon view is tagged with the app id as a string, so id 42 gives the tag "42".
			assertEquals(String.valueOf(app.getId()), cell.findViewById(R.id.ivFavGirdIcon).getTag());
			assertEquals(120, cell.getLayoutParams().width);
		}
	}

	private static void tap(GridView grid, int position) {
		// Builds the cell afresh and clicks it, using the position as the item id too.
		View cell = grid.getAdapter().getView(position, null, grid);
		grid.performItemClick(cell, position, position);
	}

	@Test
	public void appStoreListTakesFetchedAppsOnlyOnTheUiThread() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AppStoreAppListAdapter adapter = new AppStoreAppListAdapter(activity, 1);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Waits up to 500 × 20 ms for work to be queued on the main looper, without running it.
		// While that work stays queued, the adapter must still be empty.
		for (int i = 0; i < 500 && main.isIdle(); i++) {
			Thread.sleep(20);
		}
		assertEquals(0, adapter.getCount());
		// Once the queued work has run, the fetched apps fill the adapter.
		await(() -> adapter.getCount() > 0);
	}
}
