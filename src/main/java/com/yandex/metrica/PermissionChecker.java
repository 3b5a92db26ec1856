/*
 * Asks PackageManager whether the given package holds a permission.
 */
package com.yandex.metrica;

import android.content.pm.PackageManager;

final class PermissionChecker {
    PermissionChecker() {
    }

    /**
     * Returns true only for a null permission or PERMISSION_GRANTED. Every other answer, denied
     * included, gives false.
     */
    public static boolean hasPermission(PackageManager packageManager, String packageName, String permission) {
        // A null permission counts as held.
        if (permission == null || packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
}
