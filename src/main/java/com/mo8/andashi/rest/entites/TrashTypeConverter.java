/*
 * Stores a TrashType in an INTEGER column by writing its int code and reading it back through the
 * code lookup.
 */
package com.mo8.andashi.rest.entites;

import android.database.Cursor;

import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.sqlite.ColumnDbType;

public class TrashTypeConverter implements ColumnConverter<TrashFile.TrashType> {
    @Override
    public TrashFile.TrashType getFieldValue(Cursor cursor, int index) {
        // Codes outside 1 to 7 read back as null.
        return TrashFile.TrashType.valueOf(cursor.getInt(index));
    }

    @Override
    public TrashFile.TrashType getFieldValue(String fieldStringValue) {
        // Parses by constant name, so "MEDIA" works, while "6" throws IllegalArgumentException.
        return fieldStringValue == null ? null : TrashFile.TrashType.valueOf(fieldStringValue);
    }

    @Override
    public Object fieldValue2ColumnValue(TrashFile.TrashType fieldValue) {
        // Writes the constant's int code, e.g. MEDIA is stored as 6.
        return fieldValue.value();
    }

    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.INTEGER;
    }
}
