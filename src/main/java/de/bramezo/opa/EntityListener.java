package de.bramezo.opa;

/**
 * Receives an EntityEvent before and after each insert, update, delete and table rebuild. Any
 * callback may throw PersistenceException. afterRebuild runs while the transaction is still open,
 * so data can be seeded through its connection.
 */
public interface EntityListener {

    /**
     * Is beeing called after the object is prepared for insert into database but before insertion.
     * @throws PersistenceException
     */
    public void beforeInsert(EntityEvent event) throws PersistenceException;

    /**
     * Is beeing called after an object was inserted into the database.
     * @param event
     * @throws PersistenceException
     */
    public void afterInsert(EntityEvent event) throws PersistenceException;

    /**
     * Is beeing called after the object is prepared for update into database but before execution.
     * @param event
     * @throws PersistenceException
     */
    public void beforeUpdate(EntityEvent event) throws PersistenceException;

    /**
     * Is beeing called after the object is updated. 
     * @param event
     * @throws PersistenceException
     */
    public void afterUpdate(EntityEvent event) throws PersistenceException;

    /**
     * Is being called before the table for the object is rebuilt. This is true if the table is created 
     * or if its rebuilt.
     * @param event
     * @throws PersistenceException
     */
    public void beforeRebuild(EntityEvent event) throws PersistenceException;

    /**
     * Is being called after the table for the object is finished rebuilding an the transaction is not closed.
     * You can insert data using the transactions connection.
     * @param event
     * @throws PersistenceException
     */
    public void afterRebuild(EntityEvent event) throws PersistenceException;

    /**
     * Is being called after the object is deleted.
     * @param event
     */
    public void afterDelete(EntityEvent event) throws PersistenceException;

    /**
     * Is being called before the delete statement is executed.
     * @param event
     * @throws PersistenceException
     */
    public void beforeDelete(EntityEvent event) throws PersistenceException;
    
}
