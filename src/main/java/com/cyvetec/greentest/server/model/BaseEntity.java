/*
 * Base for database records, supplying the shared lastUpdate value.
 */
package com.cyvetec.greentest.server.model;

public abstract class BaseEntity implements DbRecord {
    public long lastUpdate;

    @Override
    public long getLastUpdate() {
        return lastUpdate;
    }
}
