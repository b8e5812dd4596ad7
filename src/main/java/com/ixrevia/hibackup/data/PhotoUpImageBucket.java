package com.ixrevia.hibackup.data;

import java.util.List;

/**
 * One album: a MediaStore bucket with its images and their count.
 */
public class PhotoUpImageBucket {
    public int count = 0;
    public String bucketName;
    public String bucketId;
    public List<PhotoUpImageItem> imageList;

    public String getBucketId() {
        return bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }
}
