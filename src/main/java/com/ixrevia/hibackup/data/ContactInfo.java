package com.ixrevia.hibackup.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact. Header rows of the contact list reuse it with only the group letter set. The phone
 * and e-mail lists start empty, never null.
 */
public class ContactInfo {
    private String name;
    private List<PhoneInfo> phoneList = new ArrayList<>();
    private List<EmailInfo> email = new ArrayList<>();
    private String pinyin;
    private String firstPinyin;
    private boolean header;

    public ContactInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<PhoneInfo> getPhoneList() {
        return phoneList;
    }

    public ContactInfo setPhoneList(List<PhoneInfo> phoneList) {
        this.phoneList = phoneList;
        return this;
    }

    public List<EmailInfo> getEmail() {
        return email;
    }

    public ContactInfo setEmail(List<EmailInfo> email) {
        this.email = email;
        return this;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getFirstPinyin() {
        return firstPinyin;
    }

    public void setFirstPinyin(String firstPinyin) {
        this.firstPinyin = firstPinyin;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    /**
     * type is a ContactsContract Phone.TYPE value.
     */
    public static class PhoneInfo {
        public int type;
        public String number;
    }

    /**
     * type is a ContactsContract Email.TYPE value.
     */
    public static class EmailInfo {
        public int type;
        public String email;
    }
}
