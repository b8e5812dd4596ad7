package com.ixrevia.hibackup.data;

import java.io.File;

/**
 * A local file in the file browser, with its selection flag.
 */
public class LocalFileItem {
    private File file;
    private boolean select;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
