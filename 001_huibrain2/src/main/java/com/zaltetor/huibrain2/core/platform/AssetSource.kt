package com.zaltetor.huibrain2.core.platform

/**
 * 打包资源读取门面。
 *
 * 该抽象让子模块按需注入资源源，由各平台实现具体读取方式。
 */
interface AssetSource {
    /** 读取打包资源的字节 */
    fun open(path: String): ByteArray
    /** 列出目录下的条目 */
    fun list(dir: String): List<String>
}
