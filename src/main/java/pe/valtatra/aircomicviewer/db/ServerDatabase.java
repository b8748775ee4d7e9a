/*
 * Room database holding only the server table, schema version 1, reached through serverDao.
 */
package pe.valtatra.aircomicviewer.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {Server.class}, version = 1, exportSchema = false)
public abstract class ServerDatabase extends RoomDatabase {
    public abstract ServerDao serverDao();
}
