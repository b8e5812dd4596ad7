/*
 * Holds the list of selected HSFileItem objects as LiveData. Each mutator edits the current list
 * in place and then calls setValue with that same list, so observers are notified. getValue never
 * returns null. When nothing has been set, it returns a new empty list, and that list is stored
 * only once a mutator passes it to setValue. Per LiveData, the mutators must run on the main
 * thread.
 */
package com.ixrevia.hibackup.data;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;

public class ChooseItemLiveData extends LiveData<ArrayList<HSFileItem>> {

    public void addFileList(ArrayList<HSFileItem> items) {
        ArrayList<HSFileItem> temp = getValue();
        temp.addAll(items);
        setValue(temp);
    }

    public void removeFileList(ArrayList<HSFileItem> items) {
        ArrayList<HSFileItem> temp = getValue();
        temp.removeAll(items);
        setValue(temp);
    }

    public void addFile(HSFileItem item) {
        ArrayList<HSFileItem> list = getValue();
        list.add(item);
        setValue(list);
    }

    public boolean hasFile(HSFileItem item) {
        return getValue().contains(item);
    }

    public boolean hasFileList(List<HSFileItem> list){
        // An empty list yields true, since no item is missing.
        boolean has = true;
            for (HSFileItem item : list){
                if (!getValue().contains(item)){
                    has = false;
                    break;
                }
            }
            return has;
    }

    public void removeFile(HSFileItem item) {
        ArrayList<HSFileItem> list = getValue();
        list.remove(item);
        setValue(list);
    }

    public void fileChanged(){
        // Re-sends the current list unchanged, so observers refresh after an item was modified in
        // place.
        setValue(getValue());
    }

    @Override
    public void postValue(ArrayList<HSFileItem> value) {
        super.postValue(value);
    }

    @Override
    public void setValue(ArrayList<HSFileItem> value) {
        super.setValue(value);
    }

    @Override
    public ArrayList<HSFileItem> getValue() {
        ArrayList<HSFileItem> temp = super.getValue();
        // The fallback is not stored here, so repeated calls return different empty lists until a
        // setValue.
        if (temp == null) temp = new ArrayList<>();
        return temp;
    }
}
