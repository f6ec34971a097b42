/*
 * Lets the signed-in user change nickname and avatar. The avatar button opens a bottom popup
 * offering camera or gallery; the camera writes take_photo_result.jpg, which onActivityResult
 * rotates and sends to the system crop activity, and crop or gallery results land in
 * crop_photo_result.jpg, which is previewed and uploaded through UserService.updateAvatar. The
 * nickname is saved only when leaving through back: an empty or unchanged name just finishes,
 * otherwise UserService.update runs and updateCallback finishes the activity on success or shows a
 * toast for the failure.
 */
package cyrimex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyrimex.R;

import java.io.File;
import java.io.FileNotFoundException;

import cyrimex.core.callback.RequestCallback;
import cyrimex.core.constant.RequestCode;
import cyrimex.core.service.ImageLoader;
import cyrimex.core.service.MainApplication;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.exception.IllegalNameException;
import cyrimex.support.user.exception.UserConflictedException;
import cyrimex.support.user.service.UserService;
import cyrimex.util.Helper;
import cyrimex.util.ImageUtil;
import cyrimex.util.Logger;
import cyrimex.util.StringUtil;

public class ProfileUpdateActivity extends Activity implements View.OnClickListener {
	private ImageView ivProfileUpdateUserAvatar;
	private EditText tvProfileUpdateUserName;

	private Handler handler = new Handler();
	
	/**
	 * Posts to handler because the response may come on another thread; on failure the activity
	 * stays open so the name can be edited and sent again.
	 */
	private RequestCallback<Object> updateCallback = new RequestCallback<Object>() {
		public void onResponse(Object tag, final boolean success, final Exception e) {
			handler.post(new Runnable() {
				public void run() {
					if (!success) {
						// IllegalNameException means the nickname was rejected,
						// UserConflictedException gets the conflict toast, and any other exception
						// gets the generic one.
						if(e instanceof IllegalNameException){
							Toast.makeText(ProfileUpdateActivity.this, R.string.tips_illegal_nickname, Toast.LENGTH_SHORT).show();
						}else if (e instanceof UserConflictedException) {
							Toast.makeText(ProfileUpdateActivity.this, R.string.tips_email_conflicated, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ProfileUpdateActivity.this, R.string.tips_exception, Toast.LENGTH_SHORT).show();
						}
					}else{
						ProfileUpdateActivity.this.finish();
					}
				}
			});
		}

		public void unauthorized(Object tag) {
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(ProfileUpdateActivity.this, R.string.tips_loginfirst, Toast.LENGTH_SHORT).show();
				}
			});
		}
	};
	
	/**
	 * Reports only failures; on success nothing changes because the preview was already reloaded
	 * before the upload started.
	 */
	private RequestCallback<Object> changeAvatarCallback = new RequestCallback<Object>() {
		public void onResponse(Object tag, final boolean success, final Exception e) {
			if (!success) {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(ProfileUpdateActivity.this, R.string.tips_exception, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		public void unauthorized(Object tag) {
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(ProfileUpdateActivity.this, R.string.tips_loginfirst, Toast.LENGTH_SHORT).show();
				}
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_update);
		
		Account account = MainApplication.getAccount();
		ImageLoader imageLoader = ImageLoader.getInstance();

		ivProfileUpdateUserAvatar = (ImageView) findViewById(R.id.ivProfileUpdateUserAvatar);
		// Shows the current avatar until a new one is picked.
		imageLoader.loadImage(account.avatar, ivProfileUpdateUserAvatar);

		tvProfileUpdateUserName = (EditText) findViewById(R.id.tvProfileUpdateUserName);
		tvProfileUpdateUserName.setText(account.name);

		View btnProfileUpdateAvatar = findViewById(R.id.btnProfileUpdateAvatar);
		btnProfileUpdateAvatar.setOnClickListener(this);
		
		ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		TextView btnBackLable = (TextView) findViewById(R.id.btnBackLable);
		btnBackLable.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled camera, crop or picker results are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// TAKE_PHOTO, CROP_PHOTO and PICK_PHOTO must match the request codes used in onClick and
			// in the crop intent below.
			case RequestCode.TAKE_PHOTO: // 拍照返回，再裁剪
				// Same file the btnTakePhoto case passed as EXTRA_OUTPUT, so the camera wrote its
				// photo here.
				File photoFile = new File(ImageUtil.getImageDir(this), "take_photo_result.jpg");
				// Rotates in place, source and target being the same file, before cropping so the
				// crop sees an upright image.
				ImageUtil.rotateIfNeed(photoFile, photoFile);
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(photoFile), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// The camera path crops to 120x120, while the gallery request asks for 256x256.
				intent.putExtra("outputX", 120);
				intent.putExtra("outputY", 120);
				intent.putExtra("scale", true);
				intent.putExtra("outputFormat", "JPEG");
				// Crop output goes to the same file the CROP_PHOTO/PICK_PHOTO branch reads. Renaming one
				// side breaks the upload.
				intent.putExtra("output", Uri.fromFile(new File(ImageUtil.getImageDir(this), "crop_photo_result.jpg")));
				// return-data false makes the crop write to the output file instead of returning a
				// bitmap in the result.
				intent.putExtra("return-data", false);
				startActivityForResult(intent, RequestCode.CROP_PHOTO);
				break;
				
			case RequestCode.CROP_PHOTO: // 裁剪返回
			case RequestCode.PICK_PHOTO: // 相册选图返回
				File avatar = new File(ImageUtil.getImageDir(this), "crop_photo_result.jpg");
				// A gallery that ignores the crop extras returns only the picked image's Uri, so
				// that image is copied to the crop file.
				Uri picked = data == null ? null : data.getData();
				if (requestCode == RequestCode.PICK_PHOTO && picked != null && !picked.equals(Uri.fromFile(avatar))) {
					try {
						Helper.copy(getContentResolver().openInputStream(picked), avatar);
					} catch (FileNotFoundException e) {
						Logger.error(e.getMessage(), e);
					}
				}
				ImageLoader imageLoader = ImageLoader.getInstance();
				// The path is the same for every new avatar, so the preview is refreshed with
				// reloadImage.
				imageLoader.reloadImage(avatar.getAbsolutePath(), ivProfileUpdateUserAvatar);
				
				// The upload result goes to changeAvatarCallback, which only reports failures.
				UserService.updateAvatar(avatar, changeAvatarCallback);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Built on the first avatar click and reused on later ones.
	 */
	private PopupWindow pickImagePopupWindow = null;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
		case R.id.btnBackLable:
			// The typed text is compared with the trimmed account name: an account name of "Tom "
			// and typed "Tom" count as unchanged, so the activity just finishes.
			String etUserName = tvProfileUpdateUserName.getText().toString();
			Account account = MainApplication.getAccount();
			if(StringUtil.isEmpty(etUserName) || etUserName.equals(account.name.trim())) {
				etUserName = null;
			} 
			if(StringUtil.isEmpty(etUserName)) {
				finish();
				return ;
			} 
				
			// Only the name is sent; finish happens in updateCallback after the server accepts it,
			// so back does not close the page while the request is pending.
			UserService.update(etUserName, null, null, updateCallback);
			break;
		case R.id.btnProfileUpdateAvatar:
			if (pickImagePopupWindow == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View popupWindowView = inflater.inflate(R.layout.layout_pickphoto, null);
				Button btnTakePhoto = (Button) popupWindowView.findViewById(R.id.btnTakePhoto);
				Button btnPickPhoto = (Button) popupWindowView.findViewById(R.id.btnPickPhoto);
				Button btnCancelPickImage = (Button) popupWindowView.findViewById(R.id.btnCancelPickImage);
				
				btnTakePhoto.setOnClickListener(this);
				btnPickPhoto.setOnClickListener(this);
				btnCancelPickImage.setOnClickListener(this);
				
				 // Created focusable and full screen, so it takes touches and key events while
				 // shown.
				 pickImagePopupWindow = new PopupWindow(popupWindowView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
				 pickImagePopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
				 pickImagePopupWindow.setAnimationStyle(R.style.AnimBottom);
			}

			pickImagePopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.btnTakePhoto:
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageUtil.getImageDir(this), "take_photo_result.jpg")));
			startActivityForResult(intent, RequestCode.TAKE_PHOTO);
			// The popup is closed after the camera is launched, so it is gone when the user
			// returns.
			pickImagePopupWindow.dismiss();
			break;
		case R.id.btnPickPhoto:
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			// Crop extras are asked of the gallery too; the PICK_PHOTO branch copies the picked
			// image when they are ignored.
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 256);
			intent.putExtra("outputY", 256);
			intent.putExtra("scale", true);
			intent.putExtra("outputFormat", "JPEG");
			intent.putExtra("output", Uri.fromFile(new File(ImageUtil.getImageDir(this), "crop_photo_result.jpg")));
			intent.putExtra("return-data", false);
			startActivityForResult(intent, RequestCode.PICK_PHOTO);
			pickImagePopupWindow.dismiss();
			break;
		case R.id.btnCancelPickImage:
			// The null check covers a cancel click before the popup was ever built.
			if (pickImagePopupWindow != null) {
				pickImagePopupWindow.dismiss();
			}
			break;
		default:
			break;
		}
	}
}
