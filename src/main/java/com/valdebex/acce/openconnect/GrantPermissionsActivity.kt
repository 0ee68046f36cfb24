package com.valdebex.acce.openconnect

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import result.contracts.ActivityResultParserContract

/**
 * Asks for VPN consent, then hands the connection settings that MainActivity put on the intent to
 * OpenConnectService. It has no UI of its own and finishes once consent is answered.
 */
class GrantPermissionsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // prepare gives null when consent was already given.
        val consent = VpnService.prepare(this)
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN)
        } else {
            onActivityResult(REQUEST_VPN, RESULT_OK, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_VPN) return
        val result = ActivityResultParserContract().parseResult(resultCode, data)
        // A refused consent starts nothing.
        if (result.resultCode == RESULT_OK) {
            val service = Intent(this, OpenConnectService::class.java)
            intent.extras?.let { service.putExtras(it) }
            startService(service)
        }
        finish()
    }

    companion object {
        private const val REQUEST_VPN = 1
    }
}
