package cyrimex.activity;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import cn.cyrimex.R;

/**
 * Activity with the common tips, posted through the given handler so callbacks on worker threads
 * can use them.
 */
public class BaseActivity extends Activity {

	/**
	 * 提示先登录
	 */
	public void toastLoginFirst(Handler handler) {
		toast(handler, R.string.tips_loginfirst);
	}

	/**
	 * 提示出错
	 */
	public void toastException(Handler handler) {
		toast(handler, R.string.tips_exception);
	}

	/**
	 * Posting runs the toast on the handler's thread, so worker threads can call these when the
	 * handler belongs to the main looper.
	 */
	private void toast(Handler handler, final int resId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
