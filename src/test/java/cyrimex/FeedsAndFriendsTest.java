/*
 * Checks the feeds and friends tabs of MainActivity against the test server. Users sign up, share
 * apps or wallpapers and follow each other through the services. A viewer then opens the app, and
 * the test reads the rows, taps them and checks which screen starts with which extras. Load more
 * and refresh are driven by XListView's footer click and a synthetic pull gesture, including one
 * try made while offline. The helpers convert data indexes to ListView positions, which count the
 * header first.
 */
package cyrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.cyrimex.R;
import cyrimex.activity.AppDetailActivity;
import cyrimex.activity.MainActivity;
import cyrimex.activity.ProfileActivity;
import cyrimex.activity.WallpaperActivity;
import cyrimex.core.callback.RequestCallback;
import cyrimex.core.constant.DtoKey;
import cyrimex.core.service.MainApplication;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.support.share.service.ShareService;
import cyrimex.support.timeline.dto.TimelineInfo;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.dto.UserProfile;
import cyrimex.support.user.service.UserService;
import cyrimex.view.XListView;

public class FeedsAndFriendsTest extends AppTest {

	/**
	 * Six packages, so every sharer in the paging test makes six shares. The row for the first is
	 * checked to show 随手记事 and to open app 101.
	 */
	private static final String[] APPS = { "com.example.notes", "com.example.weather", "com.example.camera",
			"com.example.tetris", "com.example.racing", "com.example.go" };

	@Test
	public void feedsShowFollowedSharesAndTapsOpenThem() throws Exception {
		Account sharer = signUp("晒客甲");
		share(APPS[0]);
		boolean[] done = new boolean[1];
		ShareService.shareCurrentWallpaper(null, callback(done));
		await(() -> done[0]);
		Account viewer = signUp("看客");
		follow(sharer.id);

		MainActivity main = openAs(viewer);
		main.findViewById(R.id.homeNavFeeds).performClick();
		ListView feeds = (ListView) main.findViewById(R.id.lvFeeds);
		// Besides the count, more children than two means both rows have been laid out as child
		// views for row() to find.
		await(() -> rows(feeds) == 2 && feeds.getChildCount() > 2);
		// The wallpaper, shared last, is row 0, so feeds list the newest first.
		View wallRow = row(feeds, 0), appRow = row(feeds, 1);
		assertEquals("晒客甲", text(wallRow, R.id.tvFeedsMasterName));
		assertEquals("分享了壁纸", text(wallRow, R.id.tvFeedsEventDesc));
		assertEquals("尺寸：120x200", text(wallRow, R.id.tvFeedsPhotoName));
		assertEquals("分享了应用", text(appRow, R.id.tvFeedsEventDesc));
		assertEquals("随手记事", text(appRow, R.id.tvFeedsPhotoName));

		tap(feeds, 0);
		SharedWallpaper wall = (SharedWallpaper) started(main, WallpaperActivity.class).getSerializableExtra(DtoKey.WALLPAPER);
		assertEquals(sharer.id, wall.sharer);
		assertEquals(200, wall.height);
		tap(feeds, 1);
		assertEquals(101, started(main, AppDetailActivity.class).getIntExtra(DtoKey.APP_ID, 0));
		// Tapping the author's name on a row opens that user's profile.
		appRow.findViewById(R.id.tvFeedsMasterName).performClick();
		assertEquals(sharer.id, ((UserProfile) started(main, ProfileActivity.class).getSerializableExtra(DtoKey.USER_INFO)).id);
	}

	@Test
	public void feedsLoadMoreAppendsNextPageAfterAFailedTryAndRefreshStartsOver() throws Exception {
		// Four sharers times six apps give 24 shares, so the first page of 20 leaves 4 for load
		// more.
		long[] sharers = new long[4];
		for (int i = 0; i < sharers.length; i++) {
			sharers[i] = signUp("晒客" + i).id;
			for (String app : APPS) {
				share(app);
			}
		}
		Account viewer = signUp("翻页看客");
		for (long id : sharers) {
			follow(id);
		}
		MainActivity main = openAs(viewer);
		main.findViewById(R.id.homeNavFeeds).performClick();
		XListView feeds = (XListView) main.findViewById(R.id.lvFeeds);
		await(() -> rows(feeds) == 20);

		// A failed try stops its spinner, says so, and gives its page back to the next one.
		offline(() -> {
			footer(feeds).performClick();
			await(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		});
		// The failed try must not leave its spinner running.
		assertEquals(View.INVISIBLE, footer(feeds).findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		// Back online, the next tap must bring the four rows the failed try missed.
		footer(feeds).performClick();
		await(() -> rows(feeds) == 24);
		// Ids fall strictly across all 24 rows, so the second page neither repeats nor skips an
		// entry.
		for (int i = 1; i < 24; i++) {
			assertTrue(item(feeds, i - 1).id > item(feeds, i).id);
		}
		// The oldest entry belongs to the first sharer, who shared before the others.
		assertEquals(sharers[0], item(feeds, 23).author.id);
		// Nothing is left, so the load ends with the count still 24.
		footer(feeds).performClick();
		await(() -> footer(feeds).findViewById(R.id.xlistview_footer_progressbar).getVisibility() != View.VISIBLE);
		assertEquals(24, rows(feeds));

		// A refresh replaces the 24 rows with the newest page of 20, headed by the last sharer.
		pull(feeds);
		await(() -> rows(feeds) == 20);
		assertEquals(sharers[3], item(feeds, 0).author.id);
	}

	@Test
	public void friendsShowFollowedUsersAndTapOpensProfile() throws Exception {
		Account first = signUp("好友甲"), second = signUp("好友乙");
		Account viewer = signUp("交友者");
		follow(first.id);
		follow(second.id);

		MainActivity main = openAs(viewer);
		main.findViewById(R.id.homeNavFriends).performClick();
		ListView friends = (ListView) main.findViewById(R.id.lvFriends);
		await(() -> rows(friends) == 2 && friends.getChildCount() > 2);
		assertEquals("好友甲", text(row(friends, 0), R.id.tvRelationshipUserName));
		assertEquals("好友乙", text(row(friends, 1), R.id.tvRelationshipUserName));

		// The viewer follows this user, so the opened profile shows the name and the unfollow
		// text.
		tap(friends, 1);
		Intent profile = started(main, ProfileActivity.class);
		assertEquals(second.id, ((UserProfile) profile.getSerializableExtra(DtoKey.USER_INFO)).id);
		ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
		assertEquals("好友乙", text(screen.getWindow().getDecorView(), R.id.tvAccountName));
		assertEquals("取消关注", text(screen.getWindow().getDecorView(), R.id.tvProfileTopRightBtn));
	}

	@Test
	public void friendsLoadMoreGoesOnAfterWhatArrivedAndRefreshReplaces() throws Exception {
		Account first = signUp("旧友"), later = signUp("新友");
		Account viewer = signUp("交友者");
		follow(first.id);
		MainActivity main = openAs(viewer);
		main.findViewById(R.id.homeNavFriends).performClick();
		XListView friends = (XListView) main.findViewById(R.id.lvFriends);
		await(() -> rows(friends) == 1);

		// With no new follow, the load ends and adds no rows.
		footer(friends).performClick();
		await(() -> footer(friends).findViewById(R.id.xlistview_footer_progressbar).getVisibility() != View.VISIBLE);
		assertEquals(1, rows(friends));
		follow(later.id);
		footer(friends).performClick();
		await(() -> rows(friends) == 2);
		// Position 2 is data row 1 under the header. The newly followed user comes after the row
		// already shown.
		assertEquals(later.id, ((UserProfile) friends.getItemAtPosition(2)).id);

		// Holds the shown object so the wait ends once refresh has put in new data; the same two
		// users return, with the first followed one on top.
		Object shown = friends.getItemAtPosition(1);
		pull(friends);
		await(() -> friends.getItemAtPosition(1) != shown);
		assertEquals(2, rows(friends));
		assertEquals(first.id, ((UserProfile) friends.getItemAtPosition(1)).id);
	}

	private static void share(String packageName) throws Exception {
		boolean[] done = new boolean[1];
		ShareService.shareApp(packageName, callback(done));
		await(() -> done[0]);
	}

	private static void follow(long id) throws Exception {
		boolean[] done = new boolean[1];
		// These tests follow a user through relationshipConfirm with 1; the callback asserts
		// success.
		UserService.relationshipConfirm(1, id, callback(done));
		await(() -> done[0]);
	}

	/**
	 * Fails the test on an unsuccessful response, and otherwise sets done[0]. An unauthorized
	 * reply never sets it, so the waiting await times out.
	 */
	private static <T> RequestCallback<T> callback(boolean[] done) {
		return new RequestCallback<T>() {
			public void onResponse(T who, boolean success, Exception e) {
				assertTrue(success);
				done[0] = true;
			}

			public void unauthorized(T who) {
			}
		};
	}

	/** Starts the app, which signs the stored account in again. */
	private static MainActivity openAs(Account account) throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Waits for both the shown name and the stored account id, so the second sign-in is over
		// before the test goes on.
		await(() -> account.name.equals(text(main.getWindow().getDecorView(), R.id.tvAccountName))
				&& MainApplication.getAccount().id == account.id);
		return main;
	}

	private static int rows(ListView list) {
		// Counts data rows only. Example: 20 rows with XListView's one header and one footer give
		// a count of 22 and a result of 20.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int index) {
		// Child views are numbered from the first visible position, so the index moves up by the
		// headers and down by the scroll.
		return list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private static TimelineInfo item(ListView list, int index) {
		// With one header, data index 0 is list position 1.
		return (TimelineInfo) list.getItemAtPosition(index + list.getHeaderViewsCount());
	}

	private static void tap(ListView list, int index) {
		int position = index + list.getHeaderViewsCount();
		// Asserts that a click listener took the click.
		assertTrue(list.performItemClick(row(list, index), position, list.getItemIdAtPosition(position)));
	}

	/** The "load more" footer under the rows, whether or not it is scrolled into view. */
	private static View footer(ListView list) {
		// The last list position is the footer, and the wrapping adapter hands back the footer
		// view, whose click listener then starts load more.
		return list.getAdapter().getView(list.getCount() - 1, null, list);
	}

	/** Pulls the list down from its top far enough and lets go. */
	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		// A down, a 390px move and an up go straight to onTouchEvent. The 390 / 1.8 = 216px header
		// must be taller than the header content for the release to refresh.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	private static Intent started(MainActivity main, Class<?> screen) {
		// Takes and removes the next started intent, so each call checks a new one, and asserts
		// that it targets the given screen.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
