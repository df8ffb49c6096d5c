/*
 * Formats the current local time as a year-month-day hour:minute:second string, using ICU's
 * SimpleDateFormat on API 24 and above and Calendar fields on older versions.
 */
package com.velnevo.wms.utils

import android.icu.text.SimpleDateFormat
import android.os.Build
import java.util.Calendar
import java.util.Date

class TimeUtil {
    companion object {
        fun getNowTime(): String {
            val nowTime: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //android.icu 需 API 24 以上
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val date = Date()
                sdf.format(date)
            } else {
                //备用方案
                val calendar = Calendar.getInstance()
                // Calendar.MONTH counts from zero, hence the +1; fields are not zero-padded, so
                // minute 7 prints as "7" where the ICU pattern gives "07".
                calendar.get(Calendar.YEAR).toString() +
                        "-" + (calendar.get(Calendar.MONTH) + 1).toString() +
                        "-" + calendar.get(Calendar.DAY_OF_MONTH).toString() +
                        " " + calendar.get(Calendar.HOUR_OF_DAY).toString() +
                        ":" + calendar.get(Calendar.MINUTE).toString() +
                        ":" + calendar.get(Calendar.SECOND).toString()
            }
            return nowTime
        }
    }
}
