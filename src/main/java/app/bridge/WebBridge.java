/*
 * Exposes methods to JavaScript running in the WebView through @JavascriptInterface, covering
 * three groups: playback of files in the session's audio directory, control of the recording
 * service, and WeChat sharing. Playback calls share the PlayerController's mediaPlayer, state and
 * timer: methods that start playback set state to 1 and restart the position timer through
 * scriptCaller, and pausePlaySound sets 2. Recording calls send intents to RecordServiceX with an
 * action_type, and keep the session's playing and paused flags in step with what was sent. Share
 * calls build a SendMessageToWX.Req and hand it to wxApi.api, and input checks report failures by
 * posting ShareErrorCallback to the WebView's handler. startRecord runs a permission check first
 * and only calls startRecordService once nothing is missing.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import android.app.AlertDialog;

import app.actions.DialogShowRunnable;

import app.web.ScriptCaller;

import app.recording.CompletionListener;
import app.recording.PlayerController;

import cn.norvotro.aida.MainActivity;
import cn.norvotro.aida.util.audio.RecordServiceX;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Timer;

/**
 * JavaScript calls these methods on a WebView background thread, not the main thread. Every bridge
 * method that returns a String returns its own name, whatever it did.
 */
public final class WebBridge {
    /**
     * Shared playback and recording state; the bridge reads and writes its fields directly rather
     * than through methods.
     */
    public final PlayerController session;
    public final MainActivity activity;
    public final WebView webView;
    public final WeChatApi wxApi;
    public final ScriptCaller scriptCaller;
    public final PermissionHelper permissions;
    /**
     * Bound to the main looper, so work posted here, such as showing the permission dialog, runs
     * on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebBridge(MainActivity activity, WebView webView, PlayerController session, WeChatApi wxApi, PermissionHelper permissions) {
        this.session = session;
        this.activity = activity;
        this.webView = webView;
        this.wxApi = wxApi;
        // Built over the same WebView and passed to startPositionTimer, so position updates reach
        // this page's scripts.
        this.scriptCaller = new ScriptCaller(webView);
        this.permissions = permissions;
    }

    /**
     * t is in seconds and is added to the position in milliseconds. For example, position 10000
     * with t=5 and duration 12000 gives 15000, which is not below 12000, so it seeks to 12000.
     * With no player nothing happens. Otherwise playback always resumes, even from pause.
     */
    @JavascriptInterface
    public String fastForward(int t) {
        int position;
        MediaPlayer mediaPlayer = this.session.mediaPlayer;
        if (mediaPlayer != null) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            int duration = this.session.mediaPlayer.getDuration();
            System.out.println("fastForward currentPosition:" + currentPosition + " dura:" + duration + " t=" + t);
            position = t * 1000 + currentPosition;
            if (position < duration) {
                this.session.mediaPlayer.seekTo(position);
                System.out.println("fastForward seekto:" + position);
            } else {
                System.out.println("fastForward seekto2:" + duration);
                this.session.mediaPlayer.seekTo(duration);
            }
            this.session.mediaPlayer.start();
            this.session.state = 1;
            this.session.startPositionTimer(this.scriptCaller);
        }
        return "fastForward";
    }

    @JavascriptInterface
    public void log(String str) {
        Log.d("console.log", str);
    }

    /**
     * Acts only in state 1. Calling it while paused or stopped changes nothing.
     */
    @JavascriptInterface
    public String pausePlaySound() {
        MediaPlayer mediaPlayer = this.session.mediaPlayer;
        if (mediaPlayer != null && this.session.state == 1) {
            mediaPlayer.pause();
            this.session.state = 2;
            Timer timer = this.session.timer;
            // A cancelled Timer cannot schedule again, so the field is cleared. This stops
            // position updates while paused.
            if (timer != null) {
                timer.cancel();
                this.session.timer = null;
            }
        }
        return "pausePlaySound";
    }

    /**
     * Sends action_type 4 only while recording. Flipping both flags is what lets resumeRecord act
     * on the next call.
     */
    @JavascriptInterface
    public String pauseRecord() {
        if (this.session.playing) {
            Context context = this.session.activity;
            Intent intent = new Intent(context, RecordServiceX.class);
            intent.putExtra("action_type", 4);
            context.startService(intent);
            this.session.paused = true;
            this.session.playing = false;
        }
        return "pauseRecord";
    }

    /**
     * What happens depends on state. In state 1 the call does nothing. In state 2 the paused
     * player resumes and str is ignored, so asking for another file while paused continues the old
     * one. Any other state validates str and builds a new player from audioFile/str.
     */
    @JavascriptInterface
    public String playSound(String str) {
        File file = new File(this.session.audioFile, str);
        int i = this.session.state;
        if (i != 1) {
            if (i == 2) {
                this.session.mediaPlayer.start();
                this.session.state = 1;
                this.session.startPositionTimer(this.scriptCaller);
            } else {
                // The containment check runs before stop(), so a rejected name leaves current
                // playback untouched.
                if (!isInsideDirectory(new File(this.session.audioFile, ""), file)) {
                    Log.e("s0.c", "play name outside audio directory: " + str);
                    return "playSound";
                }
                this.session.stop();
                Log.d("s0.c", "play name : " + file);
                this.session.mediaPlayer = MediaPlayer.create(this.session.activity.getApplicationContext(), Uri.fromFile(file));
                // create gives null for a missing or unplayable file: nothing plays
                if (this.session.mediaPlayer == null) {
                    Log.e("s0.c", "play name not playable: " + str);
                    return "playSound";
                }
                // The listener gets the session, so completion is reported against the same shared
                // state.
                this.session.mediaPlayer.setOnCompletionListener(new CompletionListener(this.session));
                this.session.mediaPlayer.start();
                this.session.state = 1;
                this.session.startPositionTimer(this.scriptCaller);
            }
        }
        return "playSound";
    }

    /**
     * The path check runs before any intent is sent, so a name such as "../x" sends nothing. The
     * intent carries target as built from audioFile and str, not its canonical form, under
     * action_type 5.
     */
    @JavascriptInterface
    public String purgeRecord(String str) {
        Context context = this.session.activity;
        File target = new File(this.session.audioFile, str);
        if (!isInsideDirectory(new File(this.session.audioFile, ""), target)) {
            Log.e("s0.c", "purge name outside audio directory: " + str);
            return "purgeRecord";
        }
        Intent intent = new Intent(context, RecordServiceX.class);
        intent.putExtra("action_type", 5);
        intent.putExtra("path", target.toString());
        context.startService(intent);
        Log.d("s0.c", "录音purge");
        return "purgeRecord";
    }

    /**
     * Mirror of pauseRecord. It sends action_type 3 only while paused and marks the session
     * recording again.
     */
    @JavascriptInterface
    public String resumeRecord() {
        if (this.session.paused) {
            Context context = this.session.activity;
            Intent intent = new Intent(context, RecordServiceX.class);
            intent.putExtra("action_type", 3);
            context.startService(intent);
            this.session.paused = false;
            this.session.playing = true;
        }
        return "resumeRecord";
    }

    /**
     * For example, position 3000 with t=5 gives -2000, so it seeks to 0. A target of exactly 0
     * also takes the second branch, with the same result. Like fastForward, it always resumes
     * playback.
     */
    @JavascriptInterface
    public String rewind(int t) {
        int target;
        MediaPlayer mediaPlayer = this.session.mediaPlayer;
        if (mediaPlayer != null) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            System.out.println("rewind currentPosition:" + currentPosition + " t=" + t);
            target = currentPosition - (t * 1000);
            if (target > 0) {
                this.session.mediaPlayer.seekTo(target);
                System.out.println("rewind seekto:" + target);
            } else {
                System.out.println("rewind seekto2:0");
                this.session.mediaPlayer.seekTo(0);
            }
            this.session.mediaPlayer.start();
            this.session.state = 1;
            this.session.startPositionTimer(this.scriptCaller);
        }
        return "rewind";
    }

    /**
     * JavaScript gets an overload with no thumbnail, and it delegates with thumb null.
     */
    @JavascriptInterface
    public void shareImage(String data) {
        shareImage(data, null);
    }

    /**
     * data is standard Base64, and java.util.Base64 throws IllegalArgumentException on invalid
     * input. A null or empty data posts error code 0 to the WebView's handler and sends nothing.
     */
    @JavascriptInterface
    public void shareImage(String data, String thumb) {
        if (data == null || data.isEmpty()) {
            this.webView.getHandler().post(new ShareErrorCallback(this, 0));
            return;
        }
        WeChatApi weChatApi = this.wxApi;
        // getClass() throws NullPointerException here if wxApi is null, before any decoding work
        // starts.
        weChatApi.getClass();
        byte[] bytes = Base64.getDecoder().decode(data);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        WXImageObject wXImageObject = new WXImageObject(bitmap);
        WXMediaMessage wXMediaMessage = new WXMediaMessage();
        wXMediaMessage.mediaObject = wXImageObject;
        // The thumbnail is forced to exactly 300x300 without keeping the aspect ratio. For
        // example, 1200x800 becomes 300x300 JPEG. Images no larger than 300 on both sides use the
        // decoded bytes unchanged.
        if (bitmap.getWidth() > 300 || bitmap.getHeight() > 300) {
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
            bitmap.recycle();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            bitmap2.recycle();
            bytes = byteArrayOutputStream.toByteArray();
            try {
                byteArrayOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // thumbData is the scaled JPEG when the image was larger than 300 on either side,
        // otherwise the original decoded bytes. The same bitmap also backs the image object.
        wXMediaMessage.thumbData = bytes;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The id is the prefix followed by the current milliseconds, so two shares in the same
        // millisecond get the same id.
        req.transaction = IdUtil.makeUniqueId("image");
        req.message = wXMediaMessage;
        req.scene = 0;
        weChatApi.api.sendReq(req);
    }

    /**
     * str is the mini program's userName and is required: null or empty posts error code 2. str2
     * is the path, str3 the title, str4 the description, and str5 an optional Base64 thumbnail
     * that is skipped when null or empty.
     */
    @JavascriptInterface
    public void shareMiniProgram(String str, String str2, String str3, String str4, String str5) {
        if (str != null && !str.isEmpty()) {
            WeChatApi weChatApi = this.wxApi;
            weChatApi.getClass();
            WXMiniProgramObject wXMiniProgramObject = new WXMiniProgramObject();
            wXMiniProgramObject.webpageUrl = "http://www.qq.com";
            wXMiniProgramObject.miniprogramType = 0;
            wXMiniProgramObject.userName = str;
            wXMiniProgramObject.path = str2;
            WXMediaMessage wXMediaMessage = new WXMediaMessage(wXMiniProgramObject);
            wXMediaMessage.title = str3;
            wXMediaMessage.description = str4;
            if (str5 != null && !str5.isEmpty()) {
                wXMediaMessage.thumbData = Base64.getDecoder().decode(str5);
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = IdUtil.makeUniqueId("miniprogram");
            req.message = wXMediaMessage;
            req.scene = 0;
            weChatApi.api.sendReq(req);
            return;
        }
        this.webView.getHandler().post(new ShareErrorCallback(this, 2));
    }

    /**
     * Unlike the other shares, there is no empty check. The transaction is the bare millisecond
     * count with no prefix.
     */
    @JavascriptInterface
    public void shareMsg(String str) {
        WeChatApi weChatApi = this.wxApi;
        weChatApi.getClass();
        WXTextObject wXTextObject = new WXTextObject();
        wXTextObject.text = str;
        WXMediaMessage wXMediaMessage = new WXMediaMessage();
        wXMediaMessage.mediaObject = wXTextObject;
        wXMediaMessage.description = str;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = wXMediaMessage;
        req.scene = 0;
        weChatApi.api.sendReq(req);
    }

    /**
     * str is the page URL and is required, and error code 1 reports it missing. str2 is the title,
     * str3 the description, and str4 an optional Base64 thumbnail.
     */
    @JavascriptInterface
    public void shareWebPage(String str, String str2, String str3, String str4) {
        if (str == null || str.isEmpty()) {
            this.webView.getHandler().post(new ShareErrorCallback(this, 1));
            return;
        }
        WeChatApi weChatApi = this.wxApi;
        weChatApi.getClass();
        WXWebpageObject wXWebpageObject = new WXWebpageObject();
        wXWebpageObject.webpageUrl = str;
        WXMediaMessage wXMediaMessage = new WXMediaMessage(wXWebpageObject);
        wXMediaMessage.title = str2;
        wXMediaMessage.description = str3;
        if (str4 != null && !str4.isEmpty()) {
            wXMediaMessage.thumbData = Base64.getDecoder().decode(str4);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = IdUtil.makeUniqueId("webpage");
        req.message = wXMediaMessage;
        req.scene = 0;
        weChatApi.api.sendReq(req);
    }

    /**
     * Returns true only when the service start was requested immediately. With any permission
     * missing it returns false at once, and the answer to the dialog arrives later through the
     * listeners.
     */
    @JavascriptInterface
    public boolean startRecord(String str, String str2) {
        String[] permission2request = {"android.permission.FOREGROUND_SERVICE_MICROPHONE", "android.permission.FOREGROUND_SERVICE",
                "android.permission.FOREGROUND_SERVICE_DATA_SYNC", "android.permission.RECORD_AUDIO",
                "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.READ_MEDIA_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS"};
        Log.e("j", "request perms: " + Arrays.toString(permission2request));
        // getClass() on the field throws NullPointerException when permissions is null, because
        // filterDeniedPermissions itself is static.
        this.permissions.getClass();
        // Keeps only the permissions from the list that the activity has not been granted, and an
        // empty result means everything is in place.
        String[] needRequestPermissions = PermissionHelper.filterDeniedPermissions(this.activity, permission2request);
        Log.e("j", "has not perms: " + Arrays.toString(needRequestPermissions));
        if (needRequestPermissions.length > 0) {
            AlertDialog.Builder permissionDialog = new AlertDialog.Builder(this.activity);
            permissionDialog.setTitle("需要您的麦克风和数据同步权限");
            permissionDialog.setMessage("我们将使用您的麦克风和数据同步来运行共听服务，信息仅用于咨询记录自动生成。");
            // Receives the full list and both recording arguments, so the positive button has what
            // it needs to request permissions and start recording.
            PermissionRequestListener retryListener = new PermissionRequestListener(this, permission2request, str, str2);
            permissionDialog.setPositiveButton("同意", retryListener);
            ManualPermissionTipListener denyListener = new ManualPermissionTipListener(this);
            permissionDialog.setNegativeButton("拒绝", denyListener);
            // Not cancelable, so the dialog can only be left through one of its two buttons.
            permissionDialog.setCancelable(false);
            // The dialog must be shown on the main thread, not the JavaScript bridge thread.
            this.mainHandler.post(new DialogShowRunnable(14, permissionDialog));
            return false;
        }
        startRecordService(str, str2);
        return true;
    }

    /** Starts the recording service on name and extra and marks the session recording. */
    public final void startRecordService(String name, String extra) {
        // action_type 1 carries name and extra as intent extras. The flags are set right after the
        // intent is sent and do not wait for the service.
        Context context = this.session.activity;
        Intent intent = new Intent(context, RecordServiceX.class);
        intent.putExtra("action_type", 1);
        intent.putExtra("name", name);
        intent.putExtra("extra", extra);
        context.startService(intent);
        this.session.paused = false;
        this.session.playing = true;
    }

    @JavascriptInterface
    public String stopPlaySound() {
        this.session.stop();
        return "stopPlaySound";
    }

    /**
     * Sends action_type 2 without checking the flags, then clears both, so pauseRecord and
     * resumeRecord do nothing until recording starts again.
     */
    @JavascriptInterface
    public String stopRecord() {
        Context context = this.session.activity;
        Intent intent = new Intent(context, RecordServiceX.class);
        intent.putExtra("action_type", 2);
        context.startService(intent);
        this.session.paused = false;
        this.session.playing = false;
        Log.d("s0.c", "录音停止");
        return "stopRecord";
    }

    /**
     * str is shown as is for Toast.LENGTH_LONG in the activity's context.
     */
    @JavascriptInterface
    public void toast(String str) {
        Toast.makeText(this.activity, str, Toast.LENGTH_LONG).show();
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The trailing separator keeps a
     * sibling such as "audio2" from matching base "audio". The base directory itself does not
     * count as inside. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // For example, base "/data/audio" becomes "/data/audio/", so "/data/audio2/x" fails
            // and "/data/audio/x" passes.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
