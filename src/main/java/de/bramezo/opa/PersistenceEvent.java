/*
 * Event passed to persistence listeners, carrying only its source object.
 */
package de.bramezo.opa;

import java.util.EventObject;

@SuppressWarnings("serial")
public class PersistenceEvent extends EventObject
{
    public PersistenceEvent(Object source)
    {
        super(source);
    }
}
