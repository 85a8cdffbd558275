/*
 * Builds a workbook from JSON with two sheets, then reads it back with fastexcel. The checks cover
 * the file name, sheet names that would clash, the header row, a decimal stored as a number and
 * text in the second sheet.
 */
package com.zaltetor.huibrain2.ui

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking
import org.dhatim.fastexcel.reader.ReadableWorkbook

class XlsxBuilderTest {
    @Test
    fun twoSheetsWithHeaderAndNumbersReadBack() = runBlocking {
        val dir = Files.createTempDirectory("xlsx").toFile()
        // The second name differs only in case; Excel would refuse the pair, so it becomes "sales2".
        val json = """{"sheets":[
            {"name":"Sales","header":["月份","销量"],"rows":[["一月",12],["二月",30.5]]},
            {"name":"sales","header":["城市"],"rows":[["上海"]]}]}"""
        // The slash in the requested name is dropped, and "_v2" is added for version 2.
        val file = assertNotNull(XlsxBuilder.build(dir, json, "季度/报表", version = 2))
        assertEquals("季度报表_v2.xlsx", file.name)
        ReadableWorkbook(file).use { wb ->
            val sheets = wb.sheets.toList()
            assertEquals(listOf("Sales", "sales2"), sheets.map { it.name })
            val rows = sheets[0].read()
            assertEquals(listOf("月份", "销量"), rows[0].map { it.rawValue })
            // The raw value "30.5" shows that the cell holds a number, not text.
            assertEquals("30.5", rows[2].getCell(1).rawValue)
            assertEquals(30.5, rows[2].getCellAsNumber(1).get().toDouble())
            assertEquals("上海", sheets[1].read()[1].getCellText(0))
        }
    }
}
