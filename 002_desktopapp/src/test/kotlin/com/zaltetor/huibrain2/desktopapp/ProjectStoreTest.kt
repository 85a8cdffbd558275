/*
 * Runs one ProjectStore through create, copy, rename, share and delete on temp folders. A
 * recording trash lambda shows which projects were sent to the trash.
 */
package com.zaltetor.huibrain2.desktopapp

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ProjectStoreTest {
    private val root = Files.createTempDirectory("projects").toFile()
    private val trashed = mutableListOf<String>()
    /**
     * The lambda notes the folder name, then deletes the folder, so deleted projects disappear
     * from list.
     */
    private val store = ProjectStore(root.resolve("state"), root.resolve("home"), trash = { trashed += it.name; it.deleteRecursively() })

    @Test
    fun createCopyRenameShareDelete() {
        val p = assertIs<ProjectStore.Outcome.Done>(store.create("季度:报告")).project
        // The ':' in the requested name becomes '_'.
        assertEquals("季度_报告", p.name)
        // The cleaned-up name clashes with the project made just before.
        assertEquals(ProjectStore.Outcome.NameTaken, store.create("季度_报告"))
        p.dir.resolve("a.txt").writeText("x")
        val copy = assertIs<ProjectStore.Outcome.Done>(store.copy(p)).project
        // A copy gets the suffix （副本） and the files inside the folder.
        assertEquals("季度_报告（副本）", copy.name)
        assertEquals("x", copy.dir.resolve("a.txt").readText())
        assertEquals(ProjectStore.Outcome.NameTaken, store.rename(copy, "季度_报告"))
        val renamed = assertIs<ProjectStore.Outcome.Done>(store.rename(copy, "年度")).project
        // Renaming moves the folder, so the old copy no longer exists.
        assertFalse(copy.exists())
        val target = root.resolve("usb").apply { mkdirs() }
        assertTrue(store.shareTo(renamed, target))
        assertFalse(store.shareTo(renamed, target), "an existing folder there is not overwritten")
        assertTrue(store.delete(renamed))
        assertEquals(listOf("年度"), trashed)
        // Only the first project is left.
        assertEquals(listOf("季度_报告"), store.list().map { it.name })
    }
}
