/*
 * Serializable holder of the output directory and a format code. toString names codes 1, 2 and 3
 * as MP3, WAV and PCM and any other code as null, and always appends the fixed 16000 Hz, 16-bit,
 * mono description.
 */
package app.recording;

import java.io.Serializable;
import java.util.Locale;

/**
 * 录音参数配置
 */
public final class RecordFormat implements Serializable {

    /**
     * 文件夹路径
     */
    public String filePath;

    /**
     * 录音格式
     */
    public int format;

    @Override
    public final String toString() {
        Locale.getDefault();
        int code = this.format;
        String fallback = "null";
        String name = fallback;
        if (code != 1) {
            if (code != 2) {
                if (code == 3) {
                    name = "PCM";
                }
            } else {
                name = "WAV";
            }
        } else {
            name = "MP3";
        }

        return "录制格式： " + name + ",采样率：16000Hz,位宽：16 bit,声道数：1";
    }

}
