/*
 * Runs a skip step against the fragment's manual-test list. If the session view model reports that
 * every test is completed, it marks the current item as last, centres it, sends a local broadcast
 * to the assistant and shows the completion layout. Otherwise it scrolls to the next unattempted
 * item, or stores the list size as the scroll position.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.content.Intent
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.norvabex.nativediagnostic.communication.AssistanceService
import com.norvabex.nativediagnostic.logging.DLog

class SkipClickRunnable(
    private val fragment: ManualTesTryFragment,
    private val position: Int,
    private val recyclerView: RecyclerView,
    private val view: View,
    private val nextUnattemptedPosition: Int
) : Runnable {

    override fun run() {
        // CHECK IF ALL ARE COMPLETED
        if(fragment.sessionViewModel!!.isAllTestCompleted().value==true)
        {
            // Marks both the session and the item at position as the last test before the adapter
            // is notified below.
            fragment.sessionViewModel!!.setCurrentTestManual("LastTest")
            fragment.dataList!![position].isLastItem = true

            DLog.d("Recyclerview ","All items completed")
            //Completed Recyclerview
            try {
                // A failure while scrolling or notifying is only printed, so the broadcast and
                // completion layout still follow.
                fragment.adapter!!.scrollToPositionAndCenter(recyclerView, position)
                fragment.adapter!!.notifyCurrentItemChanged(position)
            }
            catch (e:Exception)
            {
                e.printStackTrace()
            }
            val isServiceRunning = fragment.isServiceRunning(
                AssistanceService::class.java
            )
            // Only the first pass with the service running sends manual_test_completed and sets
            // isDone. Later passes send StopVoiceAssistant. With no service and isDone false,
            // nothing is sent.
            if (isServiceRunning && !fragment.isDone) {
                fragment.isDone = true
                val intentConfigChange = Intent("update_assistant_test")
                intentConfigChange.putExtra("new_value", "manual_test_completed")
                LocalBroadcastManager
                    .getInstance(fragment.currentActivity.applicationContext).sendBroadcast(intentConfigChange)
            } else if (fragment.isDone) {
                val intentConfigChange1 = Intent("update_assistant_test")
                intentConfigChange1.putExtra("new_value", "StopVoiceAssistant")
                LocalBroadcastManager
                    .getInstance(fragment.currentActivity.applicationContext).sendBroadcast(intentConfigChange1)
            }
            fragment.globalConfig._testCompleted = true
            fragment.ManualTestCompleteLayout(
                view
            )
        } else {
            // A value of -1 matches neither branch, so nothing scrolls.
            if (nextUnattemptedPosition != -1 && nextUnattemptedPosition <= fragment.dataList!!.size) {
                DLog.d("Recyclerview Position", "$nextUnattemptedPosition")
                fragment.adapter!!.scrollToPositionAndCenter(
                    recyclerView,
                    nextUnattemptedPosition
                )
                fragment.adapter!!.notifyCurrentItemChanged(nextUnattemptedPosition)
                fragment.setAdapterScrollPosition(position)
            } else if (nextUnattemptedPosition > fragment.dataList!!.size) {
                // For example, with 10 items and a next position of 12, the view model scroll
                // position is set to 10.
                fragment.sessionViewModel!!.setScrollPosition(fragment.dataList!!.size)
            }
        }
    }
}
