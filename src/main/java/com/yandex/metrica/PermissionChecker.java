package com.yandex.metrica;

import android.content.pm.PackageManager;

final class PermissionChecker {
    PermissionChecker() {
    }

    public static boolean hasPermission(PackageManager packageManager, String packageName, String permission) {
        // A null permission counts as held; 0 is PackageManager.PERMISSION_GRANTED.
        if (permission == null || packageManager.checkPermission(permission, packageName) == 0) {
            return true;
        }
        return false;
    }
}
