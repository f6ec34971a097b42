/*
 * Lays out every adapter item in one left-to-right row and scrolls it sideways by drag and fling.
 * A change from the adapter only sets a flag and requests layout. The next measure rebuilds all
 * children from the adapter, and layout places them edge to edge and derives the scroll limit.
 * Each drag or fling step is clamped to that limit. Taps are mapped back to the child under them
 * and reported as item clicks.
 */
package cyrimex.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向列表<br>
 * 所有项从左到右排成一行，可左右拖动、滑动，点击项回调OnItemClickListener。项数较少时使用，每次数据变化重建全部子View。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/**
	 * Set by the observer and cleared by fillChildren, so onMeasure rebuilds children only after a
	 * change.
	 */
	private boolean dataChanged = false;
	/**
	 * Largest allowed scrollX, set in onLayout: how far the row plus padding reaches past the
	 * view's width, never below 0.
	 */
	private int maxScrollX = 0;
	private Scroller scroller;
	private GestureDetector gestureDetector;

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A new adapter starts from the left edge. The forced change rebuilds on the next measure
		// even for a null adapter, which leaves no children.
		scrollTo(0, 0);
		observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		// No selection is kept; setSelection below does nothing.
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * 按adapter重建全部子View
	 */
	private void fillChildren() {
		dataChanged = false;
		removeAllViewsInLayout();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			// No convertView is passed, so every rebuild asks the adapter for fresh views.
			View child = adapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			// onMeasure reads each child's layout params, so a view returned without any gets the
			// defaults.
			if (lp == null) {
				lp = generateDefaultLayoutParams();
			}
			// Adds the child without requesting another layout, since this runs inside a measure
			// pass.
			addViewInLayout(child, -1, lp, true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged) {
			fillChildren();
		}
		// Children are measured with an unspecified width so each takes its natural width, which
		// lets the row grow wider than the view.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int vPadding = getPaddingTop() + getPaddingBottom();
		int width = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			child.measure(getChildMeasureSpec(unspecified, 0, lp.width),
					getChildMeasureSpec(heightMeasureSpec, vPadding, lp.height));
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		// resolveSize fits the summed width and tallest height to the parent's specs; the overflow
		// becomes scroll range in onLayout.
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + vPadding, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			child.layout(x, getPaddingTop(), x + w, getPaddingTop() + child.getMeasuredHeight());
			x += w;
		}
		// Example: padding 10 on each side, three 100px children and a 250px view give x = 310,
		// and 310 + 10 - 250 = 70px of scroll range.
		maxScrollX = Math.max(0, x + getPaddingRight() - (right - left));
		// Re-clamps the current offset, so a row that shrank does not stay scrolled past its new
		// end.
		scrollToX(getScrollX());
	}

	private void scrollToX(int x) {
		// Keeps scrollX within 0 to maxScrollX; vertical scroll is always 0.
		scrollTo(Math.max(0, Math.min(x, maxScrollX)), 0);
	}

	@Override
	public void computeScroll() {
		// While a fling runs, each frame moves to the scroller's current x and schedules another
		// frame.
		if (scroller.computeScrollOffset()) {
			scrollToX(scroller.getCurrX());
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops a running fling. Returning true makes the detector keep getting the
			// rest of the gesture.
			scroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// A horizontal drag must not be taken over by an enclosing vertical ScrollView.
			getParent().requestDisallowInterceptTouchEvent(true);
			// distanceX is the movement since the last event and is positive when the finger moves
			// left, so adding it moves the content with the finger.
			scrollToX(getScrollX() + (int) distanceX);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Velocity is negated because scrollX grows opposite to the finger's direction. The
			// fling's x bounds are 0 and maxScrollX.
			scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScrollX, 0, 0);
			postInvalidate();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Adds the scroll offset because child bounds are in unscrolled content coordinates.
			int x = (int) e.getX() + getScrollX();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (x >= child.getLeft() && x < child.getRight()) {
					// i is also the adapter position, since fillChildren adds one child per item
					// in order.
					return performItemClick(child, i, adapter.getItemId(i));
				}
			}
			// A tap in the padding, or past the last item, is not a click.
			return false;
		}
	};
}
