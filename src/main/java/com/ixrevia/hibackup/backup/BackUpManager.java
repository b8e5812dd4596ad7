/*
 * Runs an incremental backup of images, videos, audio, documents and contacts into a SAF document
 * tree chosen by the space index, and reports progress and a result string through BackUpCallBack.
 * A caller sets the types, space and tree setting, then calls startBackUp, which finds or creates
 * the category folders and then calls queryData. queryData uses up fileTypes one type at a time,
 * collecting only the items newer than each stored marker. It then calls start, which checks free
 * space and queues every copy on one single-thread executor. Per-type markers (last modify date
 * and name) are saved after each item and again in onComplete, so a later run resumes after the
 * last item handled.
 */
package com.ixrevia.hibackup.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.data.ContactInfo;
import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.localfile.LocalDataHelper;
import com.ixrevia.hibackup.logger.XLog;
import com.ixrevia.hibackup.saf.SAFHelper;
import com.ixrevia.hibackup.saf.SAFManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered with SAFManager as its size callback while copying runs, so copied byte counts reach
 * onCopySize.
 */
public class BackUpManager implements SAFManager.SizeCallBack {

    /**
     * Result strings passed to BackUpCallBack.onComplete; an empty string is used on cancel and
     * suppresses the callback.
     */
    public static final String ERR = "ERR";
    public static final String NO_USB = "NO_USB";
    public static final String COMPLETE = "COMPLETE";
    public static final String NO_ENOUGH_SPACE = "NO_ENOUGH_SPACE";

    public static final String TAG = "BackUpManager";

    private Context context;
    private BackUpCallBack callBack;
    private ArrayList<Constant.FileType> fileTypes;
    private ArrayList<HSFileItem> fileItems;
    private long totalSize;

    /**
     * Index of the target device: it picks the SAFHelper.usbList entry for free-space checks and
     * is passed to every BackUpUtil lookup for paths, markers and records.
     */
    private int space = 0;

    private DocumentFile backUpBaseRoot;
    private DocumentFile backUpSdcardBaseRoot;

    /**
     * Phone limits preparation to the phone tree; any other value also prepares the sdcard tree,
     * which is nested inside the phone base root.
     */
    private Constant.BackUpSpace backUpSpace = Constant.BackUpSpace.both;
    private DocumentFile imageRoot;
    private DocumentFile videoRoot;
    private DocumentFile audioRoot;
    private DocumentFile docRoot;
    private DocumentFile contactRoot;
    /**
     * Maps a bucket id to its recorded bucket (original path and backup folder name), loaded
     * during preparation; backUpImageOrVideo adds new buckets.
     */
    private HashMap<String, BackUpUtil.BackUpBucket> imageBuckets;
    private HashMap<String, BackUpUtil.BackUpBucket> videoBuckets;
    /**
     * Record files to which backUpAudioOrDoc appends one JSON bucket line for each copied item.
     */
    private File audioRecordFile;
    private File docRecordFile;
    /**
     * Holds the markers preProcessData loads for the type being processed; the per-type fields
     * below keep the same objects afterwards.
     */
    private BackUpUtil.BackUpMsg backUpMsg;
    private BackUpUtil.BackUpMsg imageBackUpMsg;
    private BackUpUtil.BackUpMsg videoBackUpMsg;
    private BackUpUtil.BackUpMsg audioBackUpMsg;
    private BackUpUtil.BackUpMsg docBackUpMsg;
    private DocumentFile sdcardImageRoot;
    private DocumentFile sdcardVideoRoot;
    private DocumentFile sdcardAudioRoot;
    private DocumentFile sdcardDocRoot;
    private HashMap<String, BackUpUtil.BackUpBucket> sdcardImageBuckets;
    private HashMap<String, BackUpUtil.BackUpBucket> sdcardVideoBuckets;
    private File sdcardAudioRecordFile;
    private File sdcardDocRecordFile;
    private BackUpUtil.BackUpMsg sdcardBackUpMsg;
    private BackUpUtil.BackUpMsg sdcardImageBackUpMsg;
    private BackUpUtil.BackUpMsg sdcardVideoBackUpMsg;
    private BackUpUtil.BackUpMsg sdcardAudioBackUpMsg;
    private BackUpUtil.BackUpMsg sdcardDocBackUpMsg;
    /**
     * All copies and the contact task run on this one thread in queue order, so markers advance in
     * sorted order and the counters are updated by a single thread.
     */
    private ExecutorService singleThread;

    public BackUpManager(Context context) {
        this.context = context;
        this.fileTypes = new ArrayList<>();
        this.fileItems = new ArrayList<>();
        this.singleThread = Executors.newSingleThreadExecutor();
        // SAFManager's cancel flag is static, so a new manager clears any cancel left by an
        // earlier run.
        SAFManager.setCancel(false);
    }

    public BackUpManager addCallBack(BackUpCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public BackUpManager addBackUpType(Constant.FileType type) {
        this.fileTypes.add(type);
        return this;
    }

    public void setSpace(int space) {
        this.space = space;
    }

    public void setBackUpSpace(Constant.BackUpSpace space) {
        this.backUpSpace = space;
    }

    /**
     * Types, space and backUpSpace must be set before this call, because preparation iterates
     * fileTypes and queryData then empties it.
     */
    public void startBackUp() {
        final DocumentFile documentFile = BackUpUtil.getBaseDocumentFile(context, space);
        if (documentFile == null) {
            // Without a base tree, a listed device with under 10,000,000 bytes free reports
            // NO_ENOUGH_SPACE; for example, 4,000,000 free gives NO_ENOUGH_SPACE. A missing or
            // unlisted device reports ERR. The same rule is repeated at each later failure.
            if (SAFHelper.usbList != null && SAFHelper.usbList.size() > space
                    && SAFHelper.usbList.get(space).freeSpace < 10 * 1000 * 1000) {
                onComplete(NO_ENOUGH_SPACE);
                return;
            }
            XLog.d(TAG, "no usb device");
            onComplete(ERR);
            return;
        }
        // Preparation reports its own failure through onComplete, so a false return just stops
        // here.
        if (!prepareRootPath(documentFile)) return;


        // Runs asynchronously; start is reached only after the last type has been queried.
        queryData();
    }

    /**
     * Bucket folder or copy result of the item in progress; both copy methods share it and run
     * only on singleThread.
     */
    DocumentFile tempFile;

    private boolean prepareRootPath(DocumentFile documentFile) {
        if (backUpSpace == Constant.BackUpSpace.phone) {
            return preparePhoneRootPath(documentFile);
        }

        // The sdcard tree is created inside the phone base root, so the phone tree is prepared
        // first and its failure aborts both.
        if (!preparePhoneRootPath(documentFile)) return false;
        return prepareSDCardRootPath(backUpBaseRoot);
    }

    private boolean preparePhoneRootPath(DocumentFile documentFile) {
        // Reuses an existing base folder when one is found; it is created only on the first backup
        // into this tree.
        backUpBaseRoot = BackUpUtil.findFileDueToHideFile(documentFile, BackUpUtil.getPhoneBackUpBaseRoot());

        if (null == backUpBaseRoot) {
            //first backup
            XLog.d(TAG, "first back up , need create dir");
            backUpBaseRoot = BackUpUtil.createDocumentAndHideFile(documentFile, BackUpUtil.getPhoneBackUpBaseRoot());

            if (null == backUpBaseRoot) {
                if (SAFHelper.usbList != null && SAFHelper.usbList.size() > space
                        && SAFHelper.usbList.get(space).freeSpace < 10 * 1000 * 1000) {
                    onComplete(NO_ENOUGH_SPACE);
                    return false;
                }
                XLog.d(TAG, "create dir failed");
                onComplete(ERR);
                return false;
            }
        } else {
            XLog.d(TAG, "already has dir, go on");
        }

        DocumentFile categoryRoot;

        // Each requested type gets its own category folder, found or created; the first failure
        // ends preparation with NO_ENOUGH_SPACE or ERR.
        for (int i = 0; i < fileTypes.size(); i++) {
            categoryRoot = BackUpUtil.findFileDueToHideFile(backUpBaseRoot, BackUpUtil.getPhoneBackUpFileRootPath(fileTypes.get(i)));

            if (null == categoryRoot || !categoryRoot.exists())
                categoryRoot = BackUpUtil.createDocumentAndHideFile(backUpBaseRoot, BackUpUtil.getPhoneBackUpFileRootPath(fileTypes.get(i)));

            if (null == categoryRoot) {
                XLog.d(TAG, "create category dir failed");
                if (SAFHelper.usbList != null && SAFHelper.usbList.size() > space
                        && SAFHelper.usbList.get(space).freeSpace < 10 * 1000 * 1000) {
                    onComplete(NO_ENOUGH_SPACE);
                    return false;
                }
                onComplete(ERR);
                return false;
            }

            // Stores the category root and the state used later for that type: a record file for
            // doc and audio, the loaded bucket map for image and video, and nothing more for
            // contact.
            switch (fileTypes.get(i)) {
                case doc:
                    docRoot = categoryRoot;
                    docRecordFile = BackUpUtil.getRecordFile(Constant.FileType.doc, space, false);
                    break;
                case video:
                    videoRoot = categoryRoot;

                    videoBuckets = BackUpUtil.getBackupBuckets(context, Constant.FileType.video, space, false);
                    break;
                case contact:
                    contactRoot = categoryRoot;
                    break;
                case audio:
                    audioRoot = categoryRoot;
                    audioRecordFile = BackUpUtil.getRecordFile(Constant.FileType.audio, space, false);
                    break;
                case image:
                    imageRoot = categoryRoot;
                    imageBuckets = BackUpUtil.getBackupBuckets(context, Constant.FileType.image, space, false);
                    break;
            }
        }
        return true;
    }

    private boolean prepareSDCardRootPath(DocumentFile documentFile) {
        backUpSdcardBaseRoot = BackUpUtil.findFileDueToHideFile(documentFile, BackUpUtil.getTFCardBackUpBaseRoot());

        if (null == backUpSdcardBaseRoot) {
            //first backup
            XLog.d(TAG, "sdcard first back up , need create dir");
            backUpSdcardBaseRoot = BackUpUtil.createDocumentAndHideFile(documentFile, BackUpUtil.getTFCardBackUpBaseRoot());

            if (null == backUpSdcardBaseRoot) {
                if (SAFHelper.usbList != null && SAFHelper.usbList.size() > space
                        && SAFHelper.usbList.get(space).freeSpace < 10 * 1000 * 1000) {
                    onComplete(NO_ENOUGH_SPACE);
                    return false;
                }
                XLog.d(TAG, "sdcard create dir failed");
                onComplete(ERR);
                return false;
            }
        } else {
            XLog.d(TAG, "already has sdcard dir, go on");
        }

        DocumentFile categoryRoot;

        for (int i = 0; i < fileTypes.size(); i++) {
            // Contacts have no sdcard copy, so no sdcard category folder is made for them.
            if (fileTypes.get(i) == Constant.FileType.contact) continue;
            // Category names come from the phone path helper here too, so both trees share one
            // layout.
            categoryRoot = BackUpUtil.findFileDueToHideFile(backUpSdcardBaseRoot, BackUpUtil.getPhoneBackUpFileRootPath(fileTypes.get(i)));

            if (null == categoryRoot || !categoryRoot.exists())
                categoryRoot = BackUpUtil.createDocumentAndHideFile(backUpSdcardBaseRoot, BackUpUtil.getPhoneBackUpFileRootPath(fileTypes.get(i)));

            if (null == categoryRoot) {
                XLog.d(TAG, "sdcard create category dir failed");

                if (SAFHelper.usbList != null && SAFHelper.usbList.size() > space
                        && SAFHelper.usbList.get(space).freeSpace < 10 * 1000 * 1000) {
                    onComplete(NO_ENOUGH_SPACE);
                    return false;
                }
                onComplete(ERR);
                return false;
            }

            // Same per-type wiring as the phone tree, but with the sdcard flag set, so BackUpUtil
            // returns the sdcard record files and buckets.
            switch (fileTypes.get(i)) {
                case doc:
                    sdcardDocRoot = categoryRoot;
                    sdcardDocRecordFile = BackUpUtil.getRecordFile(Constant.FileType.doc, space, true);
                    break;
                case video:
                    sdcardVideoRoot = categoryRoot;
                    sdcardVideoBuckets = BackUpUtil.getBackupBuckets(context, Constant.FileType.video, space, true);
                    break;
                case audio:
                    sdcardAudioRoot = categoryRoot;
                    sdcardAudioRecordFile = BackUpUtil.getRecordFile(Constant.FileType.audio, space, true);
                    break;
                case image:
                    sdcardImageRoot = categoryRoot;
                    sdcardImageBuckets = BackUpUtil.getBackupBuckets(context, Constant.FileType.image, space, true);
                    break;
            }
        }
        return true;
    }


    private int count = 1;

    /**
     * Checked before each item is queued and at the start and end of each copy task.
     */
    private boolean isCancel = false;

    /**
     * Only sets flags and makes no callback; the next copy task to start calls onComplete with an
     * empty result and shuts the executor down.
     */
    public void cancel() {
        isCancel = true;
        SAFManager.setCancel(true);
    }

    /**
     * Recursive driver: each step handles fileTypes.get(0), removes it once its data has arrived
     * and calls itself again. Types are therefore queried one after another in the order they were
     * added, and start runs once the list is empty.
     */
    public void queryData() {
        if (fileTypes.size() == 0) {
            start();
            return;
        }

        // Contacts are read into contactInfos on a plain background thread instead of through
        // LocalDataHelper, for which fileTypeToDataType has no contact mapping.
        if (Constant.FileType.contact.equals(fileTypes.get(0))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    XLog.d(TAG, "queryData  contact ");
                    contactInfos = BackUpUtil.getContactInfo(context);
                    fileTypes.remove(0);
                    queryData();
                }
            }).start();
            return;
        }

        LocalDataHelper helper = LocalDataHelper.getHelper();
        // The helper comes from a shared getter and is set up again for each type; its callback
        // delivers the scanned items for the current head type.
        helper.init(context, fileTypeToDataType(fileTypes.get(0)), backUpSpace);

        helper.setGetTotalSize(new LocalDataHelper.GetTotalSize() {
            @Override
            public void getTotalSize(long totalSize, List<HSFileItem> data) {
                XLog.d(TAG, "queryData  :  " + fileTypes.get(0).toString());
                // fileTypes.get(0) is still the type being queried here, because it is removed
                // only after processing.
                preProcessData(fileTypes.get(0), data);

                fileTypes.remove(0);
                queryData();
            }
        });


        helper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);

    }

    /**
     * Returns null for contact; queryData sends contact down its own branch, so contact never
     * reaches this method.
     */
    private LocalDataHelper.DataType fileTypeToDataType(Constant.FileType type) {
        switch (type) {
            case doc:
                return LocalDataHelper.DataType.DOC_TOTAL_SIZE;
            case video:
                return LocalDataHelper.DataType.VIDEO_TOTAL_SIZE;
            case audio:
                return LocalDataHelper.DataType.AUDIO_TOTAL_SIZE;
            case image:
                return LocalDataHelper.DataType.IMAGE_TOTAL_SIZE;
        }
        return null;
    }

    /**
     * Totals are set in preProcessData from the items that pass the marker filter; success counts
     * grow on the copy thread and feed onBackingUp.
     */
    private int imageTotal = 0;
    private int imageSuc = 0;
    private int videoTotal = 0;
    private int videoSuc = 0;
    private int audioTotal = 0;
    private int audioSuc = 0;
    private int docTotal = 0;
    private int docSuc = 0;
    /**
     * Items handled so far across all types, failed copies included; reaching fileItems.size()
     * with no contacts triggers COMPLETE.
     */
    private int totalSuc = 0;

    private void preProcessData(Constant.FileType type, List<HSFileItem> list) {
        // Markers are loaded for both trees, since one type's list can mix phone and TF card
        // items.
        backUpMsg = BackUpUtil.getLastBackUpTime(context, type, space, false);
        sdcardBackUpMsg = BackUpUtil.getLastBackUpTime(context, type, space, true);

        switch (type) {
            case doc:
                docBackUpMsg = backUpMsg;
                sdcardDocBackUpMsg = sdcardBackUpMsg;

                // When a category folder lists at most one entry, that marker's date is reset to
                // 0. The filter below then keeps every item with a positive modify date, so the
                // type is backed up in full.
                if (docRoot != null && docRoot.listFiles().length <= 1) {
                    docBackUpMsg.lastFileModifyDate = 0;
                }

                if (sdcardDocRoot != null && sdcardDocRoot.listFiles().length <= 1) {
                    sdcardDocBackUpMsg.lastFileModifyDate = 0;
                }
                break;
            case video:
                videoBackUpMsg = backUpMsg;
                sdcardVideoBackUpMsg = sdcardBackUpMsg;

                if (videoRoot != null && videoRoot.listFiles().length <= 1) {
                    videoBackUpMsg.lastFileModifyDate = 0;
                }

                if (sdcardVideoRoot != null && sdcardVideoRoot.listFiles().length <= 1) {
                    sdcardVideoBackUpMsg.lastFileModifyDate = 0;
                }
                break;
            case audio:
                audioBackUpMsg = backUpMsg;
                sdcardAudioBackUpMsg = sdcardBackUpMsg;

                if (audioRoot != null && audioRoot.listFiles().length <= 1) {
                    audioBackUpMsg.lastFileModifyDate = 0;
                }

                if (sdcardAudioRoot != null && sdcardAudioRoot.listFiles().length <= 1) {
                    sdcardAudioBackUpMsg.lastFileModifyDate = 0;
                }
                break;
            case image:
                imageBackUpMsg = backUpMsg;
                sdcardImageBackUpMsg = sdcardBackUpMsg;

                if (imageRoot != null && imageRoot.listFiles().length <= 1) {
                    imageBackUpMsg.lastFileModifyDate = 0;
                }

                if (sdcardImageRoot != null && sdcardImageRoot.listFiles().length <= 1) {
                    sdcardImageBackUpMsg.lastFileModifyDate = 0;
                }
                break;
        }

        // Sorts ascending by modify date, then by name, matching the (date, name) order of the
        // marker, so copying in list order moves the marker forward only.
        Collections.sort(list, new Comparator<HSFileItem>() {
            @Override
            public int compare(HSFileItem o1, HSFileItem o2) {
                if (o1.getModifyDate() < o2.getModifyDate()) return -1;
                else if (o1.getModifyDate() == o2.getModifyDate())
                    return o1.getFileName().compareTo(o2.getFileName());
                else
                    return 1;
            }
        });

        long date;
        String name;

        // Keeps only items strictly after the marker of their own tree. With marker date 1000 and
        // name b.jpg, date 1001 is kept and date 1000 c.jpg is kept. Date 1000 b.jpg or a.jpg is
        // skipped, and so is date 999.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isTFCard()) {
                date = sdcardBackUpMsg.lastFileModifyDate;
                name = sdcardBackUpMsg.lastFileName;
            } else {
                date = backUpMsg.lastFileModifyDate;
                name = backUpMsg.lastFileName;
            }

            if (list.get(i).getModifyDate() > date) {

            } else if (list.get(i).getModifyDate() == date) {
                if (list.get(i).getFileName().compareTo(name) > 0) {

                } else {
                    continue;
                }
            } else {
                continue;
            }

            switch (type) {
                case doc:
                    docTotal++;
                    break;
                case image:
                    imageTotal++;
                    break;
                case video:
                    videoTotal++;
                    break;
                case audio:
                    audioTotal++;
                    break;
            }
            // Tags the item with its type for dispatch in start, and adds its size to totalSize,
            // which is the base for both the space check and the percentages.
            list.get(i).setType(type);
            totalSize += list.get(i).getSize();
            fileItems.add(list.get(i));
        }
    }

    /**
     * Set by the contact branch of queryData; when it is non-empty, file tasks leave COMPLETE to
     * the contact task.
     */
    private List<ContactInfo> contactInfos;
    /**
     * Serialises the markers and bucket records that are written through BackUpUtil.
     */
    Gson gson = new Gson();

    private void start() {
        XLog.d(TAG, "start  ");
        // A null usbList or a missing entry for space throws here and is reported as ERR.
        try {
            // Needs free >= totalSize + 10,000,000 (a 10 MB reserve on top of the need).
            if (SAFHelper.usbList.get(space).freeSpace < totalSize + 10 * 1000 * 1000) {
                XLog.d(TAG, "has no enough space  free :" + SAFHelper.usbList.get(space).freeSpace + "  need : " + totalSize);
                onComplete(NO_ENOUGH_SPACE);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            onComplete(ERR);
            return;
        }

        // Nothing new to copy and no contacts: the run completes at once without using the
        // executor.
        if (fileItems.size() == 0 &&
                (contactInfos == null || contactInfos.size() == 0)) {
            onComplete(COMPLETE);
            return;
        }
        // From here on, SAFManager reports copied bytes to onCopySize.
        SAFManager.setCallBack(this);

        for (HSFileItem fileItem : fileItems) {
            // Cancel stops further queueing; tasks already queued still run and see the flag.
            if (isCancel) return;
            try {
                // Dispatch picks the root, bucket map or record file, and marker of the item's own
                // tree by isTFCard. execute throws once the executor has been shut down, and the
                // catch absorbs it.
                singleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        switch (fileItem.getType()) {
                            case image:
                                if (fileItem.isTFCard())
                                    backUpImageOrVideo(sdcardImageRoot, fileItem, sdcardImageBuckets, sdcardImageBackUpMsg, imageParent);
                                else
                                    backUpImageOrVideo(imageRoot, fileItem, imageBuckets, imageBackUpMsg, imageParent);
                                break;
                            case audio:
                                if (fileItem.isTFCard())
                                    backUpAudioOrDoc(sdcardAudioRoot, fileItem, sdcardAudioRecordFile, sdcardAudioBackUpMsg);
                                else
                                    backUpAudioOrDoc(audioRoot, fileItem, audioRecordFile, audioBackUpMsg);
                                break;
                            case video:
                                if (fileItem.isTFCard())
                                    backUpImageOrVideo(sdcardVideoRoot, fileItem, sdcardVideoBuckets, sdcardVideoBackUpMsg, videoParent);
                                else
                                    backUpImageOrVideo(videoRoot, fileItem, videoBuckets, videoBackUpMsg, videoParent);
                                break;
                            case doc:
                                if (fileItem.isTFCard())
                                    backUpAudioOrDoc(sdcardDocRoot, fileItem, sdcardDocRecordFile, sdcardDocBackUpMsg);
                                else
                                    backUpAudioOrDoc(docRoot, fileItem, docRecordFile, docBackUpMsg);
                                break;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        try {
            // Queued last, so contacts run after every file copy. This task reports COMPLETE, or ERR
            // when the contact file could not be written. The file tasks report COMPLETE only when
            // there are no contacts to back up.
            singleThread.execute(new Runnable() {
                @Override
                public void run() {
                    if (contactInfos != null && contactInfos.size() > 0) {
                        if (isCancel) return;
                        XLog.d(TAG, "contactInfos.size :   " + contactInfos.size());
                        if (callBack != null)
                            callBack.onBackingUp(Constant.FileType.contact, 0, 1);
                        onComplete(BackUpUtil.backupContacts(context, contactInfos, contactRoot) ? COMPLETE : ERR);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-run cache of bucket id to backup folder, one map per media type, filled on first use so
     * findFile or createDirectory runs once per bucket.
     */
    HashMap<String, DocumentFile> imageParent = new HashMap<>();
    HashMap<String, DocumentFile> videoParent = new HashMap<>();

    private void backUpImageOrVideo(DocumentFile root, HSFileItem hsFileItem
            , HashMap<String, BackUpUtil.BackUpBucket> buckets, BackUpUtil.BackUpMsg backUpMsg
            , HashMap<String, DocumentFile> bucketDirs) {
        // The first task to see cancel saves the markers through onComplete with an empty result,
        // which skips the callback, and drops the rest of the queue.
        if (isCancel) {
            onComplete("");
            singleThread.shutdownNow();
            return;
        }

        // Progress is reported before the copy, so cur counts the items of this type already
        // handled.
        if (hsFileItem.getType() == Constant.FileType.image) {
            if (callBack != null) callBack.onBackingUp(Constant.FileType.image, imageSuc, imageTotal);
        } else {
            if (callBack != null) callBack.onBackingUp(Constant.FileType.video, videoSuc, videoTotal);
        }
        tempFile = bucketDirs.get(hsFileItem.getBucketId());

        // On a cache miss, the recorded folder is reused if it still exists under root; otherwise
        // a folder named after the bucket is created.
        if (tempFile == null) {
            if (buckets.get(hsFileItem.getBucketId()) == null
                    || root.findFile(buckets.get(hsFileItem.getBucketId()).dir) == null) {
                tempFile = root.createDirectory(hsFileItem.getBucketName());

                if (tempFile == null) {
                    XLog.d(TAG, "create bucket failed : " + hsFileItem.getBucketName());
                    // Returns without moving the marker, but counts the item as done so the run
                    // still completes.
                    if (++totalSuc == fileItems.size() && (contactInfos == null || contactInfos.isEmpty())) {
                        onComplete(COMPLETE);
                    }
                    return;
                }
                // A new bucket is recorded with its id, the item's parent path and the created
                // folder name; the whole map is then serialised as a JSON array to the record
                // file.
                BackUpUtil.BackUpBucket bucket = new BackUpUtil.BackUpBucket();
                bucket.bucketId = hsFileItem.getBucketId();
                bucket.originalPath = getParentPath(hsFileItem.getFilePath());
                bucket.dir = tempFile.getName();
                buckets.put(hsFileItem.getBucketId(), bucket);
                List<BackUpUtil.BackUpBucket> list = new ArrayList<>(buckets.values());
                BackUpUtil.writeFile(BackUpUtil.getRecordFile(hsFileItem.getType(), space, hsFileItem.isTFCard()), gson.toJson(list));
            } else {
                // Recorded folder lookup; a failure here returns without advancing the marker or
                // the counters.
                tempFile = root.findFile(buckets.get(hsFileItem.getBucketId()).dir);
                if (tempFile == null) {
                    XLog.d(TAG, "err find file : " + buckets.get(hsFileItem.getBucketId()).dir);
                    return;
                }
            }
            bucketDirs.put(hsFileItem.getBucketId(), tempFile);
        }

        XLog.d(TAG, "start backup path : " + hsFileItem.getFilePath() + " \n dst Path : " + tempFile.getUri().getPath());
        // Copies the source file into the bucket folder; a null result is only logged and still
        // counts as handled below.
        DocumentFile file = SAFManager.backupFile(new File(hsFileItem.getFilePath()), tempFile);
        if (isCancel) return;

        if (file == null) XLog.d(TAG, "backup failed");
        else
            XLog.d(TAG, "backup suc" + file.getName());

        // The marker is advanced and saved after every item, whether or not the copy returned a
        // file, so an interrupted run resumes after this item.
        backUpMsg.lastFileModifyDate = hsFileItem.getModifyDate();
        backUpMsg.lastFileName = hsFileItem.getFileName();
        backUpMsg.lastBackUpTime = System.currentTimeMillis();
        BackUpUtil.writeFile(BackUpUtil.getBackUpFile(context, hsFileItem.getType(), space, hsFileItem.isTFCard()), gson.toJson(backUpMsg));
        totalSuc++;
        if (hsFileItem.getType() == Constant.FileType.image) imageSuc++;
        else videoSuc++;
        // Only the task that finishes the last item fires COMPLETE, and only when there are no
        // contacts; otherwise the contact task fires it.
        if (totalSuc == fileItems.size() && (contactInfos == null || contactInfos.isEmpty())) {
            onComplete(COMPLETE);
        }
    }

    /**
     * Copies an audio or doc file straight into its category root without bucket folders, and
     * appends a record line for each successful copy.
     */
    private void backUpAudioOrDoc(DocumentFile root, HSFileItem hsFileItem
            , File recordFile, BackUpUtil.BackUpMsg backUpMsg) {
        XLog.d(TAG, "start backup path : " + hsFileItem.getFilePath());

        if (isCancel) {
            onComplete("");
            singleThread.shutdownNow();
            return;
        }

        if (hsFileItem.getType() == Constant.FileType.audio) {
            if (callBack != null)
                callBack.onBackingUp(Constant.FileType.audio, audioSuc, audioTotal);
        } else {
            if (callBack != null)
                callBack.onBackingUp(Constant.FileType.doc, docSuc, docTotal);
        }
        tempFile = SAFManager.backupFile(new File(hsFileItem.getFilePath()), root);

        // A failed copy with the base tree now gone counts as device removal: later tasks see the
        // cancel flag, and this run ends with NO_USB.
        if (null == tempFile && BackUpUtil.getBaseDocumentFile(context, space) == null) {
            isCancel = true;
            onComplete(NO_USB);
            return;
        }
        if (isCancel) return;

        backUpMsg.lastFileModifyDate = hsFileItem.getModifyDate();
        backUpMsg.lastFileName = hsFileItem.getFileName();
        backUpMsg.lastBackUpTime = System.currentTimeMillis();

        XLog.d(TAG, "start backup result : "
                + BackUpUtil.writeFile(BackUpUtil.getBackUpFile(context, hsFileItem.getType(), space, hsFileItem.isTFCard()), gson.toJson(backUpMsg)));

        // Each successful copy appends one JSON bucket (copied name, source path, bucket id) to
        // the record file.
        if (tempFile != null) {
            BackUpUtil.BackUpBucket bucket = new BackUpUtil.BackUpBucket();
            bucket.dir = tempFile.getName();
            bucket.originalPath = hsFileItem.getFilePath();
            bucket.bucketId = hsFileItem.getBucketId();
            BackUpUtil.writeAtEnd(recordFile, gson.toJson(bucket));
        }

        totalSuc++;
        if (hsFileItem.getType() == Constant.FileType.audio) audioSuc++;
        else docSuc++;

        if (totalSuc == fileItems.size() && (contactInfos == null || contactInfos.isEmpty())) {
            onComplete(COMPLETE);
        }
    }

    /**
     * Saves every marker loaded in this run for both trees, then detaches from SAFManager; the
     * callback is skipped for an empty result, which cancel uses. It runs on whichever thread
     * detects the outcome.
     */
    private void onComplete(String result) {
        if (imageBackUpMsg != null)
            BackUpUtil.writeFile(BackUpUtil.getBackUpFile(context, Constant.FileType.image, space, false), gson.toJson(imageBackUpMsg));
        if (sdcardImageBackUpMsg != null)
            BackUpUtil.writeFile(BackUpUtil.getBackUpFile(context, Constant.FileType.image, space, true), gson.toJson(sdcardImageBackUpMsg));

        if (videoBackUpMsg != null)
            BackUpUtil.writeFile(BackUpUtil.getBackUpFile(context, Constant.FileType.video, space, false), gson.toJson(videoBackUpMsg));
        if (sdcardVideoBackUpMsg != null)
            BackUpUtil.writeFile(BackUpUtil.getBackUpFile(context, Constant.FileType.video, space, true), gson.toJson(sdcardVideoBackUpMsg));

        if (audioBackUpMsg != null)
            BackUpUtil.writeFile(BackUpUtil.getBackUpFile(context, Constant.FileType.audio, space, false), gson.toJson(audioBackUpMsg));
        if (sdcardAudioBackUpMsg != null)
            BackUpUtil.writeFile(BackUpUtil.getBackUpFile(context, Constant.FileType.audio, space, true), gson.toJson(sdcardAudioBackUpMsg));

        if (docBackUpMsg != null)
            BackUpUtil.writeFile(BackUpUtil.getBackUpFile(context, Constant.FileType.doc, space, false), gson.toJson(docBackUpMsg));
        if (sdcardDocBackUpMsg != null)
            BackUpUtil.writeFile(BackUpUtil.getBackUpFile(context, Constant.FileType.doc, space, true), gson.toJson(sdcardDocBackUpMsg));
        SAFManager.setCallBack(null);
        XLog.d(TAG, "onComplete : " + result);
        if (callBack != null && !TextUtils.isEmpty(result)) callBack.onComplete(result, backUpSpace);
    }

    /**
     * Returns the text before the last slash: /a/b/c.jpg gives /a/b, and a path without a slash
     * gives an empty string.
     */
    private String getParentPath(String filePath) {
        if (filePath.contains("/"))
            return filePath.substring(0, filePath.lastIndexOf("/"));
        return "";
    }

    /**
     * Bytes copied so far in this run, and the last percent sent, so only changes are reported.
     */
    private long onCompleteSize = 0;
    private int prePercent = -1;

    @Override
    public void onCopySize(int size) {
        onCompleteSize += size;

        // Percent of totalSize copied, capped at 99, so 100 is never sent from here; completion
        // comes through onComplete. For example, 150 of 200 bytes gives 75.
        int percent = (int) ((onCompleteSize * 100) / totalSize);

        if (percent > 99) percent = 99;
        if (percent == prePercent) return;
        else prePercent = percent;

        if (callBack != null) callBack.onPercent(percent);
    }

    /**
     * onBackingUp gives per-type item progress, onPercent gives byte progress from 0 to 99, and
     * onComplete gives one of the result strings together with the tree setting.
     */
    public interface BackUpCallBack {
        void onBackingUp(Constant.FileType fileType, int cur, int total);

        void onComplete(String result, Constant.BackUpSpace space);

        void onPercent(int percent);
    }
}
