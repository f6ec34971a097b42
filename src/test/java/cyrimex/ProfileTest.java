/*
 * Tests ProfileActivity for the signed-in user and for other users: paging of shared items, tabs,
 * follow and unfollow, and a failed follow. Each test first sets up server state through
 * ShareService and UserService, using callbacks that count successes (Sent) or capture a user list
 * (Got). It waits on those callbacks before opening the screen. find and following read server
 * state back to check what a tap changed. The last test checks the row height set by
 * FriendSharedWallpaperListAdapter, outside any screen.
 */
package cyrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.cyrimex.R;
import cyrimex.activity.AppDetailActivity;
import cyrimex.activity.ProfileActivity;
import cyrimex.activity.SettingActivity;
import cyrimex.activity.WallpaperActivity;
import cyrimex.core.callback.FetchCallback;
import cyrimex.core.callback.RequestCallback;
import cyrimex.core.constant.DtoKey;
import cyrimex.support.share.adapter.FriendSharedWallpaperListAdapter;
import cyrimex.support.share.dto.SharedApp;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.support.share.service.ShareService;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.dto.UserProfile;
import cyrimex.support.user.service.UserService;

public class ProfileTest extends AppTest {

	@Test
	public void ownProfilePagesSharesAndOpensThem() throws Exception {
		Account me = signUp("分享达人");
		AtomicInteger sent = new AtomicInteger();
		// One app and eleven wallpapers are shared. All twelve requests must succeed before the
		// profile opens.
		ShareService.shareApp("com.example.go", new Sent<>(sent));
		for (int i = 0; i < 11; i++) {
			ShareService.shareCurrentWallpaper(null, new Sent<>(sent));
		}
		await(() -> sent.get() == 12);

		ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
		// The own name line adds the id in brackets, so name "分享达人" with id 5 reads "分享达人 [ID:
		// 5]".
		assertEquals(me.name + " [ID: " + me.id + "]", text(profile, R.id.tvAccountName));
		assertEquals(profile.getString(R.string.setting), text(profile, R.id.tvProfileTopRightBtn));
		ListView list = (ListView) profile.findViewById(R.id.lvSharedStuffs);
		// Two rows for one shared app: the item plus the footer, whose hint says there is nothing
		// more to load.
		await(() -> list.getCount() == 2);
		assertEquals(profile.getString(R.string.notanymore), footerHint(list));
		// A null view is enough here. Position 0 is the shared app, whose app id 203 must reach
		// AppDetailActivity.
		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(profile).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(203, detail.getIntExtra(DtoKey.APP_ID, 0));

		profile.findViewById(R.id.myprofileTabSharedWallpapers).performClick();
		// Eleven rows for twelve wallpapers is ten items plus a footer that offers more. A footer
		// click loads the twelfth, which gives twelve rows, and the footer then shows the no-more
		// hint and stops being clickable.
		await(() -> list.getCount() == 11);
		assertEquals(profile.getString(R.string.xlistview_footer_hint_normal), footerHint(list));
		footer(list).performClick();
		await(() -> list.getCount() == 12);
		assertEquals(profile.getString(R.string.notanymore), footerHint(list));
		assertFalse(footer(list).isClickable());
		// Position 10 is the eleventh wallpaper, the first one loaded by the footer click. Its
		// sharer must be this account.
		list.performItemClick(null, 10, 10);
		Intent wallpaper = shadowOf(profile).getNextStartedActivity();
		assertEquals(WallpaperActivity.class.getName(), wallpaper.getComponent().getClassName());
		SharedWallpaper tapped = (SharedWallpaper) wallpaper.getSerializableExtra(DtoKey.WALLPAPER);
		assertEquals(((SharedWallpaper) list.getItemAtPosition(10)).id, tapped.id);
		assertEquals(me.id, tapped.sharer);

		profile.findViewById(R.id.myprofileTabSharedApps).performClick();
		// Switching back to the apps tab loads the app list again: one app plus the footer.
		await(() -> list.getCount() == 2);
		assertEquals(203, ((SharedApp) list.getItemAtPosition(0)).getAppId());
	}

	@Test
	public void followThenUnfollowAnotherUser() throws Exception {
		// other shares one app before a second account signs up, so the viewed profile shows one
		// row and the footer.
		Account other = signUp("被关注者");
		AtomicInteger sent = new AtomicInteger();
		ShareService.shareApp("com.example.tetris", new Sent<>(sent));
		await(() -> sent.get() == 1);
		signUp("关注者");
		// find searches as the second account, so followed shows that account's relation to other.
		UserProfile user = find(other.id);
		assertFalse(user.followed);

		ProfileActivity profile = open(user);
		assertEquals(other.name, text(profile, R.id.tvAccountName));
		assertEquals(profile.getString(R.string.follow), text(profile, R.id.tvProfileTopRightBtn));
		ListView list = (ListView) profile.findViewById(R.id.lvSharedStuffs);
		await(() -> list.getCount() == 2);

		profile.findViewById(R.id.tvProfileTopRightBtn).performClick();
		// The label changes only after the server answers. following then confirms the change on
		// the server after each tap.
		await(() -> profile.getString(R.string.cancel_follow).equals(text(profile, R.id.tvProfileTopRightBtn)));
		assertEquals(List.of(other.id), following());
		profile.findViewById(R.id.tvProfileTopRightBtn).performClick();
		await(() -> profile.getString(R.string.follow).equals(text(profile, R.id.tvProfileTopRightBtn)));
		assertEquals(List.of(), following());
	}

	@Test
	public void followedUserWithoutCachedStateUnfollowsOnFirstTap() throws Exception {
		Account other = signUp("老朋友");
		signUp("粉丝");
		AtomicInteger sent = new AtomicInteger();
		// The follow is made through the service, so the profile opens with followed already true
		// and the screen has cached nothing. The first tap must unfollow.
		UserService.relationshipConfirm(1, other.id, new Sent<>(sent));
		await(() -> sent.get() == 1);
		UserProfile user = find(other.id);
		assertTrue(user.followed);

		ProfileActivity profile = open(user);
		assertEquals(profile.getString(R.string.cancel_follow), text(profile, R.id.tvProfileTopRightBtn));
		profile.findViewById(R.id.tvProfileTopRightBtn).performClick();
		await(() -> profile.getString(R.string.follow).equals(text(profile, R.id.tvProfileTopRightBtn)));
		assertEquals(List.of(), following());
	}

	@Test
	public void ownProfilePassedInIsHomeAndFailedFollowKeepsLabel() throws Exception {
		Account me = signUp("自己");
		// Passing in the user's own profile makes the button read setting and open
		// SettingActivity.
		ProfileActivity self = open(find(me.id));
		assertEquals(self.getString(R.string.setting), text(self, R.id.tvProfileTopRightBtn));
		self.findViewById(R.id.tvProfileTopRightBtn).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(self).getNextStartedActivity().getComponent().getClassName());

		UserProfile gone = find(me.id);
		// With the id changed to 99999999, the follow fails: a toast appears, the label stays
		// follow, and the button stays clickable.
		gone.id = 99999999;
		ProfileActivity profile = open(gone);
		View button = profile.findViewById(R.id.tvProfileTopRightBtn);
		button.performClick();
		await(() -> profile.getString(R.string.follow_failure).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(profile.getString(R.string.follow), text(profile, R.id.tvProfileTopRightBtn));
		assertTrue(button.isClickable());
	}

	private static ProfileActivity open(UserProfile user) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
		intent.putExtra(DtoKey.USER_INFO, user);
		return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
	}

	private static View footer(ListView list) {
		// The footer is the last adapter position, asked for fresh with no recycled view.
		return list.getAdapter().getView(list.getCount() - 1, null, list);
	}

	private static String footerHint(ListView list) {
		return ((TextView) footer(list).findViewById(R.id.xlistview_footer_hint_textview)).getText().toString();
	}

	/** The user as the signed-in account finds them by id. */
	private static UserProfile find(long id) throws Exception {
		AtomicReference<List<UserProfile>> found = new AtomicReference<List<UserProfile>>();
		// Searches with the id as text, starting at 0 for up to 10 results, and takes the first
		// result.
		UserService.search(String.valueOf(id), 0, 10, new Got<String>(found));
		// Only onReceive sets found. A failed or unauthorized call leaves it null, and the await
		// does not end.
		await(() -> found.get() != null);
		return found.get().get(0);
	}

	/** Ids of the users the signed-in account follows, as the server lists them. */
	private static List<Long> following() throws Exception {
		AtomicReference<List<UserProfile>> found = new AtomicReference<List<UserProfile>>();
		// Lists relations starting at 0 for up to 20. The ids come back in the server's order.
		UserService.listRelationship(0, 0, 20, new Got<Integer>(found));
		await(() -> found.get() != null);
		List<Long> ids = new ArrayList<Long>();
		for (UserProfile u : found.get()) {
			ids.add(u.id);
		}
		return ids;
	}

	private static class Got<X> implements FetchCallback<X, List<UserProfile>> {
		/**
		 * Filled only by onReceive. The unauthorized and exception callbacks do nothing.
		 */
		final AtomicReference<List<UserProfile>> found;

		Got(AtomicReference<List<UserProfile>> found) {
			this.found = found;
		}

		public void onReceive(X who, List<UserProfile> data) {
			found.set(data);
		}

		public void unauthorized(X who) {
		}

		public void onException(X who, Exception e) {
		}
	}

	/** Counts requests that succeeded. */
	private static class Sent<T> implements RequestCallback<T> {
		/**
		 * Counts successes only, so a failed request leaves an await on the count unfinished.
		 */
		final AtomicInteger ok;

		Sent(AtomicInteger ok) {
			this.ok = ok;
		}

		public void onResponse(T who, boolean success, Exception e) {
			if (success) {
				ok.incrementAndGet();
			}
		}

		public void unauthorized(T who) {
		}
	}

	@Test
	public void friendWallpaperRowsScaleEachWallpaperToScreenWidth() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		int screen = activity.getResources().getDisplayMetrics().widthPixels;
		SharedWallpaper wide = new SharedWallpaper(), narrow = new SharedWallpaper();
		// The wide wallpaper is twice the screen width and the narrow one half of it, both as tall
		// as the screen. Scaled to screen width, wide is screen/2 high and narrow is 2*screen
		// high.
		wide.width = screen * 2;
		wide.height = screen;
		narrow.width = screen / 2;
		narrow.height = screen;
		wide.small = narrow.small = server.url() + "/files/wall1.png";
		FriendSharedWallpaperListAdapter adapter = new FriendSharedWallpaperListAdapter(activity);
		adapter.refresh(Arrays.asList(wide, narrow));
		ListView list = new ListView(activity);
		// Row 1, the narrow one, is built first. Row 0 is then bound into that same row, so the
		// height has to be set again each time rather than kept.
		View row = adapter.getView(1, null, list);
		ImageView image = (ImageView) row.findViewById(R.id.friendSharedWallpaperImage);
		assertEquals(screen * 2, image.getLayoutParams().height);
		// assertSame checks that the adapter reuses convertView instead of inflating a new row.
		assertSame(row, adapter.getView(0, row, list));
		assertEquals(screen / 2, image.getLayoutParams().height);
	}
}
