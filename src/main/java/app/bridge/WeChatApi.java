/*
 * Sets up the WeChat open SDK for the activity: creates the API object with the app id from
 * resources, registers that id with WeChat, and registers a receiver holding this object for
 * WeChat's refresh broadcast. The register call with flags is used from SDK 26 on, and the
 * four-argument form before that.
 */
package app.bridge;

import android.content.IntentFilter;
import android.os.Build;

import cn.norvotro.aida.MainActivity;
import cn.norvotro.aida.R;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.receiver.WeChatRefreshReceiver;

public final class WeChatApi {
    public final IWXAPI api;
    public final String appId;

    public WeChatApi(MainActivity activity) {
        this.appId = activity.getString(R.string.wechat_app_id);
        this.api = WXAPIFactory.createWXAPI(activity, this.appId, true);
        this.api.registerApp(this.appId);
        WeChatRefreshReceiver receiver = new WeChatRefreshReceiver(2, this);
        IntentFilter filter = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 33) {
            activity.registerReceiver(receiver, filter, null, null, 2);
        } else if (sdkVersion >= 26) {
            activity.registerReceiver(receiver, filter, null, null, 2);
        } else {
            activity.registerReceiver(receiver, filter, null, null);
        }
    }
}
