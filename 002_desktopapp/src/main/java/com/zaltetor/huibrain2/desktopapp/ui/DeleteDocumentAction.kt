/*
 * A suspending action that removes one managed document from the graph's knowledge repository,
 * identified by its document id.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.data.KnowledgeRepository
import com.zaltetor.huibrain2.desktopapp.AppGraph

internal class DeleteDocumentAction(
    private val g: AppGraph,
    private val md: KnowledgeRepository.ManagedDocument,
) : suspend () -> Unit {
    override suspend fun invoke() {
        g.knowledge.deleteDocument(md.doc.docId)
    }
}
