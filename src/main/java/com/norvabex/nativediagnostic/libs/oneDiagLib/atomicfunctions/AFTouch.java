/*
 * Declares the AFTouch class in this package with no members.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions;

public class AFTouch {
}
