/*
 * Generic list LiveData using the same pattern: mutators edit the current list in place and then
 * re-set it, so observers are notified. getValue returns a new empty list when nothing is set.
 * addData ignores null items, and clear swaps in a fresh list instead of emptying the old one.
 */
package com.ixrevia.hibackup.data;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;

public class ListLiveData<T> extends LiveData<List<T>> {
    /**
     * Public, starts at -1, and is neither read nor written by this class.
     */
    public int changedPos = -1;

    public void addDataList(List<T> items) {
        List<T> temp = getValue();
        temp.addAll(items);
        setValue(temp);
    }

    public void addData(T item) {
        if (item == null) return;
        List<T> list = getValue();
        list.add(item);
        setValue(list);
    }

    public void removeData(T item) {
        List<T> list = getValue();
        list.remove(item);
        setValue(list);
    }

    public void clear() {
        // A new list is stored, so any reference to the previous list still holds its old
        // contents.
        setValue(new ArrayList<>());
    }

    public void dataChanged() {
        // Re-sends the same list, so observers refresh after an element changed in place.
        setValue(getValue());
    }

    @Override
    public void postValue(List<T> value) {
        super.postValue(value);
    }

    @Override
    public void setValue(List<T> value) {
        super.setValue(value);
    }

    @Override
    public List<T> getValue() {
        List<T> temp = super.getValue();
        if (temp == null) temp = new ArrayList<>();
        return temp;
    }
}
