package com.garsavex.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.CrashLogger;

import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Simple way of migrating the database with plain SQL statements without any complicated macros. All statements
 * are executed in a single transaction; explicit begin and end/commit statements are skipped. It is possible to
 * put whole migrations in .txt files and use a simple file reader to pass a resource with the corresponding text
 * file contents to the constructor of this migration class ({@link #ExecuteSimpleSqlStringMigration(String[], String)}
 *
 */
class ExecuteSimpleSqlStringMigration implements Callable<Void>
{
/**
 * Both patterns ignore case. BEGIN_PATTERN may match anywhere in a statement; END_PATTERN must match the
 * whole trimmed statement. Only the first statement matching each
 * pattern is dropped; later ones go to execSQL.
 */
private static final Pattern BEGIN_PATTERN = Pattern.compile("begin( deferred| immediate| exclusive)?( transaction)?;", Pattern.CASE_INSENSITIVE);
private static final Pattern END_PATTERN = Pattern.compile("(end|commit)( transaction)?;", Pattern.CASE_INSENSITIVE);

private final String[] statements;
private final String errorMessage;

ExecuteSimpleSqlStringMigration(int pSqlStatementsResId, String pErrorMessage, Context pContext)
{
	// split() reads the delimiter as a regular expression. This default has no regex
	// metacharacters.
	this(pSqlStatementsResId, "===STMT_DELIMITER===", pErrorMessage, pContext);
}

ExecuteSimpleSqlStringMigration(int pSqlStatementsResId, String pStatementDelimiter, String pErrorMessage, Context pContext)
{
	this(pContext.getString(pSqlStatementsResId).split(pStatementDelimiter), pErrorMessage);
}

ExecuteSimpleSqlStringMigration(String[] pStatements, String pErrorMessage)
{
	statements = pStatements;
	errorMessage = pErrorMessage;
}

@Override
public Void call() throws Exception
{
	SQLiteDatabase db = DBHelperFactory.getHelper(DatabaseType.GUIDES).getWritableDatabase();

	Exception exception = null;
	boolean beginFound = false;
	boolean endFound = false;
	try
	{
		db.beginTransaction();
		for(String sql : statements)
		{
			// Empty pieces, for example from a trailing delimiter or a blank line, are logged and
			// skipped rather than executed.
			if(sql == null || sql.isEmpty())
			{
				CrashLogger.getInstance().logException(new IllegalArgumentException("Empty sql statement, skipping!"));
			}
			else if(!beginFound && BEGIN_PATTERN.matcher(sql).find())
			{
				beginFound = true;
			}
			else if(!endFound && END_PATTERN.matcher(sql.trim()).matches())
			{
				endFound = true;
			}
			else
			{
				db.execSQL(sql);
			}
		}
	}
	catch(Exception pEx)
	{
		// The exception is held so that endTransaction always runs.
		exception = pEx;
	}

	if(exception == null)
	{
		// Commits only if every statement succeeded; otherwise endTransaction rolls them all back.
		db.setTransactionSuccessful();
	}

	db.endTransaction();

	if(exception != null)
	{
		// Any failure is unrecoverable, so the remaining migrations are not run.
		throw new UnrecovarableMigrationException(errorMessage, exception);
	}

	return null;
}
}
