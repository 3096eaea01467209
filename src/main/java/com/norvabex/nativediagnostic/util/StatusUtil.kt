/*
 * Maps workflow status texts to integer codes and back through two companion-level tables that are
 * filled once, when the companion is first initialised, and are only read afterwards. The seller
 * and diagnostics statuses are registered in these tables. The trade-in, success and
 * manual-completed constants exist only as standalone values, so lookups on them fall through to
 * the defaults. Instances simply pair a status text with a code and are not checked against the
 * tables.
 */
package com.norvabex.nativediagnostic.util

class StatusUtil(
    @JvmField val status: String,
    val code: Int,
) {
    companion object {
        private val stringToCodeMap: MutableMap<String, Int> = HashMap()
        private val codeToStringMap: MutableMap<Int, String> = HashMap()

        const val SELLERVERIFICATIONCODE = 0
        const val SELLERVERIFICATIONINITIATEDCODE = 1
        const val SELLERVERIFICATIONAUTOTESTCODE = 2
        const val SELLERVERIFICATIONAUTOTESTCOMPLETEDCODE = 3
        const val SELLERVERIFICATIONMANUALTESTRUNNINGCODE = 4
        const val TRADEINPASSCODE = 999
        const val TRADEINFAILEDCODE = 555
        const val DIAGNOSTICSCOMPLETEDCODE = 777
        const val DIAGNOSTICSCODE = 110
        const val DIAGNOSTICSINITIATEDCODE = 111
        const val DIAGNOSTICSAUTOTESTCODE = 112
        const val DIAGNOSTICSAUTOTESTCOMPLETEDCODE = 113
        const val DIAGNOSTICSMANUALTESTCODE = 114
        const val SUCCESSCODE = 0

        const val SELLERVERIFICATION = "Seller Verification"
        const val SELLERVERIFICATIONINITIATED = "Seller Verification Initiated"
        const val SELLERAUTOTESTRUNNING = "Seller Auto Tests Running"
        const val SELLERAUTOTESTCOMPLETED = "Seller Auto Tests Completed"
        const val SELLERMANUALTESTRUNNING = "Seller Manual Tests Running"
        const val TRADEINPASS = "Trade In Check Pass"
        const val TRADEINFAILED = "Trade In Check Failed"
        const val DIAGNOSTICSCOMPLETED = "Diagnostics Completed"
        const val DIAGNOSTICSINITIATED = "Diagnostics Initiated"
        const val RUNALLDIAGNOSTICS = "Run All Diagnostics"
        const val DIAGNOSTICSAUTOTESTRUNNING = "Diagnostics Auto Tests Running"
        const val DIAGNOSTICSAUTOTESTCOMPLETED = "Diagnostics Auto Tests Completed"
        const val DIAGNOSTICSMANUALTESTRUNNING = "Diagnostics Manual Tests Running"
        const val COMPLETEDMANUALTEST = "Manual Tests Completed"
        const val SUCCESS = "Success"

        /**
         * Every code registered here is distinct, so the reverse table built below gets exactly
         * one text per code. If two texts ever shared a code, which text is kept would depend on
         * HashMap iteration order.
         */
        init {
            stringToCodeMap[SELLERVERIFICATION] = SELLERVERIFICATIONCODE
            stringToCodeMap[SELLERVERIFICATIONINITIATED] = SELLERVERIFICATIONINITIATEDCODE
            stringToCodeMap[SELLERAUTOTESTRUNNING] = SELLERVERIFICATIONAUTOTESTCODE
            stringToCodeMap[SELLERAUTOTESTCOMPLETED] = SELLERVERIFICATIONAUTOTESTCOMPLETEDCODE
            stringToCodeMap[SELLERMANUALTESTRUNNING] = SELLERVERIFICATIONMANUALTESTRUNNINGCODE
            stringToCodeMap[DIAGNOSTICSCOMPLETED] = DIAGNOSTICSCOMPLETEDCODE
            stringToCodeMap[RUNALLDIAGNOSTICS] = DIAGNOSTICSCODE
            stringToCodeMap[DIAGNOSTICSINITIATED] = DIAGNOSTICSINITIATEDCODE
            stringToCodeMap[DIAGNOSTICSAUTOTESTRUNNING] = DIAGNOSTICSAUTOTESTCODE
            stringToCodeMap[DIAGNOSTICSAUTOTESTCOMPLETED] = DIAGNOSTICSAUTOTESTCOMPLETEDCODE
            stringToCodeMap[DIAGNOSTICSMANUALTESTRUNNING] = DIAGNOSTICSMANUALTESTCODE

            // Reverse lookup: code -> status text
            for ((key, value) in stringToCodeMap) {
                codeToStringMap[value] = key
            }
        }

        /**
         * The match is exact and case-sensitive: getCode("Run All Diagnostics") gives 110, while
         * getCode("Success") gives -1 because that text is never registered.
         */
        fun getCode(status: String): Int {
            return stringToCodeMap[status] ?: -1
        }

        /**
         * getStatus(113) gives "Diagnostics Auto Tests Completed", while getStatus(999) gives
         * "Unknown" because the trade-in codes are not in the table.
         */
        fun getStatus(code: Int): String {
            return codeToStringMap.getOrDefault(code, "Unknown")
        }
    }
}
