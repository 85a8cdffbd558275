package com.zaltetor.huibrain2.data

/** Both-sides length projection of resultSummary and argumentsJson. */
data class TraceLengths(val id: Long, val chars: Int, val argChars: Int)
