/*
 * Room access to table measurement: insert one WasteRecord, read all stored records, or delete
 * every one.
 */
package app.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface WasteDao {
    @Insert
    void insert(WasteRecord record);

    @Query("SELECT * FROM measurement")
    List<WasteRecord> getAll();

    @Query("DELETE FROM measurement")
    void deleteAll();
}
