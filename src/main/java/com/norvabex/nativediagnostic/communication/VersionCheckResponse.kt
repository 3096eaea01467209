/*
 * Serializable version-check result whose fields can be read anywhere but set only inside the
 * class; they default to null, false and zero.
 */
package com.norvabex.nativediagnostic.communication

import java.io.Serializable

class VersionCheckResponse: Serializable {
    var status: String? = null
        private set
    var isUpdateRequired: Boolean = false
        private set
    var latestVersion = 0
        private set
    var minRequiredVersion = 0
        private set
}
