package com.ixrevia.hibackup.feedback.bean

/**
 * Each constant maps to a numeric code and a label, given by value and stringValue below.
 */
enum class ErrorType {
    FUNCTION, ADVICE, OTHER
}

/**
 * Codes run 1201 to 1203, one per constant; stringValue gives the matching label.
 */
val ErrorType.value: Int
    get() = when (this) {
        ErrorType.FUNCTION -> 1201
        ErrorType.ADVICE -> 1202
        ErrorType.OTHER -> 1203
    }
val ErrorType.stringValue: String
    get() = when (this) {
        ErrorType.FUNCTION -> "bug"
        ErrorType.ADVICE -> "suggestion"
        ErrorType.OTHER -> "other"
    }
