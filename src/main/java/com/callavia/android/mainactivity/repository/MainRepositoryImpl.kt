/*
 * Fetches profile, configuration, section feed, video marker and live schedule data over HTTP by
 * wrapping Volley GET requests in suspend functions. Every method builds a Uri and creates a
 * VolleyGetRequest that holds both the coroutine continuation and a listener that resumes it with
 * the response. It then adds the request to the shared injected RequestQueue, and the caller stays
 * suspended until the continuation is resumed.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.feed.model.Marker
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MainRepositoryImpl @Inject constructor (
    private val requestQueue: RequestQueue
) : MainRepository {

    private val baseUrl = "https://news.example/tncms/webservice/v1"

    /**
     * The continuation from suspendCoroutine may be resumed only once; a second resume throws
     * IllegalStateException.
     */
    override suspend fun getProfile(versionSelected: Int): String = suspendCoroutine { continuation ->

        val responseListener = Response.Listener<String> { response -> continuation.resume(response) }
        val uriBuilder = Uri.parse("$baseUrl/app/profile").buildUpon()
            .appendQueryParameter("id", "YOUR_APP_PROFILE_ID")

        // Zero means no version is sent, while versionSelected = 3 adds version=3 after the id
        // parameter.
        if (versionSelected != 0) {
            uriBuilder.appendQueryParameter("version", "$versionSelected")
        }//end versionSelected

        val uri = uriBuilder.build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }

    override suspend fun getMainConfig(suffix: String): String = suspendCoroutine { continuation ->

        val responseListener = Response.Listener<String> { response -> continuation.resume(response) }
        val uri = Uri.parse(
            "${if (suffix.contains("http")) "" else "https://news.example/"}${suffix}/index.json"
        ).buildUpon().build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }

    override suspend fun getSectionsConfig(suffix: String): String = suspendCoroutine { continuation ->

        val responseListener = Response.Listener<String> { response -> continuation.resume(response) }
        // Same host rule as getMainConfig, with sections/index.json appended instead.
        val uri = Uri.parse(
            "${if (suffix.contains("http")) "" else "https://news.example/"}${suffix}/sections/index.json"
        ).buildUpon().build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }

    override suspend fun getRecentMarkers(authToken: String): List<Marker> = suspendCoroutine { continuation ->

        val responseListener = Response.Listener<List<Marker>> { response -> continuation.resume(response) }
        // appendQueryParameter percent-encodes the token, so reserved characters in it cannot
        // split the query.
        val uri = Uri.parse("$baseUrl/video/get_recent_markers").buildUpon()
            .appendQueryParameter("authtoken", authToken)
            .build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }

    override suspend fun getLiveVideoSchedule(url: String): List<LiveSchedule> = suspendCoroutine { continuation ->

        val responseListener = Response.Listener<List<LiveSchedule>> { response -> continuation.resume(response) }
        // The url is used as given; buildUpon().build() rebuilds it unchanged.
        val uri = Uri.parse(url).buildUpon().build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }

    override suspend fun getSectionFeed(url: String): String = suspendCoroutine { continuation ->

        val responseListener = Response.Listener<String> { response -> continuation.resume(response) }
        val uri = Uri.parse(url).buildUpon().build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }
}//end class
