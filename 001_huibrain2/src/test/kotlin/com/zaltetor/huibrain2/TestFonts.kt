package com.zaltetor.huibrain2

import java.io.File
import java.nio.file.Files

/**
 * DesktopPdfFonts reads %WINDIR%\Fonts\msyh.ttc and msyhbd.ttc. Surefire points WINDIR into target/;
 * this puts copies of the machine's CJK font there under those names. Call before the first PDF
 * measurement (the fonts load once per JVM).
 */
object TestFonts {
    private val machineFont = File("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc")

    private val installed: Unit by lazy {
        val fonts = File(checkNotNull(System.getenv("WINDIR")) { "WINDIR is set by surefire" }, "Fonts")
        fonts.mkdirs()
        for (name in listOf("msyh.ttc", "msyhbd.ttc")) {
            val f = File(fonts, name)
            if (!f.isFile) Files.copy(machineFont.toPath(), f.toPath())
        }
    }

    fun install() = installed
}
