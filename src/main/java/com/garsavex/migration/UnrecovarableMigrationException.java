package com.garsavex.migration;

/**
 * Thrown by a migration that cannot be completed later on. MigrationManager stops all remaining
 * migrations and rethrows it. Unchecked, so callers of migrate() need no try block.
 */
public class UnrecovarableMigrationException extends RuntimeException
{
public UnrecovarableMigrationException(String pMessage, Throwable pCause)
{
	super(pMessage, pCause);
}
}
