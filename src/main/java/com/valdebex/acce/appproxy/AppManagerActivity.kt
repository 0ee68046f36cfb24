/*
 * Lets the user choose which installed apps go through the proxy, turn per-app proxying on or off,
 * and pick pass or bypass mode. initViews restores the saved selection and both switches, then
 * loadData reads installed packages that request INTERNET on an IO thread into allPackages. Every
 * list refresh, whether after loading or from the search box, goes through setData, which cancels
 * the previous job, puts selected apps first and hands the list to the adapter. Switch changes are
 * saved as soon as they are tapped, but selectedPackages, the same set given to the adapter, is
 * written back only when leaving the screen.
 */
package com.valdebex.acce.appproxy

import android.Manifest
import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.appmanager.AppItem
import app.appmanager.AppListAdapter
import app.pay.PrefsHelper
import com.valdebex.acce.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用选择代理
 */
class AppManagerActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * The per-app switch is read in initViews and written in onClick under the full key
     * flutter.StoreKeys.proxyAppsSwitch, so both places must spell it the same.
     */
    private fun getPrefs() = getSharedPreferences(
        "FlutterSharedPreferences",
        MODE_PRIVATE
    )

    private var appList: RecyclerView? = null
    /**
     * True shows appsLayout and the open switch icon; the value is saved to getPrefs on each
     * toggle.
     */
    private var proxyAppsEnabled = false

    /**
     * False means pass mode with passIcon selected, true means bypass mode; it is stored through
     * PrefsHelper, not getPrefs.
     */
    private var appsBypass = false

    private var vpnSwitchIcon: ImageView? = null
    private var passIcon: ImageView? = null
    private var bypassIcon: ImageView? = null

    private var searchEdit: EditText? = null

    /**
     * Lazy so the adapter is built on first access, after selectedPackages (declared below) has
     * been initialized.
     */
    private val appAdapter by lazy {
        AppListAdapter(selectedPackages)
    }

    private var appsLayout: LinearLayout? = null

    private var loadingDialog: AlertDialog? = null

    /**
     * Stays null until loadData finishes, and both search handlers do nothing while it is null.
     */
    private var allPackages: Map<String, PackageInfo>? = null

    /** The latest setData job; a newer one cancels it so that an older search can't show last. */
    private var setDataJob: Job? = null

    /**
     * Holds the package names of the chosen apps; setData reads it to mark and order items, and
     * onBackPressed saves it.
     */
    private val selectedPackages: MutableSet<String> = mutableSetOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        window.setBackgroundDrawableResource(R.color.color_ff2a3458)
        setContentView(R.layout.act_app_manager)
        initViews()
    }

    private fun initViews() {
        appList = findViewById(R.id.recyclerView)
        vpnSwitchIcon = findViewById(R.id.iv_app_vpn)
        passIcon = findViewById(R.id.iv_vpn_pass)
        bypassIcon = findViewById(R.id.iv_vpn_bypass)
        searchEdit = findViewById(R.id.et_search)
        appsLayout = findViewById(R.id.ll_apps)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        // The stored set is copied into selectedPackages instead of being kept, so later edits
        // never change the instance that SharedPreferences returned.
        selectedPackages.addAll(
            getSharedPreferences(
                "fileProxyApps",
                MODE_PRIVATE
            ).getStringSet("proxyApps", mutableSetOf())!!
        )
        proxyAppsEnabled = getPrefs().getBoolean("flutter.StoreKeys.proxyAppsSwitch", false)
        appsBypass = PrefsHelper.getInstance().getBoolean("appsBypass", false)
        appList?.layoutManager = LinearLayoutManager(this.applicationContext)
        appList?.adapter = appAdapter
        vpnSwitchIcon?.setOnClickListener(this)
        passIcon?.setOnClickListener(this)
        bypassIcon?.setOnClickListener(this)
        // The switch icon and list visibility are set here from the saved value, in the same way
        // onClick sets them after a toggle.
        vpnSwitchIcon?.setImageResource(if (proxyAppsEnabled) R.drawable.ic_app_vpn_open else R.drawable.ic_app_vpn_close)
        appsLayout?.visibility = if (proxyAppsEnabled) View.VISIBLE else View.GONE
        if (appsBypass) {
            passIcon?.setImageResource(R.drawable.ic_unselect)
            bypassIcon?.setImageResource(R.drawable.ic_select)
        } else {
            passIcon?.setImageResource(R.drawable.ic_select)
            bypassIcon?.setImageResource(R.drawable.ic_unselect)
        }
        // 监听
        searchEdit?.let {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    // Matches the trimmed query against each app label, ignoring case, so " chr "
                    // matches "Chrome"; an empty or blank query shows the full list again.
                    if (it.text.trim().isNotEmpty()) {
                        val map = allPackages?.filter { entry ->
                            entry.value.applicationInfo.loadLabel(packageManager)
                                .contains(it.text.trim(), ignoreCase = true)
                        }
                        // Both are null until the package list has loaded.
                        if (map != null) setData(map)
                    } else {
                        allPackages?.let { all -> setData(all) }
                    }
                }
            })
            // The keyboard search action hides the keyboard and runs the same filter as
            // afterTextChanged; returning false leaves the rest of the action to the editor.
            it.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val inputMethodManager =
                        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
                    if (it.text.trim().isNotEmpty()) {
                        // filterKeys looks each entry up again in allPackages, which gives the
                        // same result as filtering the entries directly.
                        val map = allPackages?.filterKeys { key ->
                            allPackages!![key]!!.applicationInfo.loadLabel(packageManager)
                                .contains(it.text.trim(), ignoreCase = true)
                        }
                        if (map != null) setData(map)
                    } else {
                        allPackages?.let { all -> setData(all) }
                    }
                }
                return@OnEditorActionListener false
            })
        }
        loadData()
    }

    private fun loadData() {
        // The dialog stays up until the first setData job reaches the main thread and dismisses
        // it.
        showLoading(this)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Drops this app, always keeps the "android" package, and keeps any other package
                // only if it requests INTERNET; a null permission list compares as not true, so it
                // is dropped.
                allPackages = packageManager
                    .getInstalledPackages(PackageManager.GET_PERMISSIONS or PackageManager.MATCH_UNINSTALLED_PACKAGES)
                    .filter { packageInfo ->
                        when {
                            packageInfo.packageName == packageName -> {
                                false
                            }

                            packageInfo.packageName == "android" -> {
                                true // 直接显示 Android 应用
                            }

                            else -> {
                                packageInfo.requestedPermissions?.contains(Manifest.permission.INTERNET) == true
                            }
                        }
                    }.associateBy {
                        it.packageName
                    }
                // Although this runs on the IO context, setData starts its own coroutine on
                // lifecycleScope and moves to the main thread before touching the adapter.
                setData(allPackages!!)
            }
        }
    }

    private fun setData(map: Map<String, PackageInfo>) {
        // Cancelling the earlier job stops a slower, older filter from replacing a newer result.
        setDataJob?.cancel()
        setDataJob = lifecycleScope.launch {
            // Builds one AppItem per entry, then sorts on !selected, where false comes before
            // true, so selected apps lead, then by label; for example, a selected "Maps" comes
            // before an unselected "Alpha".
            withContext(Dispatchers.IO) {
                // 按照已选状态对应用进行排序
                val appItems = map.map { (k, v) ->
                    AppItem(
                        packageManager = applicationContext.packageManager,
                        appInfo = v.applicationInfo,
                        packageName = k,
                        selected = selectedPackages.contains(k)
                    )
                }
                // 使用 sortedWith 进行排序，确保已选应用排在前面
                val sortedApps = appItems.sortedWith(
                    compareBy<AppItem> { !it.selected }
                        .thenBy { it.label.toString() }
                )
                withContext(Dispatchers.Main) {
                    loadingDialog?.dismiss()
                    // If this job was cancelled before reaching this point, the adapter keeps its
                    // list and the newer job shows its own.
                    appAdapter.setApps(sortedApps)
                }
            }
        }
    }

    /**
     * Each call replaces the loadingDialog reference, so only the latest dialog can be dismissed
     * through it.
     */
    private fun showLoading(activity: Activity) {
        val alertDialog: AlertDialog = AlertDialog.Builder(activity).create()
        loadingDialog = alertDialog
        alertDialog.window!!.setDimAmount(0.0f)
        alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
        // The loading layout is set after show() and replaces the dialog's own content.
        alertDialog.setContentView(R.layout.loading_dialog)
    }

    /**
     * Shows the loading dialog, saves selectedPackages with a blocking commit inside a coroutine
     * on lifecycleScope, then closes the screen with finish() instead of calling super.
     */
    override fun onBackPressed() {
        showLoading(this)
        lifecycleScope.launch {
            // 使用 edit() 方法获取 SharedPreferences.Editor 并保存数据
            getSharedPreferences("fileProxyApps", MODE_PRIVATE)
                .edit()
                .putStringSet("proxyApps", selectedPackages)
                .commit()
            loadingDialog?.dismiss()
            finish()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_app_vpn -> {
                // Flips the switch, updates the icon, saves the new value right away and shows or
                // hides the list to match.
                proxyAppsEnabled = !proxyAppsEnabled
                vpnSwitchIcon?.setImageResource(if (proxyAppsEnabled) R.drawable.ic_app_vpn_open else R.drawable.ic_app_vpn_close)
                getPrefs()
                    .edit().putBoolean("flutter.StoreKeys.proxyAppsSwitch", proxyAppsEnabled)
                    .commit()
                appsLayout?.visibility = if (proxyAppsEnabled) View.VISIBLE else View.GONE
            }

            // The icon tapped picks its mode; tapping the one already selected keeps it.
            R.id.iv_vpn_pass, R.id.iv_vpn_bypass -> {
                appsBypass = view?.id == R.id.iv_vpn_bypass
                if (appsBypass) {
                    passIcon?.setImageResource(R.drawable.ic_unselect)
                    bypassIcon?.setImageResource(R.drawable.ic_select)
                } else {
                    passIcon?.setImageResource(R.drawable.ic_select)
                    bypassIcon?.setImageResource(R.drawable.ic_unselect)
                }
                // Mode is saved as soon as it is tapped, unlike the app selection, which is saved
                // only on back.
                PrefsHelper.getInstance().putBoolean("appsBypass", appsBypass)
            }

            R.id.iv_back -> {
                // Sends the back arrow through the same save-then-finish path as the system back
                // button.
                onBackPressed()
            }
        }
    }
}
