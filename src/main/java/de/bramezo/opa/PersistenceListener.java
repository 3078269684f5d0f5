/*
 * Callbacks for the stages of a transaction; the two commit callbacks may throw
 * PersistenceException, while start and rollback declare no exception.
 */
package de.bramezo.opa;

public interface PersistenceListener
{
    public void transactionStart(PersistenceEvent evt);

    public void transactionBeforeCommit(PersistenceEvent evt) throws PersistenceException;

    public void transactionAfterCommit(PersistenceEvent evt) throws PersistenceException;

    public void transactionRollback(PersistenceEvent evt);
}
