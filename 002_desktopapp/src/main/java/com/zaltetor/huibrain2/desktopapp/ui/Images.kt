/*
 * Turns image files and chart specs into Compose bitmaps, scaled down so the longest side stays
 * within a limit, and shares them through one LRU cache keyed by source. Each public composable
 * builds a key and a loader. rememberLoaded reads the cache for the first state. On a miss it runs
 * the loader on the IO dispatcher, caches any non-null result and logs failures as null. Every
 * cache access locks the map itself.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.ui.ChartSpec
import com.zaltetor.huibrain2.ui.DesktopImagePort

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

private const val TAG = "DesktopImages"

/** 图片 LRU（上限 60 张）：按 key 共享，同一张图只解码一次。 */
private val cache =
    object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        // Access order is on, so every get refreshes an entry; after each insert past 60 entries
        // the least recently used one is dropped.
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, ImageBitmap>?,
        ): Boolean = size > 60
    }

/** 解码 + 等比缩到 [maxSide]；未越界就不放大，只降采样省内存。 */
fun decodeScaled(
    bytes: ByteArray,
    maxSide: Int,
): ImageBitmap {
    val img = Image.makeFromEncoded(bytes)
    // For example, 4000x3000 with maxSide 2000 gives s = 0.5 and a 2000x1500 result, while
    // 1500x1000 gives s ≥ 1 and is returned unscaled.
    val s = maxSide.toFloat() / maxOf(img.width, img.height)
    if (s >= 1f) return img.toComposeImageBitmap()
    // Rounding a very thin side could reach 0, and the surface needs at least 1 pixel.
    val w = (img.width * s).roundToInt().coerceAtLeast(1)
    val h = (img.height * s).roundToInt().coerceAtLeast(1)
    val surf = Surface.makeRasterN32Premul(w, h)
    surf.canvas.drawImageRect(
        img,
        Rect.makeWH(img.width.toFloat(), img.height.toFloat()),
        Rect.makeWH(w.toFloat(), h.toFloat()),
        SamplingMode.LINEAR,
        null,
        true,
    )
    return surf.makeImageSnapshot().toComposeImageBitmap()
}

/** [key] 缓存命中即返回；miss 则在 IO 调度器执行 [load]，回来填缓存并重组。 */
@Composable
private fun rememberLoaded(
    key: String,
    load: () -> ImageBitmap?,
): ImageBitmap? {
    // Seeding from the cache lets a hit show on the first frame; produceState restarts whenever
    // key changes.
    val bmp by produceState(synchronized(cache) { cache[key] }, key) {
        // 状态跨 key 保留，命中判断须按当前 key 查缓存
        val hit = synchronized(cache) { cache[key] }
        if (hit != null) {
            value = hit
            return@produceState
        }
        value =
            withContext(Dispatchers.IO) {
                try {
                    load()?.also { bm -> synchronized(cache) { cache[key] = bm } }
                } catch (e: CancellationException) {
                    // Cancellation must propagate so a dropped or re-keyed load stops rather than
                    // being logged as a decode failure.
                    throw e
                } catch (e: Exception) {
                    FileLogger.w(TAG, "图解不出来：${e.javaClass.simpleName}")
                    null
                }
            }
    }
    return bmp
}

/** 磁盘文件图片，缩放上限 [maxSide] px；不是文件返回 null。 */
@Composable
fun rememberFileImage(
    file: File,
    maxSide: Int,
): ImageBitmap? = rememberLoaded("f|${file.absolutePath}|${file.length()}|${file.lastModified()}|$maxSide") {
    // The key holds length and modification time, so an edited file misses the cache and is read
    // again; a null result is never cached.
    if (file.isFile) decodeScaled(file.readBytes(), maxSide) else null
}

/** chart spec JSON → DesktopImagePort.chartPngNatural 渲染 PNG 后解码；spec 解析失败返回 null。 */
@Composable
fun rememberChartImage(specJson: String): ImageBitmap? =
    rememberLoaded("c|${specJson.hashCode()}|${specJson.length}") {
        // 按 CHART_WIDTH_PT 宽渲染，解码时最长边不超过 2000px
        ChartSpec.parse(specJson)?.let {
            DesktopImagePort.chartPngNatural(it, CHART_WIDTH_PT)?.let { bytes ->
                decodeScaled(bytes, 2000)
            }
        }
    }

private const val CHART_WIDTH_PT = 480f
