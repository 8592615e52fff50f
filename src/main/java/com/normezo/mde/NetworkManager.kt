/*
 * Lazily builds one shared Volley request queue on the application context and hands the same
 * NetworkManager to every getInstance caller.
 */
package com.normezo.mde

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Holds the app's one Volley request queue.
 */
class NetworkManager private constructor(context: Context) {

    val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    companion object {
        @Volatile
        private var instance: NetworkManager? = null

        fun getInstance(context: Context) =
                instance ?: synchronized(this) {
                    // Rechecks under the lock so that racing callers build only one instance.
                    instance ?: NetworkManager(context).also { instance = it }
                }
    }
}
