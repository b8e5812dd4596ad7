/*
 * Maps file extensions to icon resource ids and to coarse category strings. One shared instance is
 * built at class load and returned by get(). Its constructor fills the icon map and then, through
 * loadDefaultMineType, the category maps. The is*File checks lowercase their input, but
 * getMineType and the direct icon-map lookup in getBitMap match case exactly. The static
 * getFileIconId works without an instance, using its own switch, which also covers avi, rmvb, wmv,
 * flv, zip and tar, unlike the icon map.
 */
package com.ixrevia.hibackup.data;

import android.content.Context;

import com.ixrevia.hibackup.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class HSTypeResource {

    public static final int TYPE_FOLDER = 1;
    private static final String FILE_TYPE_DOC = "doc";
    private static final String FILE_TYPE_DOCX = "docx";
    private static final String FILE_TYPE_XLS = "xls";
    private static final String FILE_TYPE_PDF = "pdf";
    private static final String FILE_TYPE_PPT = "ppt";
    private static final String FILE_TYPE_TXT = "txt";
    private static final String FILE_TYPE_XLSX = "xlsx";
    private static final String FILE_TYPE_PPTX = "pptx";
    private static final String FILE_TYPE_QSV = "qsv";
    private static final String FILE_TYPE_M4A = "m4a";
    private static final String FILE_TYPE_AAC = "aac";
    private static final String FILE_TYPE_FLAC = "flac";
    private static final String FILE_TYPE_APE = "ape";
    private static final String FILE_TYPE_MKV = "mkv";
    private static final String FILE_TYPE_MP4 = "mp4";
    private static final String FILE_TYPE_AVI = "avi";
    private static final String FILE_TYPE_RMVB = "rmvb";
    private static final String FILE_TYPE_WMV = "wmv";
    private static final String FILE_TYPE_M4V = "m4v";
    private static final String FILE_TYPE_FLV = "flv";
    private static final String FILE_TYPE_TORRENT = "torrent";
    private static final String FILE_TYPE_MOV = "mov";
    private static final String FILE_TYPE_3GP = "3gp";
    private static final String FILE_TYPE_VOB = "vob";
    private static final String FILE_TYPE_JPEG = "jpeg";
    private static final String FILE_TYPE_PNG = "png";
    private static final String FILE_TYPE_BMP = "bmp";
    private static final String FILE_TYPE_ICO = "ico";
    private static final String FILE_TYPE_GIF = "gif";
    private static final String FILE_TYPE_JPG = "jpg";
    private static final String FILE_TYPE_SSA = "ssa";
    private static final String FILE_TYPE_ASS = "ass";
    private static final String FILE_TYPE_SRT = "srt";
    private static final String FILE_TYPE_SUP = "sup";
    private static final String FILE_TYPE_WAV = "wav";
    private static final String FILE_TYPE_ZIP = "zip";
    private static final String FILE_TYPE_TAR = "tar";
    private static final String FILE_TYPE_WMA = "wma";
    private static final String FILE_TYPE_MP3 = "mp3";
    private static final String FILE_TYPE_OGG = "ogg";
    private static final String FILE_TYPE_HEIC = "heic";
    private static final String FILE_TYPE_METALINK = "metalink";
    /**
     * Extension to mipmap icon id for documents, audio, video and torrent-like files, with
     * lowercase keys. It has no image entries, so getBitMap falls through to isImageFile for
     * images.
     */
    private HashMap<String, Integer> fileType = new HashMap<>();
    /**
     * The category maps below use lowercase extensions as keys. Only key presence is tested by the
     * is*File methods, and getMineType also returns the stored values.
     */
    private HashMap<String, String> defaultVideoType = new HashMap<>();
    private HashMap<String, String> defaultAudioType = new HashMap<>();
    private HashMap<String, String> defaultFeedbackPicType = new HashMap<>();
    private HashMap<String, String> defaultImageType = new HashMap<>();
    private HashMap<String, String> defaultDocType = new HashMap<>();
    private HashMap<String, String> defaultBtType = new HashMap<>();
    private HashMap<String, String> defaultZipType = new HashMap<>();
    private Context mContext;
    /**
     * Created eagerly during class initialization, so every map is filled before get() first
     * returns.
     */
    static HSTypeResource resource = new HSTypeResource();

    public static HSTypeResource get() {
        return resource;
    }

    /**
     * Public, so extra instances can be made, and each one rebuilds its own maps.
     */
    public HSTypeResource() {
        fileType.put(FILE_TYPE_DOCX, R.mipmap.wor);
        fileType.put(FILE_TYPE_DOC, R.mipmap.wor);
        fileType.put(FILE_TYPE_XLS, R.mipmap.exc);
        fileType.put(FILE_TYPE_XLSX, R.mipmap.exc);
        fileType.put(FILE_TYPE_PDF, R.mipmap.pdf);
        fileType.put(FILE_TYPE_PPT, R.mipmap.ppt);
        fileType.put(FILE_TYPE_PPTX, R.mipmap.ppt);
        fileType.put(FILE_TYPE_TXT, R.mipmap.tex);

        fileType.put(FILE_TYPE_WAV, R.mipmap.mus);
        fileType.put(FILE_TYPE_WMA, R.mipmap.mus);
        fileType.put(FILE_TYPE_MP3, R.mipmap.mus);
        fileType.put(FILE_TYPE_M4A, R.mipmap.mus);
        fileType.put(FILE_TYPE_FLAC, R.mipmap.mus);
        fileType.put(FILE_TYPE_AAC, R.mipmap.mus);
        fileType.put(FILE_TYPE_OGG, R.mipmap.mus);
        fileType.put(FILE_TYPE_APE, R.mipmap.mus);

        fileType.put(FILE_TYPE_MKV, R.mipmap.vid);
        fileType.put(FILE_TYPE_MP4, R.mipmap.vid);
        fileType.put(FILE_TYPE_MOV, R.mipmap.vid);
        fileType.put(FILE_TYPE_M4V, R.mipmap.vid);
        fileType.put(FILE_TYPE_VOB, R.mipmap.vid);
        fileType.put(FILE_TYPE_3GP, R.mipmap.vid);

        fileType.put(FILE_TYPE_TORRENT, R.mipmap.bt_icon);
        fileType.put(FILE_TYPE_METALINK, R.mipmap.bt_icon);

        // Fills the category maps that getBitMap and getMineType fall back on.
        loadDefaultMineType();
    }

    /**
     * Calling it again only re-puts the same keys, so the maps do not grow.
     */
    public void loadDefaultMineType() {

        // Feedback pictures accept only jpg, png and jpeg, a subset of the image map.
        defaultFeedbackPicType.put(FILE_TYPE_JPG, "image/*");
        defaultFeedbackPicType.put(FILE_TYPE_PNG, "image/*");
        defaultFeedbackPicType.put(FILE_TYPE_JPEG, "image/*");

        defaultImageType.put(FILE_TYPE_JPG, "image/*");
        defaultImageType.put(FILE_TYPE_PNG, "image/*");
        defaultImageType.put(FILE_TYPE_GIF, "image/*");
        defaultImageType.put(FILE_TYPE_JPEG, "image/*");
        defaultImageType.put(FILE_TYPE_ICO, "image/*");
        defaultImageType.put(FILE_TYPE_BMP, "image/*");
        defaultImageType.put(FILE_TYPE_HEIC, "image/*");

        defaultAudioType.put(FILE_TYPE_MP3, "audio/*");
        defaultAudioType.put(FILE_TYPE_WAV, "audio/*");
        defaultAudioType.put(FILE_TYPE_WMA, "audio/*");
        defaultAudioType.put(FILE_TYPE_M4A, "audio/*");
        defaultAudioType.put(FILE_TYPE_FLAC, "audio/*");
        defaultAudioType.put(FILE_TYPE_AAC, "audio/*");
        defaultAudioType.put(FILE_TYPE_OGG, "audio/*");
        defaultAudioType.put(FILE_TYPE_APE, "audio/*");

        defaultVideoType.put(FILE_TYPE_MKV, "video/*");
        defaultVideoType.put(FILE_TYPE_MP4, "video/*");
        defaultVideoType.put(FILE_TYPE_MOV, "video/*");
        defaultVideoType.put(FILE_TYPE_M4V, "video/*");
        defaultVideoType.put(FILE_TYPE_VOB, "video/*");
        defaultVideoType.put(FILE_TYPE_3GP, "video/*");

        defaultDocType.put(FILE_TYPE_PDF, "doc/*");
        defaultDocType.put(FILE_TYPE_TXT, "doc/*");
        defaultDocType.put(FILE_TYPE_PPT, "doc/*");
        defaultDocType.put(FILE_TYPE_PPTX, "doc/*");
        defaultDocType.put(FILE_TYPE_DOC, "doc/*");
        defaultDocType.put(FILE_TYPE_DOCX, "doc/*");
        defaultDocType.put(FILE_TYPE_XLS, "doc/*");
        defaultDocType.put(FILE_TYPE_XLSX, "doc/*");

        defaultBtType.put(FILE_TYPE_TORRENT, "bt/*");
        defaultBtType.put(FILE_TYPE_METALINK, "bt/*");

        defaultZipType.put(FILE_TYPE_ZIP, "zip/*");
        defaultZipType.put(FILE_TYPE_TAR, "tar/*");
    }

    /**
     * A null or empty input gives false, and other input is lowercased first, so "MP3" counts as
     * audio. The six checks below follow the same pattern against their own maps.
     */
    public boolean isAudioFile(String type) {
        if (type != null && type.length() > 0) {
            return defaultAudioType.containsKey(type.toLowerCase());
        }
        return false;
    }

    public boolean isFeedbackPicType(String type) {
        if (type != null && type.length() > 0) {
            return defaultFeedbackPicType.containsKey(type.toLowerCase());
        }
        return false;
    }

    public boolean isVideoFile(String type) {
        if (type != null && type.length() > 0) {
            return defaultVideoType.containsKey(type.toLowerCase());
        }
        return false;
    }

    public boolean isImageFile(String type) {
        if (type != null && type.length() > 0) {
            return defaultImageType.containsKey(type.toLowerCase());
        }
        return false;
    }

    public boolean isDocFile(String type) {
        if (type != null && type.length() > 0) {
            return defaultDocType.containsKey(type.toLowerCase());
        }
        return false;
    }

    public boolean isBtFile(String type) {
        if (type != null && type.length() > 0) {
            return defaultBtType.containsKey(type.toLowerCase());
        }
        return false;
    }

    public boolean isZipFile(String type) {
        if (type != null && type.length() > 0) {
            return defaultZipType.containsKey(type.toLowerCase());
        }
        return false;
    }

    public String getMineType(String type) {
        if (defaultAudioType.containsKey(type)) {
            return defaultAudioType.get(type);
        } else if (defaultVideoType.containsKey(type)) {
            return defaultVideoType.get(type);
        } else if (defaultImageType.containsKey(type)) {
            return defaultImageType.get(type);
        } else {
            return defaultDocType.get(type);
        }
    }

    /**
     * First an exact-case hit in the icon map, then the case-insensitive category checks. For
     * example, "png" misses the map and isImageFile returns true, giving l_pic. "MP3" misses the
     * map and isAudioFile gives mus. "zip" and null both end at unk, since there is no zip check
     * here.
     */
    public int getBitMap(String type) {
        if (fileType.containsKey(type)) {
            return fileType.get(type);
        } else if (isImageFile(type)) {
            return R.mipmap.l_pic;
        } else if (isVideoFile(type)) {
            return R.mipmap.vid;
        } else if (isAudioFile(type)) {
            return R.mipmap.mus;
        } else if (isDocFile(type)) {
            return R.mipmap.wor;
        } else if (isBtFile(type)) {
            return R.mipmap.bt_icon;
        } else {
            return R.mipmap.unk;
        }

    }

    /**
     * The result holds the keys of the image and video maps, with duplicates merged. The order
     * follows HashMap iteration and is unspecified.
     */
    public String[] getPicAndVideoType() {
        String[] samArray = new String[]{};
        HashMap<String, String> tmp = new HashMap<>();
        tmp.putAll(defaultImageType);
        tmp.putAll(defaultVideoType);
        // Keys found in both maps appear once, because they are merged into a single HashMap
        // first.
        ArrayList<String> list = new ArrayList<>(tmp.keySet());
        // A zero-length array argument makes toArray allocate an array of exactly the list's size.
        return list.toArray(samArray);
    }

    /**
     * Key order follows HashMap iteration and is unspecified, as in getVideoType.
     */
    public String[] getAudioType() {
        String[] samArray = new String[]{};
        ArrayList<String> list = new ArrayList<>(defaultAudioType.keySet());
        return list.toArray(samArray);
    }

    public String[] getVideoType() {
        String[] samArray = new String[]{};
        ArrayList<String> list = new ArrayList<>(defaultVideoType.keySet());
        return list.toArray(samArray);
    }

    /**
     * A null argument becomes an empty string, which falls to the default, unk. Matching is
     * case-insensitive, so "Mp4" gives vid. Image extensions are not listed and also give unk,
     * whereas getBitMap returns l_pic for them.
     */
    public static int getFileIconId(String extensionName) {
        int iconId;
        if (extensionName == null) {
            extensionName = "";
        }
        switch (extensionName.toLowerCase()) {
            case FILE_TYPE_DOCX:
            case FILE_TYPE_DOC:
                iconId = R.mipmap.wor;
                break;
            case FILE_TYPE_XLS:
            case FILE_TYPE_XLSX:
                iconId = R.mipmap.exc;
                break;
            case FILE_TYPE_PDF:
                iconId = R.mipmap.pdf;
                break;
            case FILE_TYPE_PPT:
            case FILE_TYPE_PPTX:
                iconId = R.mipmap.ppt;
                break;
            case FILE_TYPE_TXT:
                iconId = R.mipmap.tex;
                break;
            //音频
            case FILE_TYPE_WAV:
            case FILE_TYPE_WMA:
            case FILE_TYPE_MP3:
            case FILE_TYPE_M4A:
            case FILE_TYPE_FLAC:
            case FILE_TYPE_AAC:
            case FILE_TYPE_OGG:
            case FILE_TYPE_APE:
                iconId = R.mipmap.mus;
                break;
            //视频
            case FILE_TYPE_MKV:
            case FILE_TYPE_MP4:
            case FILE_TYPE_MOV:
            case FILE_TYPE_M4V:
            case FILE_TYPE_VOB:
            case FILE_TYPE_AVI:
            case FILE_TYPE_RMVB:
            case FILE_TYPE_WMV:
            case FILE_TYPE_FLV:
                iconId = R.mipmap.vid;
                break;
            case FILE_TYPE_TORRENT:
            case FILE_TYPE_METALINK:
                iconId = R.mipmap.bt_icon;
                break;
            case FILE_TYPE_ZIP:
            case FILE_TYPE_TAR:
                iconId = R.mipmap.zip_icon;
                break;
            default:
                iconId = R.mipmap.unk;
                break;
        }

        return iconId;
    }
}
