/*
 * Checks each repository against its own NewsServer. Raw-string calls must match the files under
 * stubs/news exactly, parsed calls must equal model lists, and failures must surface as Volley
 * errors carrying the HTTP status. JUnit builds a new instance per test, so each test starts with
 * empty subscriptions.
 */
package com.callavia.android.mainactivity.repository

import com.android.volley.ParseError
import com.android.volley.VolleyError
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.feed.model.Marker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.NewsServer

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {

    private val server = NewsServer()
    private val requestQueue = server.requestQueue(RuntimeEnvironment.getApplication())
    private val main = MainRepositoryImpl(requestQueue)
    private val weather = WeatherRepositoryImpl(requestQueue)
    private val notifications = NotificationRepositoryImpl(requestQueue)
    private val site = "https://news.example"

    @After
    fun stop() {
        requestQueue.stop()
        server.stop()
    }

    /**
     * Reads the files the server answers from, so assertions compare exact text.
     */
    private fun stored(path: String) = File("stubs/news/$path").readText()

    @Test
    fun profileIsTheNewestOrTheChosenVersion() = runBlocking<Unit> {
        // Version 0 is expected to give the highest stored version, 2.json, while 1 picks 1.json.
        assertEquals(stored("profile/YOUR_APP_PROFILE_ID/2.json"), main.getProfile(0))
        assertEquals(stored("profile/YOUR_APP_PROFILE_ID/1.json"), main.getProfile(1))
    }

    @Test
    fun configsTakeASuffixOrAWholeUrl() = runBlocking<Unit> {
        for (suffix in listOf("local", "$site/local")) {
            assertEquals(stored("local/index.json"), main.getMainConfig(suffix))
            assertEquals(stored("local/sections/index.json"), main.getSectionsConfig(suffix))
        }
    }

    @Test
    fun sectionFeedMarkersAndLiveSchedule() = runBlocking<Unit> {
        assertEquals(stored("local/sections/sports.json"), main.getSectionFeed("$site/local/sections/sports.json"))
        assertEquals(listOf(Marker("v1", 95), Marker("v2", 12)), main.getRecentMarkers("token-ann"))
        assertEquals(listOf(LiveSchedule("Briefing", "08:00"), LiveSchedule("Council", "18:30")),
            main.getLiveVideoSchedule("$site/live/schedule.json"))
    }

    @Test
    fun hourlyAndDailyWeather() = runBlocking<Unit> {
        // The server builds exactly as many entries as the period it is sent, so these sizes check
        // the period the repository asks for.
        assertEquals(48, weather.getHourlyWeather("10001").size)
        assertEquals(7, weather.getDailyWeather("10001").size)
    }

    @Test
    fun refreshedTokenKeepsItsSubscriptions() = runBlocking<Unit> {
        // Reserved characters must reach the service encoded.
        assertTrue(notifications.registerFirebaseToken("old+token/="))
        assertTrue(notifications.subscribe("old+token/=", "sports"))
        // After the refresh, the subscription made under the old token must be listed under the
        // new one.
        assertTrue(notifications.updateFirebaseToken("old+token/=", "new&token"))
        assertEquals(listOf(NotificationTopic("sports", "Sports")), notifications.getSubscribedTopics("new&token"))
        // The refresh removed the old token, so refreshing it again must report false.
        assertFalse(notifications.updateFirebaseToken("old+token/=", "other"))
    }

    @Test
    fun subscribeListAndUnsubscribe() = runBlocking<Unit> {
        notifications.registerFirebaseToken("device")
        assertTrue(notifications.subscribe("device", "local"))
        // An id missing from the topic list must not be added.
        assertFalse(notifications.subscribe("device", "no-such-topic"))
        assertEquals(listOf(NotificationTopic("local", "Local")), notifications.getSubscribedTopics("device"))
        assertTrue(notifications.unsubscribe("device", "local"))
        // Removing the only topic leaves an empty list, not an error.
        assertEquals(emptyList<NotificationTopic>(), notifications.getSubscribedTopics("device"))
    }

    @Test
    fun failuresThrow() = runBlocking<Unit> {
        // Expected statuses: 404 for a missing profile version, 401 for an unknown auth token, and
        // 400 for an empty zipcode.
        assertEquals(404, statusOf { main.getProfile(99) })
        assertEquals(401, statusOf { main.getRecentMarkers("unknown") })
        assertEquals(400, statusOf { weather.getHourlyWeather("") })
        // An object where a list is expected doesn't parse into the model.
        assertTrue(runCatching { main.getLiveVideoSchedule("$site/local/index.json") }.exceptionOrNull() is ParseError)
    }

    /**
     * Expects the call to throw a VolleyError and returns its HTTP status. A success, another
     * exception type, or an error without a network response makes this throw instead, which fails
     * the test.
     */
    private suspend fun statusOf(call: suspend () -> Any) =
        (runCatching { call() }.exceptionOrNull() as VolleyError).networkResponse.statusCode
}//end class
