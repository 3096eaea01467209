/*
 * Pairs a file name with the text value read from it; both start as null.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.model

class FileInfo {
    @JvmField
    var fileName: String? = null
    @JvmField
    var fileValue: String? = null
}
