/*
 * Scans Android MediaStore for images, videos, audio or documents on device storage in a
 * background task, then hands the result to a listener on the main thread. A caller gets a fresh
 * instance from getHelper, calls an init overload to set the context and DataType (and optionally
 * an album filter or storage scope), registers the listener that matches the type, then executes
 * the task. doInBackground picks one build method by DataType. Each build method queries a content
 * provider and drops rows whose file is missing, lies outside /storage/, sits on a USB path or
 * falls outside the chosen storage scope. Kept rows are added to shared state: mDataList and
 * totalSize, or bucketList for album grouping. onPostExecute routes the returned list, the summed
 * size or the bucket list to GetFileList, GetTotalSize or GetAlbumList.
 */
package com.ixrevia.hibackup.localfile;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.data.HSTypeResource;
import com.ixrevia.hibackup.data.PhotoUpImageBucket;
import com.ixrevia.hibackup.data.PhotoUpImageItem;
import com.ixrevia.hibackup.saf.SAFHelper;
import com.ixrevia.hibackup.utils.FileUtil;
import com.ixrevia.hibackup.utils.ToolUtils;
import com.socks.library.KLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocalDataHelper extends AsyncTask<Object, Object, Object> {


   
    /**
     * Every scan skips paths that do not start with this prefix, so only files under the
     * mounted-volume root are listed.
     */
    public static final String SYSTEM_PATH = "/storage/";

    /**
     * Primary external storage root. A path under it counts as phone storage; any other accepted
     * path is flagged as TF card through setTFCard and is what the tfCard scope keeps.
     */
    public static final String PHONE_SYSTEM_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String SYSTEM_DCIM_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM;


    
    

    final String TAG = getClass().getSimpleName();

    /**
     * Album groups keyed by MediaStore BUCKET_ID. The image and video scans add to it in bucket
     * mode, and getImageBucketList copies its values into the result list.
     */
    private final HashMap<String, PhotoUpImageBucket> bucketList     = new HashMap<String, PhotoUpImageBucket>();
    private ContentResolver                           cr;
    /**
     * Flat result for file-list and total-size modes. It is created in init, so it stays null
     * until an init overload has run.
     */
    private List<HSFileItem>                          mDataList;

    /**
     * Set in init. It selects both the scan that doInBackground runs and the way onPostExecute
     * delivers the result.
     */
    private DataType                                  type;

    private Context                                   context;

    private GetFileList      getFileList;
    /**
     * Album filter from the three-argument init. When non-empty, the image query is limited to
     * these bucket ids through getAlbumName.
     */
    private List<PhotoUpImageBucket> albumList;
    private GetAlbumList     getAlbumList;
    private GetTotalSize     getTotalSize;
    /**
     * With the default both, neither storage check in the scans skips a row, so phone and TF-card
     * files are both kept.
     */
    private Constant.BackUpSpace backUpSpace = Constant.BackUpSpace.both; // 都备份

    /**
     * Sum of the sizes of every item appended to mDataList; rows built in bucket mode do not add
     * to it. The *_TOTAL_SIZE types deliver this value.
     */
    private long totalSize = 0L;



    /**
     * build image bucket list
     * whether hase builded image bucket list
     */
    boolean hasBuildImagesBucketList = false;
    /**
     * build video list
     * whether hase builed video list bucket list
     */
    boolean hasBuildVideoList = false;

    /**
     * Returns a new helper on each call. An AsyncTask instance can be executed only once, so each
     * scan needs its own helper.
     */
    public static LocalDataHelper getHelper() {
        return new LocalDataHelper();
    }

    /**
     * Because of the context null check, only the first init call on a helper takes effect. Later
     * calls change nothing, including the album filter.
     */
    public void init(Context context, ArrayList<PhotoUpImageBucket> albumList, DataType type) {
        if (this.context == null) {
            this.context = context;
            this.type = type;
            this.albumList = albumList;
            mDataList = new ArrayList<HSFileItem>();
            cr = context.getContentResolver();
        }
    }

    /**
     * Same as the first overload but with no album filter, so the image query runs unfiltered.
     */
    public void init(Context context, DataType type) {
        if (this.context == null) {
            this.context = context;
            this.type = type;
            mDataList = new ArrayList<HSFileItem>();
            cr = context.getContentResolver();
        }
    }

    /**
     * backUpSpace is set before delegating, so unlike the other fields it is updated even when the
     * helper was already initialised.
     */
    public void init(Context context, DataType type, Constant.BackUpSpace backUpSpace) {
        this.backUpSpace = backUpSpace;
        init(context, type);
    }
    /**
     * Reads image rows newest-first by DATE_MODIFIED. For each row it adds either a
     * PhotoUpImageItem to its bucket (IMAGE_BUCKET and any other non-image type) or an HSFileItem
     * to mDataList plus its length to totalSize (IMAGE and IMAGE_TOTAL_SIZE).
     */
    private void buildImagesBucketList() {
        String columns[] = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATE_ADDED
        };
        // A null selection returns every image row.
        String selection = null;
        if (albumList != null && !albumList.isEmpty()) {
            selection = getAlbumName();
        }


        Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, selection, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // moveToFirst fails on an empty cursor, so nothing is built; the cursor is still closed
        // and the flag still set below.
        if (cur != null && cur.moveToFirst()) {
            PhotoUpImageBucket bucketItem = null;
            int photoIDIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int photoPathIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int photoNameIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int photoIDBucketIDIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            int photoDateTakenIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
            int photoDateAddIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            // Inside this do/while, continue jumps to the while condition, so a skipped row still
            // advances the cursor through moveToNext.
            do {
                // Each row has its own try, so a row that throws is logged and skipped while the
                // loop goes on.
                try {
                    String imageId = cur.getString(photoIDIndex);
                    String path = cur.getString(photoPathIndex);
                    long dateTaken = cur.getLong(photoDateTakenIndex);
                    long dateAdd = cur.getLong(photoDateAddIndex);
                    // DATE_ADDED is stored in seconds. Scaling it to milliseconds makes it
                    // comparable with File.lastModified below; for example, 1700000000 becomes
                    // 1700000000000.
                    dateAdd = dateAdd * 1000;


                    // A row is dropped when its path is empty, when the file no longer exists on
                    // disk, or when the path lies outside SYSTEM_PATH.
                    if (TextUtils.isEmpty(path) || !FileUtil.isExists(path) || !path.startsWith(SYSTEM_PATH)) {
                        continue;
                    }

                    // 过滤掉U盘文件
                    boolean isUsbFile = false;
                    // This is a substring match: any path containing the name of an entry in
                    // SAFHelper.usbList is treated as a USB file and skipped.
                    for (SAFHelper.USBState state : SAFHelper.usbList) {
                        if (path.contains(state.name)) {
                            isUsbFile = true;
                            break;
                        }
                    }
                    // Besides USB files, paths ending in tiff or psd, in any letter case, are
                    // skipped. This extension filter applies to images only.
                    if (isUsbFile || path.toLowerCase().endsWith("tiff") ||
                            path.toLowerCase().endsWith("psd")
                    ) {
                        continue;
                    }
                    // Phone versus TF card is decided purely by the PHONE_SYSTEM_PATH prefix of
                    // the path.
                    if (backUpSpace == Constant.BackUpSpace.phone) {
                        // 只看手机存储
                        if (!path.startsWith(PHONE_SYSTEM_PATH)) {
                            continue;
                        }
                    } else if (backUpSpace == Constant.BackUpSpace.tfCard) {
                        // 只看SD卡
                        if (path.startsWith(PHONE_SYSTEM_PATH)) {
                            continue;
                        }
                    }

                    String name = cur.getString(photoNameIndex);
                    String bucket = cur.getString(photoIDBucketIDIndex);
                    // Null for the first row of a bucket. The bucket is created further down, and
                    // only in bucket mode.
                    bucketItem = bucketList.get(bucket);

                    // File name, size and modify time come from the file on disk, not from the
                    // DISPLAY_NAME or SIZE columns selected above.
                    File temFile = new File(path);
                    String displayName = temFile.getName();
                    long size = temFile.length();
                    long modifyTime = temFile.lastModified();
                    // A row without a bucket display name gets a localised root name, chosen by
                    // whether the file is on phone storage.
                    if (TextUtils.isEmpty(name)) {
                        if (path.startsWith(PHONE_SYSTEM_PATH)) {
                            name = context.getString(R.string.phone_root_name);
                        } else {
                            name = context.getString(R.string.tf_root_name);
                        }
                    }
                    long albumDate = 0;
                    // albumDate is the later of the added time and the file's modify time. For
                    // example, added 1700000000000 and lastModified 1690000000000 gives
                    // 1700000000000.
                    if (dateAdd > modifyTime) {
                        albumDate = dateAdd;
                    } else {
                        albumDate = modifyTime;
                    }

                    long takenTime = 0;
                    // A DATE_TAKEN of 0 falls back to albumDate, so takenTime is 0 only when
                    // albumDate is 0 too.
                    if (dateTaken == 0) {
                        takenTime = albumDate;
                    } else {
                        takenTime = dateTaken;
                    }

                    // Paths containing UploadThumbnials are dropped here, after the file fields
                    // above have already been read.
                    if (path.contains("UploadThumbnials")) {
                        continue;
                    }
                    // IMAGE and IMAGE_TOTAL_SIZE build file items; any other type, such as
                    // IMAGE_BUCKET, builds buckets.
                    if ((type != DataType.IMAGE && type != DataType.IMAGE_TOTAL_SIZE)) {

                        // The first row of a bucket creates it, and its name comes from that row.
                        // Later rows only raise count and append.
                        if (bucketItem == null) {
                            bucketItem = new PhotoUpImageBucket();
                            bucketList.put(bucket, bucketItem);
                            bucketItem.imageList = new ArrayList<PhotoUpImageItem>();
                            bucketItem.bucketId = bucket;
                            bucketItem.bucketName = name;
                        }
                        bucketItem.count++;
                        PhotoUpImageItem imageItem = new PhotoUpImageItem();
                        imageItem.setImageId(imageId);
                        imageItem.setFileName(displayName);
                        imageItem.setSize(size);
                        imageItem.setBucketId(bucket);
                        imageItem.setBucketName(name);
                        imageItem.setModifyDate(albumDate);
                        imageItem.setImagePath(path);
                        imageItem.setTakenTime(takenTime);
                        // This branch is reached only when both dateTaken and albumDate were 0, so
                        // the key is the size followed by 0.
                        if (0L == imageItem.getTakenTime()) {
                            // 拍摄时间无效，使用文件大小+修改时间作为判定依据
                            imageItem.setMediaKey(String.valueOf(imageItem.getSize()) + imageItem.getModifyDate());
                        } else {
                            // takenTime / 1000 * 1000 drops the millisecond part. For example,
                            // size 2048 with takenTime 1700000000123 gives the key
                            // "20481700000000000".
                            imageItem.setMediaKey(String.valueOf(imageItem.getSize()) + imageItem.getTakenTime() / 1000 * 1000);
                        }
                        bucketItem.imageList.add(imageItem);
                    }
                    else {
                        // 图片列表模式：生成文件条目
                        HSFileItem m = new HSFileItem();
                        m.setFilePath(path);
                        // The extension is the text after the last dot, lower-cased, so
                        // "IMG_1.JPG" gives "jpg". A name without a dot yields the whole name.
                        String extName = displayName.substring(displayName.lastIndexOf(".") + 1);
                        extName = extName.toLowerCase();
                        m.setExtraName(extName);
                        m.setDirectory(temFile.isDirectory());
                        m.setSize(temFile.length());
                        m.setHide(temFile.isHidden());
                        m.setSelected(false);
                        m.setFileName(displayName);
                        m.setModifyDate(albumDate);
                        m.setFilePath(path);
                        m.setBucketId(bucket);
                        m.setBucketName(name);
                          // TF卡目录是 PHONE_SYSTEM_PATH 以外的路径
                            m.setTFCard( !path.startsWith(PHONE_SYSTEM_PATH) );

                        // Only rows that reach this branch add to totalSize, so the sum matches
                        // the items in mDataList.
                        totalSize += temFile.length();
                        mDataList.add(m);

                    }
                } catch (Exception e) {
                    KLog.e("UploadPAVHelper", e.toString());
                    e.printStackTrace();
                }
            }
            while (cur.moveToNext());

        }

        // cur can be non-null but empty at this point, so it is closed on both paths.
        if (cur != null) {
            cur.close();
        }
        hasBuildImagesBucketList = true;
    }

    /**
     * Builds a parenthesised OR of BUCKET_ID equalities, one per album. For albums with ids a and
     * b the result is "(BUCKET_ID = 'a' OR BUCKET_ID = 'b')", where BUCKET_ID is the column-name
     * constant.
     */
    private String getAlbumName() {
        try {
            StringBuilder where = new StringBuilder();
            for (int i = 0; i < albumList.size(); i++) {
                if (i != 0) {
                    where.append(" OR ");
                }
                where.append(MediaStore.Images.Media.BUCKET_ID).append(" = '").append(albumList.get(i).getBucketId()).append("'");
                // The wrapping happens on the last pass, so a single album still gets its
                // parentheses.
                if (i == albumList.size() - 1) {
                    where = new StringBuilder("(" + where + ")");
                }
            }
            return where.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception leads here, and the null result leaves the image query unfiltered.
        return null;
    }

    /**
     * Applies the same path filters and date rules as the image scan, but over all video rows with
     * no album filter. VIDEO and VIDEO_TOTAL_SIZE build HSFileItem entries that carry the
     * duration; any other type adds to bucketList.
     */
    private void buildVideoBucketList() {
        String columns[] = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.VideoColumns.BUCKET_ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME, // 文件名称
                MediaStore.Video.VideoColumns.DATE_MODIFIED,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DATE_TAKEN,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.Media.DATE_ADDED
        };
        Cursor cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC"
        );

        // A null or empty cursor ends the scan early, still closing the cursor and setting the
        // flag.
        if (cur == null || !cur.moveToFirst()) {
            if (cur != null) {
                cur.close();
            }
            hasBuildVideoList = true;
            return;
        }
        PhotoUpImageBucket bucketItem = null;
        int photoIDIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        int fileNameIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
        int photoPathIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        int photoNameIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
        int photoIDBucketIDIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID);
        int photoDurationIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
        int photoDateTakenIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
        int photoDateAddIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);

        // As in the image scan, continue lands on moveToNext. Unlike the image scan, rows are not
        // wrapped in a try, and no tiff/psd filter applies.
        do {
            String imageId = cur.getString(photoIDIndex);
            String path = cur.getString(photoPathIndex);

            if (TextUtils.isEmpty(path) || !FileUtil.isExists(path) || !path.startsWith(SYSTEM_PATH)) {
                continue;
            }


            // 过滤掉U盘文件
            boolean isUsbFile = false;
            for (SAFHelper.USBState state : SAFHelper.usbList) {
                if (path.contains(state.name)) {
                    isUsbFile = true;
                    break;
                }
            }
            if (isUsbFile) {
                continue;
            }

            if (backUpSpace == Constant.BackUpSpace.phone) {
                // 只看手机存储
                if (!path.startsWith(PHONE_SYSTEM_PATH)) {
                    continue;
                }
            } else if (backUpSpace == Constant.BackUpSpace.tfCard) {
                // 只看SD卡
                if (path.startsWith(PHONE_SYSTEM_PATH)) {
                    continue;
                }
            }

            String displayName = cur.getString(fileNameIndex);
            // DISPLAY_NAME is used only when it contains a dot; otherwise the file name is taken
            // from the path.
            if (TextUtils.isEmpty(displayName) || !(displayName.contains("."))) {
                displayName = FileUtil.getFileName(path);
            }
            KLog.e(TAG, new File(path).getName());
            String bucket = cur.getString(photoIDBucketIDIndex);


            int duration = cur.getInt(photoDurationIndex);
            long dateTaken = cur.getLong(photoDateTakenIndex);
            long dateAdd = cur.getLong(photoDateAddIndex);
            dateAdd = dateAdd * 1000;

            File temFile = new File(path);
            long modifyTime = temFile.lastModified();
            // name is the on-disk file name. It supplies the extension and the bucket item's file
            // name, while displayName supplies the HSFileItem file name.
            String name = temFile.getName();
            long size = temFile.length();


            String bucketName = cur.getString(photoNameIndex);
            if (TextUtils.isEmpty(bucketName)) {
                if (path.startsWith(PHONE_SYSTEM_PATH)) {
                    bucketName = context.getString(R.string.phone_root_name);
                } else {
                    bucketName = context.getString(R.string.tf_root_name);
                }
            }
            long albumDate = 0;
            if (dateAdd > modifyTime) {
                albumDate = dateAdd;
            } else {
                albumDate = modifyTime;
            }

            long takenTime = 0;
            if (dateTaken == 0) {
                takenTime = albumDate;
            } else {
                takenTime = dateTaken;
            }

            // bucketList is the same map the image scan fills, keyed by the same bucket ids.
            bucketItem = bucketList.get(bucket);
            if (type == DataType.VIDEO || type == DataType.VIDEO_TOTAL_SIZE) {

                HSFileItem m = new HSFileItem();
                m.setFilePath(path);
                String extName = name.substring(name.lastIndexOf(".") + 1);
                extName = extName.toLowerCase();
                m.setExtraName(extName);
                m.setDirectory(temFile.isDirectory());
                m.setSize(size);
                m.setHide(temFile.isHidden());
                m.setSelected(false);
                m.setFileName(displayName);
                m.setModifyDate(albumDate);
                m.setFilePath(path);
                m.setVideoDuration(duration);
                m.setBucketName(bucketName);
                m.setBucketId(bucket);
                m.setTFCard(!path.startsWith(PHONE_SYSTEM_PATH));
                // The size here comes from File.length, as in the image scan.
                totalSize += size;

                mDataList.add(m);

            }
            else {

                if (bucketItem == null) {
                    bucketItem = new PhotoUpImageBucket();
                    bucketList.put(bucket, bucketItem);
                    bucketItem.imageList = new ArrayList<PhotoUpImageItem>();
                    bucketItem.bucketId = bucket;
                    bucketItem.bucketName = bucketName;
                }
                bucketItem.count++;
              
                PhotoUpImageItem imageItem = new PhotoUpImageItem();
                imageItem.setImageId(imageId);
                imageItem.setFileName(name);
                imageItem.setBucketId(bucket);
                imageItem.setBucketName(bucketName);
                imageItem.setModifyDate(albumDate);
                imageItem.setImagePath(path);
                imageItem.setSize(size);
                imageItem.setTakenTime(takenTime);
                imageItem.setVideoDuration(duration);
                // Same key rule as for images: the size followed by the taken time rounded down to
                // the whole second.
                if (0L == imageItem.getTakenTime()) {
                    // 拍摄时间无效，使用文件大小+修改时间作为判定依据
                    imageItem.setMediaKey(String.valueOf(imageItem.getSize()) + imageItem.getModifyDate());
                } else {
                    imageItem.setMediaKey(String.valueOf(imageItem.getSize()) + imageItem.getTakenTime() / 1000 * 1000);
                }
                bucketItem.imageList.add(imageItem);
            }
        }
        while (cur.moveToNext());

        if (cur != null) {
            cur.close();
        }
        hasBuildVideoList = true;
    }

    /**
     * Lists audio files into mDataList and totalSize. Every exception is caught and only printed,
     * and the cursor is closed in finally on every path, including the early returns.
     */
    private void buildAudioList() {

        Cursor cursor = null;

        try {

            // DATE_ADDED and SIZE are taken from the Images constants; they name the shared
            // MediaStore columns date_added and _size, which the Audio constants read below also
            // resolve to.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.DATA,//文件完整全路径加文件名称
                            MediaStore.Audio.Media.DISPLAY_NAME, // 文件名称
                            MediaStore.Audio.Media.DATE_MODIFIED,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Images.Media.DATE_ADDED,
                            MediaStore.Images.ImageColumns.SIZE,
                    }, null, null,
                    MediaStore.Audio.Media.DATE_MODIFIED + " DESC");

            if (cursor == null) {
                KLog.d(TAG, "The getMediaList cursor is null.");
                return;
            }

            if (cursor.getCount() <= 0) {
                KLog.d(TAG, "The getMediaList cursor count is 0.");
                return;
            }

            // Starting from the position before the first row, moveToNext visits every row,
            // including the first.
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.DATA));//获取音乐路径
                // Null paths and paths outside SYSTEM_PATH are skipped before anything else is
                // read.
                if (path == null || !path.startsWith(SYSTEM_PATH)) {
                    continue;
                }
                HSFileItem m = new HSFileItem();
                path = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.DATA));//获取音乐路径
                String displayName = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                // Rows whose file is missing on disk are skipped without logging.
                if (!TextUtils.isEmpty(path) && FileUtil.isExists(path)) {

                    // 过滤掉U盘文件
                    boolean isUsbFile = false;
                    for (SAFHelper.USBState state : SAFHelper.usbList) {
                        if (path.contains(state.name)) {
                            isUsbFile = true;
                            break;
                        }
                    }

                    if (isUsbFile) {
                        continue;
                    }
                    if (backUpSpace == Constant.BackUpSpace.phone) {
                        // 只看手机存储
                        if (!path.startsWith(PHONE_SYSTEM_PATH)) {
                            continue;
                        }
                    } else if (backUpSpace == Constant.BackUpSpace.tfCard) {
                        // 只看SD卡
                        if (path.startsWith(PHONE_SYSTEM_PATH)) {
                            continue;
                        }
                    }
                    if (TextUtils.isEmpty(displayName) || !(displayName.contains("."))) {
                        displayName = FileUtil.getFileName(path);
                    }

                    long dateAdd = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                    long dateModify = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                    m.setFilePath(path);
                    // Artist is read only on API level 30 and above; below that it is left unset.
                    // An artist containing "unknow" in any letter case becomes an empty string.
                    if (Build.VERSION.SDK_INT >= 30) {
                        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                        if (!TextUtils.isEmpty(artist) && artist.toLowerCase().contains("unknow")) {
                            m.setArtist("");
                        }else {
                            m.setArtist(artist);
                        }
                    }

                    // DATE_ADDED and DATE_MODIFIED are in seconds. The later of the two is scaled
                    // to milliseconds; for example, 1700000000 and 1700000500 give 1700000500000.
                    m.setModifyDate(Math.max(dateAdd * 1000, dateModify * 1000));
                    // createTime keeps the raw DATE_ADDED value in seconds, unlike modifyDate.
                    m.setCreateTime(cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)));
                    m.setFileName(displayName);
                    m.setTFCard(!path.startsWith(PHONE_SYSTEM_PATH));
                    // Size comes from the SIZE column, not from the file on disk.
                    m.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)));
                    totalSize += m.getSize();
                    mDataList.add(m);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists document files from the Files collection. The query selects rows by MIME type or by a
     * .pptx, .docx or .xlsx path suffix, and each row must then also pass HSTypeResource's
     * isDocFile check on its extension.
     */
    private void buildDocList() {
        Cursor cursor = null;
        try {
            String[] columns = {
                    MediaStore.Files.FileColumns._ID,
                    //文件完整全路径加文件名称
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DATE_MODIFIED,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns.SIZE,
            };//查询列
            // These five values bind, in order, to the five mime_type=? placeholders in the
            // selection below.
            String[] selectionArgs = new String[]{
                    "application/pdf", "text/plain",
                    "application/vnd.ms-excel",
                    "application/msword",
                    "application/vnd.ms-powerpoint"
            };

            Uri fileUri = MediaStore.Files.getContentUri("external");//外部存储卡
            // The sort constant comes from Audio but names the common date_modified column, so
            // rows arrive newest-first.
            cursor = context.getContentResolver().query(
                    fileUri, columns,
                    "mime_type=? OR mime_type=?" +
                            " OR mime_type=?" +
                            " OR mime_type=?" +
                            " OR mime_type=?" +
                            " OR _data LIKE '%.pptx'" +
                            " OR _data LIKE '%.docx'" +
                            " OR _data LIKE '%.xlsx'",
                    selectionArgs,
                    MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
            if (cursor == null) {
                KLog.d(TAG, "The getMediaList cursor is null.");
                return;
            }

            if (cursor.getCount() <= 0) {
                KLog.d(TAG, "The getMediaList cursor count is 0.");
                return;
            }

            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Files.FileColumns.DATA));//获取文件路径
                if (path == null || !path.startsWith(SYSTEM_PATH)) {
                    continue;
                }
                HSFileItem m = new HSFileItem();
                String displayName = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                // The doc-type check uses the extension of DISPLAY_NAME exactly as the query
                // returned it.
                String extName = ToolUtils.getExtraName(displayName);
                if (!TextUtils.isEmpty(path) && FileUtil.isExists(path) &&
                        HSTypeResource.get().isDocFile(extName)) {

                    // 过滤掉U盘文件
                    boolean isUsbFile = false;
                    for (SAFHelper.USBState state : SAFHelper.usbList) {
                        if (path.contains(state.name)) {
                            isUsbFile = true;
                            break;
                        }
                    }

                    if (isUsbFile) {
                        continue;
                    }
                    if (backUpSpace == Constant.BackUpSpace.phone) {
                        // 只看手机存储
                        if (!path.startsWith(PHONE_SYSTEM_PATH)) {
                            continue;
                        }
                    } else if (backUpSpace == Constant.BackUpSpace.tfCard) {
                        // 只看SD卡
                        if (path.startsWith(PHONE_SYSTEM_PATH)) {
                            continue;
                        }
                    }
                    if (TextUtils.isEmpty(displayName) || !(displayName.contains("."))) {
                        displayName = FileUtil.getFileName(path);
                    }

                    File temFile = new File(path);
                    // Empty files, directories and names that still lack a dot after the path
                    // fallback are dropped.
                    if (temFile.length() == 0 ||
                            displayName.lastIndexOf(".") == -1 ||
                            temFile.isDirectory()) { // 排除文件夹
                        continue;
                    }

                    long dateAdd = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                    long dateModify = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                    m.setFilePath(path);
                    // Same date rule as for audio: the later of added and modified, converted from
                    // seconds to milliseconds. createTime stays in seconds.
                    m.setModifyDate(Math.max(dateAdd * 1000, dateModify * 1000));
                    m.setCreateTime(cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)));
                    m.setFileName(displayName);
                    // Size comes from the SIZE column, as in the audio scan.
                    m.setSize(cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Images.ImageColumns.SIZE)));
                    m.setTFCard(!path.startsWith(PHONE_SYSTEM_PATH));
                    totalSize += m.getSize();
                    mDataList.add(m);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * IMAGE_BUCKET returns grouped albums. Each *_TOTAL_SIZE type runs the same scan as its list
     * type but delivers totalSize.
     */
    public enum DataType {
        IMAGE, IMAGE_BUCKET, VIDEO, AUDIO, DOCUMNET,
        IMAGE_TOTAL_SIZE, VIDEO_TOTAL_SIZE, AUDIO_TOTAL_SIZE,
        DOC_TOTAL_SIZE
    }

    /**
     * Builds the image buckets and returns them, with the "camera" bucket first.
     *
     * @return the image buckets
     */
    private List<PhotoUpImageBucket> getImageBucketList() {
        // The scan runs first so that bucketList is filled before it is copied.
        buildImagesBucketList();
        List<PhotoUpImageBucket> tmpList = new ArrayList<PhotoUpImageBucket>();
        Iterator<Map.Entry<String, PhotoUpImageBucket>> itr = bucketList.entrySet().iterator();
        // HashMap iteration order is unspecified, so only the camera placement is fixed. If
        // several buckets are named camera in any letter case, the last one visited ends up first.
        while (itr.hasNext()) {
            Map.Entry<String, PhotoUpImageBucket> entry = itr.next();
            if (!TextUtils.isEmpty(entry.getValue().bucketName) && "camera".equalsIgnoreCase(entry.getValue().bucketName)) {
                tmpList.add(0, entry.getValue());

            } else {
                tmpList.add(entry.getValue());
            }
        }
        return tmpList;
    }


    /**
     * The setter matching the DataType must be called before execute, because onPostExecute calls
     * that listener without a null check.
     */
    public void setGetAlbumList(GetAlbumList getAlbumList) {
        this.getAlbumList = getAlbumList;
    }

    public void setGetFileList(GetFileList getFileList) {
        this.getFileList = getFileList;
    }

    public void setGetTotalSize(GetTotalSize getTotalSize) {
        this.getTotalSize = getTotalSize;
    }

    /**
     * Runs on a worker thread. Without READ_EXTERNAL_STORAGE it returns the still-empty mDataList
     * without scanning.
     */
    @Override
    protected Object doInBackground(Object... params) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            // 权限没有打开
            return mDataList;
        }

        // List types return mDataList, total-size types return totalSize boxed as a Long, and
        // IMAGE_BUCKET returns the ordered bucket list.
        if (type == DataType.IMAGE_BUCKET) {
            return getImageBucketList();
        } else if (type == DataType.IMAGE){
            buildImagesBucketList();
            return mDataList;
        } else if (type == DataType.IMAGE_TOTAL_SIZE){
            buildImagesBucketList();
            return totalSize;
        } else if (type == DataType.VIDEO){
            buildVideoBucketList();
            return mDataList;
        } else if (type == DataType.VIDEO_TOTAL_SIZE){
            buildVideoBucketList();
            return totalSize;
        } else if (type == DataType.AUDIO){
            buildAudioList();
            return mDataList;
        } else if (type == DataType.AUDIO_TOTAL_SIZE){
            buildAudioList();
            return totalSize;
        } else if (type == DataType.DOCUMNET){
            buildDocList();
            return mDataList;
        } else if (type == DataType.DOC_TOTAL_SIZE){
            buildDocList();
            return totalSize;
        }
        return mDataList;
    }

    /**
     * Runs on the main thread with the value returned by doInBackground.
     */
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // File-list types cast the result to a list of HSFileItem for GetFileList.
        if(type == DataType.IMAGE || type == DataType.VIDEO || type == DataType.AUDIO || type == DataType.DOCUMNET) {
            getFileList.getList((ArrayList<HSFileItem>) o);
        } else if (type == DataType.IMAGE_TOTAL_SIZE || type == DataType.VIDEO_TOTAL_SIZE || type == DataType.AUDIO_TOTAL_SIZE || type == DataType.DOC_TOTAL_SIZE) {
            // Total-size types ignore o and pass the fields directly, so the listener gets both
            // the sum and the items counted in it.
            getTotalSize.getTotalSize(totalSize, mDataList);
        } else {
            // Only IMAGE_BUCKET reaches this branch. When permission was denied, o is the empty
            // mDataList.
            getAlbumList.getAlbumList((ArrayList<PhotoUpImageBucket>) o);
        }

    }

    /**
     * Receives the scanned items for IMAGE, VIDEO, AUDIO and DOCUMNET.
     */
    public interface GetFileList{
        void getList(ArrayList<HSFileItem> list);
    }
    /**
     * Receives the album buckets for IMAGE_BUCKET, with camera first.
     */
    public interface GetAlbumList{
        void getAlbumList(ArrayList<PhotoUpImageBucket> albumList);
    }

    /**
     * Receives totalSize in bytes together with the list whose sizes were summed.
     */
    public interface GetTotalSize {
        void getTotalSize(long size, List<HSFileItem> list);
    }
}
