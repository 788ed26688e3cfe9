package com.vallerex.utils

import java.io.File

object FileUtil {
    private const val KEEP_DAYS = 7

    /** Deletes the day log files in the directory that are older than a week. */
    fun deleteLogByPath(path: String) {
        if (path.isEmpty()) return
        val oldest = System.currentTimeMillis() - KEEP_DAYS * 24L * 3600 * 1000
        File(path).listFiles { f -> f.isFile && f.name.endsWith("_readLog.txt") }?.forEach {
            if (it.lastModified() < oldest) it.delete()
        }
    }
}
