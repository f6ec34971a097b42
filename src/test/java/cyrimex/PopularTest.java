/*
 * Tests the popular-apps screen and the similar-apps fragment. PopularActivity keeps two ranking
 * lists in a ViewPager, with software at page 0 and games at page 1. The test waits for three rows
 * in each, reads row texts through rows, and checks that a tap opens AppDetailActivity showing the
 * tapped app. The similar-apps test hosts CampSimilarFragment in a bare FragmentActivity, runs the
 * main looper by hand, and then repeats the fetch inside offline to see the network-error toast.
 */
package cyrimex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.cyrimex.R;
import cyrimex.activity.AppDetailActivity;
import cyrimex.activity.PopularActivity;
import cyrimex.core.constant.DtoKey;
import cyrimex.fragment.appcamp.CampSimilarFragment;
import cyrimex.support.app.dto.NativeApp;

public class PopularTest extends AppTest {

	@Test
	public void bothPagesListTheirAppsAndTapOpensDetail() throws Exception {
		PopularActivity popular = Robolectric.setupActivity(PopularActivity.class);
		ViewPager pager = (ViewPager) popular.findViewById(R.id.appstorePager);
		// Both pages are read from the pager's children, so setup must already have created both.
		ListView soft = page(pager, 0), games = page(pager, 1);
		await(() -> soft.getAdapter().getCount() == 3 && games.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("美颜相机", "今日天气", "随手记事"), rows(soft, R.id.tvAppName));
		// Download count and size share one text view, separated by three spaces.
		assertEquals("5.6万人下载   6.4K", rows(soft, R.id.tvAppDownloadsAndSize).get(0));
		assertEquals(Arrays.asList("方块消消", "极速赛车", "围棋"), rows(games, R.id.tvAppName));

		popular.findViewById(R.id.tabPopularGame).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(popular.getResources().getColor(R.color.main_title_active),
				((TextView) popular.findViewById(R.id.tabPopularGame)).getCurrentTextColor());
		// Taps games row 1, the second entry, so the detail screen must show that app's name.
		shadowOf(games).performItemClick(1);
		assertEquals("极速赛车", detailOpenedBy(popular));
	}

	@Test
	public void similarAppsOfAnInstalledAppListedAndTapOpensDetailAndAFailedFetchSaysSo() throws Exception {
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		ListView list = (ListView) similar(host).getView().findViewById(R.id.lvAppCampSimilarList);
		// Polls for up to ten seconds and stops once the list has rows. The looper is run by hand
		// in each turn, because the reply reaches the list only through the main thread.
		for (long end = System.currentTimeMillis() + 10000; list.getCount() == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			// Till the UI thread takes the reply, the list and its adapter agree on the rows.
			assertEquals(list.getCount(), list.getAdapter().getCount());
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Arrays.asList("极速赛车", "围棋"), rows(list, R.id.tvAppName));
		shadowOf(list).performItemClick(1);
		assertEquals("围棋", detailOpenedBy(host));

		offline(() -> {
			// A new fragment replaces the old one, so the fetch runs again while offline and its
			// failure shows as a toast.
			similar(host);
			await(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		});
	}

	/** Shows the similar apps of the installed tetris app in host. */
	private static CampSimilarFragment similar(FragmentActivity host) {
		// The installed app carries only a package name and reaches the fragment under DtoKey.APP.
		NativeApp installed = new NativeApp();
		installed.packageName = "com.example.tetris";
		Bundle args = new Bundle();
		args.putSerializable(DtoKey.APP, installed);
		CampSimilarFragment similar = new CampSimilarFragment();
		similar.setArguments(args);
		host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, similar).commit();
		// Running the looper lets the commit take effect, so the fragment's view exists when the
		// caller reads it.
		ShadowLooper.idleMainLooper();
		return similar;
	}

	private static ListView page(ViewPager pager, int index) {
		// Each page child holds its own lvAppStoreRanking, so the index picks software or games.
		return (ListView) pager.getChildAt(index).findViewById(R.id.lvAppStoreRanking);
	}

	private static List<String> rows(ListView list, int id) {
		// populateItems lays out the rows, so getChildCount covers the adapter's items.
		shadowOf(list).populateItems();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Reads the view with the given id from each laid-out row, in row order.
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** Starts the detail screen the way the tap asked for it and gives the name it shows. */
	private static String detailOpenedBy(Activity from) {
		// Takes the next started activity off the queue, so each tap is checked only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
		// Builds the detail screen from the Intent, so the name it shows proves the right app id
		// went through.
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
		return ((TextView) detail.findViewById(R.id.tvAppName)).getText().toString();
	}
}
