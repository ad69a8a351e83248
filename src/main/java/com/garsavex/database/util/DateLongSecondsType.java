/*
 * Stores Date fields in a LONG column as whole seconds, converting on each read and write; ORMLite
 * gets the shared instance through getSingleton.
 */
package com.garsavex.database.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.DateLongType;

import java.util.Date;

/**
 * <p>
 * Type that persists Dates as Longs holding seconds since the epoch instead of milliseconds.
 * </p>
 */
public class DateLongSecondsType extends DateLongType {

	private static final DateLongSecondsType INSTANCE = new DateLongSecondsType();

	public static DateLongSecondsType getSingleton() {
		return INSTANCE;
	}

	private DateLongSecondsType() {
		super(SqlType.LONG, new Class<?>[0]);
	}

	protected DateLongSecondsType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		// Turns seconds back into milliseconds, so a stored 1500 becomes 1,500,000 ms.
		return new Date((Long) sqlArg * 1000L);
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		// Integer division drops the sub-second part, so 1999 ms is stored as 1 and reads back as
		// 1000 ms.
		return ((Date) javaObject).getTime() / 1000L;
	}
}
