/*
 * Maps a file name to an icon resource by its ending, ignoring case. getFileIcon checks the
 * predicates one at a time in a fixed order and returns the icon of the first that matches. A name
 * that matches none of them, and a null name, get the unknown icon. The predicates test only the
 * end of the string and never look for a dot, so "mydoc" counts as a Word file.
 */
package com.ixrevia.hibackup.saf

import com.ixrevia.hibackup.R

object FileIconConverter {

    /**
     * For example, "Report.PDF" fails the doc and excel checks, then passes isPdf, so the pdf icon
     * is returned.
     */
    fun getFileIcon(name:String?): Int {
        return if (isDoc(name)){
            R.mipmap.wor
        } else if (isExcel(name)){
            R.mipmap.exc
        } else if (isPdf(name)){
            R.mipmap.pdf
        } else if (isPpt(name)){
            R.mipmap.ppt
        } else if (isTxt(name)){
            R.mipmap.tex
        } else if (isDoc(name)){
            R.mipmap.wor
        } else if (isMusic(name)){
            R.mipmap.mus
        } else if (isVideo(name)){
            R.mipmap.vid
        } else if (isBt(name)){
            R.mipmap.bt_icon
        } else if (isZip(name)){
            R.mipmap.zip_icon
        } else R.mipmap.unk
    }

    /**
     * A null name returns false. "docx" is checked separately because it does not end with "doc".
     */
    fun isDoc(s: String?) = s?.endsWith("doc", true) == true || s?.endsWith("docx", true) == true


    fun isExcel(s: String?) = s?.endsWith("xls", true) == true || s?.endsWith("xlsx", true) == true


    fun isPdf(s: String?) = s?.endsWith("pdf", true) == true


    fun isPpt(s: String?) = s?.endsWith("ppt", true) == true || s?.endsWith("pptx", true) == true


    fun isTxt(s: String?) = s?.endsWith("txt", true) == true

    /**
     * Only the final suffix counts, so "song.FLAC" matches but "song.mp3.part" does not.
     */
    fun isMusic(s: String?) = s?.endsWith("mp3", true) == true ||
            s?.endsWith("wav", true) == true ||
            s?.endsWith("wma", true) == true ||
            s?.endsWith("m4a", true) == true ||
            s?.endsWith("flac", true) == true ||
            s?.endsWith("ape", true) == true ||
            s?.endsWith("aac", true) == true ||
            s?.endsWith("ogg", true) == true

    fun isImage(s: String?) = s?.endsWith("jpg", true) == true ||
            s?.endsWith("png", true) == true ||
            s?.endsWith("gif", true) == true ||
            s?.endsWith("jpeg", true) == true ||
            s?.endsWith("ico", true) == true ||
            s?.endsWith("bmp", true) == true ||
            s?.endsWith("heic", true) == true

    fun isVideo(s: String?) = s?.endsWith("wmv", true) == true ||
            s?.endsWith("avi", true) == true ||
            s?.endsWith("mkv", true) == true ||
            s?.endsWith("mp4", true) == true ||
            s?.endsWith("mov", true) == true ||
            s?.endsWith("rmvb", true) == true ||
            s?.endsWith("m4v", true) == true ||
            s?.endsWith("flv", true) == true ||
            s?.endsWith("vob", true) == true ||
            s?.endsWith("3gp", true) == true


    fun isBt(s:String?) = s?.endsWith("torrent", true) == true || s?.endsWith("metalink", true) == true


    /**
     * Only the last extension is tested, so "data.tar.gz" does not match and gets the unknown
     * icon.
     */
    fun isZip(s:String?) = s?.endsWith("zip", true) == true || s?.endsWith("tar", true) == true

}
