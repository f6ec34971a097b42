/*
 * Static user-account operations against the remote API: avatar and profile updates, relationship
 * confirmation and listing, user search, sign-in, sign-up, quick sign-up and third-party login,
 * plus local storage of the signed-in account. Each network method builds an ApiReq and submits a
 * Runnable to TaskExecutor, and the callback is invoked from inside that task. Authenticated calls
 * check for HTTP 401 before parsing the body and route it to unauthorized; sign-in, sign-up and
 * sso treat any unparsable or non-success reply as failure. Shared state is MainApplication's
 * in-memory account plus the user_id and user_passwd rows of the dict table. saveAccount writes
 * them after a successful sign-in, sign-up, sso or update, getAccount reads them back, and logout
 * removes only the password row.
 */
package cyrimex.support.user.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;

import cyrimex.core.constant.ResponseCode;
import cyrimex.core.constant.Url;
import cyrimex.core.callback.FetchCallback;
import cyrimex.core.callback.RequestCallback;
import cyrimex.core.constant.Constants;
import cyrimex.core.exception.UnauthorizedException;
import cyrimex.core.service.DBService;
import cyrimex.core.service.MainApplication;
import cyrimex.core.service.TaskExecutor;
import cyrimex.support.gate.service.GateService;
import cyrimex.support.user.callback.SigninCallback;
import cyrimex.support.user.callback.SignupCallback;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.dto.UserProfile;
import cyrimex.support.user.exception.IllegalNameException;
import cyrimex.support.user.exception.UserConflictedException;
import cyrimex.util.ApiReq;
import cyrimex.util.ApiResponse;
import cyrimex.util.Helper;
import cyrimex.util.ImageUtil;
import cyrimex.util.Logger;
import cyrimex.util.PhoneHelper;
import cyrimex.util.Status;
import cyrimex.util.StringUtil;

public class UserService {

	/**
	 * One shared generator, used only by getRandomName.
	 */
	private static Random rand = new Random();
	
	/**
	 * Surname prefixes for generated names; nextInt(length) picks each entry with equal chance,
	 * including the one two-character entry.
	 */
	private static String[] firstNames = new String[] { "李", "王", "张", "刘", "陈", "杨", "赵", "黄", "周", "吴", "徐", "孙", "胡", "朱", "高", "林", "何", "郭", "马", "罗", "梁", "宋", "郑", "谢", "韩", "唐", "冯", "于", "董", "萧", "程", "曹", "袁", "邓", "许", "傅", "沈", "曾", "彭", "吕", "苏", "卢", "蒋", "蔡", "贾", "丁", "魏", "薛", "叶", "余", "潘", "杜", "戴", "夏", "钟", "汪", "田", "任", "姜", "范", "方", "姚", "谭", "邹", "廖", "金", "陆", "郝", "孔", "白", "崔", "康", "邱", "秦", "江", "顾", "邵",
			"万", "钱", "乔", "赖", "文", "庞", "兰", "施", "陶", "颜", "温", "季", "俞", "聂", "辛", "关", "童", "纪", "舒", "祁", "欧", "甄", "霍", "柯", "阮", "欧阳", "柴", "古", "冼" };

	/**
	 * Returns a random surname followed by the fixed suffix "小喵", e.g. index 1 gives "王小喵". Used
	 * when sign-up has no name, and this result does not go through checkUserName.
	 */
	public static String getRandomName(){
		// 范围：[0, n)，比如nextInt(6):0-5
		StringBuilder bud = new StringBuilder();
		String firstName = firstNames[rand.nextInt(firstNames.length)];
		
		bud.append(firstName);
		bud.append("小喵");
		return bud.toString();
	}
	
	/**
	 * Decodes the file, uploads it as JPEG, then posts the returned path and the bitmap width to
	 * the user-update endpoint. On success only the two avatar fields of the in-memory account
	 * change; nothing is written to the dict table. The callback key is always null.
	 */
	public static void updateAvatar(final File avatar, final RequestCallback<Object> callback) {
		Runnable worker = new Runnable() {
			public void run() {
				Bitmap img = ImageUtil.decodeBitmap(avatar);
				String path = null;
				try {
					path = ImageUtil.uploadJpg(img, null);
				} catch (Exception e) {
					// An UnauthorizedException from the upload goes to unauthorized. Other upload
					// errors are logged and reported as failure with a null exception, and return
					// skips the update request.
					if (e instanceof UnauthorizedException) {
						callback.unauthorized(null);
					} else {
						Logger.error(e.getMessage(), e);
						callback.onResponse(null, false, null);
					}
					return;
				}
				// A null path means the upload yielded no location, so no update request is sent.
				if (path == null) {
					callback.onResponse(null, false, null);
				} else {
					ApiReq req = new ApiReq();
					req.addData("avatar", path);
					req.addData("width", img.getWidth());
					try {
						Status status = req.doPost(Url.API_USER_UPDATE);
						if (status.code() == Constants.HTTP_STATUS_UNAUTHORIZED) {
							callback.unauthorized(null);
						} else {
							ApiResponse resp = ApiResponse.obtain(status);
							if(resp != null && resp.code() == ResponseCode.SUCCESS){
								Account newInfo = Account.fromJSON(resp.data());
								Account account = MainApplication.getAccount();
								// The account is taken from MainApplication again at response
								// time, so it reflects whoever is signed in then.
								account.avatar =newInfo.avatar;
								account.avatarThumbnail = newInfo.avatarThumbnail;
								callback.onResponse(null, true, null);
							}else{
								callback.onResponse(null, false, null);
							}
						}
					} catch (Exception e) {
						Logger.error(e.getMessage(), e);
						// Unlike upload errors, request and parse errors are passed to the
						// callback as its third argument.
						callback.onResponse(null, false, e);
					}
				}
			}
		};
		TaskExecutor.submit(worker);
	}
	
	
	/**
	 * 更新用户信息
	 */
	public static void update(final String name, final String email, final String passwd, final RequestCallback<Object> callback) {		
		// Checked on the caller's thread: with no signed-in account, unauthorized(null) is called
		// at once and no task is submitted.
		Account account = MainApplication.getAccount();
		if (account == null) {
			callback.unauthorized(null);
			return;
		} 
		Runnable worker = new Runnable() {
			public void run() {
				ApiReq req = new ApiReq();
				// Only non-null arguments are added to the request. The password is logged without
				// its value.
				if (name != null) {
					req.addData("name", name);
					Logger.info("update name to: " + name);
				}
				if (email != null) {
					req.addData("email", email);
					Logger.info("update email to: " + email);
				}
				if (passwd != null) {
					req.addData("passwd", passwd);
					Logger.info("update passwd");
				}
				try {
					// Validation runs inside the try, so a bad name becomes onResponse(null,
					// false, IllegalNameException) through the catch below and no request is sent.
					if(name != null && !checkUserName(name)){
						throw new IllegalNameException();
					}
					Status status = req.doPost(Url.API_USER_UPDATE);
					if (status.code() == Constants.HTTP_STATUS_UNAUTHORIZED) {
						callback.unauthorized(null);
					} else {
						ApiResponse resp = ApiResponse.obtain(status);
						if (resp != null) {
							switch (resp.code()) {
							case ResponseCode.SUCCESS: {
								// The response's name, email and passwd overwrite the cached
								// account, and saveAccount then persists id and passwd. The stored
								// password is whatever the server returned.
								Account newInfo = Account.fromJSON(resp.data());
								Account account = MainApplication.getAccount();
								account.name = newInfo.name;
								account.email = newInfo.email;
								account.passwd = newInfo.passwd;
								saveAccount(account);				
								callback.onResponse(null, true, null);//SUCCESS
								break;
							}
							// PARAM_ERROR and CONFLICT are thrown so the shared catch delivers
							// them as the callback's exception. Callers tell the cases apart by
							// exception type, and any other code gives failure with a null
							// exception.
							case ResponseCode.PARAM_ERROR:
								throw new IllegalNameException();
							case ResponseCode.CONFLICT:
								throw new UserConflictedException();
							default:
								callback.onResponse(null, false, null);
								break;
							}
						} else {
							callback.onResponse(null, false, null);
						}
					}
				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
					callback.onResponse(null, false, e);
				}
			}
		};	
		TaskExecutor.submit(worker);
	}	
	
	/**
	 * Posts the action code and target user id. The action is echoed as the key of every callback
	 * so the caller can match replies to requests.
	 */
	public static void relationshipConfirm(final int action, final long targetUserId, final RequestCallback<Integer> callback) {
		final ApiReq req = new ApiReq();
		req.addData("action", action);
		req.addData("target", targetUserId);
		Runnable worker = new Runnable() {
			public void run() {
				try {
					Status status = req.doPost(Url.API_USER_RELATIONSHIP_CONFIRM);
					if (status.code() == Constants.HTTP_STATUS_UNAUTHORIZED) {
						callback.unauthorized(action);
					} else {
						ApiResponse resp = ApiResponse.obtain(status);
						if (resp != null && resp.code() == ResponseCode.SUCCESS) {
							callback.onResponse(action, true, null);
						} else {
							callback.onResponse(action, false, null);
						}
					}
				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
					callback.onResponse(action, false, e);
				}
			}
		};
		TaskExecutor.submit(worker);
	}
	
	/**
	 * Fetches one page of relationships using offset and size. act is not sent; it is only handed
	 * back as the key of each callback.
	 */
	public static void listRelationship(final int act, int offset, int size, final FetchCallback<Integer, List<UserProfile>> callback) {
		final ApiReq req = new ApiReq();
		req.addData("offset", offset);
		req.addData("size", size);
		Runnable worker = new Runnable() {
			public void run() {
				try {
					Status status = req.doGet(Url.API_USER_RELATIONSHIP);
					if (status.code() == Constants.HTTP_STATUS_UNAUTHORIZED) {
						callback.unauthorized(act);
					} else {
						ApiResponse resp = ApiResponse.obtain(status);
						List<UserProfile> list = new ArrayList<UserProfile>();
						// A null response or NO_CONTENT yields an empty list, and onReceive is
						// still called. Any other code, failures included, reads resp.list(), and
						// a JSON error there reaches onException.
						if (resp != null && resp.code() != ResponseCode.NO_CONTENT) {
							JSONArray objs = resp.list();
							for (int i = 0;i < objs.length(); i++) {
								// Elements are parsed in array order, so the list keeps the
								// server's ordering.
								list.add(UserProfile.fromJSON(objs.getJSONObject(i)));
							}
						} 
						callback.onReceive(act, list);
					}
				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
					callback.onException(act, e);
				}
			}
		};
		TaskExecutor.submit(worker);
	}
	
	/**
	 * Same flow as listRelationship, but the keyword is sent with the page bounds and doubles as
	 * the callback key.
	 */
	public static void search(final String keyword, int offset, int size, final FetchCallback<String, List<UserProfile>> callback) {
		final ApiReq req = new ApiReq();
		req.addData("keyword", keyword);
		req.addData("offset", offset);
		req.addData("size", size);
		Runnable worker = new Runnable() {
			public void run() {
				try {
					Status status = req.doGet(Url.API_USER_SEARCH);
					if (status.code() == Constants.HTTP_STATUS_UNAUTHORIZED) {
						callback.unauthorized(keyword);
					} else {
						ApiResponse resp = ApiResponse.obtain(status);
						List<UserProfile> list = new ArrayList<UserProfile>();
						if (resp != null && resp.code() != ResponseCode.NO_CONTENT) {
							JSONArray objs = resp.list();
							for (int i = 0;i < objs.length(); i++) {
								list.add(UserProfile.fromJSON(objs.getJSONObject(i)));
							}
						} 
						callback.onReceive(keyword, list);
					}
				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
					callback.onException(keyword, e);
				}
			}
		};
		TaskExecutor.submit(worker);
	}
	
	/**
	 * 用户 登录
	 */	
	public static void signin(final String account, final String passwd, final SigninCallback callback) {
		// The device id and passwd are added as given; no hashing happens here, whereas signup
		// hashes with Helper.MD5.
		final ApiReq req = new ApiReq();
		req.addData("deviceId", PhoneHelper.getDeviceId());
		req.addData("passwd", passwd);
		// An empty account fails synchronously through onFailure, and the already-built request is
		// dropped without a task.
		if (StringUtil.isEmpty(account)) {
			callback.onFailure();
			return;
		}
		req.addData("account", account);

		Runnable worker = new Runnable() {
			public void run() {
				try {
					Status status = req.doPost(Url.API_SIGNIN);
					ApiResponse resp = ApiResponse.obtain(status);
					// Sign-in has no 401 branch; a body that cannot be parsed into an ApiResponse
					// is plain failure.
					if (resp == null) {
						callback.onFailure();
					} else {
						if (resp.code() == ResponseCode.SUCCESS) {
							Account user = Account.fromJSON(resp.data());
							// The account is persisted before onSuccessed, so the callback already
							// sees it in MainApplication. GateService.hola runs only after the
							// callback returns.
							saveAccount(user);
							callback.onSuccessed(user);
							// 启动HOLA从务
							GateService.hola();
						} else if(resp.code() == ResponseCode.NOT_FOUND){
							callback.onAccountNotFouned();
						} else if(resp.code() == ResponseCode.PARAM_ERROR){
							callback.onPasswordNotMatch();
						} else {
							callback.onFailure();
						}
					}
				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
					callback.onFailure();
				}
			}
		};
		TaskExecutor.submit(worker);
	}

	/**
	 * Shared by signup and autoSignup. It posts the prepared request and maps reply codes to
	 * callback methods, and success follows signin's order: persist, callback, then
	 * GateService.hola.
	 */
	private static void doSignup(final ApiReq req, final SignupCallback callback) {
		Runnable worker = new Runnable() {
			public void run() {
				try {
					Status status = req.doPost(Url.API_SIGNUP);
					ApiResponse resp = ApiResponse.obtain(status);
					if (resp == null) {
						callback.onFailure();
					} else {
						switch (resp.code()) {
						case ResponseCode.SUCCESS:
							Account user = Account.fromJSON(resp.data());
							saveAccount(user);
							callback.onSuccessed(user);
							GateService.hola();
							break;
						case ResponseCode.PARAM_ERROR: //昵称不合法
							callback.onIllegalName();
							break;
						case ResponseCode.CONFLICT: //用户名已存在
							callback.onConflicted();
							break;
						default:
							callback.onFailure();
							break;
						}
					}
				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
					callback.onFailure();
				}
			}
		};
		TaskExecutor.submit(worker);
	}
	
	/**
	 * Validates on the caller's thread: an empty password or email gives onFailure, and a
	 * non-empty name failing checkUserName gives onIllegalName. Either way no task is submitted.
	 */
	public static void signup(String email, String passwd, String userName, SignupCallback callback) {
		if (StringUtil.isEmpty(passwd) || StringUtil.isEmpty(email)) {
			callback.onFailure();
			return;
		}
		if (!StringUtil.isEmpty(userName) && !checkUserName(userName)) {
			callback.onIllegalName();
			return;
		}
		ApiReq req = new ApiReq();
		req.addData("deviceId", PhoneHelper.getDeviceId());
		// An empty name becomes a random one; otherwise it is trimmed, e.g. "  Bob " is sent as
		// "Bob".
		req.addData("name", StringUtil.isEmpty(userName) ? getRandomName() : userName.trim());
		req.addData("passwd", Helper.MD5(passwd));
		req.addData("email", email);
		req.addData("type", Constants.SIGNUP_TYPE_NORMAL);
		doSignup(req, callback);
	}
	
	/**
	 * Quick sign-up with only device id, a random name and the fast type, no email or password. It
	 * takes doSignup's path.
	 */
	public static void autoSignup(SignupCallback callback) {
		ApiReq req = new ApiReq();
		req.addData("deviceId", PhoneHelper.getDeviceId());
		req.addData("name", getRandomName());
		req.addData("type", Constants.SIGNUP_TYPE_FAST);
		doSignup(req, callback);
	}
	
	/**
	 * 获取最近登录者Id
	 */
	public static long getRencentAccountId() {
		// Returns the stored user_id, or 0 when no row exists or any error occurs. logout keeps
		// this row, so the last id survives sign-out.
		DBService dbHelper = new DBService();
		dbHelper.open();
		try {
			Cursor c = dbHelper.query("select key,value from dict where key =?", new String[] { "user_id" });
			try {
				if (c.moveToNext()) {
					return DBService.getLong(c, "value");
				}
			} finally {
				// The inner finally closes the cursor even on the early return; the outer one
				// closes the database.
				c.close();
			}
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			dbHelper.close();
		}
		return 0;
	}
	/**
	 * 从本地获取用户信息。
	 * 
	 * 该方法不会访问远程服务器获取用户信息。
	 */
	public static Account getAccount() {
		// Rebuilds an Account from the user_id and user_passwd rows only; every other field keeps
		// its default.
		DBService dbHelper = new DBService();
		dbHelper.open();
		Account user = null;
		try {
			Cursor c = dbHelper.query("select key,value from dict where key in(?,?)", new String[] { "user_id", "user_passwd" });
			while (c.moveToNext()) {
				if (user == null) {
					// Created lazily, so with no matching rows user stays null.
					user = new Account();
				}
				String key = DBService.getString(c, "key");
				if (key.equals("user_id")) {
					user.id = DBService.getLong(c, "value");
				} else if (key.equals("user_passwd")) {
					user.passwd = DBService.getString(c, "value");
				}
			}
			c.close();
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			dbHelper.close();
		}
		if(user != null) {
			// Anything short of a positive id and a non-blank password counts as signed out. After
			// logout the password row is gone, so this returns null.
			if(user.id <= 0 || user.passwd == null || user.passwd.trim().length() <= 0) {
				user = null;
			}
		}
		return user;
	}
	
	/**
	 * 保存用户信息到本地
	 */
	private static void saveAccount(Account user) {
		// The in-memory account is set first; table errors are only logged, so memory and storage
		// can then differ. A null passwd is stored as null, and getAccount then treats the account
		// as absent.
		MainApplication.setAccount(user);
		DBService dbHelper = new DBService();
		dbHelper.open();
		try {
			ContentValues userIdCV = new ContentValues();
			userIdCV.put("key", "user_id");
			userIdCV.put("value", user.id);
			dbHelper.replace("dict", null, userIdCV);
			
			ContentValues userPwdCV = new ContentValues();
			userPwdCV.put("key", "user_passwd");
			userPwdCV.put("value", user.passwd);
			dbHelper.replace("dict", null, userPwdCV);
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * 注销
	 */
	public static void logout() {
		// Clears the in-memory account and deletes only the password row, leaving user_id for
		// getRencentAccountId.
		MainApplication.setAccount(null);
		DBService dbHelper = new DBService();
		dbHelper.open();
		try {
			dbHelper.delete("dict", "key=?", new String[] { "user_passwd" });
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			dbHelper.close();
		}
	}	
	
	/**
	 * Rejects empty names, names over 25 characters after trimming, and names containing the
	 * listed reserved words. The Latin words are matched on the lower-cased copy, so "MyAdmin"
	 * fails; the Chinese words are matched on the raw input.
	 */
	private static boolean checkUserName(String userName) {
		if (StringUtil.isEmpty(userName)) {
			return false;
		}
		String userNameCpy = userName.toLowerCase().trim();
		if(userNameCpy.length() > 25 
				|| userName.contains("掌小蜜")
				|| userName.contains("管理员")
				|| userNameCpy.contains("admin")
				|| userNameCpy.contains("administrator")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Posts login type, aid, access token and a random password to the OAuth endpoint. On success
	 * it persists and calls onSuccessed, but unlike signin it does not call GateService.hola.
	 */
	public static void sso(final Context ctx, final int type, final String aid, final String accessToken, final SigninCallback listener) {

		Runnable worker = new Runnable() {
			public void run() {
				ApiReq req = new ApiReq();
				req.addData("type", type);
				req.addData("aid", aid);
				// A new UUID is hashed on every call, so the password sent differs each time.
				req.addData("password", Helper.MD5(UUID.randomUUID().toString()));
				req.addData("accessToken", accessToken);
				try {
					Status status = req.doPost(Url.API_OAUTH_LOGIN);					
					ApiResponse resp = ApiResponse.obtain(status);
					if (resp == null) {
						listener.onFailure();
					} else if(resp.code() == ResponseCode.SUCCESS) {
						Account user = Account.fromJSON(resp.data());
						if (listener != null) {
							saveAccount(user);
							listener.onSuccessed(user);
						}
					} else {
						listener.onFailure();
					}
				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
					listener.onFailure();
				}
			}
		};	
		TaskExecutor.submit(worker);
	}
}
