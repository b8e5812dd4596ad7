/*
 * Holds one storage volume's type, mount state, path, removable flag, and available and total
 * sizes. It is filled only through setters.
 */
package com.ixrevia.hibackup.data;

/**
 * One mounted storage volume with its sizes in bytes.
 */
public class StorageBean {
    private String storageType;
    private long availableSize;
    private long totalSize;
    /**
     * The mount state is kept as a string, not a boolean.
     */
    private String mounted;
    private String path;
    private boolean removable;

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public void setAvailableSize(long availableSize) {
        this.availableSize = availableSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setMounted(String mounted) {
        this.mounted = mounted;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }
}
