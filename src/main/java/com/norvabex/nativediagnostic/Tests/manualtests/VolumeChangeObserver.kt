/*
 * On each content change it raises the music stream to its maximum volume, so the volume cannot
 * stay lowered while this observer is registered.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.os.Handler

class VolumeChangeObserver(handler: Handler?, private val mContext: Context) :
    ContentObserver(handler) {
    /**
     * selfChange is ignored; every callback re-reads the current and maximum music volume.
     */
    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        val audio = mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = audio.getStreamVolume(STREAM_MUSIC)
        val maxVolume = audio.getStreamMaxVolume(STREAM_MUSIC)
        // No call is made when the volume is already at maximum.
        if (currentVolume < maxVolume) {
            audio.setStreamVolume(STREAM_MUSIC, maxVolume, 1)
        }
    }
}
