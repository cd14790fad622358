/*
 * Runs the camera screen. It requests camera and media permissions, then binds a CameraX preview
 * and a maximum-quality image capture to the camera id stored in shared preferences, and wraps the
 * bound camera in a CaptureSession. A capture press locks the buttons and swiping, has the session
 * take six frames while showing progress, fuses them off the main thread with ImageFusionEngine
 * using three preference flags, shows the result and saves it as a JPEG under DCIM/FocusFusion.
 * The session and the current camera id are shared state: onResume rebinds when the stored id
 * differs, and a successful rebind releases the old session before replacing it. Code that can run
 * after the view is gone reads the view binding through the nullable field.
 */
package com.jalnobex.focusfusion

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jalnobex.focusfusion.databinding.FragmentCameraBinding
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; the binding accessor throws outside that
     * span, so callbacks and coroutines use _binding? instead.
     */
    private var _binding: FragmentCameraBinding? = null
    private val binding get() = _binding!!

    /**
     * Stays null until the first successful bind; capture does nothing while it is null.
     */
    private var session: CaptureSession? = null
    /**
     * The id passed to the latest startCamera call, recorded before binding is tried, whether or
     * not the bind succeeds.
     */
    private var currentCameraId: String? = null

    /**
     * Registered while the fragment is constructed, before it is created. Only the camera grant
     * decides whether the camera starts; denied media permissions do not stop it.
     */
    private val permissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (it[Manifest.permission.CAMERA] == true) {
                startCamera()
            } else {
                // The result can arrive after the view is destroyed, hence the nullable binding.
                _binding?.statusText?.text = getString(R.string.camera_permission_required)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCameraBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        val prefs = requireContext().getSharedPreferences("FocusFusion", Context.MODE_PRIVATE)
        // Falls back to camera id "0" when nothing is stored.
        val id = prefs.getString("selected_camera_id", "0") ?: "0"
        // Rebinds when the id in preferences differs from the bound one. session is assigned only
        // inside the asynchronous provider listener, so a startCamera call from onViewCreated that
        // is still pending does not prevent another call here; each bind starts with unbindAll.
        if (session == null || id != currentCameraId) startCamera()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.captureButton.setOnClickListener { capture() }

        // Returns the screen to live preview, mirroring the reset done at the start of capture.
        binding.resetButton.setOnClickListener {
            binding.resultImage.visibility = View.GONE
            binding.previewView.visibility = View.VISIBLE
            binding.progressBar.progress = 0
            binding.statusText.text = getString(R.string.camera_title)
            binding.subtitleText.text = getString(R.string.camera_ready)
            // Aufnahme-Punkt beim Reset ausblenden
            binding.recordingDot.visibility = View.GONE
        }

        // API 33 and later needs READ_MEDIA_IMAGES. Older versions need READ_EXTERNAL_STORAGE, and
        // API 28 and earlier also need WRITE_EXTERNAL_STORAGE for the direct file write in
        // saveImageToGallery.
        val perms = mutableListOf(Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.add(Manifest.permission.READ_MEDIA_IMAGES)
        else {
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        // The camera starts at once only if every permission is already granted; otherwise the
        // whole list is requested and the launcher callback decides.
        if (perms.all {
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    it
                ) == PackageManager.PERMISSION_GRANTED
            }) {
            startCamera()
        } else permissionsLauncher.launch(perms.toTypedArray())
    }

    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(requireContext())
        val prefs = requireContext().getSharedPreferences("FocusFusion", Context.MODE_PRIVATE)
        val selectedId = prefs.getString("selected_camera_id", "0") ?: "0"
        currentCameraId = selectedId

        // Runs on the main executor once the provider is ready, so the view and the session are
        // touched only on the main thread.
        providerFuture.addListener({
            val provider = providerFuture.get()
            // Clears every earlier use case so that switching to another camera id does not
            // conflict with the old binding.
            provider.unbindAll()

            val preview = Preview.Builder().build().apply {
                surfaceProvider = _binding?.previewView?.surfaceProvider
            }

            val imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .build()

            // Keeps only the camera whose Camera2 id equals the stored id. If none matches,
            // bindToLifecycle throws and the catch branch shows the error with that id.
            val selector = CameraSelector.Builder()
                .addCameraFilter { cameraInfos ->
                    cameraInfos.filter {
                        Camera2CameraInfo.from(it).cameraId == selectedId
                    }
                }
                .build()

            try {
                // Bound to the view lifecycle, so the camera stops when the view is destroyed.
                val camera = provider.bindToLifecycle(viewLifecycleOwner, selector, preview, imageCapture)
                // The old session is released only after the new bind succeeds. If the bind
                // throws, the previous session object stays in place.
                session?.release()
                // Each new session gets its own fresh timestamped directory.
                session = CaptureSession(requireContext(), camera, imageCapture, sessionDirectory())

                _binding?.apply {
                    statusText.text = getString(R.string.camera_title)
                    subtitleText.text = if (session!!.manualFocusSupported())
                        getString(R.string.camera_manual_supported)
                    else
                        getString(R.string.camera_autofocus_fallback)
                }

            } catch (_: Exception) {
                _binding?.apply {
                    statusText.text = getString(R.string.camera_error_title)
                    subtitleText.text = getString(R.string.camera_start_error, selectedId)
                }
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun capture() {
        val currentSession = session ?: return

        binding.resultImage.visibility = View.GONE
        binding.previewView.visibility = View.VISIBLE
        binding.progressBar.progress = 0
        binding.statusText.text = getString(R.string.camera_title)
        binding.subtitleText.text = getString(R.string.camera_ready)

        // Swipe sperren während Aufnahme läuft
        (activity as? MainActivity)?.setSwipeEnabled(false)

        // Both buttons stay disabled until the finally block, so no second capture or reset can
        // overlap a running one.
        binding.captureButton.isEnabled = false
        binding.resetButton.isEnabled = false

        binding.recordingDot.visibility = View.VISIBLE

        // The coroutine belongs to the view lifecycle and is cancelled with the view; finally
        // still runs then, which is why it guards the binding.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val frames = currentSession.captureSix { progress, ev ->
                    val focusLabel = when (progress) {
                        1, 2 -> getString(R.string.camera_focus_near)
                        3, 4 -> getString(R.string.camera_focus_mid)
                        else -> getString(R.string.camera_focus_far)
                    }
                    val evLabel = if (ev < 0) getString(R.string.camera_ev_dark) else getString(
                        R.string.camera_ev_bright
                    )
                    val info = "$focusLabel / $evLabel"

                    _binding?.apply {
                        progressBar.progress = progress
                        statusText.text =
                            getString(R.string.camera_status_capture, progress)
                        subtitleText.text = info
                    }
                }

                // Punkt ausblenden, Fusion-Phase anzeigen
                _binding?.apply {
                    recordingDot.visibility = View.GONE
                    statusText.text = getString(R.string.camera_processing)
                    subtitleText.text = getString(R.string.camera_fusion_running)
                }

                // Einstellungen lesen und an Engine weiterleiten
                val prefs =
                    requireContext().getSharedPreferences("FocusFusion", Context.MODE_PRIVATE)
                // Read after capturing, so a setting changed during the capture still applies. The
                // defaults are high quality off, with exposure fusion and zoom fusion on.
                val highQuality = prefs.getBoolean("high_quality_enabled", false)
                val fusionEv = prefs.getBoolean("exposure_fusion_enabled", true)
                val fusionZoom = prefs.getBoolean("zoom_fusion_enabled", true)

                // Fusion runs on the Default dispatcher to keep the main thread responsive; the
                // bitmap is then handled back on the main thread.
                val fused = withContext(Dispatchers.Default) {
                    ImageFusionEngine.fuse(
                        frames,
                        highQuality = highQuality,
                        exposureFusionEnabled = fusionEv,
                        zoomFusionEnabled = fusionZoom
                    )
                }

                _binding?.apply {
                    resultImage.setImageBitmap(fused)
                    resultImage.visibility = View.VISIBLE
                    previewView.visibility = View.GONE
                    statusText.text = getString(R.string.camera_done)
                    subtitleText.text = getString(R.string.camera_saving)
                }

                // Saving reports failure as false instead of throwing, so the fused image stays on
                // screen with a save-error message.
                val saved = saveImageToGallery(fused)
                _binding?.subtitleText?.text =
                    if (saved) getString(R.string.camera_saved) else getString(R.string.camera_save_error)
            } catch (e: Exception) {
                _binding?.apply {
                    statusText.text = getString(R.string.camera_error_title)
                    subtitleText.text = e.message ?: getString(R.string.info_unknown)
                    recordingDot.visibility = View.GONE
                }
            } finally {
                _binding?.apply {
                    captureButton.isEnabled = true
                    resetButton.isEnabled = true
                }
                (activity as? MainActivity)?.setSwipeEnabled(true)
            }
        }
    }

    /**
     * Works on the IO dispatcher and returns true on success and false on any exception or a
     * failed insert. The name has second resolution, so two saves within the same second share a
     * display name.
     */
    private suspend fun saveImageToGallery(bitmap: Bitmap): Boolean =
        withContext(Dispatchers.IO) {
            val name =
                "FocusFusion_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.jpg"
            val resolver = requireContext().contentResolver
            try {
                // On API 29 and later the entry is inserted with IS_PENDING set to 1, which hides
                // it while bytes are written; setting it to 0 afterwards publishes it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, name)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/FocusFusion")
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                    val uri = resolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values
                    ) ?: return@withContext false
                    resolver.openOutputStream(uri)?.use { out ->
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) throw IOException("Compress failed")
                    }
                    // Clearing the values makes the update change only IS_PENDING.
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                } else {
                    // Before API 29 the file is written straight into the public DCIM folder and
                    // then registered by its path through the DATA column.
                    val dir =
                        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "FocusFusion")
                    // The mkdirs result is not checked; if the folder cannot be created, opening
                    // the stream throws and the method returns false.
                    if (!dir.exists()) dir.mkdirs()
                    val file = File(dir, name)
                    file.outputStream().use { out ->
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) throw IOException("Compress failed")
                    }
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                        put(MediaStore.Images.Media.DATA, file.absolutePath)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    })
                }
                true
            } catch (_: Exception) {
                false
            }
        }

    /**
     * Builds a directory under the app-specific external files folder, named by a
     * second-resolution timestamp, and creates it eagerly before the session uses it.
     */
    private fun sessionDirectory(): File {
        val root = File(requireContext().getExternalFilesDir(null), "FocusFusion")
        return File(
            root,
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        ).also { it.mkdirs() }
    }

    /**
     * The session is released before the binding is cleared; the session field itself keeps its
     * old reference.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        session?.release()
        _binding = null
    }
}
