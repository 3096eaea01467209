/*
 * Declares an empty class with no members, state or behavior.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.core.test

class QuickTestEngine
