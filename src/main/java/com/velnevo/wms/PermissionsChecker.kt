/*
 * Reports whether the app lacks runtime permissions by checking each name with
 * ContextCompat.checkSelfPermission against the stored context.
 */
package com.velnevo.wms

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

//检测系统权限
class PermissionsChecker(context: Context) {
    var mContext: Context = context

    // 判断权限集合
    fun lacksPermissions(permissions: Array<String>): Boolean {
        // Stops at the first denied permission; an empty array returns false.
        for (permission in permissions) {
            if (lacksPermission(permission)) {
                return true
            }
        }
        return false
    }

    // 判断是否缺少权限
    fun lacksPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            mContext,
            permission
        ) == PackageManager.PERMISSION_DENIED
    }

}
