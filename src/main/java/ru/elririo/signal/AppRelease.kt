package ru.elririo.signal

/**
 * A release as described by the update manifest; size 0 means the size is unknown.
 */
data class AppRelease(
    val version: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String
)
