package com.melrotor.vision.core.api

/**
 * FAIL outranks WARNING, and WARNING outranks PASS.
 */
enum class VisionStatus { PASS, WARNING, FAIL }
