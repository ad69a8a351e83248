package com.garsavex.database.util;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

/**
 * Updates rows of tables without a single id column. The row is matched by the entity's
 * uniqueCombo columns and every other column is written.
 */
public class CompoundKeyTableUpdater<T> {

	private final BaseDaoImpl<T, ?> mDao;

	public CompoundKeyTableUpdater(BaseDaoImpl<T, ?> dao) {
		mDao = dao;
	}

	/**
	 * Returns the number of rows changed, 0 when no row has the entity's key values.
	 */
	public int update(T data) throws SQLException {
		UpdateBuilder<T, ?> updateBuilder = mDao.updateBuilder();
		Where<T, ?> where = updateBuilder.where();
		boolean firstKey = true;
		for (FieldType fieldType : mDao.getTableInfo().getFieldTypes()) {
			if (fieldType.isForeignCollection()) {
				continue;
			}
			Object value = fieldType.extractJavaFieldValue(data);
			if (fieldType.isUniqueCombo() || fieldType.isId() || fieldType.isGeneratedId()) {
				if (!firstKey) {
					where.and();
				}
				firstKey = false;
				if (value == null) {
					where.isNull(fieldType.getColumnName());
				} else {
					where.eq(fieldType.getColumnName(), new SelectArg(value));
				}
			} else {
				updateBuilder.updateColumnValue(fieldType.getColumnName(), value == null ? null : new SelectArg(value));
			}
		}
		return updateBuilder.update();
	}
}
