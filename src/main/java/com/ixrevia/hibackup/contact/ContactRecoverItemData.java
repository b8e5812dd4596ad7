/*
 * Holds one backup file together with its file name and the contact count parsed from that name.
 */
package com.ixrevia.hibackup.contact;

import androidx.documentfile.provider.DocumentFile;

public class ContactRecoverItemData {
    public String time;
    public String num;
    public DocumentFile documentFile;
}
