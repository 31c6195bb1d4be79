/*
 * Room queries over GameDownload rows keyed by gameId. Insert replaces any row with the same key,
 * so it also serves as an upsert. Delete removes a row by id alone, without needing the entity.
 */
package com.game.base.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface GameDownloadDao {

    @Query("SELECT * FROM GameDownload")
    List<GameDownload> loadAll();

    /** 没有记录时返回 null */
    @Query("SELECT * FROM GameDownload WHERE gameId = :gameId")
    GameDownload selectGameDownloadByGameID(String gameId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(GameDownload gameDownload);

    /**
     * Matches by primary key, so a row that is not yet stored is not created; use insert for new
     * rows.
     */
    @Update
    void update(GameDownload gameDownload);

    @Query("DELETE FROM GameDownload WHERE gameId = :gameId")
    void delete(String gameId);
}
