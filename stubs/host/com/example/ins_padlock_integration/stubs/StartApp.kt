// The start: runs the app on Robolectric, the Android host, with the padlock stand-in at hand.
// `mvn -q test -Dtest=StartApp` opens MainActivity on main_layout, then does what an operator does,
// printing the screen at each step: production, start integration, the padlock held to the phone,
// and the end screen.
package com.example.ins_padlock_integration.stubs

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.example.ins_padlock_integration.R
import com.example.ins_padlock_integration.endScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val padlock = Padlock(byteArrayOf(0xE0.toByte(), 0x02, 0x08, 0x01, 0x12, 0x34, 0x56, 0x78), "00:11:22:33:44:55", -45)
        padlock.advertise()
        val controller = hostApp().setup()
        val activity = controller.get()
        show("MainActivity", activity)
        activity.findViewById<View>(R.id.choiceProd).performClick()
        activity.findViewById<View>(R.id.startIntegration).performClick()
        show("production, start integration", activity)
        controller.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, padlock.tag()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        show("padlock held to the phone", activity)
        val end = shadowOf(activity).nextStartedActivity ?: return
        show("endScreen", Robolectric.buildActivity(endScreen::class.java, end).setup().get())
    }

    private fun show(step: String, activity: Activity) {
        println("== $step")
        print(activity.window.decorView, activity)
    }

    private fun print(view: View, activity: Activity) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id > 0) activity.resources.getResourceEntryName(view.id) else ""
        when {
            view is TextView -> println("  $name: ${view.text}")
            view is ImageView && name.isNotEmpty() ->
                println("  $name: " + (view.drawable?.let { activity.resources.getResourceEntryName(shadowOf(it).createdFromResId) } ?: "-"))
            view is ViewGroup -> for (i in 0 until view.childCount) print(view.getChildAt(i), activity)
        }
    }
}
