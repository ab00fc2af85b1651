/*
 * Calls each repository method once against a local NewsServer and prints what comes back. All
 * three repositories share the one Volley queue that server builds. The notification calls form
 * one sequence: register device-1, refresh it to device-2, subscribe, list the topics, then
 * unsubscribe.
 */
package com.callavia.android

import com.callavia.android.mainactivity.repository.MainRepositoryImpl
import com.callavia.android.mainactivity.repository.NotificationRepositoryImpl
import com.callavia.android.mainactivity.repository.WeatherRepositoryImpl
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.NewsServer

/** Calls every job once against the news.example stand-in and prints what came back. */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() = runBlocking {
        val server = NewsServer()
        val requestQueue = server.requestQueue(RuntimeEnvironment.getApplication())
        val main = MainRepositoryImpl(requestQueue)
        val weather = WeatherRepositoryImpl(requestQueue)
        val notifications = NotificationRepositoryImpl(requestQueue)

        println(main.getProfile(0))
        println(main.getMainConfig("local") + main.getSectionsConfig("local"))
        println(main.getSectionFeed("https://news.example/local/sections/sports.json"))
        println(main.getRecentMarkers("token-ann"))
        println(main.getLiveVideoSchedule("https://news.example/live/schedule.json"))
        // take(3) only shortens the printout; the tests expect 48 hourly entries.
        println(weather.getHourlyWeather("10001").take(3))
        println(weather.getDailyWeather("10001"))
        println(notifications.registerFirebaseToken("device-1"))
        println(notifications.updateFirebaseToken("device-1", "device-2"))
        println(notifications.subscribe("device-2", "sports"))
        println(notifications.getSubscribedTopics("device-2"))
        println(notifications.unsubscribe("device-2", "sports"))

        // Both must be stopped so that neither the queue's threads nor the server outlive the run.
        requestQueue.stop()
        server.stop()
    }
}//end class
