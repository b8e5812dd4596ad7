package com.ixrevia.hibackup.network.server

/**
 * Thrown by ToolUtils.checkUrl when a URL cannot be parsed as http(s).
 */
class InvalidUrlException(url: String?) : IllegalArgumentException("Invalid url: $url")
