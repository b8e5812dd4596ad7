/*
 * Shows two entries. One opens HSWebViewActivity, passing the privacy policy address and its title
 * as the "url" and "title" extras. The other opens SystemRightManageActivity. Both views are
 * looked up with !!, so onCreate throws if the layout lacks either id.
 */
package com.ixrevia.hibackup.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.ixrevia.hibackup.R

/**
 * 隐私设置: opens the privacy policy and the permission management page.
 */
class HSPrivacySettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_setting)
        initBaseActivity()
        setCenterTitle(R.string.privacy_settings_title)
        findViewById<View>(R.id.tv_privacy_policy)!!.setOnClickListener {
            val intent = Intent(this, HSWebViewActivity::class.java)
            intent.putExtra("url", HSWebViewActivity.PRIVACY_POLICY)
            intent.putExtra("title", getString(R.string.privacy_policy))
            startActivity(intent)
        }
        findViewById<View>(R.id.tv_permission_manage)!!.setOnClickListener {
            startActivity(Intent(this, SystemRightManageActivity::class.java))
        }
    }
}
