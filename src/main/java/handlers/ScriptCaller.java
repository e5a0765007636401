package handlers;

import androidx.activity.result.ActivityResultCallback;

import app.bridge.PermissionHelper;

import java.util.Map;

/**
 * The permission result: handed to the callback that waits on it.
 */
public final class ScriptCaller implements ActivityResultCallback<Map<String, Boolean>> {
    public final PermissionHelper helper;

    public ScriptCaller(PermissionHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onActivityResult(Map<String, Boolean> result) {
        if (this.helper.pendingCallback != null) {
            this.helper.pendingCallback.onActivityResult(result);
        }
    }
}
