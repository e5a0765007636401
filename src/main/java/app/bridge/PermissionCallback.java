package app.bridge;

import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

/**
 * Kind 2: with every requested permission granted, starts the recording of name and extra.
 */
public final class PermissionCallback implements ActivityResultCallback<Map<String, Boolean>> {
    public final WebBridge owner;
    public final String name;
    public final String extra;
    public final int kind;

    public PermissionCallback(WebBridge owner, String name, String extra, int kind) {
        this.owner = owner;
        this.name = name;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public final void onActivityResult(Map<String, Boolean> result) {
        if (!result.containsValue(false)) {
            this.owner.startRecordService(this.name, this.extra);
        }
    }
}
