package cyrimex;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cyrimex.core.service.MainApplication;
import cyrimex.stub.ApiServer;
import cyrimex.support.user.callback.SigninCallback;
import cyrimex.support.user.callback.SignupCallback;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.service.UserService;

/**
 * Runs the app under Robolectric against the API stand-in, started once in this process; each test
 * is a fresh install with nobody signed in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static ApiServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Static and checked for null, so every test class in this process shares one server; port
		// 0 lets it take a free port.
		if (server == null) {
			server = ApiServer.start(0);
			// Set before any test body runs.
			System.setProperty("cyrimex.api", server.url());
		}
	}

	@Before
	public void signedOut() {
		// Each test starts signed out, whatever the previous test left.
		MainApplication.setAccount(null);
	}

	/** Lets background work talk to the stand-in and runs what it posts, until the condition holds. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// A 10-second deadline for the condition to hold.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Main-looper work is run before each check, so callbacks posted from background
			// threads have been delivered.
			ShadowLooper.idleMainLooper();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// The sleep gives background threads time to progress between checks.
			Thread.sleep(20);
		}
	}

	/** Runs steps while every connection fails, as with no network; the stand-in keeps its data. */
	protected static void offline(Steps steps) throws Exception {
		ProxySelector online = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			steps.run();
		} finally {
			// Restored in finally, so a failing step cannot leave later tests offline.
			ProxySelector.setDefault(online);
		}
	}

	protected interface Steps {
		void run() throws Exception;
	}

	/**
	 * Signs a new user up through UserService and waits till it is signed in: with a name, by an
	 * unused email and password 123456; with null, by the app's quick signup.
	 */
	protected static Account signUp(String name) throws Exception {
		Done done = new Done();
		if (name == null) {
			UserService.autoSignup(done);
		} else {
			// nanoTime keeps each email unused across calls.
			UserService.signup("u" + System.nanoTime() + "@example.com", "123456", name, done);
		}
		// Done is set on any outcome, so a failed signup returns whichever account is current.
		await(() -> done.done);
		return MainApplication.getAccount();
	}

	/** Signs in through UserService; the account, or null when the server refused. */
	protected static Account signIn(String account, String md5Passwd) throws Exception {
		// Cleared first, so a refused sign-in returns null rather than the previous account.
		MainApplication.setAccount(null);
		Done done = new Done();
		UserService.signin(account, md5Passwd, done);
		await(() -> done.done);
		return MainApplication.getAccount();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	private static class Done implements SigninCallback, SignupCallback {
		/**
		 * Volatile because callbacks may set it on a thread other than the one waiting in await.
		 */
		volatile boolean done;

		public void onSuccessed(Account user) {
			done = true;
		}

		public void onAccountNotFouned() {
			done = true;
		}

		public void onPasswordNotMatch() {
			done = true;
		}

		public void onIllegalName() {
			done = true;
		}

		public void onConflicted() {
			done = true;
		}

		public void onFailure() {
			done = true;
		}
	}
}
