package app.recording;

import java.io.File;
import java.util.Comparator;

/**
 * Kind 1 orders files newest first.
 */
public final class NewestFirstComparator implements Comparator<File> {
    public final int kind;

    public NewestFirstComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(File first, File second) {
        return Long.compare(second.lastModified(), first.lastModified());
    }
}
