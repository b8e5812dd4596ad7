/*
 * Backs up phone contacts as vCard files to USB drives reached through the Storage Access
 * Framework, restores them, and drives the backup dialogs. Contact reads take each named contact
 * from the contacts provider with its phones and emails; backupContacts writes them as vCards, and
 * restoreContacts parses a file back into ContactInfo objects that mergeContact inserts through
 * addContacts. Backup folders on each drive in SAFHelper.usbList are found or created under a
 * "HiBackup" root marked by a hidden ".config" file. Per-type JSON records of past backups and
 * buckets live under local external storage and are read and written as plain files. startBackUp
 * chooses phone, SD card or both, then a drive, and realStartBackUp passes the choice to
 * BackUpManager and shows its progress in a bottom dialog.
 */
package com.ixrevia.hibackup.backup;

import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;
import a_vcard.android.syncml.pim.vcard.VCardException;
import a_vcard.android.syncml.pim.vcard.VCardParser;
import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.DocumentsContract.Document;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.UI.MainActivity;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.contact.ContactRecoverActivity;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.data.ContactInfo;
import com.ixrevia.hibackup.data.USBFileItem;
import com.ixrevia.hibackup.logger.XLog;
import com.ixrevia.hibackup.saf.SAFHelper;
import com.ixrevia.hibackup.saf.UsbFileFragment;
import com.ixrevia.hibackup.utils.DialogUtil;
import com.ixrevia.hibackup.utils.DocumentsUtils;
import com.ixrevia.hibackup.utils.FileUtil;
import com.ixrevia.hibackup.utils.StorageHelper;
import com.ixrevia.hibackup.utils.ToastUtil;
import com.ixrevia.hibackup.utils.ToolUtils;
import com.ixrevia.hibackup.utils.UUIDUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BackUpUtil {
    public static final String TAG = "BackUpUtil";
    public static final String backUpFileName = ".backup";
    /**
     * Posted on the EventBus as a plain string when a backup run reports BackUpManager.COMPLETE.
     */
    public static final String backUpSuc = "BACK_UP_SUC";
    public static final String bucketFileName = ".backupBucket";
    /**
     * Posted on the EventBus, directly or after a delay, once a target folder has been set on
     * UsbFileFragment.
     */
    public static final String switchTAB = "switchTAB";

    /**
     * Queries the aggregated contacts table with no selection and no sort order, so every visible
     * contact comes back; a null projection returns all columns. The result can be null, which
     * getContactInfo checks before use.
     */
    public static Cursor queryContact(Context context, String[] projection){
        return context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                projection, null, null, null);
    }

    /**
     * Builds one ContactInfo per contact that has a display name. Phones are queried only when
     * HAS_PHONE_NUMBER is above zero, while emails are queried for every contact, so each contact
     * costs one or two extra queries. A null or empty cursor gives an empty list.
     */
    public static List<ContactInfo> getContactInfo(Context context){
        List<ContactInfo> infoList = new ArrayList<>();
        Cursor contactsCursor = queryContact(context,null);
        if (contactsCursor != null && contactsCursor.moveToFirst()){
            do {
                // The id is spliced into the selection strings of the phone and email queries
                // below rather than passed as a selection argument.
                String contactId  = contactsCursor.getString(contactsCursor.getColumnIndex( ContactsContract.Contacts._ID));

                String name   = contactsCursor
                        .getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));


                // Inside a do-while, continue jumps to the moveToNext condition, so a nameless
                // contact is skipped and the loop goes on instead of ending.
                if (TextUtils.isEmpty(name)){
                    continue;
                }

                ContactInfo info = new ContactInfo(name);

                int phoneNum = contactsCursor.
                        getInt(contactsCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // HAS_PHONE_NUMBER is 0 when the contact has no number, and then no phone query is
                // made at all.
                if (phoneNum>0) {
                    // 获得联系人的电话号码的cursor;
                    Cursor phonesCusor = context.getContentResolver()
                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
                                    null,
                                    null);
                    // With no phone rows, setPhoneList is never called and the contact keeps
                    // whatever list ContactInfo starts with.
                    if (phonesCusor.moveToFirst()) {
                        List<ContactInfo.PhoneInfo> phoneList = new ArrayList<>();
                        do {
                            // 遍历所有的电话号码
                            final String number = phonesCusor
                                    .getString(phonesCusor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            final int type = phonesCusor.getInt(phonesCusor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            ContactInfo.PhoneInfo phoneInfo = new ContactInfo.PhoneInfo();
                            phoneInfo.type = type;
                            phoneInfo.number = number;
                            phoneList.add(phoneInfo);

                        } while (phonesCusor.moveToNext());
                        info.setPhoneList(phoneList);
                    }
                    phonesCusor.close();
                }
                // Emails are fetched for every named contact, whether or not it has a phone
                // number.
                Cursor emailCusor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contactId,
                        null,
                        null);
                if (emailCusor.moveToFirst()) {
                    List<ContactInfo.EmailInfo> emailList = new ArrayList<>();
                    do {
                        // 遍历所有的Email
                        String email = emailCusor.getString(emailCusor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        int type = emailCusor.getInt(emailCusor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        ContactInfo.EmailInfo emailInfo = new ContactInfo.EmailInfo();
                        emailInfo.type = type;
                        emailInfo.email = email;
                        emailList.add(emailInfo);

                    }while (emailCusor.moveToNext());
                    info.setEmail(emailList);
                }
                emailCusor.close();
                // The contact is added even when it has no phones and no emails, so a name alone
                // is enough to be backed up.
                infoList.add(info);

            }while (contactsCursor.moveToNext());
        }

        if (contactsCursor != null){
            contactsCursor.close();
        }

        return infoList;
    }

    /**
     * Same name filter as getContactInfo, but no phone or email queries are made, so it only
     * yields names; a contact whose name is empty is skipped by jumping to moveToNext.
     */
    public static List<ContactInfo> getContactInfoOnlyName(Context context){
        List<ContactInfo> infoList = new ArrayList<>();
        Cursor contactsCursor = queryContact(context,null);
        if (contactsCursor.moveToFirst()) {
            do {
                String name = contactsCursor
                        .getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                if (TextUtils.isEmpty(name)){
                    continue;
                }
                ContactInfo info = new ContactInfo(name);
                infoList.add(info);

            } while (contactsCursor.moveToNext());
        }
        contactsCursor.close();
        return infoList;
    }

    /**
     * Both deletes pass a null selection, so they target every raw contact row and every data row
     * the provider lets this app delete, not one contact. Raw contacts are removed first, then the
     * data table.
     */
    public static void deleteContact(Context context){
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        contentResolver.delete(ContactsContract.Data.CONTENT_URI, null, null);
    }

    /**
     * Passed as the MIME type argument of DocumentFile.createFile in backupContacts.
     */
    public static final String CONTACT_PATH = "";

    /**
     * Writes one vCard per contact, each followed by a newline, to a new file in mDirectory.
     * Returns false without writing if the directory is null or missing. Any exception is printed
     * and returns false. A failure midway leaves a file holding the contacts written so far.
     */
    public static boolean backupContacts(Context context, List<ContactInfo> contactsInfo, DocumentFile mDirectory){
        if (mDirectory == null || !mDirectory.exists()){
            return false;
        }
        try {
            // The count in the file name is the full list size, taken before nameless entries are
            // skipped; with 10 contacts of which 1 has no name, the name says (10) while 9 vCards
            // are written.
            DocumentFile mFile = mDirectory.createFile(CONTACT_PATH, getContactFileName(contactsInfo.size()));
            OutputStream outputStream = context.getContentResolver().openOutputStream(mFile.getUri());
            // UTF-8 here matches the charset restoreContacts reads with, so names outside ASCII
            // survive the round trip.
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            final VCardComposer composer = new VCardComposer();
            for (ContactInfo info : contactsInfo) {
                final ContactStruct struct = new ContactStruct();
                struct.name = info.getName();
                if (TextUtils.isEmpty(struct.name)){
                    continue;
                }
                // The phone and email lists are iterated directly, so a null list throws; the
                // catch below turns that into a false return.
                for (ContactInfo.PhoneInfo phoneInfo : info.getPhoneList()) {
                    struct.addPhone(phoneInfo.type, phoneInfo.number, null, true);
                }
                for (ContactInfo.EmailInfo emailInfo : info.getEmail()) {
                    // kind 1: e-mail
                    struct.addContactmethod(
                            1,
                            emailInfo.type, emailInfo.email, null, true);
                }
                // version 2: vCard 3.0
                final String vcardString = composer.createVCard(
                        struct,
                        2);
                writer.write(vcardString);
                writer.write("\n");
                writer.flush();
            }
            writer.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Reads the whole file into one string, parses it into VNodes and turns each node into a
     * ContactInfo holding phones and email addresses only. A parse that returns false throws
     * VCardException; stream and parser exceptions go to the caller.
     */
    public static List<ContactInfo> restoreContacts(Context context,  DocumentFile file) throws Exception {
       List<ContactInfo> infoList = new ArrayList<>();
        VCardParser parser = new VCardParser();
        VDataBuilder builder = new VDataBuilder();

        InputStream is = context.getContentResolver().openInputStream(file.getUri());
        InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
        BufferedReader bufferedReader = new BufferedReader(reader);

        String line;
        String vcardStr = "";
        // readLine strips line endings, so each line is re-joined with "\n"; a file written with
        // CRLF endings is parsed with LF endings only.
        while ((line = bufferedReader.readLine()) != null) {
            vcardStr += line + "\n";
        }
        bufferedReader.close();
        if (!parser.parse(vcardStr, "UTF-8", builder)){
            throw new VCardException("Could not parse vCard file: " + file);
        }
        // The builder holds one VNode per vCard in the file, in file order.
        for (VNode vNode : builder.vNodeList) {
            // contact type 1: phone
            final ContactStruct contact = ContactStruct
                    .constructContactFromVNode(vNode, 1);


            List<ContactStruct.PhoneData> phoneList = contact.phoneList;
            List<ContactInfo.PhoneInfo> phoneDatas = new ArrayList<>();
            // When the vCard carries no phones the struct's list is null, so an empty list is kept
            // instead; every ContactInfo built here gets non-null phone and email lists, which
            // addContacts and mergeContact iterate without checks.
            if (phoneList != null) {
                for (ContactStruct.PhoneData phoneData : phoneList) {
                    ContactInfo.PhoneInfo phoneInfo = new ContactInfo.PhoneInfo();
                    phoneInfo.number = phoneData.data;
                    phoneInfo.type = phoneData.type;
                    phoneDatas.add(phoneInfo);
                }
            }

            List<ContactStruct.ContactMethod> contactList = contact.contactmethodList;
            List<ContactInfo.EmailInfo> emailInfoList = new ArrayList<>();
            if (contactList != null) {
                for (ContactStruct.ContactMethod method : contactList) {
                    // kind 1: e-mail
                    if (1 == method.kind) {
                        ContactInfo.EmailInfo emailInfo = new ContactInfo.EmailInfo();
                        emailInfo.email = method.data;
                        emailInfo.type = method.type;
                        emailInfoList.add(emailInfo);
                    }
                }
            }
            ContactInfo info = new ContactInfo(contact.name);
            info.setPhoneList(phoneDatas).setEmail(emailInfoList);
            infoList.add(info);
        }
        return infoList;



    }

    /**
     * Inserts an empty raw contact to get its id, then one data row for the name, one per phone
     * and one per email, each tied to that id. The name is stored only as GIVEN_NAME. The inserts
     * are not batched, so a failure partway leaves a contact with only some of its rows.
     */
    public static void addContacts(Context context, ContactInfo info) {
        ContentValues values = new ContentValues();
        ContentResolver resolver = context.getContentResolver();
        //首先向RawContacts.CONTENT_URI执行一个空值插入，目的是获取系统返回的rawContactId
        Uri rawContactUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
        // A null URI from the insert above makes parseId throw before any data row is written.
        long rawContactId = ContentUris.parseId(rawContactUri);
        //往data表入姓名数据
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);//内容类型
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, info.getName());//联系人名字
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        for (ContactInfo.PhoneInfo phoneInfo : info.getPhoneList()) {
            values.clear();
            values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneInfo.number);
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneInfo.type);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }

        for (ContactInfo.EmailInfo emailInfo : info.getEmail()) {
            values.clear();
            values.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Email.DATA, emailInfo.email);
            values.put(ContactsContract.CommonDataKinds.Email.TYPE, emailInfo.type);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    /**
     * Restores the file and adds contacts one by one. A contact with no phone is added only when
     * no data row already has the same given name; a contact with phones is always added, so
     * merging the same file twice duplicates those. The callback fires only for added contacts
     * with a 1-based position, so with 3 contacts where the second is skipped it reports 1/3 then
     * 3/3.
     */
    public static void  mergeContact(DocumentFile file, IMergeCallBack callBack) throws Exception{
        List<ContactInfo> infoList = restoreContacts(HSApplication.getContext(), file);
        for (int i = 0; i <infoList.size(); i++) {
            if (infoList.get(i).getPhoneList().size() ==0){
                if (!queryName(HSApplication.getContext(),infoList.get(i).getName())){
                    addContacts(HSApplication.getContext(),infoList.get(i));
                        if (callBack!= null) {
                            callBack.onMerge(i + 1, infoList.size());
                        }
                }
            }else {
                addContacts(HSApplication.getContext(),infoList.get(i));
                if (callBack!= null){
                    callBack.onMerge(i+1,infoList.size());
                }
            }
        }
    }

    /**
     * position is the 1-based index of the contact just added in the parsed list and max is the
     * number of contacts parsed from the file.
     */
    public interface IMergeCallBack{
        void onMerge(int position, int max);
    }

    /**
     * Returns true when any data row has a GIVEN_NAME equal to name; the query is not limited to
     * name rows by MIME type. A null cursor counts as not found.
     */
    public static boolean queryName(Context context, String name) {
        ContentResolver resolver = context.getContentResolver();
        String columns[] = new String[] {ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME };
        Uri uri = ContactsContract.Data.CONTENT_URI;
        // String.valueOf turns a null name into the text "null", so a null name matches a contact
        // literally called "null".
        Cursor cursor = resolver.query(uri, columns, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + " = ?", new String[] {String.valueOf(name)}, null);
        if (cursor == null) {
            return false;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    public static final String ROOT_NAME = "HiBackup";
    /**
     * Builds "contact_(" + count + ")_" + the current local time as yyyy-MM-dd-HH-mm-ss +
     * ".sevcf". The time only goes down to the second, so two backups of the same count within one
     * second get the same name.
     */
    public static String getContactFileName(int count){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date();
        return "contact_(" + count + ")_" + format.format(date) + ".sevcf";

    }

    /**
     * Device model followed by the first five characters of UUIDUtil's id in parentheses, e.g.
     * model "X" with id "abcdef12" gives "X(abcde)". An id shorter than five characters makes
     * substring throw.
     */
    public static String getPhoneBackUpBaseRoot(){
        return getSystemModel() + "(" + UUIDUtil.getMyUUID(HSApplication.getContext()).substring(0,5) + ")";
    }

    /**
     * "SDCard(" plus the name FileUtil derives from the StorageHelper.TFCARD path, plus ")".
     */
    public static String getTFCardBackUpBaseRoot(){
        return "SDCard(" + FileUtil.getFileName(StorageHelper.TFCARD) + ")";
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }


    /**
     * Returns the HiBackup folder on drive position, found by name or by its hidden marker, and
     * creates it with a marker when neither exists. Null when no drives are known or the drive has
     * no root. A non-empty list with an out-of-range position throws from get.
     */
    public static DocumentFile getBaseDocumentFile(Context context, int position) {
        if (SAFHelper.usbList.size() == 0){
            return null;
        }
        if (SAFHelper.usbList.get(position).rootUri == null){
            return null;
        }
        DocumentFile dir = findFileDueToHideFile(SAFHelper.usbList.get(position).rootUri, ROOT_NAME);
        if (dir != null){
            return dir;
        }

        return createDocumentAndHideFile(SAFHelper.usbList.get(position).rootUri, ROOT_NAME);
    }

    /**
     * Looks only at direct children, in listing order, and returns the first that either has
     * exactly fileName or is a directory holding a ".config" + fileName marker, so a folder
     * renamed on the drive is still found by its marker. Null parent or no match gives null, which
     * lets callers chain lookups without checks.
     */
    public static DocumentFile findFileDueToHideFile(DocumentFile file, String fileName){
        if (file == null){
            return null;
        }
        DocumentFile[] list = file.listFiles();
        for (DocumentFile childDocument : list) {
            if (fileName.equals(childDocument.getName())){
                return childDocument;
            }
            if (childDocument.isDirectory()) {
                // The marker lookup runs findFile on every child directory that does not match by
                // name, so a wide folder costs one listing per subdirectory.
                if (childDocument.findFile(".config" + fileName)!=null){
                    return childDocument;
                }
            }
        }
        return null;
    }

    /**
     * Creates the directory and then the ".config" + name marker inside it, the marker
     * findFileDueToHideFile looks for. Whether the marker was created is not checked; a failed
     * createDirectory returns null.
     */
    public static DocumentFile createDocumentAndHideFile(DocumentFile file, String name){
        DocumentFile targetDir = file.createDirectory(name);
        if (targetDir != null) {
            targetDir.createFile("", ".config" + name);
        }
        return targetDir;
    }

    /**
     * Maps a file type to the name of its subfolder inside the device backup folder; any type not
     * listed gives an empty string, which path building then uses as a folder name.
     */
    public static String getPhoneBackUpFileRootPath(Constant.FileType type){
        switch (type) {
                case image:
                    return "Image";
                case video:
                    return "Video";
                case contact:
                    return "Contact";
                case doc:
                    return "Doc";
                case audio:
                    return "Audio";
                default:
                    break;
            }
        return "";

    }


    /**
     * Stored as JSON by Gson in a .backup.txt record; the zero and empty defaults stand for no
     * recorded backup.
     */
    public static class BackUpMsg implements Serializable { //备份信息
        public long lastBackUpTime = 0;        //上次备份时间
        public long lastFileModifyDate = 0;    //上次备份文件修改时间
        public String lastFileName = "";       //上次备份文件名
    }

    /**
     * Scans every known drive for HiBackup/<device root>/Contact and returns the newest
     * lastModified of any file in it, or 0 when none is found. getBaseDocumentFile creates
     * HiBackup on a drive that lacks it, so this scan can create folders.
     */
    public static long getLastBackUpContactTime(Context context){
        long lastTime = 0;
        for (int i = 0; i < SAFHelper.usbList.size(); i++) {
            DocumentFile mRoot = BackUpUtil.getBaseDocumentFile(context, i);
            if (mRoot == null){
                continue;
            }
            DocumentFile tempDirectory = mRoot.findFile(BackUpUtil.getPhoneBackUpBaseRoot());
            if (tempDirectory != null && tempDirectory.exists()) {

                DocumentFile contactDirectory = tempDirectory.findFile(BackUpUtil.getPhoneBackUpFileRootPath(Constant.FileType.contact));
                if (contactDirectory != null && contactDirectory.exists()){
                    DocumentFile[] temp = contactDirectory.listFiles();
                    // Files are compared by lastModified only, so any file in the Contact folder
                    // counts, not just .sevcf backups.
                    if (temp.length > 0){
                        for (DocumentFile documentFile : temp) {
                            if (documentFile.lastModified() > lastTime){
                                lastTime = documentFile.lastModified();
                            }
                        }

                    }
                }

            }
        }
        return lastTime;
    }


    /**
     * Reads the record for one drive, side and type. getBackUpFile creates an empty record when
     * missing, and Gson parses an empty string to null, which yields a default message. Malformed
     * JSON throws from fromJson to the caller.
     */
    public static BackUpMsg getLastBackUpTime(Context context, Constant.FileType type, int position, boolean isTFCard){
        BackUpMsg msg = new BackUpMsg();
        File file = getBackUpFile(context, type, position, isTFCard);
        if (file != null && file.exists()){
            String json = readFile(context, file);

            Gson gson = new Gson();
            BackUpMsg temp = gson.fromJson(json, BackUpMsg.class);
            if (temp == null){
                return new BackUpMsg();
            }
            msg = temp;
            return msg;

        }
        return msg;
    }

    /**
     * Looks at the phone-side record of each drive and keeps the one with the greatest
     * lastBackUpTime; with drive 0 at 100 and drive 1 at 250, drive 1's record is returned. Any
     * exception stops the scan and returns the best record found so far.
     */
    public static BackUpMsg getLastBackUpTime(Context context, Constant.FileType type){
        BackUpMsg msg = new BackUpMsg();
        try {
        for (int i = 0; i < SAFHelper.usbList.size(); i++) {
            File file = getBackUpFile(context, type, i, false);
            if (file != null && file.exists()){
                String json = readFile(context, file);

                Gson gson = new Gson();
                BackUpMsg temp = gson.fromJson(json, BackUpMsg.class);
                if (temp == null){
                    continue;
                }
                if (temp.lastBackUpTime > msg.lastBackUpTime){
                    msg = temp;
                }

            }
        }

        } catch (Exception e){
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * The long is boxed and DateFormat.format accepts a Number as epoch milliseconds, formatted in
     * the default time zone down to the minute.
     */
    public static String timeFormat(long time){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(time);
    }

    /**
     * Builds <external storage>/.hibackup/.backup/[SDCard(name)]<drive name>/<Type>/.backup.txt,
     * e.g. drive "USB1" and image on the phone side give
     * .../.hibackup/.backup/USB1/Image/.backup.txt. The SD card prefix and drive name are joined
     * with no separator. A missing file is created with its folders and returned even if creation
     * failed, so callers check exists.
     */
    public static File getBackUpFile(Context context, Constant.FileType type, int position, boolean isTFCard){
        if (SAFHelper.usbList.size() > position &&
                !SAFHelper.usbList.isEmpty()) {
            String infoPath =  Environment.getExternalStorageDirectory().getAbsolutePath();

            if ( android.text.TextUtils.isEmpty(infoPath)){
                return null;
            }
            String backupInfoRoot = isTFCard ? infoPath + "/.hibackup/.backup/" + getTFCardBackUpBaseRoot() + SAFHelper.usbList.get(position).name + "/"+
                    BackUpUtil.getPhoneBackUpFileRootPath(type) + "/.backup.txt" :
                    infoPath + "/.hibackup/.backup/" + SAFHelper.usbList.get(position).name + "/"+ BackUpUtil.getPhoneBackUpFileRootPath(type)
                            + "/.backup.txt";
            File file = new File(backupInfoRoot);
            if (!file.exists()) {
                try {
                    DocumentsUtils.mkdirs(HSApplication.mContext, file.getParentFile());
                    DocumentsUtils.createNewFile(HSApplication.mContext, file);

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            return file;

        }
        return null;
    }


    /**
     * Loads the bucket records of one drive, side and type into a map keyed by bucketId; later
     * records with the same id replace earlier ones. A file that did not exist is created and an
     * empty map returned at once. position must be a valid index into SAFHelper.usbList.
     */
    public static HashMap<String, BackUpBucket> getBackupBuckets(Context context, Constant.FileType type, int position, boolean isTFCard){
        HashMap<String, BackUpBucket> maps = new HashMap<>();

        String infoPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        if ( android.text.TextUtils.isEmpty(infoPath)){
            return maps;
        }

        String backupInfoRoot = isTFCard ? infoPath + "/.hibackup/.backup/" + getTFCardBackUpBaseRoot() + SAFHelper.usbList.get(position).name + "/"+
                BackUpUtil.getPhoneBackUpFileRootPath(type) + "/.backupBucket.txt" :
                infoPath + "/.hibackup/.backup/" + SAFHelper.usbList.get(position).name + "/"+ BackUpUtil.getPhoneBackUpFileRootPath(type)
                        + "/.backupBucket.txt";

        File file = new File(backupInfoRoot);
        if (!file.exists()) {
            try {
                DocumentsUtils.mkdirs(HSApplication.mContext, file.getParentFile());
                DocumentsUtils.createNewFile(HSApplication.mContext, file);
                // If creating the file throws, this return is skipped and reading the missing file
                // yields an empty string, which also ends with an empty map.
                return maps;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String json = readFile(context, file);

        Gson gson = new Gson();
        try {
            // The TypeToken carries the element type that erasure would drop; Gson fills a List
            // with an ArrayList, so the assignment works, and a parse failure is caught below.
            ArrayList<BackUpBucket> temp = gson.fromJson(json, new TypeToken<List<BackUpBucket>>(){}.getType());  //Type反序列化特殊处理
            if (temp != null){
                for (BackUpBucket bucket : temp) {
                    maps.put(bucket.bucketId, bucket);
                }
            }
        } catch (Exception e){
            e.printStackTrace();

        }

        return maps;
    }

    /**
     * Stored as a JSON list in .backupBucket.txt; bucketId is the key getBackupBuckets maps each
     * record by.
     */
    public static class BackUpBucket implements Serializable{
        public String originalPath;//原始目录, 图片&视频存"路径" 其他存"名字"
        public String dir;  //该BUCKET对应文件夹名(备份后)
        public String bucketId;  //旧机上(多媒体表)唯一bucketId
    }
    /**
     * Returns the same .backupBucket.txt path getBackupBuckets reads, creating the file and
     * folders when missing; the file is returned even when creation failed. Null only when the
     * external storage path is empty.
     */
    public static File getRecordFile(Constant.FileType type, int position, boolean isTFCard){

        String infoPath =  Environment.getExternalStorageDirectory().getAbsolutePath();

        if ( android.text.TextUtils.isEmpty(infoPath)){
            return null;
        }
        String backupInfoRoot = isTFCard ? infoPath + "/.hibackup/.backup/" + getTFCardBackUpBaseRoot() + SAFHelper.usbList.get(position).name + "/"+
                BackUpUtil.getPhoneBackUpFileRootPath(type) + "/.backupBucket.txt" :
                infoPath + "/.hibackup/.backup/" + SAFHelper.usbList.get(position).name + "/"+ BackUpUtil.getPhoneBackUpFileRootPath(type)
                        + "/.backupBucket.txt";
        File file = new File(backupInfoRoot);
        if (!file.exists()) {
            try {
                DocumentsUtils.mkdirs(HSApplication.mContext, file.getParentFile());
                DocumentsUtils.createNewFile(HSApplication.mContext, file);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;

    }

    /**
     * Joins all lines with no separator, which keeps JSON intact but drops line breaks. A missing
     * or unreadable file gives an empty string; an I/O error gives whatever was read before it.
     */
    public static String readFile(Context context, File file){
        StringBuilder builder = new StringBuilder();
        if (file != null && file.exists() && file.canRead()){
            try {
                FileInputStream inputStream = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();

    }

    /**
     * Replaces the whole content of an existing, writable file; it never creates one and returns
     * false otherwise. getBytes uses the platform default charset, which on Android is UTF-8,
     * matching readFile.
     */
    public static boolean writeFile(File file, String msg){
        if (file != null) {
            XLog.d(TAG, "documentFile : " + file.exists() + "  " + file.canWrite());
        }

        if (file != null  && file.exists() && file.canWrite()){
        try {
            FileOutputStream stream = new FileOutputStream(file);
            byte[] bytes =  msg.getBytes();
            stream.write(bytes);
            stream.close();
            return true;
        } catch (Exception e){
            e.printStackTrace();
        }}
        return false;

    }

    /**
     * Appends msg plus a newline; readFile drops those newlines, so appended entries come back run
     * together.
     */
    public static boolean writeAtEnd(File file, String msg){
        if (file != null  && file.exists() && file.canWrite()){
            try {
                FileOutputStream stream = new FileOutputStream(file, true);
                byte[] bytes =  (msg + "\n").getBytes();
                stream.write(bytes);
                stream.close();
                return true;
            } catch (Exception e){
                e.printStackTrace();
            }}
        return false;

    }

    /**
     * With no SD card path, or when contacts are the only type, the backup goes straight to drive
     * selection with the phone side; otherwise the user first picks phone, SD card or both.
     */
    public static void startBackUp(final Activity context, final List<Constant.FileType> list){
        if (android.text.TextUtils.isEmpty(StorageHelper.TFCARD)){
            selectUsbSpace(context, list, Constant.BackUpSpace.phone);
        } else {
            if (list.size() == 1 && list.get(0) == Constant.FileType.contact){
                selectUsbSpace(context, list, Constant.BackUpSpace.phone);
            } else {
                selectBackUpSpace(context, list);
            }
        }
    }

    /**
     * Both sides start selected. Each tap flips one side and start is disabled while neither is
     * selected, so start can only be pressed with at least one side on.
     */
    private static void selectBackUpSpace(final Activity context, final List<Constant.FileType> list){
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_backup_space_select, null);
        RelativeLayout phone = contentView.findViewById(R.id.phone);
        phone.setSelected(true); //默认都选
        RelativeLayout sdCard = contentView.findViewById(R.id.tf_card);
        sdCard.setSelected(true);
        TextView start = contentView.findViewById(R.id.start_backup);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                if (!phone.isSelected() && !sdCard.isSelected()){
                    start.setEnabled(false);
                } else {
                    start.setEnabled(true);
                }
            }
        };
        phone.setOnClickListener(listener);
        sdCard.setOnClickListener(listener);
        final Dialog dialog = DialogUtil.showBottomDialog(context, contentView);
        dialog.setCanceledOnTouchOutside(true);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Neither-selected cannot reach here because start is disabled then, so the last
                // branch means both sides are selected.
                if (phone.isSelected() && !sdCard.isSelected()){
                    selectUsbSpace(context, list, Constant.BackUpSpace.phone);
                } else if (!phone.isSelected() && sdCard.isSelected()){
                    selectUsbSpace(context, list, Constant.BackUpSpace.tfCard);
                } else {
                    selectUsbSpace(context, list, Constant.BackUpSpace.both);
                }

            }
        });

    }

    /**
     * One drive starts at once with index 0; several show a list and use the adapter's current
     * selection when confirmed. With no drives nothing happens and no message is shown.
     */
    private static void selectUsbSpace(final Activity context, final List<Constant.FileType> list, final Constant.BackUpSpace space){
        if (SAFHelper.usbList.size() == 1){
            realStartBackUp(context, list, 0, space);
        } else if (SAFHelper.usbList.size() > 1){
            final SelectSpaceAdapter adapter = new SelectSpaceAdapter(context, SAFHelper.usbList);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_back_up_space,null);
            RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
            TextView positiveButton = view.findViewById(R.id.positiveButton);
            TextView negativeButton = view.findViewById(R.id.negativeButton);
            final Dialog dialog = DialogUtil.showDialog(context, view);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            positiveButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   dialog.dismiss();
                   realStartBackUp(context, list, adapter.getCurrentSelect(), space);
               }
           });
        }
    }

    /**
     * The wake lock keeps the screen on during the backup and is released in onComplete or on
     * cancel. If acquiring it fails, the backup still runs without it.
     */
    private static void realStartBackUp(final Activity context, List<Constant.FileType> list, final int disk, final Constant.BackUpSpace space){
        PowerManager.WakeLock wakeLock = null;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ON_AFTER_RELEASE keeps the screen on for a short time after release instead of
            // turning it off at once.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, BackUpUtil.class.getName());
            wakeLock.acquire();
        } catch (Exception e){
            e.printStackTrace();
        }
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_backup, null);
        final TextView backingUp = content.findViewById(R.id.backingup);
        final TextView progressTv = content.findViewById(R.id.progressText);
        final TextView cancel = content.findViewById(R.id.cancel);
        final RelativeLayout suc = content.findViewById(R.id.back_up_suc);
        final ProgressBar progressBar = content.findViewById(R.id.progress);
        final Dialog dialog = DialogUtil.showBottomDialog(context, content);
        // The lock is copied to a final local because wakeLock is assigned inside the try and so
        // cannot be captured by the anonymous classes below.
        final PowerManager.WakeLock finalWakeLock = wakeLock;
        // Each callback posts its view changes with runOnUiThread, since views may only be touched
        // on the UI thread.
        BackUpManager.BackUpCallBack callBack = new BackUpManager.BackUpCallBack() {
            @Override
            public void onBackingUp(final Constant.FileType curFileType, final int suc, final int total) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String type = "";
                        // A file type not listed leaves the label empty in the progress text.
                        switch (curFileType){
                            case audio:
                                type = context.getString(R.string.music);
                                break;
                            case video:
                                type = context.getString(R.string.video);
                                break;
                            case image:
                                type = context.getString(R.string.image);
                                break;
                            case contact:
                                type = context.getString(R.string.contact);
                                break;
                            case doc:
                                type = context.getString(R.string.doc);
                                 break;
                        }
                        XLog.d(TAG, "suc : " + suc + " total : " + total);
                        backingUp.setText(String.format(context.getString(R.string.backing_up), type, suc, total));
                    }
                });

            }

            @Override
            public void onPercent(final int percent) {
                XLog.d(TAG, "percent : " + percent);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(percent);
                        progressTv.setText(percent + "%");
                    }
                });

            }

            @Override
            public void onComplete(final String msg, final Constant.BackUpSpace backUpSpace) {
               XLog.d("TAG", "onComplete : " + msg);
               // The lock is released before the outcome is handled so it is freed for every
               // message; the isHeld check stops a second release after the cancel path already
               // released it.
               if (finalWakeLock != null && finalWakeLock.isHeld()){
                   finalWakeLock.release();
               }
               context.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   // Out of space: the progress dialog closes and the confirm button points the
                   // file browser at the drive root so the user can free space.
                   if (BackUpManager.NO_ENOUGH_SPACE.equals(msg)){
                       dialog.dismiss();
                       DialogUtil.confirmMessage(context,0,R.string.usb_space_not_enough, R.string.to_clean, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           try {
                           DialogUtil.confirmDialog.dismiss();
                           UsbFileFragment.Companion.setTarget(SAFHelper.usbList.get(disk).rootUri);
                           // Outside MainActivity the current activity is finished and the tab
                           // switch is posted 500 ms later, after finishing has begun; inside
                           // MainActivity it is posted at once.
                           if (!(context instanceof MainActivity)){
                               context.finish();
                               Handler handler = new Handler(Looper.getMainLooper());
                               handler.postDelayed(new Runnable() {
                                   @Override
                                   public void run() {
                                       EventBus.getDefault().post(switchTAB);
                                   }
                               }, 500);
                           } else {
                               EventBus.getDefault().post(switchTAB);
                           }} catch (Exception e){
                               e.printStackTrace();
                           }
                       }
                       });
                   } else if (BackUpManager.ERR.equals(msg)){
                       dialog.dismiss();
                       ToastUtil.showShortToast(R.string.usb_not_recognize);
                   } else if (BackUpManager.NO_USB.equals(msg)){
                       dialog.dismiss();
                       ToastUtil.showShortToast(R.string.no_available_usb);
                   } else if (BackUpManager.COMPLETE.equals(msg)) {
                       suc.setVisibility(View.VISIBLE);
                       cancel.setText(R.string.to_see);
                       dialog.setCanceledOnTouchOutside(true);
                       EventBus.getDefault().post(backUpSuc);
                   }
               }});

            }
        };
        // Types, callback, drive index and side are all set on the manager before startBackUp is
        // called.
        BackUpManager manager = new BackUpManager(context);
        for (int j = 0; j < list.size(); j++) {
            manager.addBackUpType(list.get(j));
        }
        manager.addCallBack(callBack);
        manager.setSpace(disk);
        manager.setBackUpSpace(space);
        manager.startBackUp();

        // The same button cancels a running backup or, once suc is shown, navigates to the result.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               if (suc.getVisibility() == View.VISIBLE){
                   dialog.dismiss();
                   DocumentFile documentFile = null;
                   // One contact type opens ContactRecoverActivity, one other type opens its
                   // folder, and several types open the device folder.
                   if (list.size() == 1){
                       if (list.get(0) == Constant.FileType.contact){
                           Intent intent = new Intent(context, ContactRecoverActivity.class);
                           context.startActivity(intent);
                       } else {
                           try {
                               // With both sides the target is the HiBackup root itself rather
                               // than any type folder.
                               if (space == Constant.BackUpSpace.both){
                                   documentFile = getBaseDocumentFile(context, disk);
                               } else {
                                   // The lookup chain is HiBackup, then the device folder, then
                                   // for the SD card side SDCard(name) inside it, then the type
                                   // folder. A null at any step makes the following lookups return
                                   // null, so the target can end up null.
                                   DocumentFile file = findFileDueToHideFile(getBaseDocumentFile(context, disk), getPhoneBackUpBaseRoot());
                                   if (space == Constant.BackUpSpace.tfCard) {
                                       file = findFileDueToHideFile(file, getTFCardBackUpBaseRoot());
                                   }
                                   documentFile = findFileDueToHideFile(file, getPhoneBackUpFileRootPath(list.get(0)));
                               }
                               UsbFileFragment.Companion.setTarget(documentFile);

                               if (!(context instanceof MainActivity)){
                                   context.finish();
                                   Handler handler = new Handler(Looper.getMainLooper());
                                   handler.postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           EventBus.getDefault().post(switchTAB);
                                       }
                                   }, 500);
                               } else {
                                   EventBus.getDefault().post(switchTAB);
                               }
                           }catch (Exception e){
                               e.printStackTrace();
                           }
                       }
                   } else {
                       try {
                           // Several types: the device folder is set as target and the tab switch
                           // posted at once, without finishing a non-main activity as the
                           // single-type branch does.
                           DocumentFile file = findFileDueToHideFile(getBaseDocumentFile(context, disk), getPhoneBackUpBaseRoot());
                           UsbFileFragment.Companion.setTarget(file);
                           EventBus.getDefault().post(switchTAB);
                       } catch (Exception e){
                           e.printStackTrace();
                       }
                   }

               } else {
               // Before success is shown the button asks for confirmation before cancelling the
               // running backup.
               DialogUtil.confirmMessage(context,0, R.string.cancel_back_up, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog1, int which) {
                   // Both dialogs are dismissed before the manager is cancelled. A cancelled run
                   // reports nothing, so the screen lock is released here.
                   dialog.dismiss();
                   dialog1.dismiss();
                   manager.cancel();
                   if (finalWakeLock != null && finalWakeLock.isHeld()) {
                       finalWakeLock.release();
                   }
               }
               });
               }
            }
        });

    }




/**
 * Queries the single document at uri and copies its metadata into info, returning the same object.
 * All columns are read and the pinyin name computed before the first setter, so a failing read
 * leaves info untouched; a null cursor or an empty result also returns it unchanged, with the
 * error only logged.
 */
public static USBFileItem getUsbFile(Uri uri, USBFileItem info){

        ContentResolver resolver = HSApplication.mContext.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                cursor.getString(cursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID));
                final long lastModified = cursor.getLong(cursor.getColumnIndex(Document.COLUMN_LAST_MODIFIED));
                final String mDisplayName = cursor.getString(cursor.getColumnIndex(Document.COLUMN_DISPLAY_NAME));
                final long size = cursor.getLong(cursor.getColumnIndex(Document.COLUMN_SIZE));
                final String mMimeType = cursor.getString(cursor.getColumnIndex(Document.COLUMN_MIME_TYPE));
                // A document counts as a directory only when its MIME type equals the provider
                // directory type.
                final boolean mIsDirectory = Document.MIME_TYPE_DIR.equals(mMimeType);
                String mPath = uri.toString();
                String mPinyinName = ToolUtils.getPingYin(mDisplayName);
                info.setIsDirectory(mIsDirectory);
                info.setLastModified(lastModified);
                info.setName(mDisplayName);
                info.setLength(size);
                info.setPath(mPath);
                info.setPinyinName(mPinyinName);

            }
        } catch (Exception e) {
            Log.w(TAG, "Failed query: " + e);
        } finally {
            closeQuietly(cursor);
        }
        return info;
    }
    /**
     * Runtime exceptions from close are rethrown; checked exceptions are swallowed, and a null
     * argument does nothing.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }
}
