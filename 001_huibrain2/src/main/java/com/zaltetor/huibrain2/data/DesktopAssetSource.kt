/*
 * Serves assets from a local directory, resolving each relative name against root.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.platform.AssetSource
import java.io.File
import java.io.FileNotFoundException

/** Desktop [AssetSource] backed by a local directory. */
class DesktopAssetSource(private val root: File) : AssetSource {
    /**
     * A non-directory or unreadable path makes File.list return null, which becomes an empty list.
     */
    override fun list(dir: String): List<String> =
        File(root, dir).list()?.sorted() ?: emptyList()

    override fun open(path: String): ByteArray {
        val f = File(root, path)
        if (!f.isFile) throw FileNotFoundException(path)
        return f.readBytes()
    }
}
