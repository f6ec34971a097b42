/*
 * A ListView with a pull-to-refresh header and a tap-to-load-more footer, reporting both through
 * one listener. Touch moves at the top of the list change the header's layout height, scaled down
 * by PULL_RATIO. On release, a header taller than its content starts a refresh, and the header
 * stays open until stopRefresh. Tapping the footer shows a spinner until stopLoadMore. The
 * refreshing and loading flags keep either callback from firing again while it runs.
 */
package cyrimex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyrimex.R;

/**
 * 下拉刷新、点击加载更多的ListView<br>
 * 头部的可见高度跟随下拉，超过头部内容高度后松开即触发刷新；点击底部触发加载更多。
 */
public class XListView extends ListView {

	/**
	 * 刷新、加载更多的回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * 下拉距离与头部高度变化的比例
	 */
	private static final float PULL_RATIO = 1.8f;

	/**
	 * May be null; both callbacks are then skipped, but the refreshing and loading states still
	 * start.
	 */
	private IXListViewListener listener;

	/**
	 * Its layout params' height is the visible pull height, read and written only through
	 * getHeaderHeight and setHeaderHeight.
	 */
	private View headerView;
	/**
	 * Its laid-out height is the pull threshold used by isPulledEnough.
	 */
	private View headerContent;
	private View headerArrow;
	private View headerProgress;
	private TextView headerHint;
	private TextView headerTime;

	private View footerContent;
	private View footerProgress;
	private TextView footerHint;

	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable = true;
	/**
	 * True from the refresh callback until stopRefresh.
	 */
	private boolean refreshing = false;
	/**
	 * True from the load-more callback until stopLoadMore or setPullLoadEnable.
	 */
	private boolean loading = false;
	/**
	 * Raw Y of the previous touch event, or -1 when no gesture is being tracked.
	 */
	private float lastY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		// The inflated header sits in a container so that its height 0 is taken as is; ListView
		// would measure a header of height 0 at its full size.
		headerView = inflater.inflate(R.layout.view_xlist_header, null);
		LinearLayout headerContainer = new LinearLayout(context);
		headerContainer.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		headerContent = headerView.findViewById(R.id.xlistview_header_content);
		headerArrow = headerView.findViewById(R.id.xlistview_header_arrow);
		headerProgress = headerView.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		// Added as not selectable, so the header takes no item clicks, though it still counts as
		// list position 0.
		addHeaderView(headerContainer, null, false);

		View footerView = inflater.inflate(R.layout.view_xlist_footer, null);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The footer is not selectable as an item; taps reach it through its own click listener
		// instead.
		addFooterView(footerView, null, false);
		// Applies the starting footer state: content shown, spinner hidden, hint shown.
		setPullLoadEnable(pullLoadEnable);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		// Only the footer's content collapses; the footer stays in the list, and startLoadMore
		// ignores its taps.
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		// Also clears a running load, so a later stopLoadMore does nothing.
		setFooterLoading(false);
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			// Collapses the header, then resets the arrow and hint to the not-ready state.
			setHeaderHeight(0);
			updateHeaderState();
		}
	}

	/**
	 * 加载结束，恢复底部
	 */
	public void stopLoadMore() {
		if (loading) {
			setFooterLoading(false);
		}
	}

	/**
	 * 设置上次刷新时间的描述
	 */
	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// An event that arrives with no prior DOWN seeds lastY, so its delta is 0.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// At the top of the list a pull down grows the header, a push up shrinks it again.
			if (pullRefreshEnable && isAtTop() && (getHeaderHeight() > 0 || deltaY > 0)) {
				// Example: a 90px finger move grows the header by 50px (90 / 1.8). The int cast
				// drops fractions, and setHeaderHeight keeps the height at 0 or more.
				setHeaderHeight((int) (getHeaderHeight() + deltaY / PULL_RATIO));
				updateHeaderState();
				// Keeps the list pinned to the growing header at position 0.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			// Only the release decides. A pull during a refresh doesn't call onRefresh again.
			if (pullRefreshEnable && !refreshing && isPulledEnough()) {
				refreshing = true;
				updateHeaderState();
				if (listener != null) {
					listener.onRefresh();
				}
			}
			// While refreshing the header stays fully shown until stopRefresh.
			setHeaderHeight(refreshing ? headerContent.getHeight() : 0);
			break;
		}
		// The event always goes on to ListView, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	/**
	 * Out of touch mode ListView can leave the empty header out of its children, so the first row
	 * lying flush under it also counts as the top.
	 */
	private boolean isAtTop() {
		int first = getFirstVisiblePosition();
		// The first == 1 case compares the first row's top with the top padding, so a list
		// scrolled even a little is not at the top.
		return first == 0 || (first == 1 && getChildCount() > 0 && getChildAt(0).getTop() >= getPaddingTop());
	}

	private boolean isPulledEnough() {
		// False until the content has a laid-out height. Example: with 60px of content, a header
		// of 61 is enough and 60 is not.
		return headerContent.getHeight() > 0 && getHeaderHeight() > headerContent.getHeight();
	}

	private int getHeaderHeight() {
		// The height lives in the layout params set in init, so it can be read before any layout
		// pass.
		return headerView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = headerView.getLayoutParams();
		lp.height = Math.max(0, height);
		// setLayoutParams requests layout, so the new height shows on the next pass.
		headerView.setLayoutParams(lp);
	}

	/**
	 * 根据是否在刷新、是否已拉够高度更新箭头、进度条和提示
	 */
	private void updateHeaderState() {
		if (refreshing) {
			headerArrow.setVisibility(View.INVISIBLE);
			headerProgress.setVisibility(View.VISIBLE);
			headerHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			boolean ready = isPulledEnough();
			headerArrow.setVisibility(View.VISIBLE);
			// The arrow turns 180 degrees once letting go would refresh.
			headerArrow.setRotation(ready ? 180 : 0);
			headerProgress.setVisibility(View.INVISIBLE);
			headerHint.setText(ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
		}
	}

	private void startLoadMore() {
		// Ignored while a load runs or when load more is disabled.
		if (pullLoadEnable && !loading) {
			setFooterLoading(true);
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	private void setFooterLoading(boolean loading) {
		this.loading = loading;
		footerProgress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		footerHint.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		// The hint text is reset to the normal text on every state change.
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}
}
