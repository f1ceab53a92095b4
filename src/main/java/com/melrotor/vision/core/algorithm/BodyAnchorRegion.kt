/*
 * Names three body regions: upper, middle and lower.
 */
package com.melrotor.vision.core.algorithm

enum class BodyAnchorRegion {
    UPPER,
    MIDDLE,
    LOWER,
}
