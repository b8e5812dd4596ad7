/*
 * Runs the launch screen and decides, from two values kept in SP, whether the user must first
 * accept the service agreement and privacy policy. If the showedProtocol flag is set, startAll
 * initializes the SDK when needed and opens MainActivity after a one-second delay. If the stored
 * VIEW_MODE is ViewMode, the user declined earlier and goes straight to MainActivity in that mode.
 * Otherwise a dialog with two clickable links asks for consent. Agreeing stores the flag and
 * Normal mode, then follows the startAll path; declining stores ViewMode and opens MainActivity in
 * ViewMode.
 */
package com.ixrevia.hibackup.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.SP
import com.ixrevia.hibackup.utils.UmAppUtil
import com.ixrevia.hibackup.view.CustomDialog

class HSWelcomeActivity : Activity() {
    /**
     * Set by initAll just before allJumpEntry reads it, so the redirect happens only after the SDK
     * init check.
     */
    private var goMainPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        showTipDialog()
    }

    fun showTipDialog() {
        // The default of false means a fresh install always reaches the ViewMode check and then
        // the dialog.
        val showedProtocol = SP.get("showedProtocol", false)
        if (showedProtocol) {
            startAll()
        } else {
            val model = SP.get(VIEW_MODE, MainActivity.Mode.Normal)
            // Any value other than ViewMode, including the Normal default, leads to the consent
            // dialog.
            if (model === MainActivity.Mode.ViewMode) {
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("mode", MainActivity.Mode.ViewMode)
                startActivity(intent)
                finish()
                // Passing 0 for both animations removes the transition, so the welcome screen does
                // not visibly slide away.
                overridePendingTransition(0, 0)
            } else {
                showProtocol()
            }
        }
    }

    private fun showProtocol() {
        val fullContent = getString(R.string.protocol_and_policy)
        val protocol = getString(R.string.service_protocol)
        val privacy = getString(R.string.privacy_policy_1)
        // indexOf returns -1 when the link text is not inside the full text, and that link is then
        // skipped. For example, with full text "Read A and B" and protocol "A", the index is 5 and
        // the span covers 5 up to 6.
        val protocolIndex = fullContent.indexOf(protocol)
        val privacyIndex = fullContent.indexOf(privacy)
        val spannableString = SpannableString(fullContent)
        if (protocolIndex >= 0) {
            //加点击事件
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // An external viewer is tried first; if startActivity throws, for example when
                    // no app handles the view intent, the same address opens in HSWebViewActivity
                    // with a title extra.
                    try {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse("https://policy.example/static/servicePolicy.html")
                        startActivity(intent)
                    } catch (e: Exception) {
                        val intent = Intent(this@HSWelcomeActivity, HSWebViewActivity::class.java)
                        intent.putExtra("url", "https://policy.example/static/servicePolicy.html")
                        intent.putExtra("title", getString(R.string.user_protocol))
                        startActivity(intent)
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Each link is drawn in the accent colour without an underline.
                    ds.color = resources.getColor(R.color.c_51A3FF)
                    // 去除下划线
                    ds.isUnderlineText = false
                }
            }, protocolIndex, protocolIndex + protocol.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        if (privacyIndex >= 0) {
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    try {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(
                                "https://policy.example/static/privacyPolicy.html")
                        startActivity(intent)
                    } catch (e: Exception) {
                        val intent = Intent(this@HSWelcomeActivity, HSWebViewActivity::class.java)
                        intent.putExtra("url", "https://policy.example/static/privacyPolicy.html")
                        intent.putExtra("title", getString(R.string.privacy_policy))
                        startActivity(intent)
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = resources.getColor(R.color.c_51A3FF)
                    // 去除下划线
                    ds.isUnderlineText = false
                }
            }, privacyIndex, privacyIndex + privacy.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // The first handler runs for R.string.agree and the second for R.string.not_agree_exit.
        DialogUtil.AlertTypeDialog(this@HSWelcomeActivity, CustomDialog.DialogType.BIND_TYPE, getString(R.string.warm_prompt), spannableString, R.string.agree, R.string.not_agree_exit, { dialog, _ ->
            dialog.dismiss()
            // Both values are saved before startAll, so the next launch takes the showedProtocol
            // branch and skips the dialog.
            SP.set("showedProtocol", true)
            SP.set(VIEW_MODE, MainActivity.Mode.Normal)
            startAll()
            UmAppUtil.onPrivacyEvent("隐私弹窗-同意")
        }) { dialog, _ ->
            UmAppUtil.onPrivacyEvent("隐私弹窗-不同意并退出")
            dialog.dismiss()
            // Storing ViewMode makes later launches skip the dialog and open MainActivity in
            // ViewMode directly.
            SP.set(VIEW_MODE, MainActivity.Mode.ViewMode)
            val intent = Intent(this@HSWelcomeActivity, MainActivity::class.java)
            intent.putExtra("mode", MainActivity.Mode.ViewMode)
            startActivity(intent)
            finish()
            overridePendingTransition(0, 0)
        }
    }

    private fun startAll() {
        initAll()
    }

    private fun initAll() {
        // The isInitSDK check stops initSDK from running a second time in the same process.
        if (!HSApplication.isInitSDK) HSApplication.getInstance().initSDK()
        goMainPage = true
        allJumpEntry()
    }

    private fun allJumpEntry() {
        if (goMainPage) {
            redirectToMainActivity()
        }
    }

    // 延迟一秒后进入主页面
    private fun redirectToMainActivity() {
        // The delay is 1000 ms on the main looper, and finish runs inside the same runnable.
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            overridePendingTransition(0, 0)
        }, 1000)
    }

    companion object {
        const val TAG = "WelcomeActivity"
        const val VIEW_MODE = "VIEW_MODE"
    }
}
