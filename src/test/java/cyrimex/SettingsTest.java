/*
 * Exercises the settings, profile-edit and account-edit screens with Robolectric: each test signs
 * a user up, opens a screen, types into fields, taps a back control that saves, then checks both
 * MainApplication's current account and a fresh signIn against the stub server. The avatar tests
 * play the camera, gallery and crop apps themselves: they take the Intent the screen started for a
 * result, put a fixture PNG where the screen asked for it, and deliver RESULT_OK through the
 * shadow. Saving and uploading run asynchronously, so results are awaited by polling until the
 * finishing flag or the avatar URL changes.
 */
package cyrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import cn.cyrimex.R;
import cyrimex.activity.AccountUpdateActivity;
import cyrimex.activity.ProfileActivity;
import cyrimex.activity.ProfileUpdateActivity;
import cyrimex.activity.SettingActivity;
import cyrimex.activity.SigninActivity;
import cyrimex.core.constant.RequestCode;
import cyrimex.core.service.MainApplication;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.service.UserService;
import cyrimex.util.Helper;

public class SettingsTest extends AppTest {

	@Test
	public void settingsOpenUpdateScreensAndLogoutSendsProfileToSignin() throws Exception {
		Account me = signUp("设置测试");
		// The controller is kept so the profile screen can be paused and resumed after logout.
		ActivityController<ProfileActivity> home = Robolectric.buildActivity(ProfileActivity.class).setup();
		home.get().findViewById(R.id.tvProfileTopRightBtn).performClick();
		// The top-right button of the profile screen opens settings; that screen is built from the
		// Intent it started.
		SettingActivity settings = Robolectric
				.buildActivity(SettingActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.btnSettingProfile).performClick();
		assertEquals(ProfileUpdateActivity.class.getName(), nextScreen(settings));
		settings.findViewById(R.id.btnSettingAccount).performClick();
		assertEquals(AccountUpdateActivity.class.getName(), nextScreen(settings));

		settings.findViewById(R.id.btnSettingLogout).performClick();
		// Logout finishes settings, clears both the current and the stored account, and keeps the
		// id as the recent account id.
		assertTrue(settings.isFinishing());
		assertNull(MainApplication.getAccount());
		assertNull(UserService.getAccount());
		assertEquals(me.id, UserService.getRencentAccountId());
		// On resume with no account, the profile screen starts SigninActivity and finishes itself.
		home.pause().resume();
		assertEquals(SigninActivity.class.getName(), nextScreen(home.get()));
		assertTrue(home.get().isFinishing());
	}

	@Test
	public void profileUpdateSavesNewNicknameOnBack() throws Exception {
		Account me = signUp("旧昵称");
		ProfileUpdateActivity edit = Robolectric.setupActivity(ProfileUpdateActivity.class);
		assertEquals("旧昵称", text(edit, R.id.tvProfileUpdateUserName));
		type(edit, R.id.tvProfileUpdateUserName, "新昵称");
		edit.findViewById(R.id.btnBack).performClick();
		// Saving goes through the server, so the test waits for the screen to finish.
		await(edit::isFinishing);
		assertEquals("新昵称", MainApplication.getAccount().name);
		// A fresh signIn returns the new name, so the change reached the server and not only the
		// local account.
		assertEquals("新昵称", signIn(String.valueOf(me.id), me.passwd).name);
	}

	@Test
	public void profileUpdateTipsIllegalNicknameAndClosesWhenUnchanged() throws Exception {
		signUp("原名");
		ProfileUpdateActivity edit = Robolectric.setupActivity(ProfileUpdateActivity.class);
		type(edit, R.id.tvProfileUpdateUserName, "admin小喵");
		edit.findViewById(R.id.btnBack).performClick();
		// A rejected nickname shows a toast, keeps the screen open and leaves the account's name
		// unchanged.
		await(() -> edit.getString(R.string.tips_illegal_nickname).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
		assertEquals("原名", MainApplication.getAccount().name);

		// With the original name typed back, the back label closes the screen at once, asserted
		// without any await.
		type(edit, R.id.tvProfileUpdateUserName, "原名");
		edit.findViewById(R.id.btnBackLable).performClick();
		assertTrue(edit.isFinishing());
	}

	@Test
	public void galleryPhotoIsUploadedAndBecomesAvatar() throws Exception {
		Account me = signUp("换头像");
		String old = me.avatar;
		ProfileUpdateActivity edit = Robolectric.setupActivity(ProfileUpdateActivity.class);
		IntentForResult pick = tapAvatarButton(edit, R.id.btnPickPhoto);
		assertEquals(RequestCode.PICK_PHOTO, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// answerWithImage writes to the Intent's EXTRA_OUTPUT, so the pick Intent must carry that
		// extra.
		answerWithImage(edit, pick);
		assertAvatarUploaded(me, old);
	}

	@Test
	public void cameraPhotoIsCroppedUploadedAndBecomesAvatar() throws Exception {
		Account me = signUp("拍头像");
		String old = me.avatar;
		ProfileUpdateActivity edit = Robolectric.setupActivity(ProfileUpdateActivity.class);
		IntentForResult camera = tapAvatarButton(edit, R.id.btnTakePhoto);
		assertEquals(RequestCode.TAKE_PHOTO, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		answerWithImage(edit, camera);
		// After the camera answers, the screen starts a crop for a result whose data Uri is the
		// camera's output.
		IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(RequestCode.CROP_PHOTO, crop.requestCode);
		assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
		// The crop is answered the same way, and only then is the upload expected.
		answerWithImage(edit, crop);
		assertAvatarUploaded(me, old);
	}

	@Test
	public void galleryReturningOnlyTheImageUriUploadsThatImage() throws Exception {
		Account me = signUp("图库头像");
		String old = me.avatar;
		ProfileUpdateActivity edit = Robolectric.setupActivity(ProfileUpdateActivity.class);
		IntentForResult pick = tapAvatarButton(edit, R.id.btnPickPhoto);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		File image = new File("stubs/data/files/wall1.png");
		// The gallery returns only a content Uri with nothing written at an output file, so the
		// resolver shadow is made to serve the fixture for that Uri.
		shadowOf(edit.getContentResolver()).registerInputStream(picked, new FileInputStream(image));
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertAvatarUploaded(me, old);
		// Downloading the uploaded avatar and comparing its width x height with the fixture's
		// shows that the picked image, read through the Uri, is what was uploaded.
		BufferedImage chosen = ImageIO.read(image), uploaded = ImageIO.read(new URL(MainApplication.getAccount().avatar));
		assertEquals(chosen.getWidth() + "x" + chosen.getHeight(), uploaded.getWidth() + "x" + uploaded.getHeight());
	}

	/**
	 * Opens the avatar popup, taps the given button in it and returns the activity-for-result it
	 * started.
	 */
	private static IntentForResult tapAvatarButton(ProfileUpdateActivity edit, int button) {
		edit.findViewById(R.id.btnProfileUpdateAvatar).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(button).performClick();
		return shadowOf(edit).getNextStartedActivityForResult();
	}

	/** Plays the camera, gallery or crop app: writes an image to the intent's output, answers OK. */
	private static void answerWithImage(ProfileUpdateActivity edit, IntentForResult started) throws Exception {
		// out.getPath is used as a local file path, so the output Uri must be a file Uri; the
		// result is sent with a null data Intent.
		Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(new File("stubs/data/files/wall1.png").toPath(), new File(out.getPath()).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, null);
	}

	/**
	 * Waits until the avatar differs from old, then checks it is served under the stub server's
	 * /files/u/ path and that a fresh signIn returns the same URL.
	 */
	private void assertAvatarUploaded(Account me, String old) throws Exception {
		await(() -> !old.equals(MainApplication.getAccount().avatar));
		String avatar = MainApplication.getAccount().avatar;
		assertTrue(avatar.startsWith(server.url() + "/files/u/"));
		assertEquals(avatar, signIn(String.valueOf(me.id), me.passwd).avatar);
	}

	@Test
	public void accountUpdateSetsEmailAndPasswordForNextSignin() throws Exception {
		Account me = signUp(null);
		AccountUpdateActivity edit = Robolectric.setupActivity(AccountUpdateActivity.class);
		// The email field must be editable for this account.
		assertTrue(edit.findViewById(R.id.tvAccountUpdateUserEmail).isEnabled());
		String email = "bind" + System.nanoTime() + "@example.com";
		type(edit, R.id.tvAccountUpdateUserEmail, email);
		type(edit, R.id.tvAccountUpdateUserPasswd, "secret9");
		edit.findViewById(R.id.btnBack).performClick();
		await(edit::isFinishing);
		// The stored password is the MD5 of what was typed, and signIn by the new email with that
		// hash reaches the same user id.
		assertEquals(Helper.MD5("secret9"), UserService.getAccount().passwd);
		assertEquals(me.id, signIn(email, Helper.MD5("secret9")).id);
		assertEquals(email, MainApplication.getAccount().email);
	}

	@Test
	public void accountUpdateTipsMalformedAndTakenEmail() throws Exception {
		Account taken = signUp("占用者");
		signUp(null);
		AccountUpdateActivity edit = Robolectric.setupActivity(AccountUpdateActivity.class);
		type(edit, R.id.tvAccountUpdateUserEmail, "not-an-email");
		edit.findViewById(R.id.btnBack).performClick();
		// A malformed email is caught before any request, so the toast is checked without await.
		assertEquals(edit.getString(R.string.tips_wrong_email_format), ShadowToast.getTextOfLatestToast());

		type(edit, R.id.tvAccountUpdateUserEmail, taken.email);
		edit.findViewById(R.id.btnBack).performClick();
		// A taken email is refused by the server: a toast, the screen stays open and the account's
		// email is unchanged.
		await(() -> edit.getString(R.string.tips_email_conflicated).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
		assertNotEquals(taken.email, MainApplication.getAccount().email);
	}

	/**
	 * Takes the next queued Intent off the shadow, so each click's launch can be read once.
	 */
	private static String nextScreen(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}
}
