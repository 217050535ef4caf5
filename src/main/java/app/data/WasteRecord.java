/*
 * Room entity mapped by WasteDao_Impl: a uid of 0 lets SQLite assign the key, device_id is
 * indexed, and personnel is the only column that may hold null.
 */
package app.data;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The waste added on a scale for one subcategory, kept in table measurement until it is uploaded.
 */
@Entity(tableName = "measurement", indices = {@Index("device_id")})
public class WasteRecord {
    @PrimaryKey(autoGenerate = true)
    public int uid;
    @ColumnInfo(name = "device_id")
    public double deviceUid;
    public long timestamp;
    public int category;
    public double weight;
    public String personnel;
    public int reason;
}
