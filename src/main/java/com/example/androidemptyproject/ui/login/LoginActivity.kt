package com.example.androidemptyproject.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.UserPrefs
import kotlinx.coroutines.launch

/**
 * 手机号 + 验证码登录。
 * On success the user is saved to UserPrefs and the screen finishes with RESULT_OK and
 * EXTRA_LOGIN_SUCCESS set to true; leaving any other way gives RESULT_CANCELED.
 */
class LoginActivity : AppCompatActivity() {

    private val repo = AuthRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        val etPhone = findViewById<EditText>(R.id.et_phone)
        val etCode = findViewById<EditText>(R.id.et_code)
        val btnSendCode = findViewById<TextView>(R.id.btn_send_code)
        val btnLogin = findViewById<TextView>(R.id.btn_login)

        btnSendCode.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            if (phone.isEmpty()) {
                toast(getString(R.string.login_phone_hint))
                return@setOnClickListener
            }
            // Disabled while the request runs, so one tap sends one code.
            btnSendCode.isEnabled = false
            lifecycleScope.launch {
                repo.sendCode(phone)
                    .onSuccess { toast(getString(R.string.login_code_sent)) }
                    .onFailure { toast(it.message.orEmpty()) }
                btnSendCode.isEnabled = true
            }
        }

        btnLogin.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            val code = etCode.text.toString().trim()
            if (phone.isEmpty()) {
                toast(getString(R.string.login_phone_hint))
                return@setOnClickListener
            }
            if (code.isEmpty()) {
                toast(getString(R.string.login_code_hint))
                return@setOnClickListener
            }
            btnLogin.isEnabled = false
            lifecycleScope.launch {
                repo.login(phone, code)
                    .onSuccess { data ->
                        UserPrefs.saveLogin(data.token, data.phone, data.nickname, data.avatar)
                        toast(getString(R.string.login_success_toast))
                        setResult(RESULT_OK, Intent().putExtra(EXTRA_LOGIN_SUCCESS, true))
                        finish()
                    }
                    // The repository turns every failure into an ApiException carrying the text
                    // to show, the server's own message included.
                    .onFailure { toast(it.message.orEmpty()) }
                btnLogin.isEnabled = true
            }
        }
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /** Read by DiscoverFragment's login result check. */
        const val EXTRA_LOGIN_SUCCESS = "extra_login_success"
    }
}
