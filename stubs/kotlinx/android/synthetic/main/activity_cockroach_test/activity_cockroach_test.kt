// Stand-in for the views the Kotlin Android Extensions plugin generates from res/layout/activity_cockroach_test.xml.
package kotlinx.android.synthetic.main.activity_cockroach_test

import android.app.Activity
import android.view.View
import com.ixrevia.hibackup.R

/**
 * Each throws on a missing view, where the plugin's property returns null.
 */
val Activity.btn0: View get() = findViewById<View>(R.id.btn0)!!
val Activity.btn1: View get() = findViewById<View>(R.id.btn1)!!
val Activity.btn2: View get() = findViewById<View>(R.id.btn2)!!
val Activity.btn3: View get() = findViewById<View>(R.id.btn3)!!
val Activity.btn4: View get() = findViewById<View>(R.id.btn4)!!
val Activity.btn6: View get() = findViewById<View>(R.id.btn6)!!
val Activity.btn7: View get() = findViewById<View>(R.id.btn7)!!
val Activity.btn8: View get() = findViewById<View>(R.id.btn8)!!
val Activity.btn9: View get() = findViewById<View>(R.id.btn9)!!
val Activity.btn12: View get() = findViewById<View>(R.id.btn12)!!
val Activity.btn13: View get() = findViewById<View>(R.id.btn13)!!
val Activity.btn17: View get() = findViewById<View>(R.id.btn17)!!
