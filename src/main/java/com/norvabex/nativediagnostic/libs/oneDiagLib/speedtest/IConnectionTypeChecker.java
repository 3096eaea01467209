/*
 * Declares one method, check, returning a String; SpeedTest obtains implementations per network
 * type.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.speedtest;

public interface IConnectionTypeChecker {
    String check();
}
