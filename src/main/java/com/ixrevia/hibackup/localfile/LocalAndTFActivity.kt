/*
 * Shows used and total space for the device's external storage and for the TF card path, each as a
 * "used/total" label and a 0–100 bar, and opens LocalFileActivity for whichever row is tapped.
 * onCreate hides the TF row when StorageHelper.TFCARD is null or empty, then fills the views in
 * initView and wires clicks in setListener; both look views up by id, so they must run after
 * setContentView. Each row passes LocalFileFragment.DISK as LOCAL or TF to tell the next screen
 * which storage to list.
 */
package com.ixrevia.hibackup.localfile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.utils.StatusBarUtil
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.utils.ToolUtils

class LocalAndTFActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_and_tf)

        StatusBarUtil.setStatusBarColor(this, R.color.back_ground)

        // The TF row is set to gone or visible explicitly, so its state does not depend on the
        // layout's default.
        if(StorageHelper.TFCARD.isNullOrEmpty()) findViewById<RelativeLayout>(R.id.tf).visibility = View.GONE
        else findViewById<RelativeLayout>(R.id.tf).visibility = View.VISIBLE
        initView()
        setListener()
    }

    private fun initView(){
        //手机
        val usedSize = SAFHelper.queryTotalExternal()- SAFHelper.queryAvailableExternal()
        val totalSize = SAFHelper.queryTotalExternal()
        var usedSizeStr: String = ToolUtils.formatSize(HSApplication.mContext, usedSize.toFloat())
        var totalSizeStr: String = ToolUtils.formatSize(HSApplication.mContext, totalSize.toFloat())
        findViewById<TextView>(R.id.phoneSize).text = "$usedSizeStr/$totalSizeStr"

        // The percentage is truncated by toInt, so 32 GB used of 128 GB gives 25. A zero total
        // makes 0/0 NaN, which toInt turns into 0, and a positive value over zero Infinity, which
        // becomes Int.MAX_VALUE and is clamped to 100 below.
        var pro = (usedSize.toFloat()/totalSize *100).toInt()
        if(pro < 0) pro = 0
        else if(pro > 100) pro = 100
        findViewById<SeekBar>(R.id.phoneBar).progress = pro
        //TF卡
        val tfUsedSize = StorageHelper.getTotalSize(StorageHelper.TFCARD) - StorageHelper.getAvailableSize(StorageHelper.TFCARD)
        val tfTotalSize = StorageHelper.getTotalSize(StorageHelper.TFCARD)
        usedSizeStr = ToolUtils.formatSize(HSApplication.mContext, tfUsedSize.toFloat())
        totalSizeStr = ToolUtils.formatSize(HSApplication.mContext, tfTotalSize.toFloat())
        findViewById<TextView>(R.id.tfSize).text = "$usedSizeStr/$totalSizeStr"

        pro = (tfUsedSize.toFloat()/tfTotalSize *100).toInt()
        if(pro < 0) pro = 0
        else if(pro > 100) pro = 100
        findViewById<SeekBar>(R.id.tfBar).progress = pro
    }

    private fun setListener() {
        findViewById<TextView>(R.id.back).setOnClickListener {
            finish()
        }

        findViewById<RelativeLayout>(R.id.phone).setOnClickListener {
            val intent = Intent(this, LocalFileActivity::class.java)
            intent.putExtra(LocalFileFragment.DISK, LocalFileFragment.LOCAL)
            startActivity(intent)
        }

        findViewById<RelativeLayout>(R.id.tf).setOnClickListener {
            val intent = Intent(this, LocalFileActivity::class.java)
            intent.putExtra(LocalFileFragment.DISK, LocalFileFragment.TF)
            startActivity(intent)
        }
    }
}
