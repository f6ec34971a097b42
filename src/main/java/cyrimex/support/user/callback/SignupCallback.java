package cyrimex.support.user.callback;

import cyrimex.support.user.dto.Account;

/**
 * 注册后的回调
 */
public interface SignupCallback {
	/**
	 * 注册成功
	 * @param user 注册后承载的账号信息
	 */
	void onSuccessed(Account user);
	/**
	 * 名称不合法
	 */
	void onIllegalName();
	/**
	 * 账号冲突（已存在）
	 */
	void onConflicted();
	/**
	 * 注册失败
	 */
	void onFailure();
}
