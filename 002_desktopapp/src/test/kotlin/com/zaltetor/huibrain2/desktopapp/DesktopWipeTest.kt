/*
 * Runs a wipe in two steps, as if the app stopped between them. DesktopWipe.begin signs out at
 * once. The next start, with a DesktopSecretBox read again from the same file, finishes the wipe
 * through finishIfPending. Afterwards the database and its -wal file, the stored files and the
 * extra files are gone, but the device id remains. The notice is handed out once.
 */
package com.zaltetor.huibrain2.desktopapp

import com.zaltetor.huibrain2.desktop.DesktopPaths
import com.zaltetor.huibrain2.security.DesktopSecretBox
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopWipeTest {
    @Test
    fun wipeLeftPendingIsFinishedAtTheNextStart() {
        val paths = DesktopPaths(Files.createTempDirectory("hb-wipe").toFile())
        val secrets = DesktopSecretBox(paths.secretsFile)
        secrets.setAuthTokens("access", "refresh", "a@b.cn")
        // Read before the wipe so it can be compared with the one after it.
        val deviceId = secrets.getOrCreateDeviceId()
        paths.dbFile.writeText("db")
        File(paths.dbFile.path + "-wal").writeText("wal")
        File(paths.filesDir, "feed/t1").apply { mkdirs() }.resolve("001_a.png").writeText("x")
        val extra = File(paths.root, "last_project.txt").apply { writeText("p") }

        // The app stops right after asking for the wipe; the next start sees the marker.
        DesktopWipe.begin(paths, secrets, notice = "本机资料已清空")
        assertFalse(secrets.hasSession())
        val nextStart = DesktopSecretBox(paths.secretsFile)
        // True means a pending wipe was found and carried out.
        assertTrue(DesktopWipe.finishIfPending(paths, nextStart, listOf(extra)))
        assertFalse(paths.dbFile.exists() || File(paths.dbFile.path + "-wal").exists() || extra.exists())
        // The files folder is kept but left empty.
        assertEquals(0, paths.filesDir.listFiles()!!.size)
        assertEquals(deviceId, nextStart.getOrCreateDeviceId())
        assertEquals("本机资料已清空", DesktopWipe.takeNotice(paths))
        assertNull(DesktopWipe.takeNotice(paths))
        // The marker is cleared, so a third start does nothing.
        assertFalse(DesktopWipe.finishIfPending(paths, nextStart, listOf(extra)))
    }
}
