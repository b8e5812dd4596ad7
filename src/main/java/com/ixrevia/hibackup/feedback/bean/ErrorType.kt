package com.ixrevia.hibackup.feedback.bean

/**
 * Each constant maps to a numeric code and a label in ErrorTypeKt.
 */
enum class ErrorType {
    FUNCTION, ADVICE, OTHER
}
