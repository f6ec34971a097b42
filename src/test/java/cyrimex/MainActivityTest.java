/*
 * Covers MainActivity's account setup, tab switching, back-key tip and delivery of activity
 * results to fragments. The first test launches the screen twice and clears the in-memory account
 * between the launches. This checks that the second launch signs in to the account the first one
 * created, with the same id and a session id, instead of creating another.
 */
package cyrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import cn.cyrimex.R;
import cyrimex.activity.MainActivity;
import cyrimex.core.service.MainApplication;
import cyrimex.fragment.BaseFragment;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.service.UserService;

public class MainActivityTest extends AppTest {

	@Test
	public void firstLaunchSignsUpThenNextLaunchSignsIn() throws Exception {
		final MainActivity first = Robolectric.setupActivity(MainActivity.class);
		// Waits for both the account and the name shown in tvAccountName, since the account can be
		// set before the screen shows it.
		await(() -> MainApplication.getAccount() != null
				&& MainApplication.getAccount().name.equals(text(first, R.id.tvAccountName)));
		Account signedUp = MainApplication.getAccount();
		// The account kept by MainApplication and the one UserService gives back must have the
		// same id.
		assertEquals(signedUp.id, UserService.getAccount().id);

		// Only the in-memory account is cleared. The next launch has to sign in from what
		// UserService still holds.
		MainApplication.setAccount(null);
		final MainActivity next = Robolectric.setupActivity(MainActivity.class);
		await(() -> MainApplication.getAccount() != null
				&& signedUp.name.equals(text(next, R.id.tvAccountName)));
		assertEquals(signedUp.id, MainApplication.getAccount().id);
		assertNotNull(MainApplication.getAccount().sid);
	}

	@Test
	public void tabsSwitchPagesAndBackShowsExitTip() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ViewPager pager = (ViewPager) main.findViewById(R.id.homePager);
		int active = main.getResources().getColor(R.color.main_title_active);
		int normal = main.getResources().getColor(R.color.main_title_normal);

		main.findViewById(R.id.homeNavFriends).performClick();
		// The friends tab is page 2 of homePager, and its title takes the active colour.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(active, ((TextView) main.findViewById(R.id.homeNavFriends)).getCurrentTextColor());

		// Moving the pager directly, not by a tab click, must still move the colours: feeds (page
		// 1) turns active and friends goes back to normal.
		pager.setCurrentItem(1);
		assertEquals(active, ((TextView) main.findViewById(R.id.homeNavFeeds)).getCurrentTextColor());
		assertEquals(normal, ((TextView) main.findViewById(R.id.homeNavFriends)).getCurrentTextColor());

		// A back key-up on the main screen shows the press-again tip as a toast.
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.tips_exits_when_click_again), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resultReachesTheFragmentThatAskedAfterSwipe() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Asker asker = new Asker();
		main.getSupportFragmentManager().beginTransaction().add(asker, "asker").commit();
		main.getSupportFragmentManager().executePendingTransactions();
		// The fragment asks for a result with code 7, and then the pager moves. The result must
		// still reach asker with code 7 after the swipe.
		asker.startActivityForResult(new Intent(Intent.ACTION_PICK), 7);
		((ViewPager) main.findViewById(R.id.homePager)).setCurrentItem(1);

		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The shadow delivers the recorded request's result to the activity, which has to route it
		// on to the fragment that asked.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		assertEquals(7, asker.requestCode);
	}

	/** A fragment of the main screen that asks for a result. */
	public static class Asker extends BaseFragment {
		/**
		 * Holds the request code from the last onActivityResult, and stays 0 until a result
		 * arrives.
		 */
		int requestCode;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
		}
	}
}
