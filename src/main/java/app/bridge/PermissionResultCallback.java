package app.bridge;

import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

/**
 * The permission result: handed to the callback that waits on it.
 */
public final class PermissionResultCallback implements ActivityResultCallback<Map<String, Boolean>> {
    public final PermissionHelper helper;

    public PermissionResultCallback(PermissionHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onActivityResult(Map<String, Boolean> result) {
        if (this.helper.pendingCallback != null) {
            this.helper.pendingCallback.onActivityResult(result);
        }
    }
}
