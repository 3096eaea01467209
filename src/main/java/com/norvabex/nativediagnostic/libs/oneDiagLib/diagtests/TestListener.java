/*
 * Callback for tests; the final result arrives through onTestEnd.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

public interface TestListener
{
	void onTestStart();
	void onTestEnd(TestResultDiag testResultDiag);
}
