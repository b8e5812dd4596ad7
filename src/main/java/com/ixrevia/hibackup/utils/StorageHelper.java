/*
 * Reports storage volumes and their sizes, and finds the removable card's root, mostly through
 * reflective calls to hidden StorageManager, StorageVolume, VolumeInfo and DiskInfo methods.
 * getStorageData lists mounted volumes with StatFs sizes from getTotalSize and getAvailableSize,
 * and uses isExistSD, built on getAllPath, to decide whether a removable volume is the card. The
 * card root is kept in two places, the static TFCARD field and the SP key "TFCARD": getStorageData
 * writes both, getTFPath only the field, and isSDorTFCardExist only SP. Most failures inside the
 * try blocks are printed and turned into a zero, false, empty or null result.
 */
package com.ixrevia.hibackup.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.data.StorageBean;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StorageHelper {
    public static final int A_KB = 1024;
    public static final long A_MB = 1024 * 1024;
    /**
     * Binary unit sizes are multiplied in int arithmetic and then widened, which holds because
     * 1024*1024*1024 = 1073741824 stays below the int maximum.
     */
    public static final long A_GB = 1024 * 1024 * 1024;

    /**
     * Computes capacity as block size times block count in long, so large volumes fit; for example
     * 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000 bytes. Any StatFs failure, such
     * as a path that cannot be statted, is printed and yields 0, so 0 also stands for unknown.
     */
    public static long getTotalSize(String path) {
        long total = 0L;
        try {
            StatFs statfs = new StatFs(path);
            long size = statfs.getBlockSizeLong();
            long count = statfs.getBlockCountLong();
            total = size * count;
        } catch (Exception e) {

            e.printStackTrace();
        }

        return total;
    }

    /**
     * Same as getTotalSize but counts only the blocks StatFs reports as available to applications,
     * so it can be lower than the free space; it also returns 0 on failure.
     */
    public static long getAvailableSize(String path) {
        long available = 0L;
        try {
            StatFs statfs = new StatFs(path);
            long size = statfs.getBlockSizeLong();
            long count = statfs.getAvailableBlocksLong();
            available = size * count;
        } catch (Exception e) {

            e.printStackTrace();
        }

        return available;
    }


    /**
     * Walks the VolumeInfo list from getAllPath and asks each volume's DiskInfo whether it is an
     * SD disk, skipping volumes without a disk. Only the four reflective checked exceptions are
     * caught, so an unchecked failure during the walk reaches the caller. Returns false when no
     * volumes are listed or a lookup fails.
     */
    private static boolean isExistSD(Context context) {
        boolean isExistSD = false;
        Iterator volumeIterator;
        Object volume;
        try {
            Class<?> volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");
            Method getDiskMethod = volumeInfoClass.getMethod("getDisk");
            Class<?> diskInfoClass = Class.forName("android.os.storage.DiskInfo");
            Method isSdMethod = diskInfoClass.getMethod("isSd");
            List<Object> volumesList = getAllPath(context);
            volumeIterator = volumesList.iterator();
            while (volumeIterator.hasNext()) {
                volume = volumeIterator.next();
                Object disk = getDiskMethod.invoke(volume);
                if (disk != null) {
                    isExistSD = (Boolean) isSdMethod.invoke(disk);
                    // The break keeps the first true; without it a later non-SD disk would set the
                    // flag back to false.
                    if (isExistSD) {
                        break;
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return isExistSD;
    }

    /**
     * The empty string means no card path has been recorded. getStorageData empties it before its
     * scan; otherwise it is only overwritten with a path, except by direct assignment elsewhere.
     */
    public static String TFCARD = "";

    /**
     * Records the path of an SD-disk volume into TFCARD through the same reflective walk as
     * isExistSD, but with no break, so when several volumes qualify the last one wins. If none
     * qualifies, or a step fails, TFCARD keeps whatever it held before.
     */
    public static void getTFPath(Context context){
        try {
            Class<?> volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");
            Method getDiskMethod = volumeInfoClass.getMethod("getDisk");
            Method getPathMethod = volumeInfoClass.getMethod("getPath");
            Class<?> diskInfoClass = Class.forName("android.os.storage.DiskInfo");
            Method isSdMethod = diskInfoClass.getMethod("isSd");
            List<Object> volumesList = getAllPath(context);
            Iterator volumeIterator = volumesList.iterator();

            // The outer loop runs once: the inner loop drains the iterator and the return follows.
            while(true) {
                Object volume;
                while(volumeIterator.hasNext()) {
                    volume = volumeIterator.next();
                    Object disk = getDiskMethod.invoke(volume);
                    if (disk != null) {
                        boolean isExistSD = (Boolean)isSdMethod.invoke(disk);
                        if (isExistSD) {
                            File file = (File) getPathMethod.invoke(volume);
                            TFCARD = file.getAbsolutePath();
                        }
                    }
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list for a null context, a missing service or a failing reflective
     * getVolumes call.
     */
    private static List<Object> getAllPath(Context context) {
        try {
            if (context == null) {
                return new ArrayList();
            } else {
                StorageManager manager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
                if (manager == null) {
                    return  new ArrayList<>();
                } else {
                    // getVolumes is hidden; its elements are VolumeInfo objects, which is why
                    // isExistSD and getTFPath can invoke getDisk and getPath on them.
                    Method getVolumes = StorageManager.class.getMethod("getVolumes");
                    return (List<Object>) getVolumes.invoke(manager);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns the raw array from the hidden getVolumePaths, or null when the reflective call
     * fails, so callers must check for null rather than for an empty array. The context is
     * dereferenced before the try, so a null context throws.
     */
    public static String[] getExtSDCardPath(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            getVolumePaths.setAccessible(true);
            return (String[]) getVolumePaths.invoke(sm);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Build.VERSION_CODES.R is API level 30, Android 11, where StorageVolume offers getDirectory.
     */
    public static boolean isAndroidSdk11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Builds one StorageBean per mounted volume from the hidden getVolumeList, with sizes,
     * removable flag and path, and marks the card volume as "out_sd". The volume list comes from
     * the application's StorageManager; the context is only null-checked and passed to isExistSD.
     * Any exception yields an empty list.
     */
    public static ArrayList<StorageBean> getStorageData(Context context){
        StorageManager storageManager = (StorageManager) HSApplication.getInstance().getSystemService(Context.STORAGE_SERVICE);
        try {
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Class<?> StorageVolume = Class.forName("android.os.storage.StorageVolume");
            Method getDirectoryMethod = null;
            Method getPathMethod = null;
            // Exactly one accessor is set; the loop tests getDirectoryMethod for null to choose
            // between a File from getDirectory and a String from getPath.
            if(isAndroidSdk11()) {
                getDirectoryMethod = StorageVolume.getMethod("getDirectory");
            }else{
                getPathMethod = StorageVolume.getMethod("getPath");
            }
            Method isRemovableMethod = StorageVolume.getMethod("isRemovable");
            Method getStateMethod = null;
            // getState is looked up in its own try so that its absence only falls back to
            // Environment.getStorageState instead of aborting the scan.
            try {
                getStateMethod = StorageVolume.getMethod("getState");
            }catch (NoSuchMethodException e){
                e.printStackTrace();
            }
            Object result = getVolumeList.invoke(storageManager);
            int length = Array.getLength(result);
            if(context == null){
                return new ArrayList<>();
            }
            // isExistSD runs before the reset below and gives one answer for the whole device:
            // when it is true, every mounted removable volume counts as the card, and the last
            // one's path stays in TFCARD.
            boolean isExistSD = isExistSD(context);
            ArrayList<StorageBean> storageBeans = new ArrayList<>();
            TFCARD = "";
            for(int i = 0;i<length;i++) {
                Object storageVolume = Array.get(result, i);
                File file = null;
                if(getDirectoryMethod == null){
                    String path = (String) getPathMethod.invoke(storageVolume);
                    file = new File(path);
                }else {
                    file = (File) getDirectoryMethod.invoke(storageVolume);
                }
                boolean isRemovable = (boolean) isRemovableMethod.invoke(storageVolume);
                String state = "";
                if(getStateMethod != null){
                    state = (String) getStateMethod.invoke(storageVolume);
                }else {
                    state = Environment.getStorageState(file);
                }
                    long totalSize = 0;
                    long availableSize = 0;
                    // Unmounted volumes keep sizes of 0 and are not added below, so StatFs is
                    // never run on them.
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        totalSize = getTotalSize(file.getAbsolutePath());
                        availableSize = getAvailableSize(file.getAbsolutePath());
                    }
                    String storageType = "";
                    // Only a mounted removable volume updates TFCARD and SP; an unmounted one may
                    // have no directory.
                    if(isExistSD && isRemovable && Environment.MEDIA_MOUNTED.equals(state)){
                        storageType = "out_sd";
                        TFCARD = file.getAbsolutePath();
                        SP.set("TFCARD",file);
                    }
                    // Only mounted volumes reach the result; for example, mounted non-removable
                    // internal storage gives a bean with type "", while a mounted card meeting the
                    // condition above gives "out_sd".
                    if(Environment.MEDIA_MOUNTED.equals(state)){
                        StorageBean bean = new StorageBean();
                        bean.setStorageType(storageType);
                        bean.setAvailableSize(availableSize);
                        bean.setTotalSize(totalSize);
                        bean.setMounted(state);
                        bean.setPath(file.getAbsolutePath());
                        bean.setRemovable(isRemovable);
                        storageBeans.add(bean);
                    }
            }
            // TFCARD is reset before the scan, so SP is cleared when no mounted card was found.
            if("".equals(TFCARD)){
                SP.set("TFCARD","");
            }
            // The list keeps getVolumeList order and is empty when nothing is mounted.
            return storageBeans;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Reads each volume root through getDirectory from API 30 and getPathFile below it, skipping a
     * volume without one (unmounted). Each removable volume sets the result and stores its root in SP.
     */
    public static boolean isSDorTFCardExist(Context context){
        // The context is used before the try, so it must be non-null. Unlike getStorageData, this
        // checks neither mount state beyond a non-null root nor isExistSD, and it leaves the
        // TFCARD field untouched; with several removable volumes, the last one's root ends up in
        // SP.
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        boolean isExitSD = false;
        try {
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Class<?> StorageVolume = Class.forName("android.os.storage.StorageVolume");
            Method getDirectoryMethod = StorageVolume.getMethod(isAndroidSdk11() ? "getDirectory" : "getPathFile");
            Method isRemovableMethod = StorageVolume.getMethod("isRemovable");
            Object result = getVolumeList.invoke(storageManager);
            int length = Array.getLength(result);
            isExitSD = false;
            for(int i = 0;i<length;i++) {
                Object storageVolume = Array.get(result, i);
                File file = (File) getDirectoryMethod.invoke(storageVolume);
                if (file == null) {
                    continue;
                }
                boolean isRemovable = (boolean) isRemovableMethod.invoke(storageVolume);
                String absolutePath = file.getAbsolutePath();
                // A root whose absolute path contains "usb" anywhere ends the scan at once and
                // returns the result so far: a removable volume seen earlier still yields true,
                // while later volumes are never checked.
                if(absolutePath.contains("usb")){
                    return isExitSD;
                }
                if(isRemovable) {
                    isExitSD = true;
                    SP.set("TFCARD",file);
                }
            }
            return isExitSD;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached only after an exception; it returns whatever was set before the failure, so a
        // removable volume found earlier still gives true.
        return isExitSD;
    }
}
