/*
 * Serves a ViewPager from an array fixed at construction: page i is element i and the page count
 * is the array length.
 */
package cyrimex.core.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cyrimex.fragment.BaseFragment;

/**
 * Pages over a fixed array of fragments, one page per element.
 */
public class SimplePagerAdapter extends FragmentPagerAdapter {

	private BaseFragment[] fragments;

	public SimplePagerAdapter(FragmentManager fm, BaseFragment[] fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public BaseFragment getItem(int position) {
		// Positions come from the pager within 0 to length-1, so there is no bounds check.
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}
}
