/*
 * Hosts one file-browsing fragment in R.id.container and passes back presses and tree-URI grants
 * on to it. On a fresh start the Constant.TYPE extra picks the fragment. "upload_choose_path"
 * gives a UsbFileFragment. Any other value gives a LocalFileFragment when neither a USB drive nor
 * a TF card is known, and otherwise the SelectPhoneOrUsbFragment chooser. Results for request code
 * 888 store the granted tree on the matching SAFHelper.usbList entry and persist the URI in shared
 * preferences under the drive name.
 */
package com.ixrevia.hibackup.localfile

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment

import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.data.Constant
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.utils.SharedPreferencesUtil
import com.ixrevia.hibackup.utils.StatusBarUtil
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.view.IBackPress

class TransActivity : AppCompatActivity() {
    companion object {
        const val USB = "USB"
        const val PHONE_USB = "PHONE_USB"
    }

    /**
     * This stays null only until onCreate resolves it.
     */
    var fragment: Fragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trans)
        StatusBarUtil.setStatusBarColor(this, R.color.back_ground)
        // After a recreation the fragment manager has restored the shown fragment, which is kept.
        fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment == null) {
            // A missing extra ends up in the else branch, the same as any unknown value.
            val type = intent.getStringExtra(Constant.TYPE) ?: "default"
            fragment = when (type) {
                "upload_choose_path" -> {
                    UsbFileFragment()
                }
                else -> {
                    if (SAFHelper.usbList.size == 0 && StorageHelper.TFCARD
                            .isNullOrEmpty()
                    ) {
                        LocalFileFragment()
                    } else {
                        SelectPhoneOrUsbFragment()
                    }
                }
            }
        }
        // A restored fragment is already added, so it is only shown, while a newly built one is
        // added to the container.
        if (fragment != null && fragment!!.isAdded) {
            supportFragmentManager.beginTransaction()
                .show(fragment!!)
                .commitAllowingStateLoss()
        } else {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment!!)
                .commitAllowingStateLoss()
        }

    }

    override fun onBackPressed() {
        val fragmentList: List<Fragment> = supportFragmentManager.fragments
        var result = false
        // The IBackPress fragments are asked newest first, until one reports the press as
        // consumed.
        for (fragment in fragmentList.reversed()) {
            // Once one fragment returns true, the rest are skipped. super.onBackPressed runs only
            // when none of them consumed the press.
            if (!result && fragment is IBackPress) {
                result = fragment.onBackPress()
            }
        }
        if (!result) {
            super.onBackPressed()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 888 && resultCode == Activity.RESULT_OK) { //若成功授权
            SAFHelper.savePermission(this, data)
            //检查选择的USB盘是否对应
            for (i in 0 until SAFHelper.usbList.size) {
                // A drive matches when its name appears anywhere in the returned URI string. A
                // null intent or URI counts as no match.
                val right = (
                        data?.dataString?.contains(SAFHelper.usbList[i].name)
                            ?: false)
                if (right) {
                    SAFHelper.usbList[i].rootUri =
                        DocumentFile.fromTreeUri(this, data?.data ?: return)
                    SAFHelper.initUsedSize(SAFHelper.usbList[i])
                    SharedPreferencesUtil.setParam(
                        this,
                        SAFHelper.usbList[i].name,
                        data?.data.toString()
                    )
                }
            }
        }
    }
}
