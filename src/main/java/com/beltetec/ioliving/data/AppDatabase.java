/*
 * Declares the abstract database that hands out the measurement DAO.
 */
package com.beltetec.ioliving.data;

import androidx.room.RoomDatabase;

import app.data.WasteDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract WasteDao getMeasurementDao();
}
