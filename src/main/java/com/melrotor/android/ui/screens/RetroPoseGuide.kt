/*
 * Draws a blocky pose-guide figure inside a given rectangle and maps scan views or angles to the
 * pose it shows. Callers get a facing from either retroPoseFacing overload and pass it to
 * drawRetroPoseCharacter. That function derives the arm pose and body profile from the facing
 * through retroPoseArmInstruction and retroPoseFigureProfile. The near layout draws only a torso
 * with two guide lines, while the far layout adds a head, legs and, for side poses, a floor arrow.
 * Every size scales from one unit taken from the frame's shorter side, so proportions hold at any
 * frame size.
 */
package com.melrotor.android.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.scan.calibration.ScanView

fun DrawScope.drawRetroPoseCharacter(
    frame: Rect,
    facing: RetroPoseFacing,
    near: Boolean,
    color: Color,
) {
    // For example, a 400×600 frame gives a unit of 14 when near and 10.4 when far, and every
    // block, offset and stroke below is a multiple of it.
    val unit = minOf(frame.width, frame.height) * if (near) 0.035f else 0.026f
    val faint = color.copy(alpha = 0.86f)
    val strong = color.copy(alpha = 0.96f)
    val centerX = frame.center.x
    val headTop = frame.top + frame.height * 0.08f
    // The far layout starts the shoulders lower, leaving room above them for the head that only
    // the far layout draws.
    val shoulderTop = frame.top + frame.height * if (near) 0.15f else 0.27f
    val torsoHeight = frame.height * if (near) 0.62f else 0.3f
    val profile = retroPoseFigureProfile(facing)
    // For example, with a 400-wide frame, far and LEFT: 400 × 0.29 × 0.58 = 67.28.
    val torsoWidth = frame.width * (if (near) 0.49f else 0.29f) * profile.torsoWidthMultiplier
    // True only for LEFT, so RIGHT takes the false arms below, which put camera-side parts on the
    // torso's right edge.
    val isSide = facing == RetroPoseFacing.LEFT
    val torsoLeft = centerX - torsoWidth / 2f
    val torsoRight = centerX + torsoWidth / 2f
    val armInstruction = retroPoseArmInstruction(facing)

    fun block(x: Float, y: Float, width: Float, height: Float, fill: Color = faint) {
        drawRect(
            color = fill,
            topLeft = Offset(x, y),
            size = Size(width, height),
        )
    }

    // The stroke is at least 2 px wide, so the outline stays visible when the unit is tiny.
    fun outlinedBlock(x: Float, y: Float, width: Float, height: Float) {
        block(x, y, width, height)
        drawRect(
            color = strong,
            topLeft = Offset(x, y),
            size = Size(width, height),
            style = Stroke(width = unit.coerceAtLeast(2f)),
        )
    }

    // Each arm sits 0.8 unit outside its torso edge, because the left one starts 1.8 units left of
    // the edge and is one unit wide, so both sides mirror. The forearm block is pushed a further
    // 0.45 unit outward, giving a slight bend.
    fun relaxedArm(leftSide: Boolean, partHeight: Float) {
        val side = if (leftSide) -1f else 1f
        val upperArmX = if (leftSide) torsoLeft - unit * 1.8f else torsoRight + unit * 0.8f
        block(upperArmX, shoulderTop + unit, unit, partHeight * 0.34f, strong)
        block(upperArmX + side * unit * 0.45f, shoulderTop + partHeight * 0.30f, unit, partHeight * 0.46f, strong)
    }

    // Three blocks step 0.72 unit outward and about one unit upward each, forming a staircase arm
    // whose last block rises above the shoulder line.
    fun raisedCameraSideArm(leftSide: Boolean, torsoBaseX: Float, partHeight: Float) {
        val side = if (leftSide) -1f else 1f
        val armTop = shoulderTop + unit * 1.2f
        val armBaseX = torsoBaseX + side * unit * 1.35f
        block(armBaseX, armTop + unit, unit, partHeight * 0.24f, strong)
        block(armBaseX + side * unit * 0.72f, armTop - unit * 0.08f, unit, partHeight * 0.24f, strong)
        block(armBaseX + side * unit * 1.44f, armTop - unit * 1.16f, unit, partHeight * 0.22f, strong)
    }

    if (near) {
        // This is the torso edge on the camera side: the left edge for LEFT and the right edge
        // otherwise.
        val torsoTopCap = if (isSide) torsoLeft else torsoRight
        if (armInstruction == RetroPoseArmInstruction.RAISED_CAMERA_SIDE) {
            outlinedBlock(
                x = torsoLeft,
                y = shoulderTop,
                width = torsoWidth,
                height = torsoHeight * 0.78f,
            )
            // This block spans from 1.4 units outside the camera-side edge to 0.1 unit inside it,
            // on the left for LEFT and mirrored on the right otherwise.
            block(
                x = torsoTopCap - if (isSide) unit * 1.4f else unit * 0.10f,
                y = shoulderTop + torsoHeight * 0.44f,
                width = unit * 1.5f,
                height = torsoHeight * 0.24f,
            )
            raisedCameraSideArm(
                leftSide = isSide,
                torsoBaseX = torsoTopCap,
                partHeight = torsoHeight * 0.74f,
            )
        } else {
            outlinedBlock(torsoLeft, shoulderTop, torsoWidth, torsoHeight * 0.78f)
            relaxedArm(leftSide = true, partHeight = torsoHeight * 0.78f)
            relaxedArm(leftSide = false, partHeight = torsoHeight * 0.78f)
            // In this branch the facing is FRONT or BACK, and only BACK gets the central seam.
            if (facing == RetroPoseFacing.BACK) {
                block(centerX - unit * 0.5f, shoulderTop + torsoHeight * 0.22f, unit, torsoHeight * 0.38f, strong)
            }
        }
        // The two guide lines run across the frame, one unit in from each side, at 44% and 73% of
        // the torso height. Both therefore cross the torso, which spans 78% of that height.
        drawLine(
            color = strong,
            start = Offset(frame.left + unit * 1.0f, shoulderTop + torsoHeight * 0.44f),
            end = Offset(frame.right - unit * 1.0f, shoulderTop + torsoHeight * 0.44f),
            strokeWidth = unit * 0.35f,
        )
        drawLine(
            color = strong,
            start = Offset(frame.left + unit * 1.0f, shoulderTop + torsoHeight * 0.73f),
            end = Offset(frame.right - unit * 1.0f, shoulderTop + torsoHeight * 0.73f),
            strokeWidth = unit * 0.35f,
        )
    } else {
        // The head is 52% of the torso width, so it is narrower in side profiles.
        val headSize = torsoWidth * 0.52f
        outlinedBlock(
            x = centerX - headSize / 2f,
            y = headTop,
            width = headSize,
            height = headSize,
        )
        val hipsY = shoulderTop + torsoHeight
        if (armInstruction == RetroPoseArmInstruction.RAISED_CAMERA_SIDE) {
            val cameraSideX = if (isSide) torsoLeft else torsoRight
            outlinedBlock(
                x = torsoLeft,
                y = shoulderTop,
                width = torsoWidth,
                height = torsoHeight,
            )
            // This square sits at head level against the camera-side torso edge. For LEFT its
            // right edge touches torsoLeft, and otherwise its left edge touches torsoRight.
            block(
                x = if (isSide) cameraSideX - unit else cameraSideX,
                y = headTop + headSize * 0.45f,
                width = unit,
                height = unit,
                fill = strong,
            )
            raisedCameraSideArm(
                leftSide = isSide,
                torsoBaseX = cameraSideX,
                partHeight = torsoHeight * 0.80f,
            )

            // Arrow along the floor, its head at the left edge when facing left, otherwise at the right edge.
            val baseY = frame.bottom - unit * 2.2f
            // The arrow starts four units in from one edge and ends three units from the opposite
            // edge. For example, with a 0–400 frame, a unit of 10.4 and LEFT, it runs from x 358.4
            // to x 31.2.
            val sideEdgeOffset = unit * 4f
            val reachOffset = unit * 3f
            val lineStart = if (isSide) {
                Offset(frame.right - sideEdgeOffset, baseY)
            } else {
                Offset(frame.left + sideEdgeOffset, baseY)
            }
            val lineEnd = if (isSide) {
                Offset(frame.left + reachOffset, baseY)
            } else {
                Offset(frame.right - reachOffset, baseY)
            }
            drawLine(
                color = strong,
                start = lineStart,
                end = lineEnd,
                strokeWidth = unit * 0.55f,
            )
            // Both barbs go back one unit from the tip, one up and one down, forming a chevron
            // that points along the arrow.
            val direction = if (isSide) -1f else 1f
            drawLine(
                color = strong,
                start = lineEnd,
                end = Offset(lineEnd.x - direction * unit, baseY - unit),
                strokeWidth = unit * 0.55f,
            )
            drawLine(
                color = strong,
                start = lineEnd,
                end = Offset(lineEnd.x - direction * unit, baseY + unit),
                strokeWidth = unit * 0.55f,
            )
        } else {
            outlinedBlock(torsoLeft, shoulderTop, torsoWidth, torsoHeight)
            relaxedArm(leftSide = true, partHeight = torsoHeight)
            relaxedArm(leftSide = false, partHeight = torsoHeight)

            // Only FRONT and BACK reach this branch, so the else arm draws the BACK seam.
            if (profile.faceMarker == RetroPoseFaceMarker.EYES) {
                val eyeY = headTop + unit * 1.5f
                block(centerX - unit * 1.35f, eyeY, unit, unit, strong)
                block(centerX + unit * 0.35f, eyeY, unit, unit, strong)
            } else {
                block(centerX - unit * 0.5f, shoulderTop + unit * 1.5f, unit, torsoHeight * 0.60f, strong)
            }
        }
        val legsTop = hipsY
        val legHeight = frame.bottom - legsTop - unit * 1.5f
        // Legs span ±0.11 to ±0.37 of the torso width from the centre. Staggering pushes each leg
        // 1.15 units further outward.
        val legOffset = if (profile.staggerLegs) unit * 1.15f else 0f
        block(centerX - torsoWidth * 0.37f - legOffset, legsTop, torsoWidth * 0.26f, legHeight, strong)
        block(centerX + torsoWidth * 0.11f + legOffset, legsTop, torsoWidth * 0.26f, legHeight, strong)
    }
}

/**
 * The when has no else branch, so any new ScanView value must be mapped here before this compiles.
 */
fun retroPoseFacing(view: ScanView): RetroPoseFacing =
    when (view) {
        ScanView.FRONT -> RetroPoseFacing.FRONT
        ScanView.LEFT_SIDE -> RetroPoseFacing.LEFT
        ScanView.BACK -> RetroPoseFacing.BACK
        ScanView.RIGHT_SIDE -> RetroPoseFacing.RIGHT
    }

fun retroPoseFacing(angle: ScanAngle): RetroPoseFacing =
    when (angle) {
        ScanAngle.FRONT -> RetroPoseFacing.FRONT
        ScanAngle.LEFT -> RetroPoseFacing.LEFT
        ScanAngle.BACK -> RetroPoseFacing.BACK
        ScanAngle.RIGHT -> RetroPoseFacing.RIGHT
    }

/**
 * Front and back poses keep both arms relaxed, while side poses raise the camera-side arm.
 */
fun retroPoseArmInstruction(facing: RetroPoseFacing): RetroPoseArmInstruction =
    when (facing) {
        RetroPoseFacing.FRONT,
        RetroPoseFacing.BACK -> RetroPoseArmInstruction.RELAXED_AWAY_FROM_TORSO

        RetroPoseFacing.LEFT,
        RetroPoseFacing.RIGHT -> RetroPoseArmInstruction.RAISED_CAMERA_SIDE
    }

/**
 * Side profiles use a torso at 58% width and staggered legs.
 */
fun retroPoseFigureProfile(facing: RetroPoseFacing): RetroPoseFigureProfile =
    when (facing) {
        RetroPoseFacing.FRONT -> RetroPoseFigureProfile(
            torsoWidthMultiplier = 1f,
            faceMarker = RetroPoseFaceMarker.EYES,
            staggerLegs = false,
        )

        RetroPoseFacing.LEFT -> RetroPoseFigureProfile(
            torsoWidthMultiplier = 0.58f,
            faceMarker = RetroPoseFaceMarker.NOSE_LEFT,
            staggerLegs = true,
        )

        RetroPoseFacing.BACK -> RetroPoseFigureProfile(
            torsoWidthMultiplier = 1f,
            faceMarker = RetroPoseFaceMarker.BACK_SEAM,
            staggerLegs = false,
        )

        RetroPoseFacing.RIGHT -> RetroPoseFigureProfile(
            torsoWidthMultiplier = 0.58f,
            faceMarker = RetroPoseFaceMarker.NOSE_RIGHT,
            staggerLegs = true,
        )
    }
