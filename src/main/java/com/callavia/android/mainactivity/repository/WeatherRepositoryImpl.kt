/*
 * Fetches hourly and daily weather forecasts for a zipcode from one forecast endpoint, suspending
 * each caller until the queued VolleyGetRequest's listener resumes it with a typed list. Both
 * methods use the same path and vary only in their query parameters.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class WeatherRepositoryImpl @Inject constructor (
    private val requestQueue: RequestQueue
) : WeatherRepository {

    private val baseUrl = "https://news.example/tncms/webservice/v1"

    /**
     * The zipcode is percent-encoded by appendQueryParameter and is not checked here.
     */
    override suspend fun getHourlyWeather(zipcode: String): List<HourlyWeather> =
        suspendCoroutine { continuation ->

        val responseListener = Response.Listener<List<HourlyWeather>> { response -> continuation.resume(response) }
        // Asks for the hourly type over period 48 and sends no vendor parameter, unlike the daily
        // call.
        val uri = Uri.parse("$baseUrl/weather/forecast").buildUpon()
            .appendQueryParameter("type", "hourly")
            .appendQueryParameter("period", "48")
            .appendQueryParameter("zipcode", zipcode)
            .build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }

    override suspend fun getDailyWeather(zipcode: String): List<DailyWeather> =
        suspendCoroutine { continuation ->

        val responseListener = Response.Listener<List<DailyWeather>> { response -> continuation.resume(response) }
        // Adds vendor=noaa and asks for the daily type over period 7; the zipcode is sent as
        // given, an empty one included.
        val uri = Uri.parse("$baseUrl/weather/forecast").buildUpon()
            .appendQueryParameter("vendor", "noaa")
            .appendQueryParameter("type", "daily")
            .appendQueryParameter("period", "7")
            .appendQueryParameter("zipcode", zipcode)
            .build()
        val request = VolleyGetRequest(uri, continuation, responseListener)

        requestQueue.add(request)
    }
}//end class
