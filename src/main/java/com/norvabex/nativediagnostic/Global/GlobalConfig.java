/*
 * Holds the session state the screens share through one lazily created instance: the build-flavor
 * mode, boolean flags and values set and read through plain accessors, and a few static fields
 * shared regardless of instance. It also resolves backend addresses by putting a server address
 * saved in the diag_settings preferences in place of a URL's scheme and host. It builds the
 * automatic and manual test lists of a check from TestUtil. Several fields have two getters or
 * setters under different names that read or write the same field, so either name may be used.
 */
package com.norvabex.nativediagnostic.Global;

import android.content.Context;
import com.norvabex.nativediagnostic.models.diagnostics.TestInfo;
import com.norvabex.nativediagnostic.util.TestUtil;
import java.util.ArrayList;
import java.util.List;

import com.norvabex.nativediagnostic.BuildConfig;
import com.norvabex.nativediagnostic.Tests.SessionViewModel;
import com.norvabex.nativediagnostic.callBack.TestCallBack;
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.models.diagnostics.PDDiagLogging;

import java.util.HashMap;

/**
 * The state a diagnostics session shares between screens: the app's mode (standalone or SDK, from
 * the build flavor), the kind of session, and the flags the test screens hand each other.
 */
public class GlobalConfig {
    /**
     * Settings file and key of the server address that, when saved, takes the place of the scheme
     * and host of every backend URL (see applyServerSetting).
     */
    public static final String SETTINGS = "diag_settings";
    public static final String KEY_SERVER_BASE_URL = "server_base_url";
    /**
     * Never returned as is; getDevBaseUrl passes it through applyServerSetting, so a saved server
     * address replaces its scheme and host.
     */
    private static final String DEV_BASE_URL = "https://devbackend.example";

    /**
     * Public and static, so it can be assigned from outside getInstance, which then returns
     * whatever is stored here.
     */
    public static GlobalConfig instance;
    /**
     * Static, so one value for the whole process rather than per instance.
     */
    public static boolean SHOW_RESULT_SCREEN = false;
    /** Set by the light sensor test when the lux value changed enough; read through getValueUpdated. */
    private static boolean valueUpdated = false;

    /**
     * Evaluated once per instance from the build flavor: a flavor name starting with "standalone"
     * means the standalone app and any other name means the SDK, which is why isIsAsSdk is simply
     * its negation.
     */
    private final boolean isAsStandAloneApp = BuildConfig.FLAVOR.startsWith("standalone");
    private boolean isService = false;
    private boolean isVerification = false;
    private boolean isBuyerVerification = false;
    private boolean isFinalVerify = false;
    private boolean skipAutotest = false;
    private boolean isRetry = false;
    private boolean isResultSubmitted = false;
    private boolean historySaved = false;
    private boolean testCompleted = false;
    private boolean firstTimeAlert = false;
    private boolean ambientValueChanged = false;
    /**
     * Unlike the other flags, starts true.
     */
    private boolean updateOneTime = true;
    private boolean earPhoneTestResult = false;
    private boolean earphoneTestOneTime = false;
    private boolean earpieceOneTime = false;
    private boolean speakerTestOneTime = false;
    private int scrollPosition = 0;
    /**
     * Null until set_sessionId is called; NorvaBexTestDiag.updateSession reads it for the session
     * log.
     */
    private Long sessionId;
    private SessionViewModel sessionViewModel;
    private TestCallBack testCallBack;
    /**
     * Handed out by reference through getResultTestMap, so callers edit this map directly.
     */
    private HashMap<String, Object> resultTestMap = new HashMap<>();

    /**
     * Lazy creation under the class lock means concurrent first calls still produce one instance.
     */
    public static synchronized GlobalConfig getInstance() {
        if (instance == null) {
            instance = new GlobalConfig();
        }
        return instance;
    }

    /**
     * Writes a static field, while getValueUpdated is an instance method; every instance sees the
     * same value.
     */
    public static void setValueUpdated(boolean updated) {
        valueUpdated = updated;
    }

    public boolean getValueUpdated() {
        return valueUpdated;
    }

    public boolean isIsAsStandAloneApp() {
        return isAsStandAloneApp;
    }

    public boolean isIsAsSdk() {
        return !isAsStandAloneApp;
    }

    /** The dev backend's address, with the server setting applied. */
    public String getDevBaseUrl() {
        return applyServerSetting(DEV_BASE_URL);
    }

    /**
     * The URL with its scheme and host replaced by the saved server_base_url setting (read on each
     * call); the URL as given when no setting is saved.
     */
    public static String applyServerSetting(String url) {
        // The application context can be null, in which case no setting is read and the URL comes
        // back unchanged.
        Context context = APPIDiag.getAppContext();
        String base = context == null ? null : context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getString(KEY_SERVER_BASE_URL, null);
        if (base == null) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return pathStart < 0 ? base : base + url.substring(pathStart);
    }

    /** The automatic tests of a check (QUICKHEALTHCHECK, DEEPHEALTHCHECK, HARDWAREHEALTHCHECK). */
    public ArrayList<TestInfo> getAutoTestList(String category) {
        // Keeps the order TestUtil returns and pairs each test id with its display name.
        ArrayList<TestInfo> tests = new ArrayList<>();
        for (String name : TestUtil.getTestList(category, "auto")) {
            tests.add(new TestInfo(name, getTestDisplayName(name)));
        }
        return tests;
    }

    /** The manual tests of a check. */
    public List<String> getManualTestList(String category) {
        // Returns TestUtil's list directly, as test ids without display names.
        return TestUtil.getTestList(category, "manual");
    }

    /** The name shown for a test; the test id itself when it has none. */
    public String getTestDisplayName(String testName) {
        // A test with no known name, where TestUtil returns null, is shown by its id.
        String displayName = TestUtil.getTestName(testName);
        return displayName != null ? displayName : testName;
    }

    public boolean isService() {
        return isService;
    }

    public void setService(boolean service) {
        isService = service;
    }

    public boolean get_isVerification() {
        return isVerification;
    }

    public void set_isVerification(boolean verification) {
        isVerification = verification;
    }

    /**
     * Reads the same field as get_isVerification; isBuyerVerification and the earphone, earpiece
     * and speaker getters pair up the same way.
     */
    public boolean isVerification() {
        return isVerification;
    }

    public boolean get_isBuyerVerification() {
        return isBuyerVerification;
    }

    public void set_isBuyerVerification(boolean buyerVerification) {
        isBuyerVerification = buyerVerification;
    }

    public boolean isBuyerVerification() {
        return isBuyerVerification;
    }

    public boolean get_isFinalVerify() {
        return isFinalVerify;
    }

    public void set_isFinalVerify(boolean finalVerify) {
        isFinalVerify = finalVerify;
    }

    public boolean isSkipAutotest() {
        return skipAutotest;
    }

    public void setSkipAutotest(boolean skip) {
        skipAutotest = skip;
    }

    public boolean isRetry() {
        return isRetry;
    }

    public void setRetry(boolean retry) {
        isRetry = retry;
    }

    public boolean isResultSubmitted() {
        return isResultSubmitted;
    }

    public void setResultSubmitted(boolean resultSubmitted) {
        isResultSubmitted = resultSubmitted;
    }

    public boolean get_historySaved() {
        return historySaved;
    }

    public void set_historySaved(boolean saved) {
        historySaved = saved;
    }

    public boolean get_testCompleted() {
        return testCompleted;
    }

    public void set_testCompleted(boolean completed) {
        testCompleted = completed;
    }

    /**
     * Writes the same field as set_testCompleted.
     */
    public void setTestCompleted(boolean completed) {
        testCompleted = completed;
    }

    public void set_firstTimeAlert(boolean firstTime) {
        firstTimeAlert = firstTime;
    }

    /**
     * An instance field, separate from the static valueUpdated flag.
     */
    public boolean getAmbientValueChanged() {
        return ambientValueChanged;
    }

    public void setAmbientValueChanged(boolean changed) {
        ambientValueChanged = changed;
    }

    public boolean getUpdateOneTime() {
        return updateOneTime;
    }

    public void setUpdateOneTime(boolean oneTime) {
        updateOneTime = oneTime;
    }

    public boolean getEarPhoneTestResult() {
        return earPhoneTestResult;
    }

    public void setEarPhoneTestResult(boolean result) {
        earPhoneTestResult = result;
    }

    public boolean get_earphoneTestOneTime() {
        return earphoneTestOneTime;
    }

    public void set_earphoneTestOneTime(boolean oneTime) {
        earphoneTestOneTime = oneTime;
    }

    public boolean getEarphoneTestOneTime() {
        return earphoneTestOneTime;
    }

    public boolean get_earpieceOneTime() {
        return earpieceOneTime;
    }

    public void set_earpieceOneTime(boolean oneTime) {
        earpieceOneTime = oneTime;
    }

    public boolean getEarpieceOneTime() {
        return earpieceOneTime;
    }

    public boolean get_speakerTestOneTime() {
        return speakerTestOneTime;
    }

    public void set_speakerTestOneTime(boolean oneTime) {
        speakerTestOneTime = oneTime;
    }

    public boolean getSpeakerTestOneTime() {
        return speakerTestOneTime;
    }

    public int getScrollPosition() {
        return scrollPosition;
    }

    public void setScrollPosition(int position) {
        scrollPosition = position;
    }

    public Long get_sessionId() {
        return sessionId;
    }

    public void set_sessionId(Long id) {
        sessionId = id;
    }

    public SessionViewModel get_sessionViewModel() {
        return sessionViewModel;
    }

    public void set_sessionViewModel(SessionViewModel viewModel) {
        sessionViewModel = viewModel;
    }

    /**
     * Same field as get_sessionViewModel.
     */
    public SessionViewModel getSessionViewModel() {
        return sessionViewModel;
    }

    public TestCallBack get_testCallBack() {
        return testCallBack;
    }

    public void set_testCallBack(TestCallBack callBack) {
        testCallBack = callBack;
    }

    public HashMap<String, Object> getResultTestMap() {
        return resultTestMap;
    }

    /**
     * Replaces the reference; a map obtained earlier from getResultTestMap is no longer the one
     * stored.
     */
    public void setResultTestMap(HashMap<String, Object> map) {
        resultTestMap = map;
    }

    /** The current session's log data (id and test results), shown on the result screen and saved to history. */
    public static PDDiagLogging logData;
}
