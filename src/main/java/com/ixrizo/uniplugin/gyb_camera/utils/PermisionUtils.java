/*
 * Checks a set of runtime permissions and, if any of them is missing, requests the whole set at
 * once and returns false; otherwise it returns true.
 */
package com.ixrizo.uniplugin.gyb_camera.utils;

import android.content.pm.PackageManager;
import android.os.Build;

import com.ixrizo.uniplugin.gyb_camera.ui.CameraActivity;

public class PermisionUtils {
    /*
     * 校验权限
     * */
    public static boolean CheckPermissions(CameraActivity activity, int permissionCode, String[] permissions) {
        // Before Android M, permissions are granted at install, so the method returns true
        // straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //检查是否有相应的权限
            boolean hasDenied = false;
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    hasDenied = true;
                }
            }
            // 有权限未开启
            if (hasDenied) {
                //没有权限，则请求授权
                activity.requestPermissions(permissions, permissionCode);
                // The whole array is requested, not only the denied entries, and the answer
                // arrives in the activity's onRequestPermissionsResult with permissionCode.
                return false;
            }
        }
        return true;
    }
}
