/*
 * Room entity with one row per game download, keyed by gameId. The key starts as an empty string
 * so the @NonNull column always holds a value, and downStatus uses the state codes listed on the
 * class.
 */
package com.game.base.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 游戏下载记录, downStatus: -1 等待, 0 下载中, 1 暂停, 2 已下载, 3 失败, 4 已安装
 */
@Entity
public class GameDownload {
    @PrimaryKey
    @NonNull
    public String gameId = "";
    public String gameName;
    public String gameIcon;
    public String fileName;
    public String downPath;
    public String localPath;
    public long fileSize;
    public long currentSize;
    public int progress;
    public int downStatus;
}
