/*
 * Room data access for the history table: lookups by id, by path, type and server, and of the
 * oldest entry by accessTime, plus inserts, updates and deletes.
 */
package pe.valtatra.aircomicviewer.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface HistoryDao {
    @Query("SELECT * FROM history")
    List<History> getAll();

    @Query("SELECT Count(1) FROM history")
    int getAllCount();

    @Query("SELECT * FROM history WHERE id = :id")
    History getById(long id);

    /**
     * With "is", a null serverId also matches rows whose accessServerId is null.
     */
    @Query("SELECT * FROM history where accessServerId is :serverId and accessPath = :path and fileItemType = :fileType")
    History findByPathTypeServerId(String path, Integer fileType, Long serverId);

    // sqlite never matches null with "=", use " is " instead
    @Query("SELECT * FROM history where accessServerId is null and accessPath = :path and fileItemType = :fileType")
    History findByPathTypeNullServerId(String path, Integer fileType);

    /**
     * This returns the entry with the smallest accessTime, or null when the table is empty.
     */
    @Query("SELECT * FROM history ORDER BY accessTime ASC limit 1")
    History getOldest();

    @Insert
    void insert(History history);

    @Update
    void update(History history);

    @Query("DELETE FROM history WHERE id = :id")
    void deleteById(long id);

    @Query("DELETE FROM history")
    void deleteAll();
}
