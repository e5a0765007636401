/*
 * Swaps in a downloaded package and is called by a NetworkTask download once streaming ends. The
 * steps run in order: unzip into base/fileName, delete base/dirName, move stagedFile to
 * base/dirName, rename the unpacked folder to base/assets, then post an ActivityTask with the base
 * directory. For example, base web, version 1.2 and directory old give web/1.2; web/old is then
 * replaced by the staged file, and web/1.2 becomes web/assets.
 */
package app.bridge;

import app.actions.ActivityTask;
import app.api.ApiResult;

import cn.norvotro.aida.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Update installer. Unpacks the downloaded file into a new directory,
 * replaces the old directory with the staged file, renames the unpacked
 * directory to {@code assets} and posts a task to the activity.
 */
public final class UpdateInstaller {

    public final MainActivity activity;
    public final File downloadFile;
    public final File targetDir;
    public final String fileName;
    public final String dirName;
    public final File stagedFile;

    public UpdateInstaller(MainActivity activity, File downloadFile, File targetDir,
                           String fileName, String dirName, File stagedFile) {
        this.activity = activity;
        this.downloadFile = downloadFile;
        this.targetDir = targetDir;
        this.fileName = fileName;
        this.dirName = dirName;
        this.stagedFile = stagedFile;
    }

    public final void installUpdate(ApiResult apiResult) {
        MainActivity activity = this.activity;
        File file = this.downloadFile;
        File file2 = this.targetDir;
        String str = this.fileName;
        String str2 = this.dirName;
        File file3 = this.stagedFile;
        int i = MainActivity.DEFAULT_FLAGS;
        try {
            FileInputStream in = new FileInputStream(file);
            File targetDir = new File(file2, str);
            MainActivity.unzipTo(targetDir, in);
            MainActivity.deleteRecursively(new File(file2, str2));
            File newDir = new File(file2, str2);
            file3.renameTo(newDir);
            targetDir.renameTo(new File(file2, "assets"));
            activity.handler.post(new ActivityTask(activity, file2, 6, false));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
