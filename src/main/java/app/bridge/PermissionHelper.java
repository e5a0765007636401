/*
 * Carries the state a permission request needs, namely the activity, the callback awaiting the
 * result and the launcher that starts the request, plus a static check that returns which
 * permissions are still denied. PermissionRequestListener fills pendingCallback, filters through
 * filterDeniedPermissions and then launches through permissionRequester. The static block
 * validates a table of permission display labels when the class loads.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.result.ContractLauncher;

import cn.norvotro.aida.MainActivity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;


public final class PermissionHelper {
    public MainActivity activity;
    public PermissionCallback pendingCallback;
    public ContractLauncher permissionRequester;

    // Permission display names; duplicate keys are rejected
    static {
        Map.Entry<String, String>[] entries = new Map.Entry[] {
                new AbstractMap.SimpleEntry<>(
                        "android.permission.ACCESS_FINE_LOCATION",
                        "附近设备权限"),
                new AbstractMap.SimpleEntry<>(
                        "android.permission.RECORD_AUDIO",
                        "录音机权限"),
                new AbstractMap.SimpleEntry<>(
                        "android.permission.CAMERA",
                        "相机权限"),
                new AbstractMap.SimpleEntry<>(
                        "android.permission.INTERNET",
                        "网络权限"),
                new AbstractMap.SimpleEntry<>(
                        "android.permission.FOREGROUND_SERVICE",
                        "后台服务权限"),
                new AbstractMap.SimpleEntry<>(
                        "android.permission.FOREGROUND_SERVICE_DATA_SYNC",
                        "后台数据同步权限"),
                new AbstractMap.SimpleEntry<>(
                        "android.permission.FOREGROUND_SERVICE_MICROPHONE",
                        "后台麦克风权限"),
                new AbstractMap.SimpleEntry<>(
                        "android.permission.POST_NOTIFICATIONS",
                        "后台通知权限"),
                new AbstractMap.SimpleEntry<>(
                        "android.permission.READ_MEDIA_AUDIO",
                        "访问录音文件权限"),
                new AbstractMap.SimpleEntry<>(
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "存储读写权限")
        };
        HashMap<String, String> permissionMapping = new HashMap<>(entries.length);
        for (Map.Entry<String, String> entry : entries) {
            // A null key or label fails class loading, with the NullPointerException wrapped in
            // ExceptionInInitializerError.
            String key = Objects.requireNonNull(entry.getKey());
            String value = Objects.requireNonNull(entry.getValue());
            // put returns the earlier value, so a second entry for the same permission throws.
            if (permissionMapping.put(key, value) != null) {
                throw new IllegalArgumentException("duplicate key: " + key);
            }
        }
        Collections.unmodifiableMap(permissionMapping);
    }

    /**
     * Returns the given permissions that are not granted, in the order given; duplicates in the
     * input stay duplicated. Example: RECORD_AUDIO granted and CAMERA denied gives {CAMERA}.
     */
    public static String[] filterDeniedPermissions(Context context, String... permissions) {
        ArrayList<String> deniedList = new ArrayList<String>(permissions.length);
        // A null context skips every check and yields an empty array, which callers read as
        // nothing to request.
        if (context != null) {
            for (String str : permissions) {
                if (ContextCompat.checkSelfPermission(context, str) != PackageManager.PERMISSION_GRANTED) {
                    deniedList.add(str);
                }
            }
        }
        return deniedList.toArray(new String[0]);
    }
}
