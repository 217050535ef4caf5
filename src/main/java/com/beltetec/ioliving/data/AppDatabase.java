package com.beltetec.ioliving.data;

import Q.q_2;

import app.data.WasteDao;

/**
 * Subclasses supply the single DAO accessor below.
 */
public abstract class AppDatabase extends q_2 {
    /**
     * The concrete subclass creates this DAO lazily, once per database instance.
     */
    public abstract WasteDao getMeasurementDao();
}
