package com.norvabex.nativediagnostic.models.resolutions

/**
 * One file in the resolutions lists, sorted by name, date or size.
 */
class FileInfo {
    var fileName: String? = null
    var createdDate: String? = null
    var fileSizeInDouble: Double = 0.0
}
