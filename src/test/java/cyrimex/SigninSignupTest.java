/*
 * Drives the sign-in and sign-up screens with Robolectric and checks two things: the text each
 * screen shows, and the account held by MainApplication and UserService. Each test builds its
 * activities directly, clicks their views and polls with the inherited await helper, because
 * sign-in and sign-up finish in the background. The other inherited helpers are signUp, signIn,
 * text and type. The first test hands the sign-in result back to the home screen itself, since the
 * activities are not linked by a running task stack.
 */
package cyrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import cn.cyrimex.R;
import cyrimex.activity.MainActivity;
import cyrimex.activity.SettingActivity;
import cyrimex.activity.SigninActivity;
import cyrimex.activity.SignupActivity;
import cyrimex.core.constant.RequestCode;
import cyrimex.core.service.MainApplication;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.service.UserService;
import cyrimex.util.Helper;

public class SigninSignupTest extends AppTest {

	@Test
	public void signedOutTitleBarSignsInAndShowsName() throws Exception {
		Account me = signUp("登录测试");
		MainApplication.setAccount(null);
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = home.get();
		// MainApplication's account was just cleared, but the home screen is still expected to
		// come up signed in as the new account. The wait covers the background work that fills the
		// account in again.
		await(() -> MainApplication.getAccount() != null && me.name.equals(text(main, R.id.tvAccountName)));
		Robolectric.setupActivity(SettingActivity.class).findViewById(R.id.btnSettingLogout).performClick();
		// The logout happens in another activity. Cycling pause and resume lets the home screen
		// refresh its title bar, which must then show the login label.
		home.pause().resume();
		assertEquals(main.getString(R.string.btn_login), text(main, R.id.tvAccountName));

		main.findViewById(R.id.tvAccountName).performClick();
		// Tapping the title while signed out must start SigninActivity for a result under
		// RequestCode.SIGNIN.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RequestCode.SIGNIN, started.requestCode);
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, started.intent).setup().get();
		// The sign-in screen comes pre-filled with the last account's id, written as a decimal
		// string.
		assertEquals(String.valueOf(me.id), text(signin, R.id.etSigninAccountInput));
		// This sign-in has to succeed, so 123456 must be the password that signUp gives its
		// accounts.
		type(signin, R.id.tvSigninAccountPasswdInput, "123456");
		signin.findViewById(R.id.tvSigninBtn).performClick();
		await(signin::isFinishing);

		// The sign-in screen's result code and intent are passed to the home screen by hand. The
		// home screen only updates its title once it receives that result.
		shadowOf(main).receiveResult(started.intent, shadowOf(signin).getResultCode(), shadowOf(signin).getResultIntent());
		assertEquals(me.name, text(main, R.id.tvAccountName));
		assertEquals(me.id, MainApplication.getAccount().id);
		// The application-wide account and UserService's account must be the same user.
		assertEquals(me.id, UserService.getAccount().id);
	}

	@Test
	public void signinTipsForUnknownAccountAndWrongPassword() throws Exception {
		signUp("提示测试");
		MainApplication.setAccount(null);
		SigninActivity signin = Robolectric.setupActivity(SigninActivity.class);
		// Only the password is typed. The incorrect_password tip shows the account field already
		// holds an existing account.
		type(signin, R.id.tvSigninAccountPasswdInput, "654321");
		signin.findViewById(R.id.tvSigninBtn).performClick();
		await(() -> signin.getString(R.string.incorrect_password).equals(text(signin, R.id.tvSigninTips)));

		// nanoTime makes the address unique, so it cannot match any account, including ones made
		// by earlier tests.
		type(signin, R.id.etSigninAccountInput, "nobody" + System.nanoTime() + "@example.com");
		signin.findViewById(R.id.tvSigninBtn).performClick();
		await(() -> signin.getString(R.string.tips_account_notfound).equals(text(signin, R.id.tvSigninTips)));
		// A failed sign-in keeps the screen open and sets no account.
		assertFalse(signin.isFinishing());
		assertNull(MainApplication.getAccount());
	}

	@Test
	public void signupFromSigninScreenCreatesAccount() throws Exception {
		SigninActivity signin = Robolectric.setupActivity(SigninActivity.class);
		// The sign-up link must close the sign-in screen and start the sign-up screen in its
		// place.
		signin.findViewById(R.id.tvSigninBtnSignup).performClick();
		assertTrue(signin.isFinishing());
		Intent next = shadowOf(signin).getNextStartedActivity();
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, next).setup().get();
		// The name field starts with a suggested nickname ending in 小喵.
		assertTrue(text(signup, R.id.etSignupNameInput).endsWith("小喵"));

		String email = "new" + System.nanoTime() + "@example.com";
		type(signup, R.id.etSignupNameInput, "新来的");
		type(signup, R.id.etSignupEmailInput, email);
		type(signup, R.id.etSignupPasswdInput, "abc123");
		signup.findViewById(R.id.tvSignupBtn).performClick();
		await(signup::isFinishing);
		Account me = MainApplication.getAccount();
		assertEquals("新来的", me.name);
		assertEquals(me.id, UserService.getAccount().id);
		// The password is checked as its Helper.MD5 hash, so signing in with the hash of abc123
		// must return the same id.
		assertEquals(me.id, signIn(email, Helper.MD5("abc123")).id);
	}

	@Test
	public void signupTipsForTakenEmailIllegalNameAndMissingPassword() throws Exception {
		Account taken = signUp("先来的");
		MainApplication.setAccount(null);
		SignupActivity signup = Robolectric.setupActivity(SignupActivity.class);
		// The name is not typed, so the suggested nickname stays. The taken email is the only
		// reason for the conflict tip.
		type(signup, R.id.etSignupEmailInput, taken.email);
		type(signup, R.id.etSignupPasswdInput, "abc123");
		signup.findViewById(R.id.tvSignupBtn).performClick();
		await(() -> signup.getString(R.string.tips_account_conflicted).equals(text(signup, R.id.tvSignupTips)));

		type(signup, R.id.etSignupEmailInput, "admin" + System.nanoTime() + "@example.com");
		// A fresh email rules out the conflict, which leaves the nickname containing 管理员 as the
		// only reason to refuse.
		type(signup, R.id.etSignupNameInput, "管理员小喵");
		signup.findViewById(R.id.tvSignupBtn).performClick();
		await(() -> signup.getString(R.string.tips_illegal_nickname).equals(text(signup, R.id.tvSignupTips)));

		type(signup, R.id.etSignupNameInput, "无密码");
		// An empty password gets the general tips_signup_failure, not a tip of its own.
		type(signup, R.id.etSignupPasswdInput, "");
		signup.findViewById(R.id.tvSignupBtn).performClick();
		await(() -> signup.getString(R.string.tips_signup_failure).equals(text(signup, R.id.tvSignupTips)));
		assertFalse(signup.isFinishing());
		assertNull(MainApplication.getAccount());
	}
}
