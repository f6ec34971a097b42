/*
 * Shows apps similar to the one passed in the fragment's arguments, in a list. onCreateView reads
 * the NativeApp, attaches an adapter to the list and asks AppService for similar apps by package
 * name. The callback posts the result, or an error toast, to the main thread. Tapping a row opens
 * AppDetailActivity for the tapped App.
 */
package cyrimex.fragment.appcamp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.cyrimex.R;

import java.util.List;

import cyrimex.activity.AppDetailActivity;
import cyrimex.core.callback.FetchCallback;
import cyrimex.core.constant.DtoKey;
import cyrimex.fragment.BaseFragment;
import cyrimex.support.app.adapter.AppSimilarListAdapter;
import cyrimex.support.app.dto.App;
import cyrimex.support.app.dto.NativeApp;
import cyrimex.support.app.service.AppService;

public class CampSimilarFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private NativeApp app;
	private Context ctx;
	private AppSimilarListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle = this.getArguments();
		this.app = (NativeApp) bundle.getSerializable(DtoKey.APP);
		ctx = inflater.getContext();
		LinearLayout root = (LinearLayout) inflater.inflate(
				R.layout.fragment_appcamp_similar, null);
		ListView lvAppCampSimilarList = (ListView) root
				.findViewById(R.id.lvAppCampSimilarList);
		lvAppCampSimilarList.setOnItemClickListener(this);
		// The adapter is created and attached before the fetch starts, so the callback always
		// finds the adapter field set.
		adapter = new AppSimilarListAdapter(inflater.getContext());
		lvAppCampSimilarList.setAdapter(adapter);
		AppService.getSimilar(app.packageName, listener);
		return root;
	}

	private Handler mHandler = new Handler();
	private FetchCallback<Object, List<App>> listener = new FetchCallback<Object, List<App>>() {

		@Override
		public void onReceive(Object tag, final List<App> apps) {
			// The adapter change and the redraw go through mHandler, which is bound to the thread
			// that created the fragment.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					adapter.reset(apps);
					// Without this call the ListView would keep showing the old rows after the
					// reset.
					adapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onException(Object tag, Exception e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, R.string.tips_exception, Toast.LENGTH_SHORT)
							.show();
				}
			});
		}

		// An unauthorized reply is ignored here: no toast, and the list stays as it was.
		@Override
		public void unauthorized(Object tag) {
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Intent intent = new Intent(ctx, AppDetailActivity.class);
		// The App is read from the same adapter that backs the list, by the clicked position.
		intent.putExtra(DtoKey.APP, (App) adapter.getItem(position));
		ctx.startActivity(intent);
	}

}
