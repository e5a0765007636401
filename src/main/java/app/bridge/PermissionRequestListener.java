/*
 * Dialog button handler that starts a runtime permission request for whichever of its permissions
 * are still denied, after storing on the shared PermissionHelper a PermissionCallback built from
 * the title, the description and the code 2.
 */
package app.bridge;

import android.content.DialogInterface;


public final class PermissionRequestListener implements DialogInterface.OnClickListener {
    public final WebBridge owner;
    public final String[] permissions;
    public final String rationale;
    public final String description;

    public PermissionRequestListener(WebBridge webBridge, String[] permissions, String title, String description) {
        this.owner = webBridge;
        this.permissions = permissions;
        this.rationale = title;
        this.description = description;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WebBridge webBridge = owner;
        String[] needRequestPerms = permissions;
        String desc = description;

        PermissionHelper permsHelper = webBridge.permissions;
        permsHelper.pendingCallback = new PermissionCallback(webBridge, rationale, desc, 2);
        // Granted permissions are dropped so the system is asked only for the rest.
        needRequestPerms = PermissionHelper.filterDeniedPermissions(
                permsHelper.activity.getApplicationContext(), needRequestPerms);
        // When every permission is already granted no request is launched, though pendingCallback
        // has already been replaced.
        if (needRequestPerms.length > 0) {
            permsHelper.permissionRequester.launch2(needRequestPerms);
        }
    }
}
