/*
 * Callback reporting an IMEI lookup's status with any found IMEIs, or an error message.
 */
package com.norvabex.nativediagnostic.libs.imei

interface IMEIReaderListener {
    fun onIMEI(status: ImeiStatus, imeis: List<String>)
    fun onError(error: String)

    enum class ImeiStatus {
        FOUND,
        NOT_FOUND,
        TIME_OUT,
        ERROR
    }

}
