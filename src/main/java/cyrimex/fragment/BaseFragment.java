/*
 * Base for the app's fragments, with a no-op hook for page selection and a login tip that can be
 * raised from any thread.
 */
package cyrimex.fragment;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import cn.cyrimex.R;

import cyrimex.core.service.MainApplication;

public class BaseFragment extends Fragment {

	/**
	 * Called when this fragment's page becomes the current one.
	 */
	public void onSelected() {
	}

	/**
	 * 提示先登录，通过handler在其线程上显示
	 */
	public void toastLoginFirst(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Uses the application context, so the tip does not depend on the fragment still
				// being attached when the runnable runs.
				Toast.makeText(MainApplication.getContext(), R.string.tips_loginfirst, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
