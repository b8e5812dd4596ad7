// Stand-in for the views the Kotlin Android Extensions plugin generates from res/layout/activity_webview.xml.
package kotlinx.android.synthetic.main.activity_webview

import android.app.Activity
import android.widget.ImageView
import android.webkit.WebView
import android.view.View
import com.ixrevia.hibackup.R

/**
 * Every read repeats findViewById, throwing if absent; the plugin caches, yielding null.
 */
val Activity.webview: WebView get() = findViewById<WebView>(R.id.webview)!!
val Activity.rlLoading: View get() = findViewById<View>(R.id.rlLoading)!!
val Activity.rlFail: View get() = findViewById<View>(R.id.rlFail)!!
val Activity.rlFailTip: View get() = findViewById<View>(R.id.rlFailTip)!!
val Activity.rlNetworkFailTip: View get() = findViewById<View>(R.id.rlNetworkFailTip)!!
val Activity.tvFailRetry: View get() = findViewById<View>(R.id.tvFailRetry)!!
val Activity.ivLoading: ImageView get() = findViewById<ImageView>(R.id.ivLoading)!!
