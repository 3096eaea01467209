/*
 * Serializable request naming a platform and an integer app version.
 */
package com.norvabex.nativediagnostic.communication

import java.io.Serializable

class VersionCheckRequest(
    var platform: String,
    var appVersion: Int) : Serializable {
}
