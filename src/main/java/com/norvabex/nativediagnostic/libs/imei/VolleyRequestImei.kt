/*
 * Sends JSON GET and POST requests with Volley to BASE_URL plus an endpoint and reports each
 * outcome through a VolleyCallBack. Every request goes into one RequestQueue held in the companion
 * object and built lazily by sharedQueue from the application context, so all instances share it
 * however many are made.
 */
package com.norvabex.nativediagnostic.libs.imei

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.logging.DLog
import org.json.JSONObject

class VolleyRequestImei(var _context: Context) {
    /**
     * Computed once per instance; endpoints are appended to it as is, with no separator added.
     */
    var BASE_URL = GlobalConfig.applyServerSetting(ApiEndPoints.BASE_URL)

    interface VolleyCallBack {
        fun onSuccess(response: JSONObject?)
        fun onErrorResponse(error: VolleyError?)
    }

    fun GET_REQUEST(endPoint: String, callBack: VolleyCallBack) {
        try {
            // A single shared RequestQueue is reused across calls. Volley delivers both callbacks on the main
            // thread.
            val queue = sharedQueue(_context)
            val url = BASE_URL + endPoint
            val jsonObjectRequest = JsonObjectRequest(
                Request.Method.GET, url, null,
                { response: JSONObject -> callBack.onSuccess(response) },
                { error: VolleyError -> callBack.onErrorResponse(error) })
            queue.add(jsonObjectRequest)
        } catch (e: Exception) {
            DLog.e(TAG, e.message)
        }
    }

    fun POST_REQUEST(endpoint: String, payload: JSONObject?, callBack: VolleyCallBack) {
        try {
            val jsonObjectRequest =
                JsonObjectRequest(Request.Method.POST, BASE_URL + endpoint, payload,
                    { response: JSONObject -> callBack.onSuccess(response) },
                    { error: VolleyError -> callBack.onErrorResponse(error) })
            val rq = sharedQueue(_context)
            rq.add(jsonObjectRequest)
        } catch (e: Exception) {
            // Same as GET: a failure here is logged and the caller's callback never fires.
            DLog.e(TAG, e.message)
        }
    }

    private fun setContext(context: Context) {
        _context = context
    }

    companion object {
        private const val TAG = "VolleyRequestImei"
        var volleyRequestImei: VolleyRequestImei? = null
        private var requestQueue: RequestQueue? = null

        /** The one queue of the app's Volley requests (IMEI check, Home screen ads). */
        @Synchronized
        fun sharedQueue(context: Context): RequestQueue {
            return requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
        }

        /**
         * Returns a new, unstored instance whenever volleyRequestImei is null; only an instance
         * already held in that field is reused, with its context replaced by the given one.
         */
        fun getIntance(context: Context): VolleyRequestImei? {
            if (volleyRequestImei == null) {
                return VolleyRequestImei(context)
            }
            volleyRequestImei!!.setContext(context)
            return volleyRequestImei
        }
    }
}
