// Stand-in for the views the Kotlin Android Extensions plugin generates from res/layout/activity_about_us.xml.
package kotlinx.android.synthetic.main.activity_about_us

import android.app.Activity
import android.widget.TextView
import android.view.View
import com.ixrevia.hibackup.R

/**
 * These throw on a missing view; the plugin's properties return null.
 */
val Activity.tvAppVersion: TextView get() = findViewById<TextView>(R.id.tvAppVersion)!!
val Activity.tv_icp: View get() = findViewById<View>(R.id.tv_icp)!!
val Activity.rlProtocol: View get() = findViewById<View>(R.id.rlProtocol)!!
val Activity.rlPolicy: View get() = findViewById<View>(R.id.rlPolicy)!!
val Activity.rlThirdInfo: View get() = findViewById<View>(R.id.rlThirdInfo)!!
val Activity.rlKefuPhone: View get() = findViewById<View>(R.id.rlKefuPhone)!!
val Activity.tv_copyright: View get() = findViewById<View>(R.id.tv_copyright)!!
