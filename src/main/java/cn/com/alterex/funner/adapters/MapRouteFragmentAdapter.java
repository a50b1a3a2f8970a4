/*
 * Fragment pager adapter over a list of fragments given at construction; a position indexes the
 * list directly, and the page count is the list's size.
 */
package cn.com.alterex.funner.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the route selection pager: one fragment per travel mode.
 */
public class MapRouteFragmentAdapter extends FragmentPagerAdapter {

	private final List<Fragment> list;

	public MapRouteFragmentAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
