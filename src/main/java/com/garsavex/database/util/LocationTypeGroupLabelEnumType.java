/*
 * Converts LocationTypeGroupLabel enum values to and from an integer id column. One shared
 * instance, returned by getSingleton(), does the conversion in both directions.
 */
package com.garsavex.database.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.EnumIntegerType;
import com.garsavex.models.LocationTypeGroupLabel;

import java.sql.SQLException;

/**
 * <p>
 * Type that persists LocationTypeGroupLabel Enums as Integers instead of Strings.
 * </p>
 */
class LocationTypeGroupLabelEnumType extends EnumIntegerType {

	private static final LocationTypeGroupLabelEnumType INSTANCE = new LocationTypeGroupLabelEnumType();

	public static LocationTypeGroupLabelEnumType getSingleton() {
		return INSTANCE;
	}

	private LocationTypeGroupLabelEnumType() {
		super(SqlType.INTEGER, new Class[]{LocationTypeGroupLabel.class});
	}

	protected LocationTypeGroupLabelEnumType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		// Without a field type there is no enum to resolve, so the raw database value is returned
		// unchanged.
		if (fieldType == null) {
			return sqlArg;
		}
		// Look up the enum constant by its stored id, null if none matches
		Integer valInteger = (Integer) sqlArg;
		// A linear scan over all constants. For example, a stored 3 returns the constant whose id
		// is 3, and an id with no matching constant yields null.
		for (LocationTypeGroupLabel type : LocationTypeGroupLabel.values()) {
			if (type.id == valInteger.intValue()) {
				return type;
			}
		}
		return null;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		// Stores the constant's id field, which the read path above matches on.
		return ((LocationTypeGroupLabel) javaObject).id;
	}

}
