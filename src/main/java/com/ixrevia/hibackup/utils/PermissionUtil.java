/*
 * Holds request and result code constants, permission groups for storage and contacts, and helpers
 * that check runtime permission state or open this app's system settings page. The checks call
 * Context.checkSelfPermission directly, and a request's results are judged as a whole array.
 */
package com.ixrevia.hibackup.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;

public class PermissionUtil {
    public static final int REQUEST_PICTURE = 3450;
    public static final int REQUEST_VIDEO = 3451;
    public static final int REQUEST_AUDIO = 3453;
    public static final int REQUEST_CONTACT = 3452;
    public static final int REQUEST_RIGHT = 3455;
    public static final int REQUEST_DOC = 3454;
    public static final int RESULT_ALL = 3456;
    public static final int RESULT_OK = 0;
    public static final int RESULT_ONCE = 3457;

    public static final String HAS_REQUESTED = "HAS_REQUESTED";

    /**
     * Storage permissions together with contact permissions. storagePermssion and contactPermssion
     * below each hold one half of this list.
     */
    public static final String [] appPermssion = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };
    public static final String [] storagePermssion = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    public static final String [] contactPermssion = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    public static boolean selfPermissionGranted(Context context, String permission) {
        return context.checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty results array counts as not granted. Otherwise every entry must be granted, and the
     * first denied entry returns false.
     */
    public static boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        if(grantResults.length < 1){
            return false;
        }

        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }


    public static void startAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI points the app details settings screen at this app, where the user can
        // grant permissions they denied earlier.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * Stops at the first permission not granted. Called with no permissions, the loop never runs
     * and the method returns true.
     */
    public static boolean hasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }


        return true;
    }
}
