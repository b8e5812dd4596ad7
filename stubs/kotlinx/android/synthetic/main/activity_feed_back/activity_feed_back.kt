// Stand-in for the views the Kotlin Android Extensions plugin generates from res/layout/activity_feed_back.xml.
package kotlinx.android.synthetic.main.activity_feed_back

import android.app.Activity
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import android.view.View
import com.ixrevia.hibackup.R

/**
 * Each read repeats findViewById and throws for a missing id; the plugin caches views and gives
 * null.
 */
val Activity.rl_protect_data: View get() = findViewById<View>(R.id.rl_protect_data)!!
val Activity.img_close: View get() = findViewById<View>(R.id.img_close)!!
val Activity.rv_picture: RecyclerView get() = findViewById<RecyclerView>(R.id.rv_picture)!!
val Activity.rvProblemList: RecyclerView get() = findViewById<RecyclerView>(R.id.rvProblemList)!!
val Activity.contact_information: TextView get() = findViewById<TextView>(R.id.contact_information)!!
val Activity.tvMaxNum: TextView get() = findViewById<TextView>(R.id.tvMaxNum)!!
val Activity.tv_picture_count: TextView get() = findViewById<TextView>(R.id.tv_picture_count)!!
val Activity.etFeedBackContent: EditText get() = findViewById<EditText>(R.id.etFeedBackContent)!!
val Activity.etContactInfo: EditText get() = findViewById<EditText>(R.id.etContactInfo)!!
