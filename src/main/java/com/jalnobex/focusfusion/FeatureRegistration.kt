/*
 * Aligns one image onto a reference image. It matches ORB features on grayscale copies scaled to
 * 640 pixels wide, fits a RANSAC homography that maps the image's points onto the reference's,
 * rescales that homography to full resolution and warps the full-size image with it. If
 * descriptors are empty, fewer than 8 matches remain, no homography is found or an exception is
 * thrown, the input image is returned unchanged. Every matrix is created before the try so the
 * finally block can release it on each exit path.
 */
package com.jalnobex.focusfusion

import android.graphics.Bitmap
import android.util.Log
import org.opencv.android.Utils
import org.opencv.calib3d.Calib3d
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDMatch
import org.opencv.core.MatOfKeyPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.features2d.BFMatcher
import org.opencv.features2d.ORB
import org.opencv.imgproc.Imgproc
import java.util.LinkedList
import kotlin.math.max

object FeatureRegistration {

    fun align(ref: Bitmap, img: Bitmap): Bitmap {
        val targetW = 640
        // Maps the reference width to 640, so a 4000x3000 reference gives scale 0.16 and a 640x480
        // working size. Both images are scaled to the reference's small size, so the rescaled
        // homography fits only when img has the reference's dimensions. max(1, ...) keeps a zero
        // width from dividing by zero.
        val scale = targetW.toFloat() / max(1, ref.width)
        val smallW = (ref.width * scale).toInt()
        val smallH = (ref.height * scale).toInt()
        val refSmall = Bitmap.createScaledBitmap(ref, smallW, smallH, true)
        val imgSmall = Bitmap.createScaledBitmap(img, smallW, smallH, true)

        val refMat = Mat()
        val imgMat = Mat()
        val refGray = Mat()
        val imgGray = Mat()
        val kp1 = MatOfKeyPoint()
        val des1 = Mat()
        val kp2 = MatOfKeyPoint()
        val des2 = Mat()
        val matches = MatOfDMatch()
        val refPts = MatOfPoint2f()
        val imgPts = MatOfPoint2f()
        val H = Mat()
        val H3x3 = Mat()
        val full = Mat()
        val warped = Mat()

        return try {
            Utils.bitmapToMat(refSmall, refMat)
            Utils.bitmapToMat(imgSmall, imgMat)
            // createScaledBitmap can hand back the source itself, so only separate copies are
            // recycled and the caller's bitmaps stay usable.
            if (refSmall !== ref) refSmall.recycle()
            if (imgSmall !== img) imgSmall.recycle()

            Imgproc.cvtColor(refMat, refGray, Imgproc.COLOR_RGBA2GRAY)
            Imgproc.cvtColor(imgMat, imgGray, Imgproc.COLOR_RGBA2GRAY)

            val orb = ORB.create(1500)
            orb.detectAndCompute(refGray, Mat(), kp1, des1)
            orb.detectAndCompute(imgGray, Mat(), kp2, des2)

            // An image with no detected keypoints gives empty descriptors, and nothing can be
            // matched.
            if (des1.empty() || des2.empty()) return img

            // With cross-checking on, a pair is kept only when each descriptor is the other's best
            // Hamming match.
            val matcher = BFMatcher.create(Core.NORM_HAMMING, true)
            matcher.match(des1, des2, matches)

            // Keeps at most the 300 closest matches and gives up below 8 pairs.
            val good = matches.toList().sortedBy { it.distance }.take(300)
            if (good.size < 8) return img

            val srcPts = LinkedList<Point>()
            val dstPts = LinkedList<Point>()
            val kp1List = kp1.toList()
            val kp2List = kp2.toList()
            for (m in good) {
                srcPts.add(kp1List[m.queryIdx].pt)
                dstPts.add(kp2List[m.trainIdx].pt)
            }

            refPts.fromList(srcPts)
            imgPts.fromList(dstPts)
            // Source points come from img and destination points from ref, so H maps img
            // coordinates into the reference frame, which is the direction warpPerspective uses
            // here. The 3.0 reprojection threshold is in downscaled pixels.
            val homographyTmp = Calib3d.findHomography(imgPts, refPts, Calib3d.RANSAC, 3.0)
            homographyTmp.copyTo(H)
            homographyTmp.release()
            if (H.empty()) return img

            // Rescale the homography from the downscaled images to full resolution
            val s = scale.toDouble()
            // The full-size homography is S⁻¹·H·S with S = diag(s, s, 1), so the translation terms
            // are divided by s, the perspective terms are multiplied by s and the rest stay the
            // same. With s = 0.16, an 8-pixel shift becomes 50 pixels.
            val inv = 1.0 / s
            val Hvals = DoubleArray(9)
            H.get(0, 0, Hvals)
            Hvals[2] *= inv
            Hvals[5] *= inv
            Hvals[6] *= s
            Hvals[7] *= s
            H3x3.create(3, 3, CvType.CV_64F)
            H3x3.put(0, 0, *Hvals)

            Utils.bitmapToMat(img, full)
            // The output keeps the original size. Areas that map from outside the source get
            // warpPerspective's default constant border.
            warped.create(full.size(), full.type())
            Imgproc.warpPerspective(full, warped, H3x3, full.size())

            // The aligned result goes into a new bitmap. The input img is neither modified nor
            // recycled.
            val out = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(warped, out)
            out
        } catch (e: Exception) {
            Log.e("FeatureRegistration", "Registration failed", e)
            img
        } finally {
            refMat.release()
            imgMat.release()
            refGray.release()
            imgGray.release()
            kp1.release()
            des1.release()
            kp2.release()
            des2.release()
            matches.release()
            refPts.release()
            imgPts.release()
            H.release()
            H3x3.release()
            full.release()
            warped.release()
        }
    }
}
