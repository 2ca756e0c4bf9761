/*
 * An archive format error, catchable wherever IllegalArgumentException is handled.
 */
package com.quaririo.zhengdian.data.archive

class ArchiveFormatException(message: String) : IllegalArgumentException(message)
