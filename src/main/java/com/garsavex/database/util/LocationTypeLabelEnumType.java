package com.garsavex.database.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.EnumIntegerType;
import com.garsavex.models.LocationTypeLabel;

import java.sql.SQLException;

/**
 * <p>
 * Type that persists LocationTypeLabel Enums as Integers instead of Strings.
 * </p>
 */
public class LocationTypeLabelEnumType extends EnumIntegerType {

	/**
	 * One shared persister instance, handed out through getSingleton.
	 */
	private static final LocationTypeLabelEnumType INSTANCE = new LocationTypeLabelEnumType();

	public static LocationTypeLabelEnumType getSingleton() {
		return INSTANCE;
	}

	private LocationTypeLabelEnumType() {
		super(SqlType.INTEGER, new Class[]{LocationTypeLabel.class});
	}

	protected LocationTypeLabelEnumType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		// Without field information the raw database value is passed through unchanged.
		if (fieldType == null) {
			return sqlArg;
		}
		// Look up the enum constant by its stored id, null if none matches
		Integer valInteger = (Integer) sqlArg;
		// Linear scan over all constants. An unknown stored id maps to null rather than an
		// exception.
		for (LocationTypeLabel type : LocationTypeLabel.values()) {
			if (type.id == valInteger.intValue()) {
				return type;
			}
		}
		return null;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		// Persists the id field, not the ordinal. Constants can be reordered without breaking
		// stored rows, provided ids stay fixed.
		return ((LocationTypeLabel) javaObject).id;
	}

}
