package com.ixrevia.hibackup.utils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Encode the serialization of the parameter and return the encoded string
 */
fun <T> T.serialize(): String {
	// Any failure gives "", which deserialize turns back into null.
	return try {
		// 序列化
		ByteArrayOutputStream().use { byteOs ->
			ObjectOutputStream(byteOs).use {
				it.writeObject(this)
				// ISO-8859-1 maps each byte to one char, so the bytes round-trip exactly.
				byteOs.toString("ISO-8859-1")
			}
		}
	} catch (e: Exception) {
		""
	}
}

/**
 * Decode the serialized string and return the decoded object
 */
fun <T> String?.deserialize(): T? {
	return try {
		// 将序列化的数据转为对象
		ByteArrayInputStream(this?.toByteArray(Charsets.ISO_8859_1)).use { byteIs ->
			ObjectInputStream(byteIs).use { ois ->
				@Suppress("UNCHECKED_CAST")
				ois.readObject() as T
			}
		}
	} catch (e: Exception) {
		// Null input or malformed data yields null rather than an exception.
		null
	}
}

fun <T> T.copy(): T? {
	// Deep copy through serialization; null when the object cannot be serialized.
	return this.serialize().deserialize()
}
