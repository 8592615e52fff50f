package com.normezo.mde

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen after login: the welcome with the username and one line for each entry of the server's "Menu".
 */
class AfterLogin : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing response extra counts as an empty object, and a missing or non-array Menu
        // counts as empty, so only the welcome line shows.
        val menu = JSONObject(intent.getStringExtra("response") ?: "{}").optJSONArray("Menu") ?: JSONArray()
        val lines = mutableListOf(getString(R.string.welcome) + " " + intent.getStringExtra("username"))
        for (i in 0 until menu.length()) lines.add(menu.getString(i))
        setContentView(TextView(this).apply { text = lines.joinToString("\n") })
    }
}
