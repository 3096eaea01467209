/*
 * Host activity that hides its action bar and passes the intent it was launched with to
 * SdkCommunicator.
 */
package com.norvabex.nativediagnostic

import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.norvabex.nativediagnostic.api.SdkCommunicator

class StoreActivity : AppCompatActivity() {
    companion object {
        var actionBar: ActionBar? = null
        fun hideAllStatusBar() {
            actionBar?.hide()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
        supportActionBar?.hide()
        // getInstance receives this activity before diagMethodCall is handed the launch intent.
        SdkCommunicator.getInstance(this)
        SdkCommunicator.diagMethodCall(intent)

    }

}
