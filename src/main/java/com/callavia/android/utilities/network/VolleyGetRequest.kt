/*
 * Bridges Volley to coroutines. The response body is decoded with the charset named in its
 * headers, then either kept as a String or parsed by Gson into the captured Type. Success goes to
 * the listener, while any Volley error resumes the continuation with that exception.
 */
package com.callavia.android.utilities.network

import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/** A GET whose body becomes T: a String as it came, anything else parsed from JSON into T. */
class VolleyGetRequest<T>(
    uri: Uri,
    private val type: Type,
    continuation: Continuation<T>,
    private val listener: Response.Listener<T>
) : Request<T>(Method.GET, uri.toString(), Response.ErrorListener { continuation.resumeWithException(it) }) {

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        val body = String(response.data, charset(HttpHeaderParser.parseCharset(response.headers)))
        return try {
            // Comparing against String::class.java lets String requests skip Gson. Any other Type,
            // including generic lists captured by the TypeToken, goes through fromJson.
            val result = if (type == String::class.java) body else Gson().fromJson<T>(body, type)
            @Suppress("UNCHECKED_CAST")
            Response.success(result as T, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: RuntimeException) {
            // Gson's RuntimeExceptions, such as an object arriving where a list is expected,
            // become a ParseError, which reaches the continuation through the error listener.
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: T) = listener.onResponse(response)

    companion object {
        /** Captures T, which a class can't reify. */
        inline operator fun <reified T> invoke(
            uri: Uri,
            continuation: Continuation<T>,
            listener: Response.Listener<T>
        ) = VolleyGetRequest(uri, object : TypeToken<T>() {}.type, continuation, listener)
    }
}//end class
