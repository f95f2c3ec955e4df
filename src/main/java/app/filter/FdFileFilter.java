package app.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the entries of /proc/self/fd, whose names are file descriptor numbers.
 */
public final class FdFileFilter implements FileFilter {
    public final int kind;

    public FdFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        return file.getName().matches("\\d+");
    }
}
