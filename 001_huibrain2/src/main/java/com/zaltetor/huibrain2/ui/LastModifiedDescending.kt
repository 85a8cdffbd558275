/*
 * Orders files newest first by comparing their last-modified times in reverse.
 */
package com.zaltetor.huibrain2.ui

import java.io.File

private class LastModifiedDescending : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
