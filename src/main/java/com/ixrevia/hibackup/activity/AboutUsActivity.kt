/*
 * Shows the about screen: the app version read from the package info, rows that each open
 * HSWebViewActivity on a fixed page, and a row that opens the phone dialer. Each web row passes
 * its page as the "url" extra and its heading as the "title" extra, which HSWebViewActivity reads
 * when it starts. The user-protocol, privacy and third-party rows also log an analytics event
 * through UmAppUtil after starting the page.
 */
package com.ixrevia.hibackup.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.UmAppUtil
import kotlinx.android.synthetic.main.activity_about_us.*

/**
 *@class：关于我们
 */
class AboutUsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        initBaseActivity()
        setCenterTitle(getString(R.string.about_us))
        val info = FileUtil.getPackageInfo(this)
        // If getPackageInfo returns null, the string template renders versionName as the text null
        // after the label.
        tvAppVersion.text = "${getString(R.string.app_version)}${info?.versionName}"

        tv_icp.setOnClickListener {
            val intent = Intent(this, HSWebViewActivity::class.java)
            intent.putExtra("url", HSWebViewActivity.ICP)
            intent.putExtra("title", getString(R.string.icp_title))
            startActivity(intent)
        }
        rlProtocol.setOnClickListener {
            val intent = Intent(this, HSWebViewActivity::class.java)
            intent.putExtra("url", HSWebViewActivity.USER_PROTOCOL)
            intent.putExtra("title", getString(R.string.user_protocol))
            startActivity(intent)
            UmAppUtil.onAboutUsEvent("关于我们页-用户服务协议")
        }
        rlPolicy.setOnClickListener {
            val intent = Intent(this, HSWebViewActivity::class.java)
            intent.putExtra("url", HSWebViewActivity.PRIVACY_POLICY)
            intent.putExtra("title", getString(R.string.privacy_policy))
            startActivity(intent)
            UmAppUtil.onAboutUsEvent("关于我们页-隐私政策")
        }
        rlThirdInfo.setOnClickListener {
            val intent = Intent(this, HSWebViewActivity::class.java)
            intent.putExtra("url", HSWebViewActivity.THIRD_INFO)
            intent.putExtra("title", getString(R.string.third_info))
            startActivity(intent)
            UmAppUtil.onAboutUsEvent("关于我们页-第三方信息数据共享")
        }
        rlKefuPhone.setOnClickListener {
            // ACTION_DIAL only puts the number into the dialer, and the user still places the
            // call, so no call permission is needed.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:400-000-0000")
            startActivity(intent)
        }

        tv_copyright.setOnClickListener {
        }
    }

    // The top-bar back button logs an event before closing, which the system back key does not do
    // here.
    override fun onTopBarClickLeft() {
        UmAppUtil.onAboutUsEvent("关于我们页-返回")
        finish()
    }
}
