/*
 * Runs the desktop feed from end to end. DesktopFeed records each submission as a task. A
 * DesktopJobRunner on the given scope then runs one FeedPipeline per task. Each pipeline reads its
 * files, recognises them through the test gateway and saves the text into KnowledgeRepository. The
 * listener stores every outcome in a map that the tests poll, and passes successes to FeedReceipts
 * for the summary note. The resume test submits on a scope that is already cancelled, so the task
 * stays stored until resumePending runs it on a live scope.
 */
package com.zaltetor.huibrain2.desktop

import com.zaltetor.huibrain2.TestServer
import com.zaltetor.huibrain2.core.platform.DesktopNetworkProbe
import com.zaltetor.huibrain2.data.AppDatabase
import com.zaltetor.huibrain2.data.FeedPage
import com.zaltetor.huibrain2.data.FeedPipeline
import com.zaltetor.huibrain2.data.FeedReceipts
import com.zaltetor.huibrain2.data.FeedTaskRunner
import com.zaltetor.huibrain2.data.KnowledgeRepository
import com.zaltetor.huibrain2.data.freshDb
import com.zaltetor.huibrain2.utils.DesktopSourceReader
import com.zaltetor.huibrain2.utils.FileRef
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage

class DesktopFeedTest {
    private val dir = Files.createTempDirectory("hb-feed").toFile()
    private val db = freshDb().first
    private val knowledge = KnowledgeRepository(db, TestServer.gateway) {}
    /**
     * The listener writes here on the runner's threads while the test thread polls it, so it is a
     * concurrent map.
     */
    private val outcomes = ConcurrentHashMap<String, FeedTaskRunner.Outcome>()
    /**
     * Gathers every successful task; flush later gives the combined note.
     */
    private val receipts = FeedReceipts()

    // The program's own wiring (AppGraph.feed) over the given runner scope.
    private fun feed(scope: CoroutineScope) = DesktopFeed(
        File(dir, "files"), db.feedTaskDao(), DesktopJobRunner(scope, DesktopNetworkProbe), DesktopNetworkProbe,
        makePipeline = { id ->
            FeedPipeline(DesktopSourceReader, { FileRef(it) }, DesktopNetworkProbe, TestServer.gateway, knowledge, db.feedTaskDao(), id)
        },
        listener = object : DesktopFeed.Listener {
            override suspend fun onProgress(taskId: String, label: String) {}
            // Only successes go into receipts. Every outcome is stored, so done() stops waiting
            // even when a task fails.
            override fun onFinished(taskId: String, kind: FeedPipeline.Kind, outcome: FeedTaskRunner.Outcome) {
                if (outcome is FeedTaskRunner.Outcome.Succeeded) receipts.addOk(kind.name, outcome.text, outcome.missingPages)
                outcomes[taskId] = outcome
            }
        },
    )

    /**
     * Writes a blank 40×30 PNG, which is a real image for the image pipeline.
     */
    private fun png(name: String) = File(dir, name).also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }

    /**
     * Polls every 50 ms for up to 60 seconds, then asserts Succeeded and returns that outcome. A
     * null id from submitFiles fails at the !!.
     */
    private fun done(id: String?) = runBlocking {
        withTimeout(60_000) { while (outcomes[id!!] == null) delay(50) }
        assertIs<FeedTaskRunner.Outcome.Succeeded>(outcomes[id])
    }

    @Test
    fun textImagesAndPdfAreStoredWithMissingPageNotes() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val feed = feed(scope)
        val txt = File(dir, "笔记.txt").apply { writeText("会议纪要：周三下午三点评审。") }
        val docx = File(dir, "报告.docx")
        ZipOutputStream(docx.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("word/document.xml"))
            // The docx is a bare zip holding only word/document.xml, with two text runs split by a
            // tab. They must read back later as one unbroken phrase.
            z.write("<w:document><w:body><w:p><w:r><w:t>季度</w:t><w:tab/><w:t>销售报告</w:t></w:r></w:p></w:body></w:document>".toByteArray())
        }
        // The txt and the docx go in as one TEXT task with thinking off.
        done(feed.submitFiles(listOf(txt, docx), FeedPipeline.Kind.TEXT, enableThinking = false))
        // img10 sorts after img2; img2 is not an image, so the second picture is missing.
        val broken = File(dir, "img2.png").apply { writeText("not a picture") }
        val images = done(feed.submitFiles(listOf(png("img10.png"), broken, png("img1.png")), FeedPipeline.Kind.IMAGE, false))
        // Missing positions count from 1 in sorted order, so the broken file is reported as 2.
        assertEquals(listOf(2), images.missingPages)
        assertTrue(images.text.contains("第2张"))
        // A two-page PDF of blank pages, saved to disk before it is submitted.
        val pdf = File(dir, "两页.pdf").also { f -> PDDocument().use { d -> repeat(2) { d.addPage(PDPage()) }; d.save(f) } }
        done(feed.submitFiles(listOf(pdf), FeedPipeline.Kind.PDF, false))
        // Cancelling the scope stops the runner; every task here has already finished.
        scope.cancel()

        val texts = knowledge.getManagedDocuments().map { knowledge.readDocumentForModel(it.doc.docId)!! }
        // There are four documents: one each for the txt, the docx, the three pictures and the
        // PDF.
        assertEquals(4, texts.size)
        assertTrue(texts.any { it.contains("季度销售报告") } && texts.any { it.contains("评审") })
        // flush returns the combined note, which names the image document together with its
        // missing picture.
        assertTrue(receipts.flush()!!.text.contains("1份图片内容（其中第2张缺失）"))
        // Finished tasks are removed from the task table.
        assertTrue(db.feedTaskDao().getAllTaskIds().isEmpty())
        AppDatabase.closeAndClear()
    }

    @Test
    fun taskLeftByAStoppedAppResumesAndKeepsRecognisedPages() = runBlocking {
        // The scope is cancelled from the start, so the runner never runs the task and it stays
        // stored, as if the app had stopped.
        val stopped = CoroutineScope(SupervisorJob() + Dispatchers.IO).apply { cancel() }
        val id = feed(stopped).submitFiles(listOf(png("a1.png"), png("a2.png")), FeedPipeline.Kind.IMAGE, false)!!
        // The page rows are added by hand, and page 0 gets saved text, to copy a run that stopped
        // after reading the first picture.
        db.feedTaskDao().insertPages(listOf(FeedPage(id, 0, null), FeedPage(id, 1, null)))
        db.feedTaskDao().savePage(id, 0, "上次已识别的第一张", failed = false, updatedAtMs = 1L)

        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // A new feed on a live scope picks the stored task up again.
        feed(scope).resumePending()
        done(id)
        scope.cancel()
        val text = knowledge.readDocumentForModel(knowledge.getManagedDocuments().single().doc.docId)!!
        // The resumed document starts with the saved page text, and the other picture is
        // recognised afresh.
        assertTrue(text.startsWith("上次已识别的第一张") && text.contains("第 1 张是 JPEG 图片"))
        // No live task remains once the resumed one succeeds.
        assertTrue(db.feedTaskDao().getLiveTasks().isEmpty())
        AppDatabase.closeAndClear()
    }
}
