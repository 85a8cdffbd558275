/*
 * Wraps one directory as a project, named by its last path element.
 */
package com.zaltetor.huibrain2.desktopapp

import java.io.File

/**
 * 一个本地项目 = 用户机器上的一个目录。
 *
 * 身份就是目录。
 */
data class Project(
    /** 项目目录。 */
    val dir: File,
) {
    val name: String
        get() = dir.name

    /**
     * False for missing paths and plain files.
     */
    fun exists(): Boolean = dir.isDirectory
}
