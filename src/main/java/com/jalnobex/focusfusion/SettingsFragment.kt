/*
 * Builds the settings screen and keeps every control in step with one private SharedPreferences
 * file named "FocusFusion". onViewCreated lists the device's cameras as radio buttons and restores
 * three processing switches, then hands the same preferences to the theme and language helpers.
 * Each control is first set from its stored value and only then given a listener that writes
 * changes back. Theme and language choices are also applied at once through AppCompatDelegate. The
 * binding exists only between onCreateView and onDestroyView, so all view access must happen in
 * that window.
 */
package com.jalnobex.focusfusion

import android.content.Context
import android.content.SharedPreferences
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import com.jalnobex.focusfusion.databinding.FragmentSettingsBinding

class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when _binding is null.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val cameraManager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val sharedPref = requireContext().getSharedPreferences("FocusFusion", Context.MODE_PRIVATE)
        // The default "0" is compared with the camera id strings below. If the stored id is not in
        // the current list, no camera button starts checked.
        val selectedCameraId = sharedPref.getString("selected_camera_id", "0")

        // Populate cameras
        for (cameraId in cameraManager.cameraIdList) {
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
            // A null LENS_FACING, or any value other than front or back, gets the external label.
            val facing = when (lensFacing) {
                CameraCharacteristics.LENS_FACING_FRONT -> getString(R.string.settings_facing_front)
                CameraCharacteristics.LENS_FACING_BACK -> getString(R.string.settings_facing_back)
                else -> getString(R.string.settings_facing_external)
            }

            val radioButton = RadioButton(requireContext()).apply {
                text = getString(R.string.settings_camera_label, cameraId, facing)
                // Buttons made in code have no id, and RadioGroup needs one to uncheck the others
                // when a new one is checked.
                id = View.generateViewId()
                // Checked before the click listener exists, so restoring the state writes nothing.
                isChecked = (cameraId == selectedCameraId)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.foreground))
                // Only clicks persist the id; RadioGroup itself handles unchecking the previous
                // camera button.
                setOnClickListener {
                    sharedPref.edit {
                        putString("selected_camera_id", cameraId)
                    }
                }
            }
            binding.cameraRadioGroup.addView(radioButton)
        }

        // High quality switch
        binding.highQualitySwitch.isChecked = sharedPref.getBoolean("high_quality_enabled", false)
        // Attached after isChecked is restored, so the restore does not trigger a redundant write.
        binding.highQualitySwitch.setOnCheckedChangeListener { _, isChecked ->
            sharedPref.edit {
                putBoolean("high_quality_enabled", isChecked)
            }
        }

        // Exposure fusion switch
        binding.exposureFusionSwitch.isChecked = sharedPref.getBoolean("exposure_fusion_enabled", true)
        binding.exposureFusionSwitch.setOnCheckedChangeListener { _, isChecked ->
            sharedPref.edit {
                putBoolean("exposure_fusion_enabled", isChecked)
            }
        }

        // Zoom fusion switch
        binding.zoomFusionSwitch.isChecked = sharedPref.getBoolean("zoom_fusion_enabled", true)
        binding.zoomFusionSwitch.setOnCheckedChangeListener { _, isChecked ->
            sharedPref.edit {
                putBoolean("zoom_fusion_enabled", isChecked)
            }
        }

        // Both helpers reuse the same preferences instance opened above.
        setupThemeSelection(sharedPref)
        setupLanguageSelection(sharedPref)
    }

    private fun setupThemeSelection(prefs: SharedPreferences) {
        // Stored values other than NO or YES, including the default, select the System button.
        val savedTheme = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        
        when (savedTheme) {
            AppCompatDelegate.MODE_NIGHT_NO -> binding.radioLight.isChecked = true
            AppCompatDelegate.MODE_NIGHT_YES -> binding.radioDark.isChecked = true
            else -> binding.radioSystem.isChecked = true
        }

        // Registered after the initial check so restoring the saved theme does not save it or
        // re-apply it.
        binding.themeRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            val mode = when (checkedId) {
                R.id.radioLight -> AppCompatDelegate.MODE_NIGHT_NO
                R.id.radioDark -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
            prefs.edit { putInt("theme_mode", mode) }
            // Applies the mode app-wide, not just to this screen.
            AppCompatDelegate.setDefaultNightMode(mode)
        }
    }

    private fun setupLanguageSelection(prefs: SharedPreferences) {
        // The null fallback covers a stored null; an unknown code still checks English, but
        // savedLang keeps the raw value.
        val savedLang = prefs.getString("app_language", "en") ?: "en"
        
        when (savedLang) {
            "de" -> binding.langDe.isChecked = true
            "fr" -> binding.langFr.isChecked = true
            "es" -> binding.langEs.isChecked = true
            "hi" -> binding.langHi.isChecked = true
            "zh" -> binding.langZh.isChecked = true
            else -> binding.langEn.isChecked = true
        }

        // Registered after the initial check, so restoring the saved language does not count as a
        // change.
        binding.languageRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            val lang = when (checkedId) {
                R.id.langDe -> "de"
                R.id.langFr -> "fr"
                R.id.langEs -> "es"
                R.id.langHi -> "hi"
                R.id.langZh -> "zh"
                else -> "en"
            }
            
            // Compared with the value read when this screen was set up, not the latest saved
            // value. Re-picking that language skips both the write and the locale change.
            if (lang != savedLang) {
                prefs.edit { putString("app_language", lang) }
                // Apply the chosen language as the app locale
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(lang))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the reference is dropped to avoid holding a
        // destroyed view hierarchy.
        _binding = null
    }

}
