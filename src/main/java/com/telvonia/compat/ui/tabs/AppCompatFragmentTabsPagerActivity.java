package com.telvonia.compat.ui.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.telvonia.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity whose content is a pager of fragments, one per action bar tab. Subclasses add the
 * tabs in fillTabs; picking a tab turns the pager and swiping the pager selects the tab.
 */
public abstract class AppCompatFragmentTabsPagerActivity extends AppCompatActivity {
	private ViewPager pager;
	private TabsAdapter tabsAdapter;

	protected abstract void fillTabs(TabsAdapter tabs, ActionBar bar);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		setContentView(pager);

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		tabsAdapter = new TabsAdapter(this, pager);
		fillTabs(tabsAdapter, bar);
	}

	public static class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
		private final AppCompatActivity activity;
		private final ActionBar bar;
		private final ViewPager pager;
		private final List<Fragment> pages = new ArrayList<Fragment>();

		public TabsAdapter(AppCompatActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			this.activity = activity;
			this.bar = activity.getSupportActionBar();
			this.pager = pager;
			pager.setAdapter(this);
			pager.addOnPageChangeListener(this);
		}

		public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
			tab.setTabListener(this);
			tab.setTag(pages.size());
			pages.add(Fragment.instantiate(activity, clss.getName(), args));
			notifyDataSetChanged();
			bar.addTab(tab);
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Fragment getItem(int position) {
			return pages.get(position);
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			pager.setCurrentItem((Integer) tab.getTag());
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onPageSelected(int position) {
			bar.setSelectedNavigationItem(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
