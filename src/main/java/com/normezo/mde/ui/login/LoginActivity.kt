/*
 * A login screen that accepts one identifier, which can be typed, confirmed with Enter or Done, or
 * returned by the scanner activity, and routes it by its content. Text containing "cfg::" stores
 * an instance URL in the default preferences. Text containing "login::" splits into a user part
 * and an optional URL. A bare 13-digit number logs in directly. loginonNormezo builds a GET URL
 * from the stored instance URL and the "conf_*" flags, sends it through the shared Volley queue
 * and reads the reply with regexes. A session id from the reply goes into the private "session"
 * file under "sid" before AfterLogin starts, and most entry paths empty "sid" first so the next
 * request runs in "Login" mode.
 */
package com.normezo.mde.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.normezo.mde.AfterLogin
import com.normezo.mde.NetworkManager
import com.normezo.mde.R
import com.normezo.mde.ServerSettingsActivity
import com.normezo.mde.SimpleScannerActivity

class LoginActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigns the lateinit sharedPreferences field and registers this activity as its change
     * listener; it must run before any code reads sharedPreferences, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private fun setupSharedPreferences() {
        // Get the default shared preferences
        sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this)
        // Register the listener
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)

    }


    /**
     * Created in onCreate through LoginViewModelFactory; its LiveData drives the form-error and
     * login-result observers below.
     */
    private lateinit var loginViewModel: LoginViewModel
    /**
     * Default preferences holding "edit_instanz_url" and the "conf_*" switches; this is a
     * different store from the private "session" file that holds "sid".
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Request queue taken from NetworkManager with the application context, so it is not bound to
     * this activity; loginonNormezo adds every login request to it.
     */
    private lateinit var volleyQueue: RequestQueue
    /**
     * setContentView has to come before every findViewById, and setupSharedPreferences before any
     * listener that writes the instance URL.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        setupSharedPreferences()


        val mToolbar = findViewById<Toolbar>(R.id.toolbar_login)
        setSupportActionBar(mToolbar)
        val button_settings = findViewById<Button>(R.id.settings)
        button_settings.setOnClickListener {
            val intent = Intent(this, ServerSettingsActivity::class.java)
            startActivity(intent)
        }

        volleyQueue = NetworkManager.getInstance(applicationContext).requestQueue
        val username = findViewById<EditText>(R.id.username)
                .apply {
                    // Characters outside this set are filtered from input to the field; the colon,
                    // slash, dot and hyphen are allowed so the "cfg::" and "login::" forms and
                    // host names can be entered.
                    keyListener = DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-.:/")
                    requestFocus()
                }
        val login = findViewById<Button>(R.id.login)

        loginViewModel = ViewModelProviders.of(this, LoginViewModelFactory())
                .get(LoginViewModel::class.java)

        // Only sets an error when the state carries one; the error is never cleared here, so the
        // command branches below reset it with username.error = null.
        loginViewModel.loginFormState.observe(this@LoginActivity, Observer {
            val loginState = it ?: return@Observer

            // the login button is always enabled
            login.isEnabled = true


            if (loginState.usernameError != null) {
                username.error = loginState.usernameError
            }
        })

        // Shows a toast for an error or a welcome message for a success, and marks the activity
        // result OK in every case once a result arrives.
        loginViewModel.loginResult.observe(this@LoginActivity, Observer {
            val loginResult = it ?: return@Observer

            if (loginResult.error != null) {
                showLoginFailed(loginResult.error)
            }
            if (loginResult.success != null) {
                updateUiWithUser(loginResult.success)
            }
            setResult(Activity.RESULT_OK)
        })

        // Sends every edit of the field to the view model so loginFormState is recomputed on each
        // keystroke.
        username.afterTextChanged {
            loginViewModel.loginDataChanged(
                    username.text.toString()



            )

        }

                // Textfeldänderung und Scannerinput
                username.setOnEditorActionListener { v, actionId, event ->
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            event?.action == KeyEvent.ACTION_DOWN &&
                            event.keyCode == KeyEvent.KEYCODE_ENTER) {
                        //TODO: REGEX prüfen ab wann da cfg:: erkannt wird
                        /**  #######  Konfiguration: Instanz-URL speichern         ####### */
                        if (username.text.contains("cfg::")) {
                            // Runs on IME Done or on an Enter key-down, as sent by scanners acting
                            // as keyboards; drop(5) removes the first five characters, so
                            // "cfg::host.example" stores "host.example".
                            Log.d("TAG", "CFG Abgefangen1: " + username.text)
                            val instanzUrl = username.text.drop(5)
                            Log.d("TAG", "CFG Abgefangen1: " + instanzUrl)
                            sharedPreferences.edit().putString("edit_instanz_url", instanzUrl.toString()).apply()
                            // Emptying "sid" makes the next loginonNormezo call start in "Login"
                            // mode instead of reusing an old session against the new instance.
                            getSharedPreferences("session", Context.MODE_PRIVATE).edit().apply {

                                putString("sid", "")

                                apply()
                            }
                            username.text.clear()
                            username.error = null

                            Toast.makeText(applicationContext, "Instanz-URL wurde gesetzt!", Toast.LENGTH_LONG).show()
                            username.requestFocus()
                        } else if (username.text.contains("login::")) {


                            // drop(7) strips "login::"; for "login::4711::host.example" the split
                            // gives ["4711", "host.example"], and without a second "::" the whole
                            // remainder becomes the single user part.
                            val inputText = username.text.drop(7)
                            val loginParts = inputText.split("::")

                            Log.d("TAG", "0:" + loginParts[0] + " 1:" + loginParts.getOrNull(1))
                            // The URL part is optional; when it is present it replaces the stored
                            // instance URL before the request reads it.
                            loginParts.getOrNull(1)?.let { sharedPreferences.edit().putString("edit_instanz_url", it).apply() }

                            getSharedPreferences("session", Context.MODE_PRIVATE).edit().apply {

                                putString("sid", "")

                                apply()
                            }
                            username.text.clear()
                            username.error = null


                            // The keyboard is hidden with the field's own window token, taken from
                            // the listener's view argument.
                            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                            inputMethodManager?.hideSoftInputFromWindow(v.windowToken, 0)

                            loginonNormezo(loginParts[0])

                        } else if (username.text.matches("""^\d{13}$""".toRegex())) {
                            // This branch is reached only when the text is exactly 13 digits, e.g.
                            // "4006381333931"; 12 or 14 digits or any other character match no
                            // branch.
                            getSharedPreferences("session", Context.MODE_PRIVATE).edit().apply {

                                putString("sid", "")

                                apply()
                            }
                            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                            inputMethodManager?.hideSoftInputFromWindow(v.windowToken, 0)
                            loginonNormezo(username.text.toString())
                            username.requestFocus()

                        }
                        // The action counts as handled even when no branch matched, so the field
                        // keeps focus; other keys return false and take default handling.
                        true
                    } else false
                }

        // The button repeats the three branches of the editor listener, but hides the keyboard
        // with the window token of R.id.textView.
        login.setOnClickListener {
                /**  #######  Konfiguration: Instanz-URL speichern         ####### */
            if (username.text.contains("cfg::")) {
                Log.d("TAG", "CFG Abgefangen2: " + username.text)
                val instanzUrl = username.text.drop(5)
                Log.d("TAG", "CFG Abgefangen2: " + instanzUrl)
                sharedPreferences.edit().putString("edit_instanz_url", instanzUrl.toString()).apply()
                getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("sid", "").apply()
                username.text.clear()
                username.error = null

                Toast.makeText(applicationContext, "Instanz-URL wurde gesetzt!", Toast.LENGTH_LONG).show()
                username.requestFocus()
            } else if (username.text.contains("login::")) {


                val inputText = username.text.drop(7)
                val loginParts = inputText.split("::")

                Log.d("TAG", "0:" + loginParts[0] + " 1:" + loginParts.getOrNull(1))
                loginParts.getOrNull(1)?.let { sharedPreferences.edit().putString("edit_instanz_url", it).apply() }
                getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("sid", "").apply()
                username.text.clear()
                username.error = null


                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                inputMethodManager?.hideSoftInputFromWindow(findViewById<TextView>(R.id.textView).windowToken, 0)

                loginonNormezo(loginParts[0])

            } else if (username.text.matches("""^\d{13}$""".toRegex())) {
                getSharedPreferences("session", Context.MODE_PRIVATE).edit().apply {

                    putString("sid", "")

                    apply()
                }
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                inputMethodManager?.hideSoftInputFromWindow(findViewById<TextView>(R.id.textView).windowToken, 0)
                loginonNormezo(username.text.toString())
                username.requestFocus()

            }
        }

    }

    /**
     * Receives preference changes because setupSharedPreferences registered this activity;
     * currently it does nothing.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Nothing to do here yet
    }

    /**
     * Unregisters the listener that setupSharedPreferences added, from the same default
     * preferences instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Shows the welcome string resource followed by the display name from the view model's result.
     */
    private fun updateUiWithUser(model: LoggedInUserView) {
        val welcome = getString(R.string.welcome)
        val displayName = model.displayName
        // TODO : initiate successful logged in experience
        Toast.makeText(
                applicationContext,
                "$welcome $displayName",
                Toast.LENGTH_LONG
        ).show()
    }
        /**
         * With no stored "sid" the request uses sid_starter, mode "Login" and the given username
         * as parameter; with a stored non-empty "sid" it uses that id in mode "HauptMenu" with an
         * empty parameter, so callers empty "sid" first to force a fresh login.
         */
        fun loginonNormezo(username: String){
            setupSharedPreferences()
            // Session id sent to the server while no valid session exists
            val sid_starter = "YOUR_START_SESSION_ID"
            var modus :String = "Login"
            var parameter :String = username
            var params = StringBuffer()
            var strResp : String  = ""

            var sid :String = sid_starter



            val session = this.getSharedPreferences("session", Context.MODE_PRIVATE)
            // An empty string and a missing key are both treated as having no session.
            val gueltigeSessionID = session.getString("sid", "")

            if (gueltigeSessionID != "" && gueltigeSessionID != null){
                sid = gueltigeSessionID
                modus = "HauptMenu"
                parameter = ""
            }


            // Read fresh on every call, so a URL just saved by a "cfg::" or "login::" input is
            // used straight away; it defaults to an empty string.
            val instanz_url = sharedPreferences.getString("edit_instanz_url", "")




            params.append("https://")
            params.append(instanz_url + "/mde/?do=tcpserver")
            params.append("&protocol=$sid")
            params.append("%23%23%23%23")
            params.append("$modus%23%23%23%23")
            params.append("$parameter%23%23%23%23")
            params.append(instanz_url)
            // Each switch becomes 0 or 1 through the Boolean.toInt extension below; a missing key
            // counts as 0.
            params.append("&config_pdt=" + sharedPreferences.getBoolean("conf_pdt", false).toInt())
            params.append("&config_articleid=" + sharedPreferences.getBoolean("conf_articleid", false).toInt())
            params.append("&config_stock=" + sharedPreferences.getBoolean("conf_stock", false).toInt())
            params.append("&config_abmeldenfirst=" + sharedPreferences.getBoolean("conf_abmeldenfirst", false).toInt())
            params.append("&config_json=1")
            val url = params.toString()

            // Every occurrence of the session id is masked before the URL is logged.
            Log.d("TAG", "URL " + url.replace(sid, "****"))
            // Request a string response from the provided URL.
            val stringRequest = StringRequest(Request.Method.GET, url,
                    Response.Listener<String> { response ->
                        strResp = response
                            // For a reply containing "SessionID":"ab12" the match is the whole
                            // key/value text, and splitting it on ":" gives the quoted id as
                            // element 1; \w+ accepts only letters, digits and underscore.
                            val ses_RegEx = Regex(""""SessionID":"(\w+)"""")
                            val result = ses_RegEx.containsMatchIn(response)
                        // Any occurrence of "Menu" in the reply counts as already being in a
                        // session.
                        val menu_RegEx = Regex("""Menu""")
                        val menu_result = menu_RegEx.containsMatchIn(response)




                        val match = ses_RegEx.find(response)
                            // The greedy .+ runs to the last quote on the matched line, so the
                            // match may take in later fields, which the comma split below
                            // separates again.
                            val logoutRegEx = Regex("""LogOut":".+"""")
                            val logoutMatch = logoutRegEx.find(response)
                        // Checks run in this order: a SessionID is stored and opens AfterLogin, a
                        // Menu reply opens AfterLogin keeping the current "sid", and anything else
                        // is treated as a LogOut message.
                        if (result) {
                            // Einloggen erfolgreich

                            val sessionIdParts = match?.value?.split(":")
                            // Element 1 still has its quotes, which are removed here; e.g. "ab12"
                            // with quotes becomes ab12 before it is stored.
                            val sid = sessionIdParts?.get(1)?.replace("\"", "")

                            findViewById<TextView>(R.id.textView).text = "Login erfolgreich!"
                            findViewById<TextView>(R.id.textView).visibility = View.VISIBLE

                            getSharedPreferences("session", Context.MODE_PRIVATE).edit().apply {


                                putString("sid", sid.toString())

                                apply()
                            }
                            // The raw reply and the user name go to AfterLogin as extras; this
                            // activity is not finished and stays on the back stack.
                            val myIntent = Intent(baseContext, AfterLogin::class.java)
                            myIntent.putExtra("response", response)
                            myIntent.putExtra("username", username)
                            startActivity(myIntent)
                        } else if (menu_result){
                            val myIntent = Intent(baseContext, AfterLogin::class.java)
                            myIntent.putExtra("response", response)
                            myIntent.putExtra("username", username)
                            startActivity(myIntent)
                        } else {
                            // For LogOut":"Sitzung abgelaufen","Code":"1" the split picks the
                            // element containing LogOut, removes the LogOut":" prefix and drops
                            // the closing quote, leaving Sitzung abgelaufen.
                            val fehler = logoutMatch?.value?.split(",")
                            if (fehler != null) {
                                val fehlertext = if (fehler.size > 1) {
                                    if (fehler[0].contains("LogOut"))
                                        fehler[0]
                                    else
                                        fehler[1]
                                } else fehler[0]
                                val fehlertxt = fehlertext.replace("LogOut\":\"", "").dropLast(1)

                                // A message containing "Sitzung" empties the stored "sid", so the
                                // next call builds a "Login" request instead of "HauptMenu".
                                if (fehlertxt.contains("Sitzung")) {



                                    getSharedPreferences("session", Context.MODE_PRIVATE).edit().apply {

                                        putString("sid", "")

                                        apply()
                                    }

                                }

                                findViewById<TextView>(R.id.textView).text = fehlertxt
                                findViewById<TextView>(R.id.textView).visibility = View.VISIBLE
                                findViewById<EditText>(R.id.username).apply {
                                    requestFocus()
                                }


                                Log.d("TAG", "Response: $response values: ${logoutMatch?.value} fehler: $fehlertxt ")
                            } else {
                                // A reply with no SessionID, Menu or LogOut text is only logged,
                                // and the screen stays as it was.
                                Log.d("TAG", "Response: $response")
                            }
                        }

                    },
                    Response.ErrorListener {
                        // Any Volley failure, whether network or HTTP error, shows the same fixed
                        // text and leaves "sid" untouched.
                        strResp = "That didn't work!"
                        findViewById<TextView>(R.id.textView).text = strResp
                        findViewById<TextView>(R.id.textView).visibility = View.VISIBLE



                    }
            )
            // Add the request to the RequestQueue.
            volleyQueue.add(stringRequest)

        }

    /**
     * errorString is a string resource id, which is why the Int overload of Toast.makeText is
     * used.
     */
    private fun showLoginFailed(errorString: Int) {
        Toast.makeText(applicationContext, errorString, Toast.LENGTH_SHORT).show()
    }

        override fun onCreateOptionsMenu(menu: Menu): Boolean {
            // Inflate the menu; this adds items to the action bar if it is present.
            menuInflater.inflate(R.menu.menu, menu)

            // Items are addressed by position, so this depends on the item order in R.menu.menu:
            // the first is shown and the second is hidden.
            menu.getItem(0).apply {
                isVisible = true

            }
            menu.getItem(1).apply {
                isVisible = false
            }

            return true
        }

    fun toHome(mi: MenuItem) {
    }

    //Für Scan-Funktionalität
    fun startScanAction(mi: MenuItem) {
        // Request code 0 is shared with the volume-down shortcut, and onActivityResult handles
        // both launches the same way.
        val intent = Intent(this, SimpleScannerActivity::class.java)
        startActivityForResult(intent, 0)
    }

    //Methode zur Verarbeitung des gescannten Textes
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanned text must come back in the "result" extra; the !! below throws if it is
        // absent.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val result = data.getStringExtra("result")
                // Scanned text follows the same three forms as typed input, using the same drop(5)
                // and drop(7) prefix removal.
                if (result!!.contains("cfg::")) {
                    Log.d("TAG", "CFG Abgefangen: " + findViewById<EditText>(R.id.username).text)
                    val instanzUrl = result.drop(5)
                    Log.d("TAG", "CFG Abgefangen: " + instanzUrl)
                    sharedPreferences.edit().putString("edit_instanz_url", instanzUrl).apply()
                    findViewById<EditText>(R.id.username).text.clear()
                    findViewById<EditText>(R.id.username).error = null

                    Toast.makeText(applicationContext, "Instanz-URL wurde gesetzt!", Toast.LENGTH_LONG).show()
                } else if (result.contains("login::")) {


                    // Same split as the typed path: "login::4711::host.example" gives user "4711"
                    // and URL "host.example".
                    val inputText = result.drop(7)
                    val loginParts = inputText.split("::")

                    Log.d("TAG", "0:" + loginParts[0] + " 1:" + loginParts.getOrNull(1))
                    loginParts.getOrNull(1)?.let { sharedPreferences.edit().putString("edit_instanz_url", it).apply() }
                    findViewById<EditText>(R.id.username).text.clear()
                    findViewById<EditText>(R.id.username).error = null


                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    inputMethodManager?.hideSoftInputFromWindow(findViewById<TextView>(R.id.textView).windowToken, 0)

                    loginonNormezo(loginParts[0])

                } else if (result.matches("""^\d{13}$""".toRegex())) {
                    // A scanned 13-digit code empties "sid" so loginonNormezo sends a fresh
                    // "Login" request for it.
                    getSharedPreferences("session", Context.MODE_PRIVATE).edit().apply {

                        putString("sid", "")

                        apply()
                    }
                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    inputMethodManager?.hideSoftInputFromWindow(findViewById<TextView>(R.id.textView).windowToken, 0)
                    loginonNormezo(result)
                    findViewById<EditText>(R.id.username).requestFocus()


                }
            }
        }
    }
    /**
     * Member extension turning the "conf_*" booleans into the 1/0 values appended to the URL.
     */
    fun Boolean.toInt() = if (this) 1 else 0

    /**
     * Volume-down serves as the scan key: it empties "sid" and opens the scanner, and returning
     * true consumes the key so the volume does not change; every other key goes to the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        when (keyCode) {

            //Scan Key
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                getSharedPreferences("session", Context.MODE_PRIVATE).edit().apply {

                    putString("sid", "")

                    apply()
                }
                    val intent = Intent(this, SimpleScannerActivity::class.java)
                    startActivityForResult(intent, 0)


            }
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }
}

/**
 * Extension function to simplify setting an afterTextChanged action to EditText components.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    // Wraps a TextWatcher so callers pass one lambda; only afterTextChanged is forwarded, and the
    // other two callbacks do nothing.
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // A null Editable becomes the string "null" through Kotlin's nullable toString.
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}
