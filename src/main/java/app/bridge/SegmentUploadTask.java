/*
 * Uploads one segment of a file, the first segmentLength bytes of a buffer, as a multipart POST,
 * and on success records how far the upload has got. Besides the metadata fields it sends pos and
 * len, names the file part after the position and adds the saved session cookie. The shared
 * SegmentCallback supplies the segment's start offset, its UploadTask and the worker that saves
 * progress. A failed segment, whether from the network, the reply or a false ok, is only logged:
 * no callback is made and the task's resume offset keeps its last saved value.
 */
package app.bridge;


import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import org.json.JSONObject;

public final class SegmentUploadTask implements Runnable {

    public final ApiClient client;
    public final String url;
    public final int segmentLength;
    public final String sessionId;
    public final String extra;
    public final byte[] segmentData;
    public final String fileName;
    public final long fileSize;
    public final int position;
    public final SegmentCallback uploadState;

    public SegmentUploadTask(ApiClient client, byte[] data, int segmentLength, String extra, String sessionId,
                      long fileSize, String fileName, int position, String url, SegmentCallback state) {
        this.client = client;
        this.segmentData = data;
        this.segmentLength = segmentLength;
        this.extra = extra;
        this.sessionId = sessionId;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.position = position;
        this.url = url;
        this.uploadState = state;
    }

    @Override
    public final void run() {
        byte[] sData = segmentData;
        int sLength = segmentLength;
        String sExtra = extra;
        String sSid = sessionId;
        long fSize = fileSize;
        String fName = fileName;
        int fPos = position;
        String fUrl = url;
        SegmentCallback pSt = uploadState;
        // The saved resume offset is start plus length: start 8388608, length 4096 give 8392704.
        int sOffset = pSt.start;
        UploadTask sFile = pSt.task;
        int fChunkOffset = pSt.length;

        ApiClient ac = client;

        try {
            MediaType mt = null;
            try {
                mt = MediaType.get("application/octet-stream");
            } catch (IllegalArgumentException ignored) {
                // an unparsable type leaves the body without a content type
            }
            // checks the segment length against the buffer
            Util.checkOffsetAndCount(sData.length, 0, sLength);
            // Only bytes 0 to sLength-1 are sent, so a buffer larger than the segment can be
            // passed.
            RequestBody segmentBody = RequestBody.create(sData, mt, 0, sLength);
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("extra", sExtra);
            builder.addFormDataPart("sid", sSid);
            builder.addFormDataPart("size", String.valueOf(fSize));
            builder.addFormDataPart("name", fName);
            builder.addFormDataPart("pos", String.valueOf(fPos));
            builder.addFormDataPart("len", String.valueOf(sLength));
            // The part's file name is the position as text, e.g. "3" for position 3.
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", String.valueOf(fPos), segmentBody);
            builder.addPart(filePart);
            MultipartBody body = builder.build();
            SharedPreferences pref = ac.context.getSharedPreferences("demo.mix", Context.MODE_PRIVATE);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.header("Cookie", "session=" + pref.getString("session", ""));
            requestBuilder.url(fUrl);
            requestBuilder.method("POST", body);
            Request request = requestBuilder.build();
            // Blocks the calling thread until the reply arrives; a null body fails here and is
            // only logged.
            String respStr = ac.httpClient.newCall(request).execute().body().string();
            Log.d("network", fUrl + " response: " + respStr);

            JSONObject jo = new JSONObject(respStr);
            // A reply without a boolean ok throws here and counts as a failed segment.
            boolean ok = jo.getBoolean("ok");
            Object data = jo.opt("data");
            String error = jo.optString("msg");
            Log.d("UploadService", "send segment, segment Done: " + sOffset + " result: " + ok + " error: " + error);
            if (ok) {
                UploadWorker wkr = pSt.worker;
                // Progress is written out first and the in-memory fields follow, all with the same
                // offset; the returned value replaces taskFile.
                sFile.taskFile = wkr.that.saveProgressToFile(sFile, "seg", (long)(sOffset + fChunkOffset));
                sFile.uploadMode = "seg";
                sFile.resumeOffset = (long)(sOffset + fChunkOffset);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            String error = e.getMessage();
            Log.d("UploadService", "send segment, segment Done: " + sOffset + " result: false error: " + error);
        }
    }
}
