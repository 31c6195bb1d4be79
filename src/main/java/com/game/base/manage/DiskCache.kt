package com.game.base.manage

import android.content.Context
import java.io.File

/**
 *游戏安装包目录
 */
fun getDiskCacheDirectoryGame(context: Context): File =
    File(context.externalCacheDir ?: context.cacheDir, "game").apply { mkdirs() }
