package com.ixrevia.hibackup.utils;

import com.ixrevia.hibackup.feedback.bean.FeedbackPictureBean;
import com.socks.library.KLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    private static final String TAG = "ZipUtils";

    /**
     * Zips the files at each bean's path into zipPath, flat, in list order. Missing files are
     * skipped; a repeated file name gets its list index as a prefix.
     *
     * @return false when the zip could not be written
     */
    public static boolean compressFeedbackPictures(String zipPath, List<FeedbackPictureBean> files) {
        File zipFile = new File(zipPath);
        File parent = zipFile.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        Set<String> names = new HashSet<>();
        byte[] buffer = new byte[8192];
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (int i = 0; i < files.size(); i++) {
                File file = new File(files.get(i).getPath());
                if (!file.isFile()) continue;
                String name = file.getName();
                if (!names.add(name)) name = i + "_" + name;
                zos.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(file)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        zos.write(buffer, 0, len);
                    }
                }
                zos.closeEntry();
            }
            return true;
        } catch (IOException e) {
            KLog.e(TAG, "compressFeedbackPictures: " + e.getMessage());
            return false;
        }
    }
}
