/*
 * Dialog button handler that only shows a short toast on the owner's activity, telling the user
 * the microphone and data-sync permissions can be turned on in system settings.
 */
package app.bridge;

import android.content.DialogInterface;
import android.widget.Toast;

public final class ManualPermissionTipListener implements DialogInterface.OnClickListener {
    public final WebBridge owner;

    public ManualPermissionTipListener(WebBridge webBridge) {
        this.owner = webBridge;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WebBridge webBridge = owner;
        Toast.makeText(webBridge.activity,
                "您可以在设置中手动开启麦克风和数据同步权限", Toast.LENGTH_SHORT).show();
    }
}
