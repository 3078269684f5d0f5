package de.bramezo.opa;

import java.util.EventObject;

/**
 * Event given to EntityListener callbacks. Its source is the entity, or the mapped Class for
 * rebuild events.
 */
@SuppressWarnings("serial")
public class EntityEvent extends EventObject
{
    private transient EntityManager entityManager;

    public EntityEvent(Object source, EntityManager entityManager)
    {
        super(source);
        this.entityManager = entityManager;
    }

    public EntityManager getEntityManager()
    {
        return entityManager;
    }
}
