/*
 * Turns one captured photo into a PoseFrame of pixel body measurements and quality scores, or null
 * when no usable person is found. analyze runs pose detection and selfie segmentation on the same
 * InputImage, then scores lighting and sharpness from a separate downsampled decode of the same
 * uri. toFrame places chest, waist, abdomen and hip bands from shoulder and hip landmarks and has
 * MaskData measure them. Thresholds then produce advisory warnings and a stricter pass flag. Both
 * ML Kit clients use single-image mode and live as long as the analyzer.
 */
package com.melrotor.android.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.melrotor.android.domain.ScanAngle
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseLandmark
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import android.util.Log
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class PoseFrameAnalyzer(private val context: Context) {
  private val poseDetector =
    PoseDetection.getClient(
      AccuratePoseDetectorOptions.Builder()
        .setDetectorMode(AccuratePoseDetectorOptions.SINGLE_IMAGE_MODE)
        .build()
    )
  private val segmenter =
    Segmentation.getClient(
      SelfieSegmenterOptions.Builder()
        .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
        .build()
    )

  /**
   * Null comes only from toFrame. The uri is opened once by InputImage and again by decodeQuality.
   */
  suspend fun analyze(angle: ScanAngle, uri: Uri): PoseFrame? {
    val image = InputImage.fromFilePath(context, uri)
    val pose = poseDetector.process(image).await()
    val mask = segmenter.process(image).await()
    val quality = decodeQuality(uri)
    return pose.toFrame(angle, image.width, image.height, quality.first, quality.second, MaskData.from(mask))
  }

  private fun decodeQuality(uri: Uri): Pair<Double, Double> {
    // inSampleSize 4 decodes at a quarter of the width and height, so scoring reads about 1/16 of
    // the pixels. A stream that cannot be opened or decoded yields a neutral 0.5 for both scores.
    val bounds = BitmapFactory.Options().apply { inSampleSize = 4 }
    val bitmap = context.contentResolver.openInputStream(uri)?.use {
      BitmapFactory.decodeStream(it, null, bounds)
    } ?: return 0.5 to 0.5
    return try {
      lightingScore(bitmap) to sharpnessScore(bitmap)
    } finally {
      // Recycling in finally frees the bitmap even if a scorer throws.
      bitmap.recycle()
    }
  }

  private fun lightingScore(bitmap: Bitmap): Double {
    // The step gives about 180 samples along the longer side, e.g. 1000x750 gives step 5 and a
    // 200x150 grid.
    val step = max(1, max(bitmap.width, bitmap.height) / 180)
    var total = 0.0
    var squared = 0.0
    var count = 0
    for (y in 0 until bitmap.height step step) for (x in 0 until bitmap.width step step) {
      val value = luminance(bitmap.getPixel(x, y))
      total += value
      squared += value * value
      count++
    }
    if (count == 0) return 0.5
    val mean = total / count
    // Variance is E[x²] minus mean², clamped because rounding can push it slightly below zero.
    val variance = (squared / count - mean * mean).coerceAtLeast(0.0)
    // Exposure is 1 at mean 128 and falls linearly to 0 at 0 or 256, while a standard deviation of
    // 55 or more gives full contrast. For example, mean 96 and deviation 27.5 give 0.75*0.72 +
    // 0.5*0.28 = 0.68.
    val exposure = (1.0 - abs(mean - 128.0) / 128.0).coerceIn(0.0, 1.0)
    val contrast = (sqrt(variance) / 55.0).coerceIn(0.0, 1.0)
    return (exposure * 0.72 + contrast * 0.28).coerceIn(0.0, 1.0)
  }

  private fun sharpnessScore(bitmap: Bitmap): Double {
    // Sharpness is the mean absolute luminance step to the pixel `step` to the right and `step`
    // below, divided by 28. The loops stop `step` short of each edge so those neighbours stay in
    // bounds. A mean step of 14 scores 0.5, and images too small to sample score 0.4.
    if (bitmap.width < 3 || bitmap.height < 3) return 0.4
    var total = 0.0
    var count = 0
    val step = max(1, max(bitmap.width, bitmap.height) / 220)
    for (y in step until bitmap.height - step step step) {
      for (x in step until bitmap.width - step step step) {
        val value = luminance(bitmap.getPixel(x, y))
        val horizontal = abs(value - luminance(bitmap.getPixel(x + step, y)))
        total += abs(value - luminance(bitmap.getPixel(x, y + step))) + horizontal
        count += 2
      }
    }
    return if (count == 0) 0.4 else (total / count / 28.0).coerceIn(0.0, 1.0)
  }

  /**
   * Rec. 709 luma weights, giving 0..255.
   */
  private fun luminance(color: Int): Double =
    Color.red(color) * 0.2126 + Color.green(color) * 0.7152 + Color.blue(color) * 0.0722

  private fun Pose.toFrame(
    angle: ScanAngle,
    imageWidth: Int,
    imageHeight: Int,
    lightingScore: Double,
    sharpnessScore: Double,
    maskData: MaskData
  ): PoseFrame? {
    val nose = getPoseLandmark(PoseLandmark.NOSE)
    val leftShoulder = getPoseLandmark(PoseLandmark.LEFT_SHOULDER)
    val rightShoulder = getPoseLandmark(PoseLandmark.RIGHT_SHOULDER)
    val leftHip = getPoseLandmark(PoseLandmark.LEFT_HIP)
    val rightHip = getPoseLandmark(PoseLandmark.RIGHT_HIP)
    val leftAnkle = getPoseLandmark(PoseLandmark.LEFT_ANKLE)
    val rightAnkle = getPoseLandmark(PoseLandmark.RIGHT_ANKLE)
    val landmarks = listOfNotNull(nose, leftShoulder, rightShoulder, leftHip, rightHip, leftAnkle, rightAnkle)
    // At least 5 of the 7 tracked landmarks must be present.
    if (landmarks.size < 5) {
      Log.w("PoseFrameAnalyzer", "pose_not_detected_${angle.name.lowercase()}")
      return null
    }
    // Fraction of present landmarks with inFrameLikelihood ≥ 0.55, e.g. 4 of 6 gives 0.67.
    val landmarkScore = landmarks.count { it.inFrameLikelihood >= 0.55f }.toDouble() / landmarks.size
    // Mean of the values that are present, or the fallback when neither is.
    fun averageAvailable(first: Double?, second: Double?, fallback: Double): Double =
      listOfNotNull(first, second).let { if (it.isEmpty()) fallback else it.average() }
    // Missing shoulder or hip pairs fall back to the image centre horizontally and to 30% or 60%
    // of the height vertically.
    val shoulderX = averageAvailable(
      leftShoulder?.position?.x?.toDouble(),
      rightShoulder?.position?.x?.toDouble(),
      imageWidth / 2.0
    )
    val shoulderY = averageAvailable(
      leftShoulder?.position?.y?.toDouble(),
      rightShoulder?.position?.y?.toDouble(),
      imageHeight * 0.30
    )
    val hipX = averageAvailable(
      leftHip?.position?.x?.toDouble(),
      rightHip?.position?.x?.toDouble(),
      imageWidth / 2.0
    )
    val hipY = averageAvailable(
      leftHip?.position?.y?.toDouble(),
      rightHip?.position?.y?.toDouble(),
      imageHeight * 0.60
    )
    // Midpoint of the shoulder and hip centres, used to pick the mask body and to centre the
    // chest, waist and abdomen bands.
    val segmentCenterX = (shoulderX + hipX) / 2.0
    val bodyBounds = maskData.bodyBounds(segmentCenterX)
      ?: run {
        Log.w("PoseFrameAnalyzer", "person_mask_missing_${angle.name.lowercase()}")
        return null
      }
    val maskBodyHeight = bodyBounds.height.toDouble()
    // Ankle and top positions fall back to the mask bounds when the landmarks are missing.
    val ankleY = averageAvailable(
      leftAnkle?.position?.y?.toDouble(),
      rightAnkle?.position?.y?.toDouble(),
      bodyBounds.bottomInclusive.toDouble()
    )
    val topY = nose?.position?.y?.toDouble() ?: bodyBounds.top.toDouble()
    val silhouetteHeight = abs(ankleY - topY)
    // A tall enough mask is trusted over the landmark span.
    val bodyHeight =
      if (maskBodyHeight >= imageHeight * 0.35) maskBodyHeight
      else silhouetteHeight
    // With a 2000 px image, a 700 px mask (35%) is used directly. A 600 px mask gives way to the
    // landmark span, and the frame is rejected if that span is under 600 px.
    if (bodyHeight < imageHeight * 0.30) {
      Log.w("PoseFrameAnalyzer", "person_too_small_${angle.name.lowercase()}")
      return null
    }
    // Clamped to 1 px so the bands never collapse. For shoulders at 400 and hips at 700, chest is
    // at 490, waist at 616 and abdomen at 658.
    val shoulderHipDistance = abs(hipY - shoulderY).coerceAtLeast(1.0)
    val waistY = shoulderY + shoulderHipDistance * 0.72
    val abdomenY = waistY + (hipY - waistY) * 0.50
    val chestY = shoulderY + shoulderHipDistance * 0.30
    // Band half-height is 1.5% of body height with a 2 px floor, e.g. 18 px for a 1200 px body.
    val bandTolerance = max(2.0, bodyHeight * 0.015)
    val chestWidth =
      maskData.medianBandWidth(chestY, segmentCenterX, imageWidth, imageHeight, bandTolerance)
    val waistWidth =
      maskData.medianBandWidth(waistY, segmentCenterX, imageWidth, imageHeight, bandTolerance)
    // The hip band is centred on the hip landmarks rather than the torso midpoint.
    val hipWidth = maskData.medianBandWidth(hipY, hipX, imageWidth, imageHeight, bandTolerance)
    val abdomenWidth =
      maskData.medianBandWidth(abdomenY, segmentCenterX, imageWidth, imageHeight, bandTolerance)
    val contours = mapOf(
      "chest" to maskData.localContourTrace(chestY, segmentCenterX, imageWidth, imageHeight),
      "waist" to maskData.localContourTrace(waistY, segmentCenterX, imageWidth, imageHeight),
      "abdomen" to maskData.localContourTrace(abdomenY, segmentCenterX, imageWidth, imageHeight),
      "hips" to maskData.localContourTrace(hipY, hipX, imageWidth, imageHeight)
    )
    val heightRatio = bodyHeight / imageHeight
    // Margins are fractions of the width, and rightInclusive needs the extra -1. For width 1000,
    // left 30 and right 949, the margins are 0.03 and 0.05, so sideMargin is 0.03.
    val leftMargin = bodyBounds.left / imageWidth.toDouble()
    val rightMargin = (imageWidth - 1 - bodyBounds.rightInclusive) / imageWidth.toDouble()
    val sideMargin = min(leftMargin, rightMargin)
    val framingScore = framingScore(heightRatio, sideMargin)
    val maskConfidence = maskData.averageForegroundConfidence(bodyBounds)
    // Warnings use tighter limits than isUsable, so a frame can pass and still carry warnings.
    // Abdomen width is checked by neither.
    val issues = buildList {
      if (heightRatio < 0.55) add("${angle.label}: move closer so the body fills more of the guide.")
      if (heightRatio > 0.91) add("${angle.label}: move farther back so head and feet have clear space.")
      if (sideMargin < 0.025) add("${angle.label}: body is too close to a side edge.")
      if (landmarkScore < 0.72) add("${angle.label}: several pose landmarks were weak or hidden.")
      if (lightingScore < 0.45) add("${angle.label}: lighting is uneven or too dark/bright.")
      if (sharpnessScore < 0.30) add("${angle.label}: image may be soft or blurred.")
      if (maskConfidence < 0.62) add("${angle.label}: person outline confidence is limited.")
      if (
        chestWidth == null || waistWidth == null || hipWidth == null
      ) add("${angle.label}: one or more torso bands could not be isolated.")
    }
    val isUsable =
      heightRatio in 0.42..0.95 &&
        sideMargin >= 0.005 &&
        landmarkScore >= 0.45 &&
        maskConfidence >= 0.40 &&
        chestWidth != null &&
        waistWidth != null &&
        hipWidth != null
    // Yields 0 when any endpoint is missing rather than null.
    fun distance(x1: Double?, y1: Double?, x2: Double?, y2: Double?): Double =
      if (x1 == null || y1 == null || x2 == null || y2 == null) 0.0 else hypot(x2 - x1, y2 - y1)
    return PoseFrame(
      angle = angle,
      imageWidth = imageWidth,
      imageHeight = imageHeight,
      bodyHeightPx = bodyHeight,
      shoulderSpanPx = distance(
        leftShoulder?.position?.x?.toDouble(),
        leftShoulder?.position?.y?.toDouble(),
        rightShoulder?.position?.x?.toDouble(),
        rightShoulder?.position?.y?.toDouble()
      ),
      hipSpanPx = distance(
        leftHip?.position?.x?.toDouble(),
        leftHip?.position?.y?.toDouble(),
        rightHip?.position?.x?.toDouble(),
        rightHip?.position?.y?.toDouble()
      ),
      torsoLengthPx = shoulderHipDistance,
      landmarkCoverage = landmarkScore,
      lightingScore = lightingScore,
      chestWidthPx = chestWidth,
      waistWidthPx = waistWidth,
      abdomenWidthPx = abdomenWidth,
      silhouetteHipWidthPx = hipWidth,
      silhouetteConfidence = maskConfidence,
      framingScore = framingScore,
      sharpnessScore = sharpnessScore,
      qualityPassed = isUsable,
      qualityWarnings = issues,
      poseShoulderToAnkleSpanPx = abs(ankleY - shoulderY).takeIf { it.isFinite() && it > 0.0 },
      segmentationBodyHeightPx = maskBodyHeight.takeIf { it.isFinite() && it > 0.0 },
      experimentalContourTraces = contours
    )
  }

  /**
   * Ranges are nested and checked innermost first, so the tightest matching band wins. For
   * example, a height ratio of 0.9 and a margin of 0.03 give 0.78*0.72 + 0.78*0.28 = 0.78.
   */
  private fun framingScore(heightRatio: Double, sideMargin: Double): Double {
    val height =
      when {
        heightRatio in 0.60..0.86 -> 1.0
        heightRatio in 0.52..0.92 -> 0.78
        heightRatio in 0.42..0.96 -> 0.52
        else -> 0.20
      }
    val side =
      when {
        sideMargin >= 0.05 -> 1.0
        sideMargin >= 0.025 -> 0.78
        sideMargin >= 0.005 -> 0.48
        else -> 0.20
      }
    return (height * 0.72 + side * 0.28).coerceIn(0.0, 1.0)
  }
}
