package com.garsavex.database.dao;

import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.table.TableInfo;
import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

/**
 * Builds one new object per raw row through the table info. Columns the model does not know are
 * skipped instead of failing the row.
 */
class SafeRawRowMapper<T, ID> implements RawRowMapper<T> {
    //region fields
    private final TableInfo<T, ID> tableInfo;
    private final Set<String> unmappedColumns;
    //endregion

    //region ctor
    SafeRawRowMapper(TableInfo<T, ID> tableInfo, Set<String> unmappedColumns) {
        this.tableInfo = tableInfo;
        this.unmappedColumns = unmappedColumns;
    }

    SafeRawRowMapper(TableInfo<T, ID> tableInfo) {
        // With no names to ignore, every unknown column is logged.
        this(tableInfo, Collections.<String>emptySet());
    }
    //endregion

    //region overrides

    /**
     * ORMLite's default mapping fails if a column name could not be found in the mapped class.
     * This mapper skips such columns instead: columns listed in {@code unmappedColumns} are
     * ignored silently, any other unknown column is logged as a warning.
     */
    @Override
    public T mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
        final T rowObj = tableInfo.createObject();
        for (int i = 0; i < columnNames.length; i++) {
            // A row with fewer values than column names leaves the remaining fields at their
            // defaults.
            if (i >= resultColumns.length)
                continue;
            final String columnName = columnNames[i];

            // Unknown columns listed in unmappedColumns are skipped silently; any other unknown
            // column is logged once per row.
            if (!tableInfo.hasColumnName(columnName)) {
                if (unmappedColumns.contains(columnName))
                    continue;
                else {
                    TwLog.w(getClass(), "Column name '" + columnName + "' exists in raw result, but missing in model class '" + rowObj.getClass().getSimpleName() + "'");
                    continue;
                }
            }

            final FieldType fieldType = tableInfo.getFieldTypeByColumnName(columnName);
            final Object val = fieldType.convertStringToJavaField(resultColumns[i], i);
            // null can't be assigned to primitive fields, so those keep their default
            if (val != null || !fieldType.getField().getType().isPrimitive())
                fieldType.assignField(rowObj, val, false, null);
        }

        return rowObj;
    }
    //endregion
}
