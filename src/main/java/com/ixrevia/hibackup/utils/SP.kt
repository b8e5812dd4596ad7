package com.ixrevia.hibackup.utils

import android.annotation.SuppressLint
import android.content.Context
import com.ixrevia.hibackup.application.HSApplication

class SP {
	companion object {
		
		/**
		 * SharePreference store data
		 */
		private const val DATA = "data"
		
		/**
		 * SP store persist data
		 */
		private const val PERSISTENT_DATA = "persistent_data"
		
		/**
		 * Set data.
		 *
		 * @param name      The value name of data.
		 * @param spName    The sp name.
		 * @param value     The value of data.
		 */
		@JvmStatic
		@SuppressLint("CommitPrefEdits")
		operator fun <T> set(spName: String, name: String, value: T) {
			// Each call opens the named preference file; apply() writes in the background without
			// blocking.
			val editor =
				HSApplication.getContext().getSharedPreferences(spName, Context.MODE_PRIVATE).edit()
			if (value is Long) {
				editor.putLong(name, value)
			} else if (value is String) {
				editor.putString(name, value)
			} else if (value is Int) {
				editor.putInt(name, value)
			} else if (value is Boolean) {
				editor.putBoolean(name, value)
			} else if (value is Float) {
				editor.putFloat(name, value)
			} else {
				// Any other type is stored as a serialized string. If serialization fails, an
				// empty string is stored.
				editor.putString(name, value.serialize())
			}
			editor.apply()
		}
		
		/**
		 * Set persistent data.
		 *
		 * @param name  The value name of data.
		 * @param value The value of data.
		 */
		@JvmStatic
		operator fun <T> set(name: String, value: T) {
			set(PERSISTENT_DATA, name, value)
		}
		
		/**
		 * Get the value of data.
		 *
		 * @param name         The value name of data.
		 * @param spName       The sp name.
		 * @param defaultValue The default value of data.
		 * @return the value of data
		 */
		@JvmStatic
		@Suppress("UNCHECKED_CAST")
		operator fun <T> get(spName: String, name: String, defaultValue: T): T {
			val sp = HSApplication.getContext().getSharedPreferences(spName, Context.MODE_PRIVATE)
			// The stored type is chosen from defaultValue. It must match how the key was saved,
			// since reading a Long key as Int throws. A null default falls to the else branch.
			return when (defaultValue) {
				is Long -> sp.getLong(name, defaultValue) as T
				is String -> sp.getString(name, defaultValue) as T
				is Int -> sp.getInt(name, defaultValue) as T
				is Boolean -> sp.getBoolean(name, defaultValue) as T
				is Float -> sp.getFloat(name, defaultValue) as T
				else -> {
					val temp = sp.getString(name, defaultValue.serialize())
					// Missing or unreadable data returns defaultValue instead of throwing.
					return temp.deserialize() ?: defaultValue
				}
			}
		}
		
		/**
		 * Get the value of persistent data.
		 *
		 * @param name         The value name of data.
		 * @param defaultValue The default value of data.
		 * @return the value of data
		 */
		@JvmStatic
		operator fun <T> get(name: String, defaultValue: T): T {
			// The two-argument forms always use the "persistent_data" file.
			return get(PERSISTENT_DATA, name, defaultValue)
		}
	}
	
}
