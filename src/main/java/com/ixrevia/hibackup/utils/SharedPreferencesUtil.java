/*
 * Typed reads and writes of single values in SharedPreferences, either in the fixed "share_data"
 * file or in a file the caller names. Each call opens the file in private mode and picks the put
 * or get method from the simple class name of the value or default, so only String, Integer,
 * Boolean, Float and Long are handled. The singleton returned by getInstance keeps no state; all
 * the work is done by the static methods.
 */
package com.ixrevia.hibackup.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrevia.hibackup.application.HSApplication;

/**
 * Description : sharedPreferences封装的工具类
 */

public class SharedPreferencesUtil {
    private static final String FILE_NAME = "share_data";
    private static SharedPreferencesUtil preference;

    /**
     * The context is ignored and the object carries no fields.
     */
    public SharedPreferencesUtil(Context context) {

    }

    /**
     * Built lazily once under the class lock, using HSApplication.mContext.
     */
    public static synchronized SharedPreferencesUtil getInstance() {
        if (preference == null) {
            preference = new SharedPreferencesUtil(HSApplication.mContext);
        }
        return preference;
    }


    public static void setParam(Context context, String key, Object object) {

        // object must not be null, since its class name is read. A value of any other type, e.g. a
        // Double, matches no branch and nothing is written, though commit still runs.
        String type = object.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if ("String".equals(type)) {
            editor.putString(key, (String) object);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) object);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) object);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) object);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) object);
        }

        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }


    public static Object getParam(Context context, String key, Object defaultObject) {
        // The default's type picks the getter, so pass e.g. 0L rather than 0 to read a long. An
        // unsupported default type returns null, and a null default throws on getClass.
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        if ("String".equals(type)) {
            return sp.getString(key, (String) defaultObject);
        } else if ("Integer".equals(type)) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if ("Boolean".equals(type)) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if ("Float".equals(type)) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if ("Long".equals(type)) {
            return sp.getLong(key, (Long) defaultObject);
        }

        return null;
    }

    /**
     * Same as setParam, but writes into the preference file named by file.
     */
    public static void setData(Context context, String file, String key, Object object) {

        String type = object.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if ("String".equals(type)) {
            editor.putString(key, (String) object);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) object);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) object);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) object);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) object);
        }

        editor.commit();
    }


    /**
     * Same lookup as getParam, reading from the file named by file.
     */
    public static Object getData(Context context, String file, String key, Object defaultObject) {
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        if ("String".equals(type)) {
            return sp.getString(key, (String) defaultObject);
        } else if ("Integer".equals(type)) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if ("Boolean".equals(type)) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if ("Float".equals(type)) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if ("Long".equals(type)) {
            return sp.getLong(key, (Long) defaultObject);
        }
        return null;
    }

}
