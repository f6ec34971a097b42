package cyrimex.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

/**
 * 滑动显示View<br>
 * 可以设置ViewPager为其中的元素
 */
public class SlideableView extends LinearLayout {
	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;
	private Handler handler = new Handler();
	private int pageOffset = 0;
	private boolean autoSliding = false;

	public SlideableView(Context context) {
		super(context);
		init(context);
	}

	public SlideableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * 设置PagerAdapter
	 * 
	 * @param adapter
	 */
	public void setAdapter(PagerAdapter adapter) {
		this.pagerAdapter = adapter;
		viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * 开始自动滑动
	 */
	public void fireAutoSliding() {
		// The flag prevents a second call from starting a second chain of posts, which would
		// double the sliding rate.
		if (autoSliding == false) {
			autoSliding = true;
			autoSliding();
		}
	}

	/**
	 * 触发自动滑动
	 */
	private void autoSliding() {
		handler.postDelayed(slidingWorker, 5000);
	}

	private Runnable slidingWorker = new Runnable() {
		@Override
		public void run() {
			sliding();
		}
	};

	/**
	 * 切换到下一页，并安排下一次滑动
	 */
	private void sliding() {
		// The page shown is pageOffset, then pageOffset moves on and wraps at getCount(). With 3
		// pages the shown sequence is 0, 1, 2, 0, and so on. setAdapter must be called before the
		// first run, because getCount() is read here.
		viewPager.setCurrentItem(pageOffset);
		pageOffset++;
		if (pageOffset > pagerAdapter.getCount() - 1) {
			pageOffset -= pagerAdapter.getCount();
		}
		// Each run schedules the next one, so sliding continues every 5000 ms while the view is
		// attached to a window.
		autoSliding();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sliding stopped by onDetachedFromWindow goes on when the view comes back; the pending
		// run is dropped first so that only one chain of posts is left.
		if (autoSliding) {
			handler.removeCallbacks(slidingWorker);
			autoSliding();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(slidingWorker);
		super.onDetachedFromWindow();
	}

	private void init(Context context) {
		viewPager = new ViewPager(context);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The pager takes the full screen width and a quarter of the height. For example, a
		// 1920-pixel-high screen gives 480.
		viewPager.setLayoutParams(new LayoutParams(dm.widthPixels,
				(int) (dm.heightPixels * 0.25)));
		this.addView(viewPager);
	}
}
