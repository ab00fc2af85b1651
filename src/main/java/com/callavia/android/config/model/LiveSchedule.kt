/*
 * One live video schedule entry: title and start as text, e.g. "08:00".
 */
package com.callavia.android.config.model

data class LiveSchedule(val title: String, val start: String)
