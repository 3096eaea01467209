package com.norvabex.nativediagnostic.libs.oneDiagLib.outdatedapps;

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

import java.util.HashMap;

/**
 * Test result that adds the package-name-to-published-date map gathered by the outdated-apps
 * check.
 */
public class OutdatedAppsResult extends TestResultDiag {

	public HashMap<String, String> outdatedAppsMap;
}
