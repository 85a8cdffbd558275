package com.zaltetor.huibrain2.data

/** 后台任务一次运行的结果；RETRY 由 DesktopJobRunner 退避后重跑。 */
enum class JobResult { SUCCESS, RETRY, FAILURE }
