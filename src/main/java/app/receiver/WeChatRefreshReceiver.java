package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bridge.UploadResultNotifier;
import app.bridge.WeChatApi;

import cn.norvotro.aida.MainActivity;

/**
 * Kind 1 turns an onUploadFinished broadcast into an UploadResultNotifier on the main thread.
 * Kind 2 registers the WeChat app id again.
 */
public final class WeChatRefreshReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object activity;

    public WeChatRefreshReceiver(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 1:
                long id = intent.getLongExtra("id", -1);
                String name = intent.getStringExtra("name");
                String error = intent.getStringExtra("error");
                ((MainActivity) this.activity).runOnUiThread(new UploadResultNotifier(this, error, id, name));
                return;
            default:
                WeChatApi weChatApi = (WeChatApi) this.activity;
                weChatApi.api.registerApp(weChatApi.appId);
        }
    }
}
