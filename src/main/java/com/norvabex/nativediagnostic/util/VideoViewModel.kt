package com.norvabex.nativediagnostic.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by the camera video screens of one activity: whether the recorded clip is being played
 * back, so the recording screen keeps the file while the result screen plays it.
 */
class VideoViewModel : ViewModel() {
    private val _isVideoPlaying = MutableLiveData<Boolean>()
    val isVideoPlaying: LiveData<Boolean> get() = _isVideoPlaying

    fun setIsVideoPlaying(isPlaying: Boolean) {
        _isVideoPlaying.value = isPlaying
    }
}
