package cyrimex;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cyrimex.core.service.MainApplication;
import cyrimex.support.user.callback.SignupCallback;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.service.UserService;
import cyrimex.stub.ApiServer;

/**
 * Runs the app under Robolectric against the API stand-in, started once in this process; each test
 * is a fresh install with nobody signed in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static ApiServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = ApiServer.start(0);
			System.setProperty("cyrimex.api", server.url());
		}
	}

	@Before
	public void signedOut() {
		MainApplication.setAccount(null);
	}

	/** Lets background work talk to the stand-in and runs what it posts, until the condition holds. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Signs up a new account with this name through the app; it becomes the signed-in and stored one. */
	protected static Account signUp(String name) throws Exception {
		MainApplication.setAccount(null);
		UserService.signup(UUID.randomUUID() + "@example.com", "123456", name, new SignupCallback() {
			public void onSuccessed(Account user) {
			}

			public void onIllegalName() {
			}

			public void onConflicted() {
			}

			public void onFailure() {
			}
		});
		await(() -> MainApplication.getAccount() != null);
		return MainApplication.getAccount();
	}
}
