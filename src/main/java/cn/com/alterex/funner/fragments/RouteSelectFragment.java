/*
 * Shows three route pages (bus, drive, walk) in a ViewPager, with a radio-button tab row and an
 * underline indicator. onCreateView injects the views and then calls init, which builds the three
 * child fragments, gives each the same arguments Bundle and binds them through
 * MapRouteFragmentAdapter. The radio group and the pager keep each other in step: checking a
 * button moves the pager, and selecting a page checks the matching button. The list order bus,
 * drive, walk must match the indexes 0, 1 and 2 used by both listeners.
 */
package cn.com.alterex.funner.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.adapters.MapRouteFragmentAdapter;
import cn.com.alterex.funner.widget.UnderlinePageIndicator;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/** 地图选路fragment */
public class RouteSelectFragment extends Fragment implements ViewPager.OnPageChangeListener {

	@ViewInject(R.id.pager)
	ViewPager pager;
	@ViewInject(R.id.indicator)
	UnderlinePageIndicator mIndicator;
	@ViewInject(R.id.map_tab_radio)
	RadioGroup radioGroup;
	@ViewInject(R.id.rb_bus)
	RadioButton rb_bus;
	@ViewInject(R.id.rb_drive)
	RadioButton rb_drive;
	@ViewInject(R.id.rb_walk)
	RadioButton rb_walk;
	MapRouteFragmentAdapter adapter;
	/**
	 * Cleared in init so that a recreated view does not add three more pages.
	 */
	private List<Fragment> list = new ArrayList<Fragment>();
	

	public RouteSelectFragment() {
		super();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map_routeselect, container, false);
		// Must come before init, which uses the injected fields.
		ViewUtils.inject(this, view);

		init();
		return view;
	}

	private void init() {
		radioGroup.setOnCheckedChangeListener(radioGroupListener);
		rb_bus.setChecked(true);
		BusFragment busFragment = new BusFragment();
		DriveFragment driveFragment = new DriveFragment();
		Walkfragment walkfragment = new Walkfragment();
		// The same Bundle object goes to all three pages; it is null if no arguments were set.
		Bundle bundle = getArguments();
		busFragment.setArguments(bundle);
		driveFragment.setArguments(bundle);
		walkfragment.setArguments(bundle);
		list.clear();
		list.add(busFragment);
		list.add(driveFragment);
		list.add(walkfragment);
		pager.setOnPageChangeListener(this);
		adapter = new MapRouteFragmentAdapter(getActivity().getSupportFragmentManager(), list);
		pager.setAdapter(adapter);
		mIndicator.setViewPager(pager);
		mIndicator.setFades(false);
	}

	RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_bus:
				pager.setCurrentItem(0);
				break;
			case R.id.rb_drive:
				pager.setCurrentItem(1);
				break;
			case R.id.rb_walk:
				pager.setCurrentItem(2);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Checking a button fires radioGroupListener, which asks the pager for the page it is
		// already on.
		switch (position) {
		case 0:
			rb_bus.setChecked(true);
			break;
		case 1:
			rb_drive.setChecked(true);
			break;
		case 2:
			rb_walk.setChecked(true);
			break;
		}
		
	}
}
