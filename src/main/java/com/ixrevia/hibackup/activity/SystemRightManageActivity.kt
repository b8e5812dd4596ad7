/*
 * Shows three permission rows: storage, all-files access (only where
 * StorageHelper.isAndroidSdk11() is true), and contacts. Each row has a label reading opened or go
 * to settings. onResume recomputes every label, so returning from system settings shows the
 * current state. Tapping a granted row opens this app's system details page. Tapping an ungranted
 * row shows an explanation panel and requests the runtime permissions. onRequestPermissionsResult
 * then sets the label, opens settings if anything was denied, and hides the panel. The file-access
 * row opens the system all-files screen, and onActivityResult reads the grant again.
 */
package com.ixrevia.hibackup.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.PermissionUtil
import com.ixrevia.hibackup.utils.StorageHelper
import com.socks.library.KLog

/**
 *
 * 权限管理
 *
 */
class SystemRightManageActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mContext: SystemRightManageActivity
    /**
     * The request codes 5, 6 and 8 are distinct, so each result callback can tell which row
     * started the request.
     */
    private val PERMISSION_STORAGE = 5
    private val PERMISSION_FILE_ACCESS = 6
    private val PERMISSION_CONTACTS = 8

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_right_manage)
        initBaseActivity()
        mContext = this@SystemRightManageActivity
        initView()
    }

    private fun initView() {
        setCenterTitle(R.string.system_rights_management)
        // The file-access row is hidden below this check, and its label is refreshed in onResume
        // only under the same check.
        if (StorageHelper.isAndroidSdk11()) {
            findViewById<LinearLayout>(R.id.ll_file_access).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_file_access).visibility = View.GONE
        }
        findViewById<LinearLayout>(R.id.ll_storage).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_file_access).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_contacts).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The label reflects PermissionUtil.hasPermission for the write and read storage
        // permissions together.
        if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            findViewById<TextView>(R.id.tv_storage).text = getString(R.string.setting_opened)
            findViewById<TextView>(R.id.tv_storage).setTextColor(resources.getColor(R.color.C_99ffffff))
        } else {
            findViewById<TextView>(R.id.tv_storage).text = getString(R.string.go_setting)
            findViewById<TextView>(R.id.tv_storage).setTextColor(resources.getColor(R.color.c_51A3FF))
        }

        if (StorageHelper.isAndroidSdk11()) {
            // Environment.isExternalStorageManager exists only from API 30, and this call runs
            // only inside the StorageHelper check.
            if (Environment.isExternalStorageManager()) {
                KLog.d("ppo_permission", "android 11 所有文件权限授权")
                findViewById<TextView>(R.id.tv_file_access).text = getString(R.string.setting_opened)
                findViewById<TextView>(R.id.tv_file_access).setTextColor(getColor(R.color.C_99ffffff))
            } else {
                findViewById<TextView>(R.id.tv_file_access).text = getString(R.string.go_setting)
                findViewById<TextView>(R.id.tv_file_access).setTextColor(getColor(R.color.c_51A3FF))
            }
        }

        if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)) {
            findViewById<TextView>(R.id.tv_contacts).text = getString(R.string.setting_opened)
            findViewById<TextView>(R.id.tv_contacts).setTextColor(resources.getColor(R.color.C_99ffffff))
        } else {
            findViewById<TextView>(R.id.tv_contacts).text = getString(R.string.go_setting)
            findViewById<TextView>(R.id.tv_contacts).setTextColor(resources.getColor(R.color.c_51A3FF))
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_storage -> {
                if (PermissionUtil.hasPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                ) {
                    // After a grant, a new request would show no prompt, so the app's details page
                    // in system settings is opened instead.
                    gotoSystemSetting(mContext)
                } else {
                    // The panel stays visible while the system prompt is up, and
                    // onRequestPermissionsResult hides it.
                    findViewById<RelativeLayout>(R.id.rl_permission_msg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_msg1).text = getString(R.string.save_permission_tips)
                    findViewById<TextView>(R.id.tv_msg2).text = getString(R.string.save_permission_tips1)
                    this.requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                        PERMISSION_STORAGE
                    )
                }
            }
            R.id.ll_file_access -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                    // The all-files screen returns with PERMISSION_FILE_ACCESS, and
                    // onActivityResult checks the grant directly.
                    startActivityForResult(intent, PERMISSION_FILE_ACCESS)
                }
            }

            R.id.ll_contacts -> {
                if (PermissionUtil.hasPermission(
                        this, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS
                    )
                ) {
                    // The contacts row follows the same rule as storage: a granted row opens
                    // settings and an ungranted one shows the panel and requests.
                    gotoSystemSetting(mContext)
                } else {
                    findViewById<RelativeLayout>(R.id.rl_permission_msg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_msg1).text = getString(R.string.contact_msg_1)
                    findViewById<TextView>(R.id.tv_msg2).text = getString(R.string.contact_msg_2)
                    this.requestPermissions(
                        arrayOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS),
                        PERMISSION_CONTACTS
                    )
                }
            }
        }
    }

    //打开系统设置
    fun gotoSystemSetting(context: Context) {
        //获取手机管理中每个应用的信息的ACTION
        val intent = Intent()
        // The "package" scheme with this app's package name targets this app's own page in system
        // settings.
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        //获取应用的Uri，相当于获取包名
        val uri: Uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        context.startActivity(intent)
    }

    override fun onTopBarClickLeft() {
        super.onTopBarClickLeft()
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        onTopBarClickLeft()
        // The panel is hidden on back so it is not left visible.
        findViewById<RelativeLayout>(R.id.rl_permission_msg).visibility = View.GONE
    }

    /**
     * For example, grantResults of [GRANTED, DENIED] gives the go-to-settings label and opens the
     * settings page. An empty array, as when the request is interrupted, leaves the label
     * unchanged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_STORAGE) {
            if (grantResults.isNotEmpty()) {
                // The label reads opened only when every entry is granted; one denial opens the
                // settings page once.
                if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                    findViewById<TextView>(R.id.tv_storage).text = getString(R.string.go_setting)
                    findViewById<TextView>(R.id.tv_storage).setTextColor(resources.getColor(R.color.c_51A3FF))
                    gotoSystemSetting(mContext)
                } else {
                    findViewById<TextView>(R.id.tv_storage).text = getString(R.string.setting_opened)
                    findViewById<TextView>(R.id.tv_storage).setTextColor(resources.getColor(R.color.C_99ffffff))
                }
            }
        } else if (requestCode == PERMISSION_CONTACTS) {
            if (grantResults.isNotEmpty()) {
                if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                    findViewById<TextView>(R.id.tv_contacts).text = getString(R.string.go_setting)
                    findViewById<TextView>(R.id.tv_contacts).setTextColor(resources.getColor(R.color.c_51A3FF))
                    gotoSystemSetting(mContext)
                } else {
                    findViewById<TextView>(R.id.tv_contacts).text = getString(R.string.setting_opened)
                    findViewById<TextView>(R.id.tv_contacts).setTextColor(resources.getColor(R.color.C_99ffffff))
                }

            }
        }
        // This runs for every request code, so the panel is hidden even for an empty or unrelated
        // result.
        findViewById<RelativeLayout>(R.id.rl_permission_msg).visibility = View.GONE
    }

    @RequiresApi(Build.VERSION_CODES.R)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not used because the all-files screen's result code does not carry the
        // grant; isExternalStorageManager is read instead.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PERMISSION_FILE_ACCESS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    KLog.d("ppo_permission", "android 11 所有文件权限授权")
                    findViewById<TextView>(R.id.tv_file_access).text = getString(R.string.setting_opened)
                    findViewById<TextView>(R.id.tv_file_access).setTextColor(getColor(R.color.C_99ffffff))
                } else {
                    findViewById<TextView>(R.id.tv_file_access).text = getString(R.string.go_setting)
                    findViewById<TextView>(R.id.tv_file_access).setTextColor(getColor(R.color.c_51A3FF))
                }
            }
        }
    }
}
