/*
 * Runs the app under Robolectric from its launcher activity and checks what typed, scanned or
 * settings-screen input does. It checks the instance URL and session id kept in shared
 * preferences, toasts, the form error, the activities started, and the requests logged by an
 * MdeServer. The companion starts that server once over HTTPS on a free local port. Server answers
 * arrive asynchronously, so waitFor runs the main looper and polls until they are handled. Tests
 * chain the helpers on one activity, so later steps rely on the host and session that earlier
 * steps leave behind.
 */
package com.normezo.mde.ui.login

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.SpannedString
import android.text.method.DigitsKeyListener
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.normezo.mde.AfterLogin
import com.normezo.mde.R
import com.normezo.mde.ServerSettingsActivity
import com.normezo.mde.SimpleScannerActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.MdeServer

/** The app's jobs through LoginActivity as its launcher intent starts it, against the MDE stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    companion object {
        /**
         * A 13-digit login that the server accepts; "lager" is accepted too, while 4000000000099
         * below is not.
         */
        private const val NUMBER = "4000000000001"
        /**
         * Started when the companion loads and shared by every test; the default port 0 lets the
         * OS pick a free one.
         */
        private val server = MdeServer(setOf(NUMBER, "lager")).start()
        /**
         * Host and port without a scheme, the form that cfg:: and login:: codes and
         * edit_instanz_url carry.
         */
        private val host get() = "localhost:${server.port}"

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The app's private "session" file, where the session id is kept under "sid".
     */
    private val session = app.getSharedPreferences("session", Context.MODE_PRIVATE)

    private fun launch(): LoginActivity {
        // Resolves the manifest's launcher component, so the cast on return fails if that activity
        // isn't a LoginActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<LoginActivity>
        // setup() runs create, start, resume and visible; idle() then runs anything the activity
        // posted to the main looper.
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Makes up to 100 checks 50 ms apart, about 5 s in all, running queued main-looper work before
     * each one so that answers posted back from other threads get handled; fails if done() never
     * turns true.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("no answer in time")
    }

    private fun LoginActivity.username() = findViewById<EditText>(R.id.username)

    private fun LoginActivity.message() = findViewById<TextView>(R.id.textView).text.toString()

    private fun LoginActivity.enter(text: String, done: Boolean) {
        username().setText(text)
        // done=true simulates the keyboard's Done action and false a tap on the Login button; the
        // tests expect both to behave the same.
        if (done) username().onEditorAction(EditorInfo.IME_ACTION_DONE) else findViewById<Button>(R.id.login).performClick()
    }

    /** The toolbar's Scan item opens the scanner, which is handed [code] as the camera would decode it. */
    private fun LoginActivity.scan(code: String) {
        // Goes through the activity's options-item handling, as a tap on the toolbar item would.
        findViewById<Toolbar>(R.id.toolbar_login).menu.performIdentifierAction(R.id.action_scan, 0)
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(SimpleScannerActivity::class.java.name, request.intent.component!!.className)
        // Cleared so that afterLogin's later look at started activities sees only what the scan
        // result triggers.
        shadowOf(this).clearNextStartedActivities()
        // Granted before the scanner is built, so its onCreate skips the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(SimpleScannerActivity::class.java, request.intent).setup().get()
        // Calls the decode callback directly with a QR result carrying code, in place of a camera
        // frame.
        scanner.barcodeResult(BarcodeResult(Result(code, null, null, BarcodeFormat.QR_CODE), null))
        assertTrue(scanner.isFinishing)
        // Hands the scanner's result code and intent to LoginActivity's onActivityResult, matched
        // to the request by this intent.
        shadowOf(this).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    /** Waits for the screen that the login opens and checks it lists the stand-in's menu for [user]. */
    private fun LoginActivity.afterLogin(user: String): Intent {
        // The login answer arrives asynchronously, so this polls until an activity start is
        // recorded.
        waitFor { shadowOf(this).peekNextStartedActivity() != null }
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(AfterLogin::class.java.name, intent.component!!.className)
        assertEquals(user, intent.getStringExtra("username"))
        // The welcome text, a space and the username come first, then one line for each of the
        // three Menu entries that MdeServer returns.
        assertEquals("Willkommen $user\nWareneingang\nUmlagerung\nInventur", shown(intent))
        return intent
    }

    /** The text of the AfterLogin screen that [intent] opens. */
    private fun shown(intent: Intent): String {
        val screen = Robolectric.buildActivity(AfterLogin::class.java, intent).setup().get()
        // AfterLogin sets a bare TextView as its content, which makes that view the first child of
        // android.R.id.content.
        return (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString()
    }

    @Test
    fun startShowsScanAndHidesHome() {
        val menu = launch().findViewById<Toolbar>(R.id.toolbar_login).menu
        // Scan must be item 0 and visible, and the second item must be hidden when the screen
        // starts.
        assertEquals("Scan", menu.getItem(0).title)
        assertTrue(menu.getItem(0).isVisible)
        assertFalse(menu.getItem(1).isVisible)
    }

    @Test
    fun cfgCodeSetsInstanceUrlWithDoneAndLoginButton() {
        val activity = launch()
        activity.enter("cfg::www.example.org:8443", true)
        // Everything after cfg:: is stored as given, port included; the field is then cleared and
        // a toast confirms it.
        assertEquals("www.example.org:8443", prefs.getString("edit_instanz_url", null))
        assertEquals("", activity.username().text.toString())
        assertEquals("Instanz-URL wurde gesetzt!", ShadowToast.getTextOfLatestToast())

        // A session id stored before a host change must end up as "", not removed.
        session.edit().putString("sid", "old").apply()
        activity.enter("cfg::mde.example.org", false)
        assertEquals("mde.example.org", prefs.getString("edit_instanz_url", null))
        assertEquals("", session.getString("sid", null))
        // One toast per cfg code, so two so far.
        assertEquals(2, ShadowToast.shownToastCount())

        // a host typed on the keyboard keeps its w's
        val keys = activity.username().keyListener as DigitsKeyListener
        // filter returns null when it keeps the source unchanged, so null means the listener
        // accepts w.
        assertNull(keys.filter("w", 0, 1, SpannedString(""), 0, 0))

        // another keyboard action comes with no key event and leaves the field as it is
        activity.enter("cfg::other.example.org", false)
        activity.username().setText("cfg::next.example.org")
        // Only Done or the button applies a code, so the URL stays at the one set just above.
        activity.username().onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertEquals("other.example.org", prefs.getString("edit_instanz_url", null))
    }

    @Test
    fun emptyFieldShowsError() {
        val username = launch().username()
        // A non-empty value first, so that clearing it is a real text change that reaches the
        // validation.
        username.setText("1")
        username.setText("")
        assertEquals("Bitte Benutzer eingeben", username.error.toString())
    }

    @Test
    fun settingsScreenSetsWhatLoginSends() {
        val activity = launch()
        activity.findViewById<Button>(R.id.settings).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ServerSettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(ServerSettingsActivity::class.java, intent).setup().get()
        // setup() has already run the commit made in onCreate, so fragments[0] is the
        // SettingsFragment.
        val screen = settings.supportFragmentManager.fragments[0] as PreferenceFragmentCompat
        // Setting text or isChecked persists the value to the default shared preferences, which
        // the login then reads.
        screen.findPreference<EditTextPreference>("edit_instanz_url")!!.text = host
        for (flag in listOf("conf_pdt", "conf_articleid", "conf_stock", "conf_abmeldenfirst")) {
            screen.findPreference<SwitchPreferenceCompat>(flag)!!.isChecked = true
        }

        activity.enter(NUMBER, false)
        activity.afterLogin(NUMBER)
        // MdeServer logs modus, parameter and the four config_ query values; a switch that is on
        // is sent as 1.
        assertEquals("Login $NUMBER config_pdt=1 config_articleid=1 config_stock=1 config_abmeldenfirst=1",
                server.requests.last())
    }

    @Test
    fun scanItemAndVolumeKeyOpenScannerWhoseCodeComesBack() {
        val activity = launch()
        // Volume-down is expected to start the scanner for a result, as the Scan item does.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SimpleScannerActivity::class.java.name, request.intent.component!!.className)

        // scan() starts the scanner again from the toolbar, then returns a cfg code, which must be
        // applied like a typed one.
        activity.scan("cfg::scan.example.org")
        assertEquals("scan.example.org", prefs.getString("edit_instanz_url", null))

        // other keys reach the system: Back closes the screen
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun afterLoginShowsUserAndMenu() {
        // A hand-built intent checks AfterLogin alone: one line per Menu entry follows the
        // welcome.
        val intent = Intent(app, AfterLogin::class.java)
                .putExtra("response", """{"Menu":["Eins","Zwei","Drei"]}""")
                .putExtra("username", "lager")
        assertEquals("Willkommen lager\nEins\nZwei\nDrei", shown(intent))
    }

    @Test
    fun numberLogsInWithDoneAndLoginButtonAndUnknownOneIsRefused() {
        for (done in listOf(true, false)) {
            val activity = launch()
            // Each fresh launch first points the app at the local server with a cfg code.
            activity.enter("cfg::$host", true)
            activity.enter(NUMBER, done)
            val intent = activity.afterLogin(NUMBER)
            assertEquals("Login erfolgreich!", activity.message())
            // The stored sid must be non-empty and match the SessionID in the server JSON passed
            // on to AfterLogin.
            val sid = session.getString("sid", "")!!
            assertTrue(sid.isNotEmpty() && intent.getStringExtra("response")!!.contains("\"SessionID\":\"$sid\""))
        }

        val activity = launch()
        // This number is not among MdeServer's logins, so its LogOut message must show in textView
        // and nothing must start.
        activity.enter("4000000000099", false)
        waitFor { activity.message() == "Benutzer unbekannt" }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun loginCodeSavesHostAndLogsUserIn() {
        // A sid is already stored, yet a code whose host is not stored yet must still send a Login
        // request.
        session.edit().putString("sid", "stale").apply()
        val activity = launch()
        // login::user::host names both the user to log in and the host to store.
        activity.enter("login::lager::$host", false)
        activity.afterLogin("lager")
        assertEquals(host, prefs.getString("edit_instanz_url", null))
        assertTrue(server.requests.last().startsWith("Login lager "))

        // a code without a host logs the user in at the one stored
        for (done in listOf(true, false)) {
            activity.enter("login::$NUMBER", done)
            activity.afterLogin(NUMBER)
        }
        assertEquals(host, prefs.getString("edit_instanz_url", null))
    }

    @Test
    fun storedSessionOpensMainMenuOrIsCleared() {
        val activity = launch()
        activity.enter("login::lager::$host", true)
        activity.afterLogin("lager")

        activity.scan("login::lager::$host")
        // Same user and host while the session is live: the request is HauptMenu with the stored
        // sid, and its answer has a menu but no SessionID.
        assertFalse(activity.afterLogin("lager").getStringExtra("response")!!.contains("SessionID"))
        // Two spaces, because HauptMenu is sent with an empty parameter.
        assertTrue(server.requests.last().startsWith("HauptMenu  "))
        // Without a host part, the stored host stays as it is.
        activity.scan("login::lager")
        activity.afterLogin("lager")
        assertEquals(host, prefs.getString("edit_instanz_url", null))

        // An id the server never issued gets the LogOut "Sitzung ungültig"; that must clear sid
        // and start nothing.
        session.edit().putString("sid", "unknown").apply()
        activity.scan("login::lager::$host")
        waitFor { activity.message() == "Sitzung ungültig" }
        assertEquals("", session.getString("sid", null))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
