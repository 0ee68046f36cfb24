/*
 * Exercises the app-proxy screen that Dart's startAppProxyManager opens. The tests cover its list
 * of installed apps, marking a row, search, the proxy switch and the choice between pass and
 * bypass, saving on the way out, and how the VPN builder's allowed and disallowed apps follow the
 * saved choice. setUp resets both shadows and installs four packages before each test, and
 * tearDown stops the engine. The list loads and filters off the test thread, so the checks wait
 * with Dart.waitFor. Rows are read by measuring and laying out the RecyclerView so that its
 * children exist.
 */
package com.valdebex.acce.appproxy

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.pay.PrefsHelper
import com.valdebex.acce.Dart
import com.valdebex.acce.MainActivity
import com.valdebex.acce.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import shadows.ShadowEngine
import shadows.ShadowVpnServiceBuilder
import vpn.OpenConnectManager
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AppManagerActivityTest {
    private lateinit var main: MainActivity
    private lateinit var dart: Dart

    @Before
    fun setUp() {
        // ShadowEngine and ShadowVpnServiceBuilder keep static state, so they are cleared here
        // before each test.
        ShadowEngine.reset()
        ShadowVpnServiceBuilder.reset()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = Dart(main)
        install("com.example.mail", "Mail", Manifest.permission.INTERNET)
        install("com.example.browser", "Browser", Manifest.permission.INTERNET)
        // The rows checked below hold Mail, Browser and Zygote but never Calculator.
        install("com.example.calculator", "Calculator")
        install("android", "Zygote")
    }

    @After
    fun tearDown() {
        // Stops the engine a test may have started. The always-true waitFor idles the main looper
        // once, so work still posted runs before the next test.
        OpenConnectManager.scheduleStop(true)
        Dart.waitFor { true }
    }

    private fun install(name: String, label: String, vararg permissions: String) {
        shadowOf(main.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            // An app that requests no permissions gets null here, not an empty array.
            requestedPermissions = if (permissions.isEmpty()) null else arrayOf(*permissions)
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                nonLocalizedLabel = label
            }
        })
    }

    /** The screen as Dart's startAppProxyManager opens it, with its list loaded. */
    private fun openScreen(): AppManagerActivity {
        // The screen is built from the intent MainActivity started, so it receives the same extras
        // Dart's call gave it.
        assertEquals(true, dart.call("startAppProxyManager"))
        val intent = shadowOf(main).nextStartedActivity
        val screen = Robolectric.buildActivity(AppManagerActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // No change animations: a changed row is rebound in place.
        list.itemAnimator = null
        // Waits up to five seconds for the list to load; an empty list fails the test.
        assertTrue(Dart.waitFor { list.adapter!!.itemCount > 0 })
        return screen
    }

    /** Each row's name and whether it is marked, as laid out. */
    private fun rows(screen: AppManagerActivity): List<Pair<String, Boolean>> {
        // The always-true waitFor only idles the main looper, so pending adapter updates are
        // applied before the layout below.
        Dart.waitFor { true }
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The fixed size of 480 by 4000 pixels is tall enough for these few apps, so every row is
        // laid out as a child and childCount equals the number of rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            val mark = shadowOf(row.findViewById<ImageView>(R.id.iv_select).drawable).createdFromResId
            row.findViewById<TextView>(R.id.tv_app_name).text.toString() to (mark == R.drawable.ic_item_select)
        }
    }

    /**
     * Reads which drawable resource an image was made from, so that icon states can be compared by
     * id.
     */
    private fun ImageView.resource() = shadowOf(drawable).createdFromResId

    @Test
    fun theScreenListsChoosesFiltersAndSaves() {
        // commit writes at once, so the screen finds Mail already chosen when it loads.
        main.getSharedPreferences("fileProxyApps", Context.MODE_PRIVATE).edit()
            .putStringSet("proxyApps", setOf("com.example.mail")).commit()
        val screen = openScreen()
        assertEquals(listOf("Mail" to true, "Browser" to false, "Zygote" to false), rows(screen))

        // Clicking the second row, Browser, marks it.
        screen.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(1).performClick()
        assertEquals(listOf("Mail" to true, "Browser" to true, "Zygote" to false), rows(screen))

        val search = screen.findViewById<EditText>(R.id.et_search)
        // "brow" leaves only Browser. The filter runs later, so the test waits for the rows to
        // change.
        search.setText("brow")
        assertTrue(Dart.waitFor { rows(screen).map { it.first } == listOf("Browser") })
        // The keyboard's search key filters as typing does, whatever the letter case.
        var changes = 0
        screen.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                changes++
            }
        })
        // The rows already show only Browser, so the observer's count is the only sign that the
        // search key filtered the list again.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(Dart.waitFor { changes > 0 })
        // Browser's mark survives filtering.
        assertEquals(listOf("Browser" to true), rows(screen))

        val switch = screen.findViewById<ImageView>(R.id.iv_app_vpn)
        val apps = screen.findViewById<View>(R.id.ll_apps)
        val flutterPrefs = main.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The app list stays hidden until the switch is turned on.
        assertEquals(View.GONE, apps.visibility)
        assertEquals(R.drawable.ic_app_vpn_close, switch.resource())
        switch.performClick()
        assertEquals(View.VISIBLE, apps.visibility)
        assertEquals(R.drawable.ic_app_vpn_open, switch.resource())
        // The switch is stored in Flutter's shared preferences under the "flutter." prefix, where
        // the Dart side can read it.
        assertEquals(true, flutterPrefs.getBoolean("flutter.StoreKeys.proxyAppsSwitch", false))

        val pass = screen.findViewById<ImageView>(R.id.iv_vpn_pass)
        val bypass = screen.findViewById<ImageView>(R.id.iv_vpn_bypass)
        // Pass is selected at first. Choosing bypass flips both icons and stores appsBypass in
        // PrefsHelper.
        assertEquals(R.drawable.ic_select, pass.resource())
        bypass.performClick()
        assertEquals(R.drawable.ic_unselect, pass.resource())
        assertEquals(R.drawable.ic_select, bypass.resource())
        assertEquals(true, PrefsHelper.getInstance().getBoolean("appsBypass", false))

        screen.findViewById<View>(R.id.iv_back).performClick()
        // Leaving with the back button saves the choice. Mail is saved even though the "brow"
        // filter still hides its row.
        assertTrue(Dart.waitFor { screen.isFinishing })
        val saved = main.getSharedPreferences("fileProxyApps", Context.MODE_PRIVATE).getStringSet("proxyApps", null)
        assertEquals(setOf("com.example.mail", "com.example.browser"), saved)
    }

    @Test
    fun typingBeforeTheListHasLoadedLeavesTheScreenUp() {
        // While the test holds the package manager's lock, the list can't load.
        val lock = Class.forName("org.robolectric.shadows.ShadowPackageManager").getDeclaredField("lock")
            .apply { isAccessible = true }.get(null)!!
        // Everything in the block runs while the package manager's lock is held: the screen is
        // built, the spinner closed, and the search typed, run and cleared, all before any package
        // is read.
        val screen = synchronized(lock) {
            assertEquals(true, dart.call("startAppProxyManager"))
            val screen = Robolectric.buildActivity(AppManagerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            // The user closes the loading spinner with the back key, then types and searches.
            ShadowDialog.getLatestDialog().onBackPressed()
            val search = screen.findViewById<EditText>(R.id.et_search)
            search.setText("brow")
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            // Clearing the text leaves an empty filter, so once the list loads all three apps
            // show.
            search.setText("")
            screen
        }
        // Once the lock is released the list loads with all three rows.
        assertTrue(Dart.waitFor { screen.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 3 })
        // Typing and searching during the load did not close the screen.
        assertTrue(!screen.isFinishing)
    }

    @Test
    fun theVpnRoutesTheAppsChosenOnTheScreen() {
        // PrefsHelper keeps one store for the whole run, so an earlier test's choice may be there.
        PrefsHelper.getInstance().putBoolean("appsBypass", false)
        val screen = openScreen()
        // The switch is turned on so that the marked apps are used. rows lays out the list so that
        // a first child exists to click.
        screen.findViewById<View>(R.id.iv_app_vpn).performClick()
        rows(screen)
        // The first row is marked; the assertions below show that it is Browser.
        screen.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        // Leaves with the back key, down then up, instead of iv_back; the choice is saved on this
        // path as well.
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(Dart.waitFor { screen.isFinishing })

        // A loopback server accepts the engine's connection; use closes it at the end.
        ServerSocket(0, 10, InetAddress.getLoopbackAddress()).use { server ->
            fun connect(): ShadowVpnServiceBuilder {
                // proxyMode is left out, so the service receives 0.
                val settings = mapOf("nodeHost" to "127.0.0.1", "nodePort" to server.localPort.toString(), "userName" to "a", "userPwd" to "b")
                dart.call("openConnect", settings)
                Dart.startVpn(main)
                // Each connect waits until proxyStatus reaches 2, then closes the connection and
                // reads the builder that was last established.
                assertTrue(Dart.waitFor { OpenConnectManager.proxyStatus == 2 })
                dart.call("closeConnect")
                return ShadowVpnServiceBuilder.established!!
            }
            // Pass mode: only the chosen app goes through the tunnel.
            val pass = connect()
            // In pass mode only the marked app is allowed and nothing is disallowed.
            assertEquals(listOf("com.example.browser"), pass.allowedApps)
            assertEquals(emptyList<String>(), pass.disallowedApps)
            // Bypass mode: the chosen app and this one stay outside.
            PrefsHelper.getInstance().putBoolean("appsBypass", true)
            // In bypass mode this app's own package is disallowed along with the marked one.
            assertEquals(listOf("com.example.browser", "com.valdebex.acce"), connect().disallowedApps)
        }
    }
}
