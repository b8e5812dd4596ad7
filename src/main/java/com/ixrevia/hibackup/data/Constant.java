/*
 * Shared constants: integer category codes, intent and bundle keys, cache and log paths, and the
 * file-type, report and storage enums. The two paths are computed once, at class initialization,
 * through ToolUtils.getCacheDirectory.
 */
package com.ixrevia.hibackup.data;

import com.ixrevia.hibackup.utils.ToolUtils;

public class Constant {

    /**
     * Category codes run from 1 to 6, one per category, and are independent of the FileType enum's
     * ordinals.
     */
    public static final int contact = 1;
    public static final int video = 2;
    public static final int music = 3;
    public static final int doc = 4;
    public static final int photo = 5;
    public static final int feedback = 6;
    //拼接上/.HiBackUp
    public static final String CACHE_PATH = ToolUtils.getCacheDirectory("files") + "/.HiBackUp";
    public static final String CONTACT_PATH = "";
    public static final String ERROR_LOG = "FeedBackError.log";
    public static final String LOG_PATH = ToolUtils.getCacheDirectory("files");
    public static final String FROM = "index";
    public static final String PATH = "path";
    public static final String TYPE = "type";

    public static final String HAVE = "have";
    public static final String LOCAL_DATA_CHANGE = "LOCAL_DATA_CHANGE";
    public static final String USB_DATA_CHANGE = "USB_DATA_CHANGE";

    public enum ReportType {
        FEEDBACK, FEEDBACK_ZIP
    }

    public enum FileType {
        unknow,
        contact,
        video,
        audio,
        doc,
        image
    }

    public enum BackUpSpace{
        phone,
        tfCard,
        both
    }
}
