/*
 * Calls one notification web service endpoint to register or refresh a Firebase token and to list,
 * subscribe to or unsubscribe from topics, each as a suspend function. The methods differ only in
 * the action query parameter and its arguments. Each builds the Uri, hands a VolleyGetRequest
 * carrying the continuation and a resuming listener to the injected RequestQueue, and suspends
 * until resumed. Every request also sends the same fixed profile value.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class NotificationRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : NotificationRepository {

    /**
     * Already ends in the endpoint path, so the methods add only query parameters, never path
     * segments.
     */
    private val baseUrl = "https://news.example/tncms/webservice/v1/app/notification"

    /**
     * Returns the Boolean the listener receives, and the continuation accepts only one resume.
     */
    override suspend fun registerFirebaseToken(token: String): Boolean =
        suspendCoroutine { continuation ->

        val responseListener = Response.Listener<Boolean> { response -> continuation.resume(response) }
        // Yields baseUrl?action=register&token=...&profile=..., with each value percent-encoded by
        // the builder.
        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "register")
            .appendQueryParameter("token", token)
            .appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
            .build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }

    override suspend fun updateFirebaseToken(oldToken: String, newToken: String): Boolean =
        suspendCoroutine { continuation ->

        val responseListener = Response.Listener<Boolean> { response -> continuation.resume(response) }
        // Sends the old and new tokens as separate parameters, so swapping the arguments would
        // send them the wrong way round.
        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "token_refresh")
            .appendQueryParameter("old_token", oldToken)
            .appendQueryParameter("new_token", newToken)
            .appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
            .build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }

    override suspend fun getSubscribedTopics(token: String): List<NotificationTopic> =
        suspendCoroutine { continuation ->

        val responseListener = Response.Listener<List<NotificationTopic>> { response -> continuation.resume(response) }
        // The current time in milliseconds is added, so two calls made in different milliseconds
        // never build the same URL; at 123456789 the query carries timestamp=123456789.
        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "topics")
            .appendQueryParameter("token", token)
            .appendQueryParameter("timestamp", "${System.currentTimeMillis()}")
            .appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
            .build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }

    override suspend fun subscribe(token: String, topicId: String): Boolean =
        suspendCoroutine { continuation ->

        val responseListener = Response.Listener<Boolean> { response -> continuation.resume(response) }
        // topicId goes out as topic, and subscribe and unsubscribe build identical URLs apart from
        // the action value.
        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "subscribe")
            .appendQueryParameter("token", token)
            .appendQueryParameter("topic", topicId)
            .appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
            .build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }

    override suspend fun unsubscribe(token: String, topicId: String): Boolean =
        suspendCoroutine { continuation ->

        val responseListener = Response.Listener<Boolean> { response -> continuation.resume(response) }
        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "unsubscribe")
            .appendQueryParameter("token", token)
            .appendQueryParameter("topic", topicId)
            .appendQueryParameter("profile", "YOUR_APP_PROFILE_ID")
            .build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }
}//end class
