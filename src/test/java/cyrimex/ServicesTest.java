/*
 * Calls the service layer directly, with no activity, against the stub ApiServer, and checks the
 * local state the services keep: MainApplication's current account, the stored account that
 * UserService.getAccount reads, the locally shared app set and PhoneHelper's device id. Every
 * server reply comes back through a callback, so the nested recorders Got, Sent and Signed keep
 * what arrived in volatile fields and tests poll them with await before asserting. Tests that
 * change the server's answers with refuse, or that change Build.SERIAL, undo the change in a
 * finally block so later tests start from the defaults.
 */
package cyrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import cyrimex.core.callback.FetchCallback;
import cyrimex.core.callback.RequestCallback;
import cyrimex.core.constant.Constants;
import cyrimex.core.service.MainApplication;
import cyrimex.stub.ApiServer;
import cyrimex.support.app.dto.App;
import cyrimex.support.app.service.AppService;
import cyrimex.support.recommend.dto.RecommendGeek;
import cyrimex.support.recommend.dto.RecommendNovelty;
import cyrimex.support.recommend.dto.RecommendShared;
import cyrimex.support.recommend.service.RecommendService;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.support.share.service.ShareService;
import cyrimex.support.user.callback.SigninCallback;
import cyrimex.support.user.callback.SignupCallback;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.dto.UserProfile;
import cyrimex.support.user.exception.IllegalNameException;
import cyrimex.support.user.service.UserService;
import cyrimex.util.PhoneHelper;

/** Service calls no screen makes yet, and the local rules and store the services rest on. */
public class ServicesTest extends AppTest {

	/** Keeps what a fetch hands back. */
	static class Got<X, T> implements FetchCallback<X, T> {
		/**
		 * Volatile so that a write made on the callback thread is seen by the test thread polling
		 * these fields.
		 */
		volatile T data;
		volatile boolean received, unauthorized;
		volatile Exception error;

		public void onReceive(X who, T data) {
			this.data = data;
			received = true;
		}

		public void unauthorized(X who) {
			unauthorized = true;
		}

		public void onException(X who, Exception e) {
			error = e;
		}

		boolean done() {
			return received || unauthorized || error != null;
		}
	}

	/** Keeps what a request hands back. */
	static class Sent<T> implements RequestCallback<T> {
		/**
		 * done is set by both callbacks, so awaiting it ends on success, on failure and on
		 * unauthorized alike.
		 */
		volatile boolean done, success, unauthorized;
		volatile Exception error;

		public void onResponse(T who, boolean success, Exception e) {
			this.success = success;
			error = e;
			done = true;
		}

		public void unauthorized(T who) {
			unauthorized = true;
			done = true;
		}
	}

	/** Keeps the outcome of a sign-in or sign-up. */
	static class Signed implements SigninCallback, SignupCallback {
		/**
		 * user stays null until a success arrives; failure holds a short tag naming the failure
		 * callback that fired, so tests compare a single string.
		 */
		volatile Account user;
		volatile String failure;

		public void onSuccessed(Account user) {
			this.user = user;
		}

		public void onAccountNotFouned() {
			failure = "not found";
		}

		public void onPasswordNotMatch() {
			failure = "password";
		}

		public void onIllegalName() {
			failure = "illegal name";
		}

		public void onConflicted() {
			failure = "conflict";
		}

		public void onFailure() {
			failure = "failure";
		}
	}

	@Test
	public void recommendsNoveltyAndOneSharedWallpaperComeFromServer() throws Exception {
		Got<Object, List<App>> apps = new Got<>();
		AppService.getRecommends("com.example.camera", 3, apps);
		Got<Integer, RecommendNovelty> novelty = new Got<>();
		RecommendService.getNovelty(3, novelty);
		Got<Object, List<SharedWallpaper>> walls = new Got<>();
		ShareService.listSharedWallpaper(10002L, 0, 10, walls);
		// The three requests are issued at once and awaited together.
		await(() -> apps.received && novelty.received && walls.received);
		List<String> names = new ArrayList<>();
		for (App app : apps.data) {
			names.add(app.getName());
		}
		// The server returns exactly these three apps, in this order.
		assertEquals(Arrays.asList("方块消消", "随手记事", "围棋"), names);
		assertEquals(3, novelty.data.type);
		assertEquals(Arrays.asList("备份通讯录", "清理手机存储", "如何省电"), novelty.data.content);

		SharedWallpaper first = walls.data.get(0);
		Got<Object, SharedWallpaper> one = new Got<>(), notHis = new Got<>();
		// The same wallpaper id is asked for under its sharer and under another user id.
		ShareService.getSharedWallpaper(10002L, first.id, one);
		ShareService.getSharedWallpaper(10001L, first.id, notHis);
		await(() -> one.received && notHis.received);
		assertEquals(first.id, one.data.id);
		assertEquals(first.md5, one.data.md5);
		assertEquals(first.original, one.data.original);
		// The lookup under the wrong user still reaches onReceive, but with null data.
		assertNull(notHis.data);
	}

	@Test
	public void ssoSignsInOneUserPerAidAndFailsWithoutToken() throws Exception {
		// The aid is unique per run, so the first sso must create a new user.
		String aid = "qq" + System.nanoTime();
		Signed first = new Signed();
		UserService.sso(MainApplication.getContext(), Constants.OAUTH_TYPE_QQ, aid, "token-1", first);
		await(() -> first.user != null);
		// assertSame: sso installs the very Account object it hands back as MainApplication's
		// current account.
		assertSame(first.user, MainApplication.getAccount());
		assertEquals(first.user.id, UserService.getAccount().id);
		// A user made by sso gets a default name of "用户" followed by its id.
		assertEquals("用户" + first.user.id, first.user.name);

		// Logging out first makes the second sso find the existing user by aid instead of reusing
		// the signed-in session.
		UserService.logout();
		Signed again = new Signed(), noToken = new Signed();
		UserService.sso(MainApplication.getContext(), Constants.OAUTH_TYPE_QQ, aid, "token-2", again);
		// An empty token fails even for an aid that is not yet known.
		UserService.sso(MainApplication.getContext(), Constants.OAUTH_TYPE_QQ, aid + "x", "", noToken);
		await(() -> again.user != null && noToken.failure != null);
		// The same aid maps to the same user even though the token changed.
		assertEquals(first.user.id, again.user.id);
		assertEquals("failure", noToken.failure);
		assertSame(again.user, MainApplication.getAccount());
	}

	@Test
	public void removeSharedAppRemovesOnlyTheRowAddSharedAppStored() throws Exception {
		Account me = signUp(null);
		ShareService.addSharedApp("com.example.go");
		ShareService.addSharedApp(Arrays.asList("com.example.notes", "com.example.go"));
		// Clearing the account and signing up again makes the calls below run as a second user.
		MainApplication.setAccount(null);
		signUp(null);
		ShareService.addSharedApp("com.example.notes");
		// The second user adds and then removes notes; his set ends empty while the first user's
		// notes row is untouched.
		ShareService.removeSharedApp("com.example.notes");
		Set<String> his = new HashSet<>();
		ShareService.getSharedApps(his);
		assertTrue(his.isEmpty());

		MainApplication.setAccount(me);
		// go was added twice, once alone and once in the list, yet one removal clears it, while
		// notes stays for this user.
		ShareService.removeSharedApp("com.example.go");
		Set<String> mine = new HashSet<>();
		ShareService.getSharedApps(mine);
		assertEquals(Collections.singleton("com.example.notes"), mine);
	}

	@Test
	public void illegalNamesAreRejectedBeforeAnyServerCall() throws Exception {
		String email = "t4-" + System.nanoTime() + "@example.com";
		// Each name either contains a word the rules reject, is a padded mixed-case form of one,
		// or is 26 characters long.
		for (String name : new String[] { "我是掌小蜜", " Admin喵 ", "管理员", "一二三四五六七八九十一二三四五六七八九十一二三四五六" }) {
			Signed s = new Signed();
			UserService.signup(email, "123456", name, s);
			// No await: failure is already set when signup returns, so the check runs before any
			// request is sent; the name is the assertion message so the failing case is shown.
			assertEquals(name, "illegal name", s.failure);
		}
		Signed ok = new Signed();
		// Surrounding spaces are trimmed, so the stored name is "小明".
		UserService.signup(email, "123456", "  小明 ", ok);
		await(() -> ok.user != null);
		assertEquals("小明", ok.user.name);

		Sent<Object> update = new Sent<>();
		UserService.update("掌小蜜粉丝", null, null, update);
		await(() -> update.done);
		assertFalse(update.success);
		// On update a rejected name comes back through the callback as an IllegalNameException,
		// not synchronously.
		assertTrue(update.error instanceof IllegalNameException);
		Got<String, List<UserProfile>> found = new Got<>();
		// Searching by the id string finds this user, whose name on the server must still be "小明".
		UserService.search(String.valueOf(ok.user.id), 0, 10, found);
		await(() -> found.received);
		for (UserProfile p : found.data) {
			if (p.id == ok.user.id) {
				assertEquals("小明", p.name);
				return;
			}
		}
		throw new AssertionError("user not found");
	}

	@Test
	public void deviceIdStaysTheSameInTheNextProcess() throws Exception {
		String serial = Build.SERIAL;
		// An empty serial makes PhoneHelper produce an id that starts with "u_" and is not built
		// from the serial.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");
		try {
			// Clearing the private static cache by reflection stands for a new process, so the
			// equal id the second time must come from somewhere kept beyond that field.
			Field cache = PhoneHelper.class.getDeclaredField("deviceIdCache");
			cache.setAccessible(true);
			cache.set(null, null);
			String id = PhoneHelper.getDeviceId();
			assertTrue(id, id.startsWith("u_"));
			cache.set(null, null);
			assertEquals(id, PhoneHelper.getDeviceId());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
		}
	}

	@Test
	public void logoutKeepsOnlyTheUserIdInTheDict() throws Exception {
		assertNull(UserService.getAccount());
		Account me = signUp(null);
		Account stored = UserService.getAccount();
		assertEquals(me.id, stored.id);
		// The stored account keeps the password as well as the id.
		assertEquals(me.passwd, stored.passwd);

		UserService.logout();
		assertNull(MainApplication.getAccount());
		assertNull(UserService.getAccount());
		// After logout only the id survives, as the recent account id.
		assertEquals(me.id, UserService.getRencentAccountId());
	}

	@Test
	public void refusedRecommendationsComeBackAsErrors() throws Exception {
		// The geeks path answers HTTP 200 with an error code and the shared path answers HTTP 500;
		// both must end in onException and neither in onReceive.
		server.refuse("/recommend/geeks", 200, ApiServer.PARAM_ERROR);
		server.refuse("/recommend/shared", 500, 0);
		try {
			Got<Integer, RecommendGeek> geeks = new Got<>();
			RecommendService.getShareGeek(geeks);
			Got<Object, RecommendShared> shared = new Got<>();
			RecommendService.getRecommendShared(shared);
			await(() -> geeks.error != null && shared.error != null);
			assertFalse(geeks.received || shared.received);
		} finally {
			// refuse with zeros is the reset both paths get, so later tests are not refused.
			server.refuse("/recommend/geeks", 0, 0);
			server.refuse("/recommend/shared", 0, 0);
		}
	}

	@Test
	public void signupWithoutNameTakesARandomOne() throws Exception {
		Signed s = new Signed();
		UserService.signup("t4-" + System.nanoTime() + "@example.com", "123456", "", s);
		// Waits for either outcome so a failure is reported instead of timing out.
		await(() -> s.user != null || s.failure != null);
		assertNull(s.failure);
		// A signup with an empty name is given a random name ending in "小喵".
		assertTrue(s.user.name, s.user.name.endsWith("小喵"));
	}
}
