/*
 * One method per sign-in outcome: success with the account, unknown account, wrong password, other
 * failure.
 */
package cyrimex.support.user.callback;

import cyrimex.support.user.dto.Account;

public interface SigninCallback {
	void onSuccessed(Account user);
	void onAccountNotFouned();
	void onPasswordNotMatch();
	void onFailure();
}
