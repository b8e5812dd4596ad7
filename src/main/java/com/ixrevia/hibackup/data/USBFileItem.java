/*
 * Pairs a DocumentFile on a USB drive with plain fields for its name, URI path, length,
 * last-modified time and directory flag, plus pinyinName and the list's select flag. These fields
 * are set separately from usbFile, so nothing in this class keeps them matched to the document.
 */
package com.ixrevia.hibackup.data;

import androidx.documentfile.provider.DocumentFile;

/**
 * A file or folder on a USB drive. path holds the document URI string.
 */
public class USBFileItem {
    private DocumentFile usbFile;
    private String name;
    private String path;
    private String pinyinName;
    private long lastModified;
    private long length;
    private boolean isDirectory;
    private boolean select;

    public DocumentFile getUsbFile() {
        return usbFile;
    }

    public void setUsbFile(DocumentFile usbFile) {
        this.usbFile = usbFile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPinyinName() {
        return pinyinName;
    }

    public void setPinyinName(String pinyinName) {
        this.pinyinName = pinyinName;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setIsDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
