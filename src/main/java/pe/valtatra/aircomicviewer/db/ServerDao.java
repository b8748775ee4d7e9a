/*
 * Room access to the server table: list all rows, find or delete by id, insert, and update.
 * findById returns null when no row has the id.
 */
package pe.valtatra.aircomicviewer.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ServerDao {
    @Query("SELECT * FROM server")
    List<Server> getAll();

    @Query("SELECT * FROM server WHERE id = :id")
    Server findById(long id);

    @Insert
    void insert(Server server);

    @Update
    void update(Server server);

    @Query("DELETE FROM server WHERE id = :id")
    void deleteById(long id);
}
