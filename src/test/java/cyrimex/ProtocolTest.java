/*
 * Checks that requests keep unusual text intact, that calls needing a user report unauthorized
 * while signed out, and that logout ends the session while sign-in starts a new one. It uses
 * ServicesTest's callback helpers Got, Sent and Signed, whose done, success, unauthorized and data
 * fields the tests read.
 */
package cyrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import cyrimex.ServicesTest.Got;
import cyrimex.ServicesTest.Sent;
import cyrimex.ServicesTest.Signed;
import cyrimex.support.share.dto.SharedApp;
import cyrimex.support.share.service.ShareService;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.dto.UserProfile;
import cyrimex.support.user.service.UserService;

/** The request protocol and the session that every service call rests on. */
public class ProtocolTest extends AppTest {

	@Test
	public void signedRequestsCarryChineseSpacesAndSymbols() throws Exception {
		signUp(null);
		Sent<Object> rename = new Sent<>();
		// The name mixes Chinese, spaces, & and =, all of which must pass through the request
		// unchanged.
		String name = "大锤 & 小喵=好友";
		UserService.update(name, null, null, rename);
		await(() -> rename.done);
		assertTrue(rename.success);

		Got<String, List<UserProfile>> found = new Got<>();
		// The search term is a middle part of the name. Exactly one user comes back, and that
		// user's full name is unchanged.
		UserService.search("锤 & 小", 0, 10, found);
		await(() -> found.done());
		assertEquals(1, found.data.size());
		assertEquals(name, found.data.get(0).name);
	}

	@Test
	public void signedOutCallsThatNeedAUserGetUnauthorized() throws Exception {
		Sent<Object> update = new Sent<>();
		UserService.update("小明", null, null, update);
		// This is asserted without waiting, so update reports unauthorized before it returns.
		assertTrue(update.unauthorized);

		Got<Object, List<SharedApp>> apps = new Got<>();
		ShareService.listSharedApp(null, 0, 10, apps);
		Got<Integer, List<UserProfile>> friends = new Got<>();
		UserService.listRelationship(1, 0, 10, friends);
		Sent<String> share = new Sent<>();
		ShareService.shareApp("com.example.go", share);
		// These three calls make a round trip, so all of them are awaited before the checks.
		await(() -> apps.done() && friends.done() && share.done);
		assertTrue(apps.unauthorized);
		assertTrue(friends.unauthorized);
		assertTrue(share.unauthorized);
	}

	@Test
	public void sessionCookieGoesOnlyWhileSignedInAndSigninSyncsSharedApps() throws Exception {
		Account me = signUp(null);
		Sent<String> share = new Sent<>();
		ShareService.shareApp("com.example.go", share);
		await(() -> share.done);
		assertTrue(share.success);

		// After logout, the same list call that just worked must be refused.
		UserService.logout();
		Got<Object, List<SharedApp>> out = new Got<>();
		ShareService.listSharedApp(null, 0, 10, out);
		await(() -> out.done());
		assertTrue(out.unauthorized);

		Signed in = new Signed();
		// Signs in with the id as text and the stored password. The new session id must differ
		// from the one given at sign-up.
		UserService.signin(String.valueOf(me.id), me.passwd, in);
		await(() -> in.user != null);
		assertNotNull(in.user.sid);
		assertNotEquals(me.sid, in.user.sid);
		Got<Object, List<SharedApp>> back = new Got<>();
		ShareService.listSharedApp(null, 0, 10, back);
		await(() -> back.done());
		assertEquals(1, back.data.size());
		assertEquals(203, back.data.get(0).getAppId());
		Set<String> local = new HashSet<>();
		// The local set of shared packages is polled until the package shared before logout shows
		// up.
		await(() -> {
			ShareService.getSharedApps(local);
			return local.contains("com.example.go");
		});
	}
}
