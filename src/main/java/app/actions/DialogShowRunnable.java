package app.actions;

import android.app.AlertDialog;
import android.webkit.PermissionRequest;

/**
 * Kind 13 grants the web page's permission request its resources; kind 14 shows a dialog.
 */
public final class DialogShowRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DialogShowRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 13:
                PermissionRequest request = (PermissionRequest) this.target;
                request.grant(request.getResources());
                return;
            default:
                ((AlertDialog.Builder) this.target).show();
        }
    }
}
