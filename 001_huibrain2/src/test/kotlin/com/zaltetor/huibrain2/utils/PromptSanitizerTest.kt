/*
 * Checks that registered secrets and vendor key patterns are masked in logged JSON, that unrelated
 * fields survive and that the result still parses as JSON.
 */
package com.zaltetor.huibrain2.utils

import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class PromptSanitizerTest {
    @Test
    fun `known secrets and vendor keys are masked and the JSON stays valid`() {
        // One secret is a prefix of the other, and no "tok-" may remain, so the longer one must be
        // fully masked.
        PromptSanitizer.registerKnownSecrets(listOf("tok-abc", "tok-abcdef"))
        PromptSanitizer.registerVendorKeyPatterns(listOf(Regex("sk-[A-Za-z0-9]{8,}")))
        val masked = PromptSanitizer.sanitizeForLog("""{"a":"tok-abcdef","b":"key sk-12345678abc","c":"keep"}""")
        val json = JSONObject(masked)
        assertFalse("tok-" in masked || "sk-1" in masked)
        assertEquals("keep", json.getString("c"))
        // The registries are shared, so they are emptied here to keep other tests unaffected.
        PromptSanitizer.registerKnownSecrets(emptyList())
        PromptSanitizer.registerVendorKeyPatterns(emptyList())
    }
}
