/*
 * Holds the test-session state as LiveData holders in one ViewModel, so values outlive
 * configuration changes and observers are notified on each write. Most holders are exposed twice:
 * once as MutableLiveData and once as read-only LiveData. Both accessors return the same object,
 * so a write through either one reaches every observer. Setters assign value, which LiveData
 * allows only on the main thread.
 */
package com.norvabex.nativediagnostic.Tests

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.callBack.TestCallBack

class SessionViewModel : ViewModel() {

    private val sessionData = MutableLiveData<String?>()
    private val lastManualTest = MutableLiveData<String?>()
    private val currentTestManual = MutableLiveData<String?>()
    private val AssistantTest = MutableLiveData<String?>()
    @get:JvmName("testCallBackData") val testCallBack = MutableLiveData<TestCallBack?>()
    private val onTimerEnd = MutableLiveData<BaseFragment.onTimerEnd?>()
    private val position = MutableLiveData<Int?>()
    @get:JvmName("isAllTestCompletedData") val isAllTestCompleted = MutableLiveData<Boolean?>()
    private val isAssistantEnabled = MutableLiveData<Boolean?>()
    @get:JvmName("isTestCompletedData") val isTestCompleted = MutableLiveData<Boolean?>()
    private val TestStatus = MutableLiveData<Boolean?>()
    private val isFirstTestRunning = MutableLiveData<Boolean?>()
    private val isReattempt = MutableLiveData<Boolean?>()

    // The same holders under the property names the test screens read them by.
    val testStatus: MutableLiveData<Boolean?> @JvmName("testStatusData") get() = TestStatus
    /**
     * Read-only view, so screens can observe the position but change it only through
     * setScrollPosition.
     */
    val scrollPosition: LiveData<Int?> @JvmName("scrollPositionData") get() = position

    fun getLastManualTest(): MutableLiveData<String?> {
        return lastManualTest
    }
    fun getCurrentTestManual(): MutableLiveData<String?> {
        return currentTestManual
    }
    fun getTestCallBack(): MutableLiveData<TestCallBack?> {
        return testCallBack
    }
    fun getOnTimerEnd(): MutableLiveData<BaseFragment.onTimerEnd?> {
        return onTimerEnd
    }
    fun isTestCompleted(): MutableLiveData<Boolean?> {
        return isTestCompleted
    }
    fun getTestStatus(): MutableLiveData<Boolean?> {
        return TestStatus
    }

    /**
     * Reads the current value instead of observing it. The result is null until
     * setIsAssistantEnabled has been called.
     */
    fun getIsAssistantEnabled(): Boolean? {
        return isAssistantEnabled.value
    }
    fun setIsAssistantEnabled(isAssistantEnabled: Boolean) {
        this.isAssistantEnabled.value = isAssistantEnabled
    }

    fun getAssistantTest(): LiveData<String?> {
        return AssistantTest
    }
    fun setAssistantTest(assistantTest: String) {
        AssistantTest.value = assistantTest
    }

    fun isFirstTestRunning(): LiveData<Boolean?> {
        return isFirstTestRunning
    }
    fun setFirstTestRunning(firstTestRunning: Boolean) {
        isFirstTestRunning.value = firstTestRunning
    }

    fun setIsTestCompleted(firstTestRunning: Boolean) {
        isTestCompleted.value = firstTestRunning
    }
    /**
     * Falls back to false when the flag was never set, so callers get a plain Boolean.
     */
    fun getIsTestCompleted(): Boolean {
        return isTestCompleted.value ?: false
    }
    fun setCurrentTestManual(CurrentTest: String) {
        currentTestManual.value = CurrentTest
    }
    fun setOnTimerEnd(ontimerEnd: BaseFragment.onTimerEnd) {
        onTimerEnd.value = ontimerEnd
    }
    /**
     * Returns the same holder as getCurrentTestManual, narrowed to LiveData so the caller cannot
     * write to it.
     */
    fun getCurrentTestManual_2(): LiveData<String?> {
        return currentTestManual
    }
    fun getLastManualTest_2(): LiveData<String?> {
        return lastManualTest
    }
    fun setLastManualTest(lastManualTest: String) {
        this.lastManualTest.value = lastManualTest
    }
    fun getTestStatus_2(): LiveData<Boolean?> {
        return TestStatus
    }
    fun setTestStatus(testStatus: Boolean) {
        TestStatus.value = testStatus
    }

    fun isReattempt(): LiveData<Boolean?> {
        return isReattempt
    }
    fun setReattempt(reattempt: Boolean) {
        isReattempt.value = reattempt
    }

    fun isAllTestCompleted(): LiveData<Boolean?> {
        return isAllTestCompleted
    }
    fun setAllTestCompleted(allTestCompleted: Boolean) {
        isAllTestCompleted.value = allTestCompleted
    }

    fun setSessionData(data: String?) {
        sessionData.value = data
    }

    fun setScrollPosition(position: Int) {
        this.position.value = position
    }

    fun getScrollPosition(): LiveData<Int?> {
        return position
    }

    fun getSessionData(): LiveData<String?> {
        return sessionData
    }

    /**
     * Resets only the session data and scroll position, and their observers receive null. Test
     * flags, callbacks and manual-test names keep their values.
     */
    fun clearSessionData() {
        sessionData.value = null
        position.value = null
    }

    fun setTestCallBack(callBack: TestCallBack) {
        testCallBack.value = callBack
    }
}
