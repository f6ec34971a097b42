/*
 * Shows the ranking list of one app type and opens an app's detail screen when a row is tapped.
 * onCreateView builds the adapter from the type passed to the constructor and keeps the inflater's
 * context, which onItemClick later uses to build and start the intent.
 */
package cyrimex.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.cyrimex.R;

import cyrimex.activity.AppDetailActivity;
import cyrimex.core.constant.DtoKey;
import cyrimex.support.app.adapter.AppStoreAppListAdapter;
import cyrimex.support.app.dto.App;

/**
 * Ranking of one app type (Constants.POPULAR_TYPE_*). The adapter fetches the list itself when it
 * is built.
 */
public class PopularFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private int type;
	private Context ctx;
	private AppStoreAppListAdapter adapter;

	public PopularFragment(int type) {
		this.type = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ctx = inflater.getContext();
		// Inflated with no parent, so the returned view is attached by the fragment framework
		// itself.
		View root = inflater.inflate(R.layout.fragment_appstore_ranking, null);
		ListView lvAppStoreRanking = (ListView) root
				.findViewById(R.id.lvAppStoreRanking);
		adapter = new AppStoreAppListAdapter(ctx, type);
		lvAppStoreRanking.setAdapter(adapter);
		lvAppStoreRanking.setOnItemClickListener(this);
		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Intent intent = new Intent(ctx, AppDetailActivity.class);
		// The item is cast to App and sent as a Serializable under DtoKey.APP, so the adapter must
		// hold App objects.
		intent.putExtra(DtoKey.APP, (App) adapter.getItem(position));
		ctx.startActivity(intent);
	}

}
