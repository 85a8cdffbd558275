/*
 * Checks that DesktopLog.install sends FileLogger output to a file writer, and that the writer can
 * export a copy and empty the file. Lines are written on the writer's own thread, so the test
 * waits for it before reading the file. FileLogger.install(null) at the end detaches the logger
 * from this folder.
 */
package com.zaltetor.huibrain2.desktop

import com.zaltetor.huibrain2.core.log.FileLogger
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DesktopLogTest {
    @Test
    fun installedLogWritesExportsAndClears() {
        val dir = Files.createTempDirectory("hb-log").toFile()
        DesktopLog.install(dir)
        FileLogger.w("Test", "一行日志")
        val writer = DesktopLog.writer!!
        // Lines are written on the writer's own thread; a queued task runs after them.
        val latch = java.util.concurrent.CountDownLatch(1)
        writer.enqueueExclusive { latch.countDown() }
        latch.await()
        assertTrue(writer.file!!.readText().contains("W/Test: 一行日志"))
        // snapshotTo copies the log into another folder; a null result fails at !!.
        val snap = writer.snapshotTo(Files.createTempDirectory("hb-log-out").toFile())!!
        assertTrue(snap.length() > 0)
        // clearInOrder runs in the writer's order, so the length read next is already 0.
        writer.clearInOrder()
        assertEquals(0L, writer.file!!.length())
        FileLogger.install(null)
    }
}
