// Stand-in for the views the Kotlin Android Extensions plugin generates from res/layout/activity_image.xml.
package kotlinx.android.synthetic.main.activity_image

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrevia.hibackup.R

/**
 * Each read repeats findViewById and throws if absent, unlike the caching, null-giving plugin.
 */
val Activity.tvTitle: TextView get() = findViewById<TextView>(R.id.tvTitle)!!
val Activity.imgBack: ImageView get() = findViewById<ImageView>(R.id.imgBack)!!
val Activity.llNewVerticalOperation: LinearLayout get() = findViewById<LinearLayout>(R.id.llNewVerticalOperation)!!
val Activity.tvMove: TextView get() = findViewById<TextView>(R.id.tvMove)!!
val Activity.tvCopy: TextView get() = findViewById<TextView>(R.id.tvCopy)!!
val Activity.tvDelete: TextView get() = findViewById<TextView>(R.id.tvDelete)!!
val Activity.tvOtherOpen: TextView get() = findViewById<TextView>(R.id.tvOtherOpen)!!
