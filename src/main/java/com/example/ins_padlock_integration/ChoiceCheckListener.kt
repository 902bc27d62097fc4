/*
 * Callback that, on a correct answer, calls configChannel(true) on the activity and hides its
 * choice page; a false answer does nothing.
 */
package com.example.ins_padlock_integration

import android.view.View

class ChoiceCheckListener(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(isCorrect: Boolean) {
        if (isCorrect) {
            activity.configChannel(true)
            activity.choicePage.visibility = View.GONE
        }
    }
}
