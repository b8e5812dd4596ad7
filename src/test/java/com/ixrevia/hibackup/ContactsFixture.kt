package com.ixrevia.hibackup

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The phone's contacts provider (authority com.android.contacts) that Robolectric leaves out: raw
 * contacts and their data rows in an in-memory SQLite database, one contact per raw contact, served
 * at the URIs the app uses (contacts, raw_contacts, data, data/phones, data/emails).
 */
class ContactsFixture : ContentProvider() {
    companion object {
        /** Installs an empty contacts provider. */
        fun install(): ContactsFixture = Robolectric.buildContentProvider(ContactsFixture::class.java)
            .create(ProviderInfo().apply { authority = ContactsContract.AUTHORITY }).get()

        /** Adds a contact the way the phone's contacts app does: a raw contact, then its name (a one-word name is
         *  the given name, as the provider splits it) and phone rows. */
        fun add(name: String, vararg phones: String) {
            val r = RuntimeEnvironment.getApplication().contentResolver
            val id = ContentUris.parseId(r.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues())!!)
            r.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, id); put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                put(StructuredName.DISPLAY_NAME, name); put(StructuredName.GIVEN_NAME, name)
            })
            for (p in phones) r.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, id); put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                put(Phone.NUMBER, p); put(Phone.TYPE, Phone.TYPE_MOBILE)
            })
        }
    }

    lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        val cols = (1..15).joinToString("") { ", data$it" }
        db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT$cols)")
        db.execSQL("CREATE VIEW view_data AS SELECT *, raw_contact_id AS contact_id FROM data")
        // Display name: the name row's DISPLAY_NAME, else built from its given and family names.
        db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id, (SELECT COALESCE(d.data1, NULLIF(TRIM(IFNULL(d.data2, '') || ' ' || " +
            "IFNULL(d.data3, '')), '')) FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}' LIMIT 1) " +
            "AS display_name, EXISTS(SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '${Phone.CONTENT_ITEM_TYPE}') " +
            "AS has_phone_number FROM raw_contacts r")
        return true
    }

    /** Table and the mimetype a URI is limited to. */
    private fun target(uri: Uri): Pair<String, String?> = when (uri.path!!.trimEnd('/')) {
        "/contacts" -> "view_contacts" to null
        "/raw_contacts" -> "raw_contacts" to null
        "/data" -> "view_data" to null
        "/data/phones" -> "view_data" to Phone.CONTENT_ITEM_TYPE
        "/data/emails" -> "view_data" to Email.CONTENT_ITEM_TYPE
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    private fun where(mime: String?, selection: String?): String? = listOfNotNull(
        mime?.let { "mimetype = '$it'" }, selection?.takeIf { it.isNotBlank() }?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (table, mime) = target(uri)
        return db.query(table, projection, where(mime, selection), selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = target(uri).first.removePrefix("view_")
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, "_id", values ?: ContentValues()))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = when (target(uri).first) {
        "raw_contacts" -> { // a raw contact goes with its data rows
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + (where(null, selection)?.let { " WHERE $it" } ?: "") + ")", selectionArgs)
            db.delete("raw_contacts", where(null, selection), selectionArgs)
        }
        "view_data" -> db.delete("data", where(target(uri).second, selection), selectionArgs)
        else -> throw UnsupportedOperationException("delete $uri")
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}
