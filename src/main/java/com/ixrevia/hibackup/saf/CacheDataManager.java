/*
 * Keeps four process-wide stacks of CacheData snapshots, two over USBFileItem and two over
 * LocalFileItem, reached through the static getters. Callers push with pushData and read or pop
 * dataStack directly, since it is public. clearData empties one stack and leaves the other three
 * alone.
 */
package com.ixrevia.hibackup.saf;

import com.ixrevia.hibackup.data.LocalFileItem;
import com.ixrevia.hibackup.data.USBFileItem;

import java.util.Stack;

/**
 * Back stack of folder snapshots. Each browsing mode (USB or local, plain or choosing a target
 * path) has its own instance.
 */
public class CacheDataManager<T> {
    private static final CacheDataManager<USBFileItem> usbIns = new CacheDataManager<>();
    private static final CacheDataManager<USBFileItem> usbChoosePathIns = new CacheDataManager<>();
    private static final CacheDataManager<LocalFileItem> localIns = new CacheDataManager<>();
    private static final CacheDataManager<LocalFileItem> localChoosePathIns = new CacheDataManager<>();

    /**
     * Stack extends Vector, so each push, pop and clear is synchronized on the stack.
     */
    public final Stack<CacheData<T>> dataStack = new Stack<>();

    public static CacheDataManager<USBFileItem> getUsbIns() {
        return usbIns;
    }

    public static CacheDataManager<USBFileItem> getUsbChoosePathIns() {
        return usbChoosePathIns;
    }

    public static CacheDataManager<LocalFileItem> getLocalIns() {
        return localIns;
    }

    public static CacheDataManager<LocalFileItem> getLocalChoosePathIns() {
        return localChoosePathIns;
    }

    public void pushData(CacheData<T> data) {
        dataStack.push(data);
    }

    public void clearData() {
        dataStack.clear();
    }
}
