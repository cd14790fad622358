/*
 * Builds a read-only info screen in code: one card of device and OS facts, one card per camera
 * reported by the camera service, then a tappable link at the bottom. onViewCreated gathers every
 * value as text and passes a title and body to addInfoCard, which appends a styled card to the
 * binding's infoContainer. The order in which views are appended is the order on screen. All view
 * access goes through the binding, so the helpers only work between onCreateView and
 * onDestroyView.
 */
package com.jalnobex.focusfusion

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jalnobex.focusfusion.databinding.FragmentInfoBinding
import kotlin.math.sqrt

class InfoFragment : Fragment() {
    private var _binding: FragmentInfoBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so any helper that touches
     * binding must run inside that window.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentInfoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val cameraManager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val container = binding.infoContainer
        // Empties the container first, so the cards below become its only contents, in the order
        // they are added.
        container.removeAllViews()

        // 1. Phone Section
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}"
        } else {
            "${Build.MANUFACTURER} ${Build.BOARD}"
        }

        // trimIndent strips the shared leading whitespace of the raw string, so each "label:
        // value" line starts at the card's left edge.
        addInfoCard(getString(R.string.info_section_system),
            """
            ${getString(R.string.info_model)}: ${Build.MODEL}
            ${getString(R.string.info_manufacturer)}: ${Build.MANUFACTURER}
            ${getString(R.string.info_chipset)}: $soc
            ${getString(R.string.info_android)}: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})
            """.trimIndent()
        )

        // One try covers all cameras: if any lookup throws, the cards already added stay, the
        // remaining cameras are skipped, and the error is only logged.
        try {
            // 2. Camera Chips
            cameraManager.cameraIdList.forEach { id ->
                val characteristics = cameraManager.getCameraCharacteristics(id)
                // Any value other than back or front, including a missing one, falls to the
                // external label.
                val facing = when (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_BACK -> getString(R.string.info_facing_back)
                    CameraCharacteristics.LENS_FACING_FRONT -> getString(R.string.info_facing_front)
                    else -> getString(R.string.settings_facing_external)
                }

                val sensorModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The model key is looked up by reflection as a static field; if the field
                    // does not exist or cannot be read, the exception gives the "not readable"
                    // text. If the key exists but the camera returns null, the "masked" text is
                    // shown instead.
                    try {
                        @Suppress("UNCHECKED_CAST")
                        val key = CameraCharacteristics::class.java.getDeclaredField("SENSOR_INFO_MODEL_ID")
                            .get(null) as CameraCharacteristics.Key<String>
                        characteristics.get(key) ?: getString(R.string.info_masked)
                    } catch (e: Exception) {
                        getString(R.string.info_not_readable)
                    }
                } else {
                    // Below API 31 no model is read; a generic label built from the camera id is
                    // shown.
                    getString(R.string.info_generic, id)
                }

                val pixelSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
                val physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                val sensorDimensions = if (physicalSize != null) {
                    // Diagonal of the physical sensor in millimetres, for example 6.4 x 4.8 gives
                    // sqrt(40.96 + 23.04) = 8.0.
                    val diagonal = sqrt((physicalSize.width * physicalSize.width + physicalSize.height * physicalSize.height).toDouble())
                    // With that 8.0 mm diagonal this gives 16.0 / 8.0 = 2.0, which the format
                    // string shows next to the width and height.
                    val cropFactor = 16.0 / diagonal
                    getString(R.string.info_sensor_size_format, physicalSize.width, physicalSize.height, cropFactor)
                } else {
                    getString(R.string.info_na)
                }

                val isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
                // Shows the lower and upper sensitivity bounds joined by a dash, for example "100
                // - 3200", or the N/A text if the key is missing.
                val isoLimits = if (isoRange != null) "${isoRange.lower} - ${isoRange.upper}" else getString(R.string.info_na)

                // Maps the arrangement constant to a fixed, untranslated label; any other or
                // missing value shows the localized unknown text.
                val colorFilter = when (characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)) {
                    CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB -> "RGGB (Bayer)"
                    CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG -> "GRBG (Bayer)"
                    CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GBRG -> "GBRG (Bayer)"
                    CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_BGGR -> "BGGR (Bayer)"
                    CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGB -> "RGB"
                    CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO -> "MONOCHROME"
                    else -> getString(R.string.info_unknown)
                }

                val focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                // Each available focal length gets a "mm" suffix and the values are comma-joined,
                // for example "4.38mm, 6.0mm"; a missing array gives N/A.
                val fStr = focalLengths?.joinToString(", ") { "${it}mm" } ?: getString(R.string.info_na)

                val apertures = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)
                val aStr = apertures?.joinToString(", ") { "f/$it" } ?: getString(R.string.info_na)

                // The title is built from the camera id and the facing label resolved above.
                addInfoCard(getString(R.string.info_camera_chip_title, id, facing),
                    """
                    ${getString(R.string.info_sensor_model)}: $sensorModel
                    ${getString(R.string.info_sensor_size)}: $sensorDimensions
                    ${getString(R.string.info_pixels)}: ${pixelSize?.width} x ${pixelSize?.height}
                    ${getString(R.string.info_color_filter)}: $colorFilter
                    ${getString(R.string.info_iso_range)}: $isoLimits
                    ${getString(R.string.info_focal_length)}: $fStr
                    ${getString(R.string.info_aperture)}: $aStr
                    """.trimIndent()
                )
            }
        } catch (e: Exception) {
            Log.e("InfoFragment", "Error loading camera info", e)
        }
        // Runs after the try/catch, so the link is added even if the camera listing failed.
        addWebsiteLink()
    }

    /**
     * Appends a centered, underlined text view below the cards that opens the link in an external
     * viewer when tapped.
     */
    private fun addWebsiteLink() {
        val ctx = requireContext()
        val textView = TextView(ctx).apply {
            text = getString(R.string.info_visit_website)
            textSize = 14f
            setTextColor(ctx.getColor(R.color.primary))
            gravity = Gravity.CENTER
            setPadding(0, 32, 0, 64)
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example"))
                startActivity(intent)
            }
        }
        binding.infoContainer.addView(textView)
    }

    /**
     * Wraps a title and a body in a vertical card with a bottom margin, so consecutive cards are
     * spaced apart in infoContainer.
     */
    private fun addInfoCard(title: String, content: String) {
        val ctx = requireContext()

        // Create Pill-like container
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            setBackgroundResource(R.drawable.pill_bg) // Use the pill background
            elevation = 2f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 32)
            }
        }

        val titleView = TextView(ctx).apply {
            text = title
            textSize = 15f
            setTextColor(ctx.getColor(R.color.primary))
            setTypeface(null, Typeface.BOLD)
        }

        val contentView = TextView(ctx).apply {
            text = content
            textSize = 14f
            // Extra line spacing for the card content
            setLineSpacing(8f, 1.2f)
            setTextColor(ctx.getColor(R.color.foreground))
            setPadding(0, 16, 0, 0)
        }

        card.addView(titleView)
        card.addView(contentView)
        binding.infoContainer.addView(card)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no views once they are destroyed; the binding
        // getter throws after this point.
        _binding = null
    }
}
