/*
 * Builds a settings screen that opens the privacy policy and user agreement in an in-app web view
 * and, for a logged-in user, offers a confirmed logout. Edge-to-edge is enabled before the layout
 * is inflated. The login state is then read once, so the logout row and its divider are shown or
 * hidden together. Confirming logout clears the stored user preferences, shows a toast and closes
 * the screen.
 */
package com.example.androidemptyproject.ui.mine

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.example.androidemptyproject.util.SystemBars
import com.example.androidemptyproject.util.UserPrefs

class MineSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_mine_settings)

        val back = findViewById<View>(R.id.btn_back)
        // The insets go on the back button only, with the bottom edge excluded and the horizontal
        // edges included.
        SystemBars.applySystemBarInsets(
            rootView = back,
            bottom = false,
            horizontal = true,
        )
        back.setOnClickListener { finish() }

        findViewById<TextView>(R.id.row_privacy).setOnClickListener {
            val title = getString(R.string.privacy_policy_title)
            WebViewActivity.start(
                this,
                url = "https://api.agreements.example/agreement/YOUR_APP_ID/privacy",
                title = title
            )
        }
        findViewById<TextView>(R.id.row_agreement).setOnClickListener {
            val title = getString(R.string.user_agreement_title)
            WebViewActivity.start(
                this,
                url = "https://api.agreements.example/agreement/YOUR_APP_ID/user",
                title = title
            )
        }

        // This value is read only in onCreate, so a login change while the screen stays open does
        // not update the rows.
        val isLoggedIn = UserPrefs.isLoggedIn

        findViewById<View>(R.id.divider_logout).visibility =
            if (isLoggedIn) View.VISIBLE else View.GONE

        val logout = findViewById<TextView>(R.id.row_logout)
        logout.visibility = if (isLoggedIn) View.VISIBLE else View.GONE
        logout.setOnClickListener {
            // The cancel button has a null listener, so it only dismisses the dialog and the user
            // stays logged in.
            AlertDialog.Builder(this)
                .setTitle(R.string.mine_logout_confirm_title)
                .setMessage(R.string.mine_logout_confirm_message)
                .setPositiveButton(R.string.common_confirm) { _, _ ->
                    UserPrefs.clear()
                    Toast.makeText(this, R.string.mine_logout_done, Toast.LENGTH_SHORT).show()
                    finish()
                }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
        }
    }
}
