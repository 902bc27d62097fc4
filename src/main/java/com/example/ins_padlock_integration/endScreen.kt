/*
 * Final screen that shows the phone_test_ok text followed by the serial from the EXTRA_DATA extra.
 * Its button sets userData.start, opens MainActivity and finishes this screen so it does not
 * remain behind.
 */
package com.example.ins_padlock_integration

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class endScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.end_layout)

        val sn: String? = intent.getStringExtra("EXTRA_DATA")

        // A missing extra leaves sn null, which this concatenation renders as the text "null".
        val textDisplay = getString(R.string.phone_test_ok) + sn

        val txt_sn = findViewById<TextView>(R.id.txt1)
        txt_sn.text = textDisplay

        val btn_restart = findViewById<Button>(R.id.nextPadlock)

        btn_restart.setOnClickListener {

            userData.start = true
            val mainAct = Intent(this, MainActivity::class.java)
            startActivity(mainAct)
            // finish() removes this screen, so pressing Back from the new MainActivity does not
            // return here.
            finish()
        }


    }
}
