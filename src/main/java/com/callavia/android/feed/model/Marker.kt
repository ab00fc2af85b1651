package com.callavia.android.feed.model

/** A video and where the reader left it. */
data class Marker(val id: String, val position: Long)
