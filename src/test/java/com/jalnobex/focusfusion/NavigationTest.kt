/*
 * Checks that the bottom navigation and the four-page pager drive each other. Each menu item
 * selects its page (camera 0, gallery 1, settings 2, info 3), and moving the pager selects the
 * matching item.
 */
package com.jalnobex.focusfusion

import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test

class NavigationTest : AppTest() {
    @Test
    fun bottomNavigationAndPagerFollowEachOther() {
        grant()
        val activity = launch().get()
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)!!
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!
        assertEquals(4, pager.adapter!!.itemCount)
        for ((item, page) in listOf(R.id.nav_gallery to 1, R.id.nav_settings to 2, R.id.nav_info to 3, R.id.nav_camera to 0)) {
            nav.selectedItemId = item
            assertEquals(page, pager.currentItem)
        }
        // The other direction: setting the page selects its menu item.
        pager.currentItem = 3
        assertEquals(R.id.nav_info, nav.selectedItemId)
    }
}
