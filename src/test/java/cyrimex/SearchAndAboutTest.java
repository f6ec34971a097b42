/*
 * Drives the user search and about screens under Robolectric against the stub server that
 * AppTest's helpers sign users up on. Each test taps views by id on a running activity, reads the
 * Intent that tap started through the shadow, and builds the next activity from that Intent.
 * Search results arrive asynchronously, so checks poll with await until the list adapter reaches
 * the expected count. The helper started takes the next queued Intent off the shadow, so each
 * launch can be read only once and must be read in the order the screens started.
 */
package cyrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.cyrimex.R;
import cyrimex.activity.AboutActivity;
import cyrimex.activity.MainActivity;
import cyrimex.activity.ProfileActivity;
import cyrimex.activity.SearchUserActivity;
import cyrimex.core.constant.DtoKey;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.dto.UserProfile;

public class SearchAndAboutTest extends AppTest {

	@Test
	public void menuSearchFindsUsersByNameAndTapOpensProfile() throws Exception {
		// The nanoTime suffix in base 36 makes the name unique, so the keyword matches just the
		// user created here and not users from other tests.
		String name = "寻人" + Long.toString(System.nanoTime(), 36);
		Account wanted = signUp(name);
		// A second user is signed up so the one searching is not the one being searched for.
		signUp("找人者");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		PopupWindow menu = openMenu(main);
		menu.getContentView().findViewById(R.id.menuAddFriend).performClick();
		assertFalse(menu.isShowing());
		// The search screen is built from the Intent main actually started, so it gets whatever
		// extras main put there.
		SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class, started(main, SearchUserActivity.class))
				.setup().get();

		ListView results = search(search, name);
		// The adapter counts one item besides the results, so 2 means exactly one match; waiting
		// on the child count too makes sure the rows are laid out before child 0 is read.
		await(() -> results.getAdapter().getCount() == 2 && results.getChildCount() == 2);
		assertEquals(name, ((TextView) results.getChildAt(0).findViewById(R.id.tvRelationshipUserName)).getText().toString());
		results.performItemClick(results.getChildAt(0), 0, 0);
		// Tapping a row must start ProfileActivity carrying that row's UserProfile under
		// DtoKey.USER_INFO.
		assertEquals(wanted.id, ((UserProfile) started(search, ProfileActivity.class).getSerializableExtra(DtoKey.USER_INFO)).id);
	}

	@Test
	public void searchWithoutMatchClearsResultsAndSignedOutAsksToSignIn() throws Exception {
		String name = "查无" + Long.toString(System.nanoTime(), 36);
		signUp(name);
		SearchUserActivity search = Robolectric.setupActivity(SearchUserActivity.class);
		ListView results = search(search, name);
		// 2 here is one match plus the extra item.
		await(() -> results.getAdapter().getCount() == 2);
		search(search, name + "不在");
		// Count 1 leaves only the extra item, so a search with no match clears the earlier result
		// instead of keeping it.
		await(() -> results.getAdapter().getCount() == 1);
		assertEquals("没有更多了", ((TextView) search.findViewById(R.id.xlistview_footer_hint_textview)).getText().toString());

		signedOut();
		search(search, name);
		// A signed-out search is answered by a toast, and the list keeps its previous count of 1.
		await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, results.getAdapter().getCount());
	}

	@Test
	public void menuAboutShowsVersionName() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		openMenu(main).getContentView().findViewById(R.id.menuAbout).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(main, AboutActivity.class)).setup().get();
		TextView version = (TextView) about.findViewById(R.id.aboutVersion);
		// The version line is the app name followed by " 1.0".
		assertEquals(about.getString(R.string.app_name) + " 1.0", version.getText().toString());

		PopupWindow menu = openMenu(main);
		// Tapping the menu button while the popup is showing closes it instead of opening another.
		main.findViewById(R.id.btnMainMenu).performClick();
		assertFalse(menu.isShowing());
	}

	/**
	 * Opens the main menu and returns the popup from the application shadow, failing if it is not
	 * showing.
	 */
	private static PopupWindow openMenu(MainActivity main) {
		main.findViewById(R.id.btnMainMenu).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		return menu;
	}

	/** Types the keyword and taps the search button; returns the result list. */
	private static ListView search(SearchUserActivity search, String keyword) {
		((EditText) search.findViewById(R.id.tvUserSearchInput)).setText(keyword);
		search.findViewById(R.id.btnSearchUser).performClick();
		return (ListView) search.findViewById(R.id.lvUserSearchResult);
	}

	/**
	 * Fails unless the next Intent started from the given activity targets the given screen class.
	 */
	private static Intent started(Activity from, Class<?> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
