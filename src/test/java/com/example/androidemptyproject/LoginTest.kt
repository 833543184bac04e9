/*
 * Runs the SMS-code login flow against the stub server. It starts from the mine tab's nickname,
 * sends a code, gets a wrong code rejected and a correct one accepted, and feeds the result back
 * to update the mine header. It then checks that later requests carry the saved token as a Bearer
 * header. A second test covers the input checks and an unreachable server.
 */
package com.example.androidemptyproject

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.androidemptyproject.ui.login.AuthRepository
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.util.UserPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTestBase() {

    private fun LoginActivity.type(phone: String, code: String) {
        findViewById<EditText>(R.id.et_phone).setText(phone)
        findViewById<EditText>(R.id.et_code).setText(code)
    }

    /**
     * Waiting for isEnabled as well as the toast keeps the next step from starting while the
     * button is still disabled for the earlier request.
     */
    private fun LoginActivity.tapAndWaitFor(button: Int, toast: String) {
        findViewById<View>(button).performClick()
        idleUntil(toast) { ShadowToast.getTextOfLatestToast() == toast && findViewById<View>(button).isEnabled }
    }

    @Test
    fun loginFromMineTabShowsUserAndSendsToken() {
        val phone = "13900004444"
        val main = launchMain()
        main.findViewById<View>(R.id.tab_mine).performClick()
        ShadowLooper.idleMainLooper()
        val nickname = main.findViewById<TextView>(R.id.tv_nickname)
        assertEquals("未登录，点此登录", nickname.text.toString())
        nickname.performClick()
        val started = shadowOf(main).nextStartedActivity
        val login = Robolectric.buildActivity(LoginActivity::class.java, started).setup().get()

        login.type(phone, "")
        login.tapAndWaitFor(R.id.btn_send_code, "验证码已发送，请留意短信")
        // Before login there is no token, so the code request has no Authorization header.
        assertNull(StubServer.lastAuthorization()) // no token yet, no header
        val code = StubServer.lastCodeFor(phone)!!
        // The wrong code is the real one plus one, wrapped to six digits. For example 999999
        // becomes 000000, so it never matches.
        login.type(phone, "%06d".format((code.toInt() + 1) % 1_000_000))
        login.tapAndWaitFor(R.id.btn_login, "验证码错误，请检查后重新输入")
        assertFalse(login.isFinishing || UserPrefs.isLoggedIn)

        login.type(phone, code)
        login.findViewById<View>(R.id.btn_login).performClick()
        // Success finishes the activity with RESULT_OK and EXTRA_LOGIN_SUCCESS set, and it saves
        // the phone number.
        idleUntil("login") { login.isFinishing }
        assertEquals("登录成功，欢迎回到花园", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        val result = shadowOf(login).resultIntent
        assertTrue(result.getBooleanExtra(LoginActivity.EXTRA_LOGIN_SUCCESS, false))
        assertEquals(phone, UserPrefs.userPhone)

        // Feeding that result to MainActivity refreshes the header. The nickname is built from the
        // phone's last four digits, and a real level replaces the placeholder.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result)
        ShadowLooper.idleMainLooper()
        assertEquals("花友4444", nickname.text.toString())
        assertNotEquals("Lv.-", main.findViewById<TextView>(R.id.tv_level).text.toString())

        // Any request after login, here another code request, sends the saved access token.
        runBlocking { AuthRepository().sendCode(phone) }
        assertEquals("Bearer " + UserPrefs.getAccessToken(), StubServer.lastAuthorization())
    }

    @Test
    fun badInputAndUnreachableServerGiveMessages() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.tapAndWaitFor(R.id.btn_send_code, "请输入手机号")
        login.type("13900004444", "")
        login.tapAndWaitFor(R.id.btn_login, "请输入验证码")
        login.type("12345", "")
        login.tapAndWaitFor(R.id.btn_send_code, "请输入正确的手机号")

        // From here the server can't be reached, so a well-formed login fails with the network
        // message and nothing is saved as logged in.
        pointAtNoServer()
        val offline = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        offline.type("13900004444", "123456")
        offline.tapAndWaitFor(R.id.btn_login, "网络连接失败")
        assertFalse(UserPrefs.isLoggedIn)
    }
}
