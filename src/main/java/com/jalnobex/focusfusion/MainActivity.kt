/*
 * Hosts the app's four screens in a swipeable ViewPager2 and keeps them in step with a bottom
 * navigation bar. Before the activity is created, OpenCV is initialised and the saved theme and
 * language are applied. Two listeners mirror each other, one from page to menu item and one from
 * item to page. Each compares against the current value first, so a change made by one does not
 * echo back through the other.
 */
package com.jalnobex.focusfusion

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.jalnobex.focusfusion.databinding.ActivityMainBinding
import org.opencv.android.OpenCVLoader

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // Loads the native OpenCV library before any screen is created.
        OpenCVLoader.initLocal()

        // Apply theme and language before super.onCreate
        val prefs = getSharedPreferences("FocusFusion", MODE_PRIVATE)
        
        // Theme and locale are set before super.onCreate so the first inflation already uses them.
        // Without saved values, the theme follows the system and the language is "en".
        val themeMode = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setDefaultNightMode(themeMode)

        val lang = prefs.getString("app_language", "en") ?: "en"
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(lang))

        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            // Must match the four positions handled below; position 3 and anything beyond it
            // create the info screen.
            override fun getItemCount(): Int = 4
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> CameraFragment()
                1 -> GalleryFragment()
                2 -> SettingsFragment()
                else -> InfoFragment()
            }
        }
        binding.viewPager.isUserInputEnabled = true // Default is enabled

        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                val itemId = when (position) {
                    0 -> R.id.nav_camera
                    1 -> R.id.nav_gallery
                    2 -> R.id.nav_settings
                    3 -> R.id.nav_info
                    else -> R.id.nav_info
                }
                // Skips the assignment when the item is already selected. Without this check, the
                // item listener would run again for a page that is already shown.
                if (binding.bottomNavigation.selectedItemId != itemId) {
                    binding.bottomNavigation.selectedItemId = itemId
                }
            }
        })

        binding.bottomNavigation.setOnItemSelectedListener { item ->
            val position = when (item.itemId) {
                R.id.nav_camera -> 0
                R.id.nav_gallery -> 1
                R.id.nav_settings -> 2
                R.id.nav_info -> 3
                else -> 0
            }
            if (binding.viewPager.currentItem != position) {
                binding.viewPager.setCurrentItem(position, true)
            }
            // Returning true marks the tapped item as selected in the bar.
            true
        }
    }

    /**
     * Turns swiping between pages on or off; the bottom bar still changes pages either way.
     */
    fun setSwipeEnabled(enabled: Boolean) {
        binding.viewPager.isUserInputEnabled = enabled
    }
}
