package com.callavia.android.config.model

/** id is the topicId that subscribe and unsubscribe send. */
data class NotificationTopic(val id: String, val title: String)
