/*
 * Binds a tab strip and a swipe-disabled pager in the host fragment's view to this adapter, so tab
 * taps, the pager position and the inherited tab switching stay in step. Construction wires both
 * views together and colors the strip from the "subtabBar" palette, and releaseTabs undoes that
 * wiring.
 */
package com.lanmetra.thechurchapp

import com.google.android.material.tabs.TabLayout
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsFragment
import com.lanmetra.thechurchapp.onenewman.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ViewHelper
import com.lanmetra.widgets.ViewPagerWithSwipeDisabled

class SubtabsPagerAdapter(hostFragment: SubtabsFragment) : FragmentTabAdapter(hostFragment.childFragmentManager), TabLayout.OnTabSelectedListener {
	/**
	 * The casts throw if a lookup returns null or a view of another type.
	 */
	private val tabLayout: TabLayout = hostFragment.findViewById(R.id.tab_layout) as TabLayout
	private val viewPager: ViewPagerWithSwipeDisabled = hostFragment.findViewById(R.id.viewPager) as ViewPagerWithSwipeDisabled

	init {
		viewPager.adapter = this
		// Keeps up to four pages on each side of the current one alive, so moving between nearby
		// subtabs does not recreate them.
		viewPager.offscreenPageLimit = 4
		with(tabLayout) {
			addOnTabSelectedListener(this@SubtabsPagerAdapter)
			setupWithViewPager(this@SubtabsPagerAdapter.viewPager)
			// The non-null assertion throws if no theming instance is set.
			val palette = ApplicationInstance.getInstanceForTheming()!!.displayOptions.getPalette("subtabBar")
			val primaryColor = palette.primaryColor
			val primaryAccentColor = palette.primaryAccentColor
			val secondaryAccentColor = palette.secondaryAccentColor
			setBackgroundColor(primaryColor)
			// Unselected tab text uses the secondary accent, while the selected tab's text and
			// indicator use the primary accent.
			setTabTextColors(secondaryAccentColor, primaryAccentColor)
			setSelectedTabIndicatorColor(primaryAccentColor)
			ViewHelper.setVisible(this, true)
		}
	}

	override fun releaseTabs() {
		super.releaseTabs()
		tabLayout.removeOnTabSelectedListener(this)
		tabLayout.setupWithViewPager(null)
		viewPager.adapter = null
	}

	override fun onTabReselected(tab: TabLayout.Tab) {}
	override fun onTabUnselected(tab: TabLayout.Tab) {}
	override fun onTabSelected(tab: TabLayout.Tab) {
		// Selections are ignored until tab items exist.
		if(tabItems != null && tab != null){
			switchTab(tab.position)
		}
	}

	override fun onTabActivated(index: Int) {
		// Moving the pager here keeps the visible page matched to the activated tab.
		viewPager.currentItem = index
		super.onTabActivated(index)
	}

	override fun getPageTitle(position: Int): CharSequence? {
		// Returns null while items are unset, and setupWithViewPager uses these titles as tab
		// labels.
		return tabItems?.get(position)?.name
	}
}
