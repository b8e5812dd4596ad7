/*
 * Plain mutable holder for one file entry, filled through setters by whatever builds the list.
 * selected is per-item screen state that list adapters read to draw the edit mark. modifyDate and
 * fileName together form LocalVideoListAdapter's thumbnail cache key.
 */
package com.ixrevia.hibackup.data;

/**
 * One local media or document file, as read from MediaStore, or a USB file shown by its URI
 * string in filePath.
 */
public class HSFileItem {
    private String fileName;
    /**
     * Holds a file path for local files and a document URI string for USB files. Glide in
     * LocalVideoListAdapter loads whichever form is stored here.
     */
    private String filePath;
    private String extraName;
    private boolean directory;
    private long size;
    private boolean hide;
    /**
     * Selection flag that the video grid reads in edit mode to show the check mark.
     */
    private boolean selected;
    /**
     * Forms the thumbnail cache key together with fileName, so a changed value makes
     * LocalVideoListAdapter fetch a fresh frame.
     */
    private long modifyDate;
    private long createTime;
    private String bucketId;
    private String bucketName;
    private boolean TFCard;
    private int videoDuration;
    private String artist;
    private Constant.FileType type;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setExtraName(String extraName) {
        this.extraName = extraName;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(long modifyDate) {
        this.modifyDate = modifyDate;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public boolean isTFCard() {
        return TFCard;
    }

    public void setTFCard(boolean TFCard) {
        this.TFCard = TFCard;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public Constant.FileType getType() {
        return type;
    }

    public void setType(Constant.FileType type) {
        this.type = type;
    }
}
