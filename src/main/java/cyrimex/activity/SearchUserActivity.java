/*
 * Searches users by the typed keyword and lists the matches; tapping a row opens that user's
 * profile. onCreate wires the views and adds a hidden footer, a tap on the search icon sends the
 * query through UserService, and searchCallback receives the outcome and updates the list adapter
 * on the UI thread. The adapter, footer and hint fields are set in onCreate and must exist before
 * any callback arrives.
 */
package cyrimex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyrimex.R;

import java.util.List;

import cyrimex.core.callback.FetchCallback;
import cyrimex.core.constant.DtoKey;
import cyrimex.support.user.adapter.RelationshipListAdapter;
import cyrimex.support.user.dto.UserProfile;
import cyrimex.support.user.service.UserService;

/**
 * 搜索用户的前端
 * 
 */
public class SearchUserActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private EditText tvUserSearchInput;
    private ImageView btnSearchUser;
    private RelationshipListAdapter adapter;
    /**
     * Holds the activity itself so the callback's runnables can build toasts and read strings.
     */
    private Context ctx;
    private View loadMoreBtn;
    private TextView footerHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usersearch);
        ctx = this;
        ListView lvUserSearchResult = (ListView) findViewById(R.id.lvUserSearchResult);
        lvUserSearchResult.setOnItemClickListener(this);
        tvUserSearchInput = (EditText) findViewById(R.id.tvUserSearchInput);
        ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        TextView btnBackLable = (TextView) findViewById(R.id.btnBackLable);
        btnBackLable.setOnClickListener(this);
        btnSearchUser = (ImageView) findViewById(R.id.btnSearchUser);
        btnSearchUser.setOnClickListener(this);
        adapter = new RelationshipListAdapter(this);
        lvUserSearchResult.setAdapter(adapter);
        // 底部添加“查看更多”按钮
        loadMoreBtn = LayoutInflater.from(this).inflate(
                R.layout.view_xlist_footer, null);
        loadMoreBtn.setVisibility(View.GONE);
        loadMoreBtn.setOnClickListener(this);
        footerHint = (TextView) loadMoreBtn
                .findViewById(R.id.xlistview_footer_hint_textview);
        footerHint.setVisibility(View.GONE);
        // Passing false for isSelectable keeps the footer from firing onItemClick, so only real
        // user rows reach the profile cast below.
        lvUserSearchResult.addFooterView(loadMoreBtn, null, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btnBackLable:
        case R.id.btnBack: {
            finish();
            break;
        }
        case R.id.btnSearchUser: {
            String keyword = tvUserSearchInput.getText().toString();
            // Each search uses the fixed arguments 0 and 20; no paging state is kept between
            // searches.
            UserService.search(keyword, 0, 20, searchCallback);
            break;
        }
        }
    }

    /**
     * The service may call back off the main thread, so every branch posts its view work with
     * runOnUiThread.
     */
    private FetchCallback<String, List<UserProfile>> searchCallback = new FetchCallback<String, List<UserProfile>>() {
        @Override
        public void onException(String tag, Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx,
                            ctx.getString(R.string.tips_exception),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onReceive(String tag, final List<UserProfile> list) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After any reply the footer shows the "no more" hint, even when the result is
                    // empty.
                    loadMoreBtn.setVisibility(View.VISIBLE);
                    footerHint.setVisibility(View.VISIBLE);
                    footerHint.setText(R.string.notanymore);
                    // An empty reply clears the adapter so rows from an earlier search do not stay
                    // on screen.
                    if (!list.isEmpty()) {
                        adapter.refresh(list);
                    } else {
                        adapter.clear();
                    }
                }
            });
        }

        @Override
        public void unauthorized(String tag) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx,
                            ctx.getString(R.string.tips_loginfirst),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent(ctx, ProfileActivity.class);
        // Reads the item through the list's own adapter, which wraps the field's adapter because a
        // footer is attached. putExtra compiles here only because UserProfile is Serializable or
        // Parcelable.
        intent.putExtra(DtoKey.USER_INFO, (UserProfile) parent.getAdapter()
                .getItem(position));
        startActivity(intent);
    }

}
