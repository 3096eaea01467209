/*
 * Holds one process-wide Int LiveData for a test result, created on the first getInstance call.
 */
package com.norvabex.nativediagnostic.Tests.result

import androidx.lifecycle.LiveData
import kotlin.jvm.JvmStatic

class TestResultsLiveData : LiveData<Int>() {

    companion object {

        private var instance: TestResultsLiveData? = null

        @JvmStatic
        fun getInstance(): TestResultsLiveData {

            if (instance == null) {
                instance = TestResultsLiveData()
            }
            return instance!!
        }
    }

    fun setResult(result: Int) {
        // postValue lets any thread set the result, and the main thread delivers it later; rapid
        // posts may deliver only the last value.
        this.postValue(result)
    }

}
