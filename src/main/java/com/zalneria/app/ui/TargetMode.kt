package com.zalneria.app.ui

/** Whether a target is a distance or a time. */
enum class TargetMode { DISTANCE, TIME }
