// Stand-in for the maker's SDK (com.veldevo.BsSDK): device information (carrier from MCC+MNC).
package com.veldevo.BsSDK

import android.content.Context
import android.telephony.TelephonyManager

class BsDeviceInfo {
    companion object {
        /** SIM(無ければネットワーク)のMCC+MNCからキャリアを判定 */
        fun getTelecomsCarrier(context: Context): BsTelecomsCarrier {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val op = tm?.simOperator?.takeIf { it.length >= 5 } ?: tm?.networkOperator ?: ""
            if (op.length < 5 || !op.startsWith("440")) return BsTelecomsCarrier.UNKNOWN
            return when (op.substring(3).toIntOrNull()) {
                10 -> BsTelecomsCarrier.DOCOMO
                in 50..56, in 70..79 -> BsTelecomsCarrier.KDDI
                20, 21 -> BsTelecomsCarrier.SOFTBANK
                else -> BsTelecomsCarrier.UNKNOWN
            }
        }
    }
}
