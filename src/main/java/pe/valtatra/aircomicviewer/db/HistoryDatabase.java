/*
 * Room database holding only the history table, schema version 1, reached through historyDao.
 */
package pe.valtatra.aircomicviewer.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {History.class}, version = 1, exportSchema = false)
public abstract class HistoryDatabase extends RoomDatabase {
    public abstract HistoryDao historyDao();
}
