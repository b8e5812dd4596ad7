/*
 * Shows a test screen where each button deliberately crashes the app in a different way. btn0
 * triggers a native crash through CrashReport.testNativeCrash. The other wired buttons throw a
 * standard exception from the click handler.
 */
package com.ixrevia.hibackup.activity

import android.database.SQLException
import android.os.Bundle
import android.view.View
import com.ixrevia.hibackup.R
import com.tencent.bugly.crashreport.CrashReport
import kotlinx.android.synthetic.main.activity_cockroach_test.*

class HSCockroachTestActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cockroach_test)
        initBaseActivity()
        setCenterTitle("异常捕捉测试")
        initData()
    }

    // btn3 and btn4 get this listener but reach the empty else branch in onClick.
    private fun initData() {
        btn0.setOnClickListener(this)
        btn1.setOnClickListener(this)
        btn2.setOnClickListener(this)
        btn3.setOnClickListener(this)
        btn4.setOnClickListener(this)
        btn6.setOnClickListener(this)
        btn7.setOnClickListener(this)
        btn8.setOnClickListener(this)
        btn9.setOnClickListener(this)
        btn12.setOnClickListener(this)
        btn13.setOnClickListener(this)
        btn17.setOnClickListener(this)
    }

    override fun onTopBarClickLeft() {
        finish()
    }

    // Nothing here catches the thrown exceptions, so they leave the click callback on the main
    // thread and reach the uncaught-exception handling.
    override fun onClick(v: View) {
        when (v.id) {
            //本地闪退
            R.id.btn0 -> CrashReport.testNativeCrash()
            //空指针
            R.id.btn1 -> throw NullPointerException("空指针异常")
            //数组越界
            R.id.btn2 -> throw IndexOutOfBoundsException("数组越界")
            //算术
            R.id.btn6 -> throw ArithmeticException("算术异常")
            //类型强转
            R.id.btn7 -> throw ClassCastException("类型强转异常")
            //数组负下标
            R.id.btn8 -> throw NegativeArraySizeException("数组负下标异常")
            //违背安全原则
            R.id.btn9 -> throw SecurityException("违背安全原则异常")
            //字符串转换为数字异常
            R.id.btn12 -> throw NumberFormatException("字符串转换为数字异常")
            //操作数据库异常
            R.id.btn13 -> throw SQLException("操作数据库异常")
            //类型不存在异常
            R.id.btn17 -> throw TypeNotPresentException("类型不存在异常", Throwable())
            else -> {
            }
        }
    }
}
