/*
 * Holds one media item's metadata (path, size, timestamps, album, video length, upload flag) as a
 * Serializable bean and converts it to and from database rows. buildContentValues writes the
 * fields under the column-name constants, and parseCursorToBean reads a row back with the same
 * constants, so renaming a column must keep both sides in step. Neither conversion touches the
 * upload flag or the _ID name.
 */
package com.ixrevia.hibackup.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * 相册保存的图片主要信息，可根据需要添加其他数据。
 */
public class PhotoUpImageItem implements Serializable {

    //图片唯一标识ID
    private String mediaId;
    //图片唯一标识Key
    private String mediaKey;
    /**
     * Written and read under the IMAGE_ID column name, unlike mediaId, which is regenerated each
     * time the values are built.
     */
    private String imageId;
    //图片大小
    private long size;
    //图片的真实路径
    private String imagePath;
    //添加或修改的时间
    private long modifyDate;
    //拍摄时间
    private long takenTime;
    //图片名
    private String fileName;
    //所属相册ID
    private String bucketId;
    //所属相册名
    private String bucketName;
    //视频长度
    private int videoDuration;
    //备份上传成功的标识
    private boolean isUploaded=false;


    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public void setMediaKey(String mediaKey) {
        this.mediaKey = mediaKey;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public long getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(long modifyDate) {
        this.modifyDate = modifyDate;
    }

    public long getTakenTime() {
        return takenTime;
    }

    public void setTakenTime(long takenTime) {
        this.takenTime = takenTime;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Defaults to false, and neither conversion carries this flag, so an item rebuilt from a row
     * by parseCursorToBean always reports not uploaded.
     */
    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    /**
     * Column names shared by both conversion methods; _ID is used by neither of them.
     */
    public static String _ID="_id";
    public static String MEDIA_ID="media_id";
    public static String MEDIA_KEY="media_key";
    public static String IMAGE_ID="image_Id";
    public static String IMAGE_PATH="file_path";
    public static String SIZE="size";
    public static String DATE_MODIFIED="date_modified";
    public static String DATE_TAKEN="date_taken";
    public static String FILE_NAME="file_name";
    public static String BUCKET_ID="bucket_id";
    public static String BUCKET_NAME="bucket_name";
    public static String VIDEO_TIME="video_time";

    /**
     * 将photoUpImageItem数据转换为ContentValues数据,用于数据库存储。
     *
     * @return 转换后的ContentValues数据
     */
    public static ContentValues buildContentValues(PhotoUpImageItem photoUpImageItem) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(IMAGE_ID, photoUpImageItem.imageId);
        initialValues.put(SIZE, photoUpImageItem.size);
        initialValues.put(IMAGE_PATH,photoUpImageItem.imagePath);
        initialValues.put(DATE_MODIFIED, photoUpImageItem.modifyDate);
        initialValues.put(DATE_TAKEN, photoUpImageItem.takenTime);
        initialValues.put(FILE_NAME, photoUpImageItem.fileName);
        initialValues.put(BUCKET_ID, photoUpImageItem.bucketId);
        initialValues.put(BUCKET_NAME, photoUpImageItem.bucketName);
        initialValues.put(VIDEO_TIME, photoUpImageItem.videoDuration);
        // The stored media_id is not the mediaId field but the current time in milliseconds
        // concatenated with the media key; for example, time 1234 and key "k9" give "1234k9", and
        // a null key gives "1234null". Building twice for the same item can therefore produce
        // different ids.
        initialValues.put(MEDIA_ID,System.currentTimeMillis()+ photoUpImageItem.getMediaKey());
        initialValues.put(MEDIA_KEY, photoUpImageItem.mediaKey);
        return initialValues;
    }


    /**
     * 解析数据库中获取的图片数据
     *
     * @param cursor cursor取出的数据
     * @return 返回解析后的PhotoUpImageItem
     */
    public static PhotoUpImageItem parseCursorToBean(Cursor cursor) {
        PhotoUpImageItem photoUpImageItem = new PhotoUpImageItem();
        // The cursor must already be positioned on a row and contain every listed column, since
        // getColumnIndex returns -1 for a column that is absent.
        photoUpImageItem.imageId=cursor.getString(cursor.getColumnIndex(IMAGE_ID));
        photoUpImageItem.size=cursor.getLong(cursor.getColumnIndex(SIZE));
        photoUpImageItem.imagePath=cursor.getString(cursor.getColumnIndex(IMAGE_PATH));
        // Both dates are read as text and then parsed, so a null or non-numeric value in
        // date_modified or date_taken throws NumberFormatException; the same holds for video_time
        // below.
        photoUpImageItem.modifyDate=   Long.parseLong(cursor.getString(cursor.getColumnIndex(DATE_MODIFIED)));
        photoUpImageItem.takenTime=Long.parseLong(cursor.getString(cursor.getColumnIndex(DATE_TAKEN)));
        photoUpImageItem.fileName=cursor.getString(cursor.getColumnIndex(FILE_NAME));
        photoUpImageItem.bucketId=cursor.getString(cursor.getColumnIndex(BUCKET_ID));
        photoUpImageItem.bucketName=cursor.getString(cursor.getColumnIndex(BUCKET_NAME));
        photoUpImageItem.videoDuration=Integer.parseInt(cursor.getString(cursor.getColumnIndex(VIDEO_TIME)));
        // This is the generated time-plus-key string written by buildContentValues, not whatever
        // value was set through setMediaId before saving.
        photoUpImageItem.mediaId=cursor.getString(cursor.getColumnIndex(MEDIA_ID));
        photoUpImageItem.mediaKey=cursor.getString(cursor.getColumnIndex(MEDIA_KEY));
        return photoUpImageItem;
    }


}
