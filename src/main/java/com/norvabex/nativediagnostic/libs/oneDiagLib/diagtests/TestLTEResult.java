/*
 * Result type for the LTE test, holding error codes 1281–1284 that TestLTE reports; a pass is 0.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

public class TestLTEResult extends TestResultDiag
{

	public static final int RESULT_ERROR_SIM_NOT_READY = 1283;

	public static final int RESULT_ERROR_SIGNAL_STRENGTH = 1281;

	public static final int RESULT_ERROR_NETWORK_TYPE = 1282;

	public static final int RESULT_ERROR_MOBILE_DATA_NOT_ENABLED = 1284;
}
