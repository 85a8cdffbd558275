/*
 * Lists four font faces: regular, bold, monospace and bold monospace.
 */
package com.zaltetor.huibrain2.ui

enum class FontFace { REGULAR, BOLD, MONO, MONO_BOLD }
