package com.ixrevia.hibackup.saf;

import java.util.ArrayList;

/**
 * A snapshot of one folder listing: the folder, its items, the first visible row with its pixel
 * offset, and the selected row.
 */
public class CacheData<T> {
    public T current;
    public ArrayList<T> fileItems;
    public int position = 0;
    public int offset = 0;
    public int selectItemPosition = -1;
}
