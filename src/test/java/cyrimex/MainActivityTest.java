package cyrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.cyrimex.R;
import cyrimex.activity.MainActivity;
import cyrimex.core.service.MainApplication;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.service.UserService;

public class MainActivityTest extends AppTest {

	@Test
	public void firstLaunchSignsUpThenNextLaunchSignsIn() throws Exception {
		final MainActivity first = Robolectric.setupActivity(MainActivity.class);
		await(() -> MainApplication.getAccount() != null
				&& MainApplication.getAccount().name.equals(text(first, R.id.tvAccountName)));
		Account signedUp = MainApplication.getAccount();
		assertEquals(signedUp.id, UserService.getAccount().id);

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
		assertEquals(2, pager.getCurrentItem());
		assertEquals(active, ((TextView) main.findViewById(R.id.homeNavFriends)).getCurrentTextColor());

		pager.setCurrentItem(1);
		assertEquals(active, ((TextView) main.findViewById(R.id.homeNavFeeds)).getCurrentTextColor());
		assertEquals(normal, ((TextView) main.findViewById(R.id.homeNavFriends)).getCurrentTextColor());

		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.tips_exits_when_click_again), ShadowToast.getTextOfLatestToast());
	}
}
