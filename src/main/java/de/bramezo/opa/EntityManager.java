/*
 * Builds one ObjectMapper per configured class, links each to the mapper of its nearest mapped
 * superclass, and turns store, update, delete, load and query calls into SQL run on one lazily
 * opened connection. Storing walks references depth first with an identity set against cycles,
 * probes the root table to choose INSERT or UPDATE, and writes each table of the class chain root
 * first. Loading reads the discriminator to pick the concrete class and shares instances through a
 * per-call map and a cache keyed by root class and key values. loadConfiguration must run first,
 * then startTransaction before any SQL.
 */
package de.bramezo.opa;

import de.bramezo.log.Log;

import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maps the classes named in opa.config to the tables of one JDBC database, and stores, loads,
 * queries and deletes their objects in transactions on one connection. Each class of a mapped
 * class chain has its own table holding its own attributes and the key columns.
 */
public class EntityManager
{
    /**
     * prepare logs every statement with its parameters through this at debug level.
     */
    private static final Log LOG = Log.getLogger(EntityManager.class);

    /**
     * Matched against the name attribute of a database element when the configuration is loaded.
     */
    private String name;
    /**
     * The driver, url, user and password fields stay null until loadConfiguration has run, and
     * startTransaction reads them.
     */
    private String driver;
    private String url;
    private String user;
    private String password;
    /**
     * Replaced only when the database element carries an adapter attribute.
     */
    private DatabaseAdapter adapter = new DefaultDatabaseAdapter();
    /**
     * Null until the first startTransaction, and set back to null by close, so the next
     * transaction opens a fresh connection.
     */
    private ConnectionWrapper connection;
    /**
     * Insertion order follows the class elements, so init, rebuildTables and every other walk over
     * the mappers run in configuration order.
     */
    private Map<Class<?>, ObjectMapper> mappers = new LinkedHashMap<>();
    /**
     * Keyed by field type; a later accessorOverride element for the same type replaces the earlier
     * one.
     */
    private Map<Class<?>, AccessorOverride> accessorOverrides = new HashMap<>();
    private PersistenceObjectCache cache = new PersistenceObjectCache();
    /**
     * A list of entries rather than a map, so one class may have several listeners and they fire
     * in registration order.
     */
    private List<Map.Entry<Class<?>, EntityListener>> entityListeners = new ArrayList<>();
    private List<PersistenceListener> persistenceListeners = new ArrayList<>();

    /**
     * Holds the JDBC connection that DatabaseAdapter callbacks receive.
     */
    public static class ConnectionWrapper
    {
        private Connection connection;

        /**
         * Package-private, so code outside this package cannot wrap a connection; startTransaction
         * creates the one this manager uses.
         */
        ConnectionWrapper(Connection connection)
        {
            this.connection = connection;
        }

        public Connection getConnection()
        {
            return connection;
        }
    }

    /**
     * Lets fire take method references such as EntityListener::beforeInsert and build the event
     * itself.
     */
    private interface EntityCallback
    {
        void call(EntityListener listener, EntityEvent event) throws PersistenceException;
    }

    private interface PersistenceCallback
    {
        void call(PersistenceListener listener, PersistenceEvent event) throws PersistenceException;
    }

    /**
     * The name picks the database element of the configuration.
     */
    public EntityManager(String name)
    {
        // Nothing is read here; the settings and mappers come from loadConfiguration.
        this.name = name;
    }

    /**
     * Reads the named database's settings, the accessor overrides and one ObjectMapper per class
     * element. A mapper whose class has a mapped superclass gets that mapper as parent.
     */
    public void loadConfiguration(URL configuration) throws ConfigurationException
    {
        // The stream is closed however parsing ends.
        try (InputStream in = configuration.openStream())
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            // Yields null when no database element has this name, which is reported below instead
            // of failing on a null element.
            Element database = (Element) W3CDomUtils.selectSingleNode(root, "database[@name='" + name + "']");
            if (database == null)
            {
                throw new ConfigurationException("No database named " + name + " in " + configuration);
            }
            driver = database.getAttribute("driver");
            url = database.getAttribute("url");
            user = database.getAttribute("user");
            password = database.getAttribute("password");
            if (database.hasAttribute("adapter"))
            {
                // The adapter class needs an accessible no-argument constructor; any reflective
                // failure reaches the generic catch and becomes a ConfigurationException.
                adapter = (DatabaseAdapter) Class.forName(database.getAttribute("adapter")).getDeclaredConstructor().newInstance();
            }
            for (Node node : W3CDomUtils.selectNodes(root, "accessorOverride"))
            {
                Element element = (Element) node;
                Map<String, String> params = new HashMap<>();
                for (Node param : W3CDomUtils.selectNodes(element, "param"))
                {
                    // Each param child becomes one map entry; a repeated name keeps the last
                    // value.
                    params.put(((Element) param).getAttribute("name"), ((Element) param).getAttribute("value"));
                }
                accessorOverrides.put(Class.forName(element.getAttribute("type")),
                        new AccessorOverride(Class.forName(element.getAttribute("accessorClass")), params));
            }
            // All mappers are created before any parent is looked up, so the parent search sees
            // every mapped class regardless of element order.
            for (Node node : W3CDomUtils.selectNodes(root, "class"))
            {
                Class<?> clazz = Class.forName(((Element) node).getAttribute("name"));
                mappers.put(clazz, new ObjectMapper(this, clazz, (Element) node));
            }
            for (ObjectMapper mapper : mappers.values())
            {
                Class<?> clazz = mapper.getMappedClass().getSuperclass();
                // Climbs past unmapped classes to the nearest mapped ancestor: with C extends B
                // extends A and only A and C mapped, C's parent becomes A.
                while (clazz != null && !mappers.containsKey(clazz))
                {
                    clazz = clazz.getSuperclass();
                }
                if (clazz != null)
                {
                    mapper.setParent(mappers.get(clazz));
                    mappers.get(clazz).getChildren().add(mapper);
                }
            }
            // init runs only after every parent and child link is set, so each mapper can rely on
            // its complete chain.
            for (ObjectMapper mapper : mappers.values())
            {
                mapper.init();
            }
        }
        catch (ConfigurationException ex)
        {
            // Rethrown as is so the generic handler below does not wrap it a second time.
            throw ex;
        }
        catch (Exception ex)
        {
            // Parsing, I/O, class lookup and cast failures all end up here as one
            // ConfigurationException.
            throw new ConfigurationException("Could not load configuration " + configuration, ex);
        }
    }

    /**
     * Null for a class that is not mapped.
     */
    public ObjectMapper getObjectMapper(Class<?> clazz)
    {
        // An exact class lookup: a subclass of a mapped class yields null unless it is mapped
        // itself.
        return mappers.get(clazz);
    }

    public void checkEntity(Class<?> clazz) throws ConfigurationException
    {
        if (!mappers.containsKey(clazz))
        {
            throw new ConfigurationException("Class is not mapped: " + clazz);
        }
    }

    public AccessorOverride getAccessorOverride(Class<?> type)
    {
        return accessorOverrides.get(type);
    }

    public void addEntityListener(Class<?> clazz, EntityListener listener)
    {
        // Map.entry rejects a null class or listener with a NullPointerException.
        entityListeners.add(Map.entry(clazz, listener));
    }

    public void addPersistenceListener(PersistenceListener listener)
    {
        persistenceListeners.add(listener);
    }

    /**
     * Opens the connection on first use, then starts a transaction on it.
     */
    public void startTransaction() throws PersistenceException
    {
        try
        {
            if (connection == null)
            {
                // The driver class is loaded only when the driver attribute is not empty, as DOM
                // getAttribute gives an empty string for an absent attribute; drivers registered
                // by the service loader need none.
                if (driver.length() > 0)
                {
                    Class.forName(driver);
                }
                connection = new ConnectionWrapper(DriverManager.getConnection(url, user, password));
                // The adapter hears about a connection once, when it is opened, not on every
                // transaction.
                adapter.connectionCreated(connection);
            }
            adapter.transactionStarted(connection);
            // Auto-commit is switched off on every call, after the adapter's transactionStarted
            // callback has run.
            connection.getConnection().setAutoCommit(false);
        }
        catch (ClassNotFoundException | SQLException ex)
        {
            // On failure no transactionStart listener is called.
            throw new PersistenceException("Could not start a transaction", ex);
        }
        // Listeners are told only after the connection is in manual-commit mode.
        fire(PersistenceListener::transactionStart);
    }

    /**
     * Commits. An exception from transactionBeforeCommit stops the commit.
     */
    public void closeTransaction() throws PersistenceException
    {
        // A listener that throws here leaves the transaction uncommitted and still open, so the
        // caller can roll it back.
        fire(PersistenceListener::transactionBeforeCommit);
        try
        {
            // Needs a connection opened by startTransaction; before that the field is null.
            connection.getConnection().commit();
        }
        catch (SQLException ex)
        {
            throw new PersistenceException("Commit failed", ex);
        }
        // When the commit fails, neither the adapter nor the afterCommit listeners are called.
        adapter.transactionClosed(connection);
        fire(PersistenceListener::transactionAfterCommit);
    }

    public void rollbackTransaction() throws PersistenceException
    {
        try
        {
            // Like commit, this needs an earlier startTransaction.
            connection.getConnection().rollback();
        }
        catch (SQLException ex)
        {
            throw new PersistenceException("Rollback failed", ex);
        }
        adapter.transactionClosed(connection);
        // Only a successful rollback reaches the adapter and the rollback listeners.
        fire(PersistenceListener::transactionRollback);
    }

    /**
     * The JDBC connection of the current transaction, null before the first one.
     */
    public Connection getConnection()
    {
        return connection == null ? null : connection.getConnection();
    }

    public void close() throws PersistenceException
    {
        if (connection != null)
        {
            try
            {
                connection.getConnection().close();
            }
            catch (SQLException ex)
            {
                throw new PersistenceException("Could not close the connection", ex);
            }
            // The field is cleared only after a successful close; when close throws, the wrapper
            // stays and the adapter is not notified.
            connection = null;
            adapter.connectionClosed();
        }
    }

    /**
     * Drops and creates the table of every mapped class and every mapping table.
     */
    public void rebuildTables() throws PersistenceException
    {
        try
        {
            // Runs in configuration order; each table is dropped and created on its own, so
            // earlier tables are already rebuilt if a later one fails.
            for (ObjectMapper mapper : mappers.values())
            {
                Class<?> clazz = mapper.getMappedClass();
                // For rebuild events the mapped class itself is the event source.
                fire(clazz, clazz, EntityListener::beforeRebuild);
                List<String> definitions = new ArrayList<>();
                for (Attribute attribute : mapper.getAttributes())
                {
                    ObjectMapper target = getObjectMapper(attribute.getFieldType());
                    // Lists and mappedBy references give no columns here, so they add no
                    // definition to the owner's table.
                    List<String> columns = columns(attribute);
                    for (int i = 0; i < columns.size(); i++)
                    {
                        // A reference column takes the SQL type of the matching key of the
                        // referenced class: a reference named owner to a class with one long key
                        // id gives owner_id BIGINT.
                        definitions.add(columns.get(i) + " " + sqlType(target == null ? attribute.getFieldType()
                                : target.getPrimaryKeyAttributes().get(i).getFieldType()));
                    }
                    // A mapping table holds the owner's key columns, then the element's key
                    // columns, then the optional INTEGER order column, each typed from the key
                    // attribute at the same position.
                    if (attribute.getMappingTable() != null)
                    {
                        List<String> mappingDefinitions = new ArrayList<>();
                        addDefinitions(mappingDefinitions, mappingColumns(attribute, false), mapper);
                        addDefinitions(mappingDefinitions, mappingColumns(attribute, true), getObjectMapper(attribute.getType()));
                        if (attribute.isKeepListOrder())
                        {
                            mappingDefinitions.add(attribute.getOrderColumn() + " " + sqlType(int.class));
                        }
                        // The mapping table takes the schema of the mapper that owns the
                        // attribute.
                        createTable(qualified(mapper, attribute.getMappingTable()), mappingDefinitions);
                    }
                }
                if (mapper.getDiscriminatorColumn() != null)
                {
                    // The discriminator is stored as text, VARCHAR(255).
                    definitions.add(mapper.getDiscriminatorColumn() + " " + sqlType(String.class));
                }
                // Every table of a class chain has its own primary key over the key columns, which
                // is how the tables of one object line up.
                definitions.add("PRIMARY KEY (" + String.join(", ", keyColumns(mapper)) + ")");
                createTable(table(mapper), definitions);
                fire(clazz, clazz, EntityListener::afterRebuild);
            }
        }
        catch (SQLException ex)
        {
            // Only SQLExceptions are wrapped; a PersistenceException thrown by a rebuild listener
            // propagates unchanged and stops the remaining tables.
            throw new PersistenceException("Could not rebuild the tables", ex);
        }
    }

    private void addDefinitions(List<String> definitions, List<String> columns, ObjectMapper keyMapper) throws ConfigurationException
    {
        // Columns and key attributes are paired by position, which holds because mappingColumns
        // builds its list from the same key list.
        List<Attribute> keys = keyMapper.getPrimaryKeyAttributes();
        for (int i = 0; i < columns.size(); i++)
        {
            definitions.add(columns.get(i) + " " + sqlType(keys.get(i).getFieldType()));
        }
    }

    private void createTable(String table, List<String> definitions) throws SQLException
    {
        // Existing rows are lost; the table is dropped even if the later CREATE fails.
        execute("DROP TABLE IF EXISTS " + table, List.of());
        execute("CREATE TABLE " + table + " (" + String.join(", ", definitions) + ")", List.of());
    }

    public void store(Object object) throws PersistenceException
    {
        // The default depth comes from the mapper of the object's runtime class, so an unmapped
        // class fails here with a ConfigurationException.
        store(object, mapper(object.getClass()).getDefaultDepth());
    }

    /**
     * Inserts the object when no row has its key, else updates it. A depth above 0 also stores its
     * references and list elements with one less.
     */
    public void store(Object object, int depth) throws PersistenceException
    {
        try
        {
            // The set compares by identity, so two equal but distinct objects are both stored
            // while a cycle stops at the second visit of the same instance.
            store(object, depth, Collections.newSetFromMap(new IdentityHashMap<>()));
        }
        catch (SQLException ex)
        {
            throw new PersistenceException("Could not store " + object, ex);
        }
    }

    private void store(Object object, int depth, Set<Object> visited) throws PersistenceException, SQLException
    {
        ObjectMapper mapper = mapper(object.getClass());
        // The object is marked as visited before the read-only check, and a read-only object's
        // references are not stored either.
        if (!visited.add(object) || mapper.isReadOnly())
        {
            return;
        }
        ObjectMapper root = mapper.getRootMapper();
        // The existence check uses the root table, since every stored object of the chain has a
        // row there.
        List<Object> keys = keyValues(root, object);
        List<Attribute> attributes = mapper.getAttributesRecursive();
        for (Attribute attribute : attributes)
        {
            Object value = attribute.getAccessor().getValue(object);
            // Referenced objects are stored before the owner so that the rows named by its
            // reference columns already exist; at depth 1 a reference is stored with depth 0 and
            // its own references are left alone.
            if (depth > 0 && value != null && !attribute.isReferenceOnly() && !isLink(attribute)
                    && getObjectMapper(attribute.getFieldType()) != null)
            {
                store(value, depth - 1, visited);
            }
        }
        if (select("SELECT 1 FROM " + table(root) + where(keyColumns(root)), keys).isEmpty())
        {
            fire(object, object.getClass(), EntityListener::beforeInsert);
            // Tables are filled root first, so a subclass row never exists without its parent row.
            for (ObjectMapper m : chain(mapper))
            {
                // With useUpdateAfterInsert each table first gets only its key columns, and the
                // other columns follow through updateAttributes; otherwise each table is inserted
                // with all its own attributes.
                insert(m, mapper, object, mapper.isUseUpdateAfterInsert() ? m.getPrimaryKeyAttributes() : m.getAttributes());
            }
            if (mapper.isUseUpdateAfterInsert())
            {
                updateAttributes(mapper, object, attributes);
            }
            fire(object, object.getClass(), EntityListener::afterInsert);
        }
        else
        {
            fire(object, object.getClass(), EntityListener::beforeUpdate);
            updateAttributes(mapper, object, attributes);
            fire(object, object.getClass(), EntityListener::afterUpdate);
        }
        // Links are written after the owner's row exists, using the same depth and visited set.
        for (Attribute attribute : attributes)
        {
            if (isLink(attribute))
            {
                storeLinks(object, attribute, depth, visited);
            }
        }
        // The cache records the depth the object was stored with, so later loads to that depth or
        // less can return this instance.
        remember(root, object, depth);
    }

    /**
     * Writes the named attributes only: their columns, or the links of a list.
     */
    public void update(Object object, String... attributeNames) throws PersistenceException
    {
        ObjectMapper mapper = mapper(object.getClass());
        if (mapper.isReadOnly())
        {
            return;
        }
        List<Attribute> attributes = new ArrayList<>();
        for (String attributeName : attributeNames)
        {
            Attribute attribute = mapper.getAttribute(attributeName);
            if (attribute == null)
            {
                // An unknown name aborts before any listener is called or any SQL runs.
                throw new ConfigurationException("No attribute " + attributeName + " in " + mapper);
            }
            attributes.add(attribute);
        }
        try
        {
            fire(object, object.getClass(), EntityListener::beforeUpdate);
            updateAttributes(mapper, object, attributes);
            for (Attribute attribute : attributes)
            {
                if (isLink(attribute))
                {
                    // Depth 0: only the link columns or mapping rows change, and the elements
                    // themselves are not written.
                    storeLinks(object, attribute, 0, new HashSet<>());
                }
            }
            fire(object, object.getClass(), EntityListener::afterUpdate);
        }
        catch (SQLException ex)
        {
            throw new PersistenceException("Could not update " + object, ex);
        }
    }

    /**
     * m is the table being written; mapper is the object's own class, whose discriminator value
     * goes into every discriminator column of the chain.
     */
    private void insert(ObjectMapper m, ObjectMapper mapper, Object object, List<Attribute> attributes) throws PersistenceException, SQLException
    {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Attribute attribute : attributes)
        {
            columns.addAll(columns(attribute));
            values.addAll(columnValues(attribute, object));
        }
        if (m.getDiscriminatorColumn() != null)
        {
            columns.add(m.getDiscriminatorColumn());
            values.add(mapper.getDiscriminatorValue());
        }
        // For columns id and name this builds INSERT INTO t (id, name) VALUES (?, ?), with the
        // values in the same order.
        execute("INSERT INTO " + table(m) + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values);
    }

    /**
     * Updates, in every table of the chain, the columns of those attributes that the table holds,
     * keys aside.
     */
    private void updateAttributes(ObjectMapper mapper, Object object, List<Attribute> attributes) throws PersistenceException, SQLException
    {
        for (ObjectMapper m : chain(mapper))
        {
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Attribute attribute : attributes)
            {
                // An attribute is written only to the table of the mapper that lists it, and key
                // attributes never appear in SET since they form the WHERE clause.
                if (m.getAttributes().contains(attribute) && !m.getPrimaryKeyAttributes().contains(attribute))
                {
                    columns.addAll(columns(attribute));
                    values.addAll(columnValues(attribute, object));
                }
            }
            // A table with nothing to set is skipped, as an empty SET would not be valid SQL.
            if (!columns.isEmpty())
            {
                // Key values are appended after the SET values to match the placeholder order:
                // UPDATE t SET name = ?, age = ? WHERE id = ? takes name, age, id.
                values.addAll(keyValues(m, object));
                execute("UPDATE " + table(m) + " SET " + String.join(" = ?, ", columns) + " = ?" + where(keyColumns(m)), values);
            }
        }
    }

    /**
     * Writes the links of a list or of a mappedBy reference: the reference columns of the element
     * table for mappedBy, else the rows of the mapping table.
     */
    private void storeLinks(Object object, Attribute attribute, int depth, Set<Object> visited) throws PersistenceException, SQLException
    {
        ObjectMapper target = getObjectMapper(attribute.getType());
        // An element type without a mapper has nothing to link.
        if (target == null)
        {
            return;
        }
        // A collection is used as it is, a single reference becomes a one-element list, and null
        // becomes an empty list.
        Collection<?> elements = elements(attribute.getAccessor().getValue(object));
        // Elements are stored before linking so the rows being pointed at or updated exist.
        if (depth > 0 && !attribute.isReferenceOnly())
        {
            for (Object element : elements)
            {
                store(element, depth - 1, visited);
            }
        }
        // The keys come from the mapper that declares the attribute, which may be a parent of the
        // object's class.
        List<Object> ownerKeys = keyValues(attribute.getMapper(), object);
        Attribute mappedBy = attribute.getMappedBy();
        if (mappedBy != null)
        {
            // The columns live in the table of the mapper that declares the mappedBy attribute,
            // which may be a parent of the element class.
            String table = table(mappedBy.getMapper());
            List<String> columns = new ArrayList<>(columns(mappedBy));
            if (attribute.isKeepListOrder())
            {
                columns.add(attribute.getOrderColumn());
            }
            // First every element row that points at this owner is detached, including its order
            // column, so elements removed from the list lose their link.
            execute("UPDATE " + table + " SET " + String.join(" = NULL, ", columns) + " = NULL" + where(columns(mappedBy)), ownerKeys);
            int index = 0;
            for (Object element : elements)
            {
                List<Object> values = new ArrayList<>(ownerKeys);
                if (attribute.isKeepListOrder())
                {
                    values.add(index++);
                }
                values.addAll(keyValues(target, element));
                // Values follow the column order: owner keys, then the position when order is
                // kept, then the element keys for WHERE; with owner 7 the first element gets 7 and
                // 0.
                execute("UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ?" + where(keyColumns(target)), values);
            }
        }
        else if (attribute.getMappingTable() != null)
        {
            String table = qualified(attribute.getMapper(), attribute.getMappingTable());
            List<String> columns = mappingColumns(attribute, false);
            // All mapping rows of the owner are removed and the current elements are inserted
            // again, so the table always mirrors the list; a repeated element gives repeated rows.
            execute("DELETE FROM " + table + where(columns), ownerKeys);
            columns = new ArrayList<>(columns);
            columns.addAll(mappingColumns(attribute, true));
            if (attribute.isKeepListOrder())
            {
                columns.add(attribute.getOrderColumn());
            }
            int index = 0;
            for (Object element : elements)
            {
                List<Object> values = new ArrayList<>(ownerKeys);
                values.addAll(keyValues(target, element));
                // Here the position comes after the element keys, matching the order in which the
                // columns were added.
                if (attribute.isKeepListOrder())
                {
                    values.add(index++);
                }
                execute("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values);
            }
        }
    }

    /**
     * Removes the object's rows from every table of its class chain and its rows in mapping tables.
     */
    public void delete(Object object) throws PersistenceException
    {
        ObjectMapper mapper = mapper(object.getClass());
        if (mapper.isReadOnly())
        {
            // A read-only object is skipped silently, and no delete listener is called.
            return;
        }
        // A listener that throws here stops the delete before any SQL runs.
        fire(object, object.getClass(), EntityListener::beforeDelete);
        try
        {
            for (ObjectMapper m : chain(mapper))
            {
                for (Attribute attribute : m.getAttributes())
                {
                    // Mapping rows owned by this table's attributes are removed before the table's
                    // own row.
                    if (attribute.getMappingTable() != null)
                    {
                        execute("DELETE FROM " + qualified(m, attribute.getMappingTable())
                                + where(mappingColumns(attribute, false)), keyValues(m, object));
                    }
                }
                // Tables are cleared root first, in chain order.
                execute("DELETE FROM " + table(m) + where(keyColumns(m)), keyValues(m, object));
            }
        }
        catch (SQLException ex)
        {
            throw new PersistenceException("Could not delete " + object, ex);
        }
        // The cache entry is dropped only after every delete succeeded; a failed delete leaves the
        // cached instance in place.
        cache.remove(cacheKey(mapper.getRootMapper(), keyValues(mapper, object)));
        fire(object, object.getClass(), EntityListener::afterDelete);
    }

    /**
     * Loads the object with the key, as the class its discriminator names. The same manager
     * returns the same instance again.
     */
    @SuppressWarnings("unchecked")
    public <T> T getByPrimaryKey(Class<T> clazz, Object... key) throws PersistenceException
    {
        ObjectMapper mapper = mapper(clazz);
        try
        {
            // The key values must follow the root mapper's key order; the result is null when no
            // row exists and may be an instance of a subclass.
            return (T) load(mapper, Arrays.asList(key), mapper.getDefaultDepth(), null, new HashMap<>());
        }
        catch (SQLException ex)
        {
            throw new PersistenceException("Could not load " + clazz, ex);
        }
    }

    /**
     * Loads references and lists into the existing instance, to the depth.
     */
    public void getDeep(Object object, int depth) throws PersistenceException
    {
        ObjectMapper mapper = mapper(object.getClass());
        try
        {
            // Passing the object as target makes load fill this instance instead of returning a
            // cached one.
            load(mapper, keyValues(mapper, object), depth, object, new HashMap<>());
        }
        catch (SQLException ex)
        {
            throw new PersistenceException("Could not load " + object, ex);
        }
    }

    /**
     * The objects whose rows in the class's own table meet the SQL condition.
     */
    public <T> List<T> getByConditionAsList(Class<T> clazz, String sqlCondition, int depth) throws PersistenceException
    {
        ObjectMapper mapper = mapper(clazz);
        try
        {
            // The condition is inserted into the SQL text as given and runs against the class's
            // own table only; columns of parent tables are not in scope.
            return loadAll(mapper, select("SELECT " + String.join(", ", keyColumns(mapper)) + " FROM " + table(mapper)
                    + " WHERE " + sqlCondition, List.of()), depth);
        }
        catch (SQLException ex)
        {
            throw new PersistenceException("Query failed: " + sqlCondition, ex);
        }
    }

    public <T> List<T> getByComplexCondition(ComplexCondition<T> condition) throws PersistenceException
    {
        ObjectMapper mapper = mapper(condition.getReturnClass());
        List<Object> params = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String column : keyColumns(mapper))
        {
            // __0 is the alias query gives the return class's table.
            columns.add("__0." + column);
        }
        try
        {
            // query fills params in the order of its placeholders, so the list is empty before
            // this call.
            return loadAll(mapper, select(query(condition, columns, params), params), condition.getDepth());
        }
        catch (SQLException ex)
        {
            throw new PersistenceException("Query failed", ex);
        }
    }

    /**
     * One NativeResult a row, holding the columns chosen with setNative.
     */
    public List<NativeResult> getNativeByComplexCondition(ComplexCondition<?> condition) throws PersistenceException
    {
        List<AttributeByPath> selected = condition.getSelectedAttributes();
        List<Object> params = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (AttributeByPath attribute : selected)
        {
            columns.add(attribute.getSql());
        }
        List<NativeResult> results = new ArrayList<>();
        try
        {
            // query may append the order column to each row; only the first selected.size() values
            // are read.
            for (Object[] row : select(query(condition, columns, params), params))
            {
                NativeResult result = new NativeResult(this);
                for (int i = 0; i < selected.size(); i++)
                {
                    // The table name reported for a column is that of the mapped class at the end
                    // of the attribute's path.
                    String table = mapper(condition.getPathElement(selected.get(i).getPath()).getAttribute().getType()).getTable();
                    // The alias prefix is cut at the first dot: __2.name is reported as name.
                    result.addField(table, columns.get(i).substring(columns.get(i).indexOf('.') + 1), row[i]);
                }
                results.add(result);
            }
        }
        catch (SQLException ex)
        {
            throw new PersistenceException("Query failed", ex);
        }
        return results;
    }

    /**
     * SELECT of the columns (and the order column) from the return class's table as __0, its
     * parents as __1 and up, and every path joined step by step; values go to params in order.
     */
    private String query(ComplexCondition<?> condition, List<String> columns, List<Object> params) throws ConfigurationException
    {
        ConditionGroup conditions = condition.getConditions();
        ObjectMapper mapper = mapper(condition.getReturnClass());
        StringBuilder from = new StringBuilder(" FROM " + table(mapper) + " __0");
        // Parent tables are inner-joined to __0 on the key columns, each under the alias its
        // class's path element carries: a parent A aliased __1 adds JOIN A __1 ON __1.id = __0.id.
        for (ObjectMapper parent = mapper.getParent(); parent != null; parent = parent.getParent())
        {
            String alias = condition.getPathElement(parent.getMappedClass().getName()).getTableAlias();
            from.append(" JOIN " + table(parent) + " " + alias + on(alias, keyColumns(parent), "__0", keyColumns(mapper)));
        }
        Set<String> joined = new HashSet<>();
        // Each path is joined link by link, the previous element's alias acting as owner; the set
        // makes a shared prefix of several paths join only once.
        for (var elements : condition.getPathElements())
        {
            for (int i = 1; i < elements.size(); i++)
            {
                String owner = elements.get(i - 1).getTableAlias();
                String alias = elements.get(i).getTableAlias();
                Attribute attribute = elements.get(i).getAttribute();
                ObjectMapper target = mapper(attribute.getType());
                if (!joined.add(alias))
                {
                    continue;
                }
                from.append(" LEFT JOIN ");
                if (attribute.getMappedBy() != null)
                {
                    // mappedBy: the target rows whose reference columns equal the owner's key
                    // columns.
                    from.append(table(target) + " " + alias + on(alias, columns(attribute.getMappedBy()), owner, keyColumns(attribute.getMapper())));
                }
                else if (attribute.getMappingTable() != null)
                {
                    // A mapping table needs two joins, the link table under the alias with an
                    // underscore appended and then the target table; alias __3 gives __3_ and __3.
                    String link = alias + "_";
                    from.append(qualified(attribute.getMapper(), attribute.getMappingTable()) + " " + link
                            + on(link, mappingColumns(attribute, false), owner, keyColumns(attribute.getMapper()))
                            + " LEFT JOIN " + table(target) + " " + alias + on(alias, keyColumns(target), link, mappingColumns(attribute, true)));
                }
                else
                {
                    // Plain reference: the target's key columns equal the owner's reference
                    // columns.
                    from.append(table(target) + " " + alias + on(alias, keyColumns(target), owner, columns(attribute)));
                }
            }
        }
        // The WHERE text is built after the joins, which carry no placeholders, so the parameter
        // order still matches.
        String where = where(conditions, params);
        if (!where.isEmpty())
        {
            from.append(" WHERE " + where);
        }
        // Copied so the caller's list, which getNativeByComplexCondition indexes, is not changed
        // by the order column.
        columns = new ArrayList<>(columns);
        Attribute order = condition.getOrderAttribute();
        if (order != null)
        {
            ObjectMapper owner = mapper.getMapper(order);
            String column = condition.getPathElement(owner.getMappedClass().getName()).getTableAlias() + "." + order.getDatabaseField();
            // The ordering column is selected as well, after the requested ones, so callers
            // reading only the leading columns are unaffected.
            columns.add(column);
            from.append(" ORDER BY " + column + (condition.getOrderType() == ComplexCondition.OrderType.DECENDING ? " DESC" : ""));
        }
        // A limit of 0 or less means no LIMIT clause; otherwise its value is bound as the last
        // parameter.
        if (condition.getLimit() > 0)
        {
            from.append(" LIMIT ?");
            params.add(condition.getLimit());
        }
        return "SELECT " + (condition.isDistinct() ? "DISTINCT " : "") + String.join(", ", columns) + from;
    }

    /**
     * The group's conditions and subgroups joined by its operator, subgroups in parentheses.
     */
    private String where(ConditionGroup group, List<Object> params)
    {
        List<String> parts = new ArrayList<>();
        for (Condition condition : group.getConditions())
        {
            parts.add(condition.getSQL());
            Operator operator = condition.getOperator();
            // A list value contributes all its elements, as for an IN list; other values are added
            // only when the operator uses one, after the operator's conversion.
            if (condition.getValue() instanceof List)
            {
                params.addAll((List<?>) condition.getValue());
            }
            else if (operator.isValueUsed())
            {
                params.add(operator.convertValue(condition.getValue()));
            }
        }
        for (ConditionGroup subgroup : group.getConditionGroups())
        {
            // A subgroup that yields no SQL is dropped, so no empty parentheses appear.
            String sql = where(subgroup, params);
            if (!sql.isEmpty())
            {
                parts.add("(" + sql + ")");
            }
        }
        // With operator AND, conditions a and b and an OR subgroup of c and d, this gives a AND b
        // AND (c OR d); an empty group gives an empty string and query adds no WHERE.
        return String.join(" " + group.getOperator() + " ", parts);
    }

    private static String on(String alias, List<String> columns, String otherAlias, List<String> otherColumns)
    {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++)
        {
            // Columns are paired by position: alias x, columns [id] and alias y, columns
            // [owner_id] give ON x.id = y.owner_id.
            parts.add(alias + "." + columns.get(i) + " = " + otherAlias + "." + otherColumns.get(i));
        }
        return " ON " + String.join(" AND ", parts);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> loadAll(ObjectMapper mapper, List<Object[]> rows, int depth) throws PersistenceException, SQLException
    {
        List<T> objects = new ArrayList<>();
        // One map for all rows, so an object reached from several rows or references is one
        // instance, and duplicate keys yield the same instance twice.
        Map<String, Object> loaded = new HashMap<>();
        int keyCount = mapper.getPrimaryKeyAttributes().size();
        for (Object[] row : rows)
        {
            // Only the leading key columns are passed, which drops an appended order column.
            objects.add((T) load(mapper, Arrays.asList(row).subList(0, keyCount), depth, null, loaded));
        }
        return objects;
    }

    /**
     * Loads the object with the keys to the depth, into the target when one is given. The cache
     * returns an instance loaded deep enough; loaded ends cycles within one call.
     */
    private Object load(ObjectMapper mapper, List<Object> keys, int depth, Object target, Map<String, Object> loaded)
            throws PersistenceException, SQLException
    {
        ObjectMapper root = mapper.getRootMapper();
        List<Attribute> keyAttributes = root.getPrimaryKeyAttributes();
        // A copy, since the caller's list may be a view on a row array, and the values are
        // converted in place so an Integer read for a long key becomes a Long.
        keys = new ArrayList<>(keys);
        for (int i = 0; i < keys.size(); i++)
        {
            keys.set(i, convert(keys.get(i), keyAttributes.get(i).getFieldType()));
        }
        String key = cacheKey(root, keys);
        // An instance already in the map is returned even while it is still being filled, which
        // ends reference cycles within this call.
        Object object = loaded.get(key);
        if (object != null)
        {
            return object;
        }
        PersistenceObjectCache.CachedObject cached = root.isCacheable() ? cache.get(key) : null;
        object = target != null || cached == null ? target : cached.getObject();
        // A cached instance is returned only if it was loaded at least as deep as requested;
        // loaded at depth 0 and asked for 2, the same instance is filled again.
        if (object != null && target == null && cached.getDepth() >= depth)
        {
            return object;
        }
        if (object == null)
        {
            ObjectMapper actual = mapper;
            if (root.getDiscriminatorColumn() != null)
            {
                List<Object[]> rows = select("SELECT " + root.getDiscriminatorColumn() + " FROM " + table(root) + where(keyColumns(root)), keys);
                if (rows.isEmpty())
                {
                    // No root row means no object with this key.
                    return null;
                }
                ObjectMapper subclass = root.getMapper(String.valueOf(rows.get(0)[0]));
                // An unknown discriminator value falls back to the requested class.
                actual = subclass == null ? mapper : subclass;
            }
            try
            {
                Constructor<?> constructor = actual.getMappedClass().getDeclaredConstructor();
                // The mapped class needs a no-argument constructor, which may be private.
                constructor.setAccessible(true);
                object = constructor.newInstance();
            }
            catch (ReflectiveOperationException ex)
            {
                throw new PersistenceException("Could not create " + actual.getMappedClass(), ex);
            }
        }
        // Registered before its fields are read, so references back to this key reuse the
        // instance.
        loaded.put(key, object);
        // The chain comes from the runtime class of the object, which for a target or cached
        // instance may be a subclass of the requested class.
        ObjectMapper actual = mapper(object.getClass());
        for (ObjectMapper m : chain(actual))
        {
            List<Attribute> attributes = new ArrayList<>();
            List<String> columns = new ArrayList<>();
            for (Attribute attribute : m.getAttributes())
            {
                if (!isLink(attribute))
                {
                    attributes.add(attribute);
                    columns.addAll(columns(attribute));
                }
            }
            List<Object[]> rows = select("SELECT " + String.join(", ", columns) + " FROM " + table(m) + where(keyColumns(m)), keys);
            // A table of the chain without this key makes the whole load return null; fields
            // already set on a given target stay set.
            if (rows.isEmpty())
            {
                loaded.remove(key);
                return null;
            }
            int column = 0;
            for (Attribute attribute : attributes)
            {
                ObjectMapper referenced = getObjectMapper(attribute.getFieldType());
                if (referenced == null)
                {
                    Object value = convert(rows.get(0)[column++], attribute.getFieldType());
                    // A null column leaves a primitive field as it was instead of failing on a
                    // null assignment.
                    if (value != null || !attribute.getFieldType().isPrimitive())
                    {
                        attribute.getAccessor().setValue(object, value);
                    }
                    continue;
                }
                // A reference consumes as many columns as the referenced class has keys, and
                // column advances past them.
                List<Object> referenceKeys = Arrays.asList(rows.get(0)).subList(column, column += referenced.getPrimaryKeyAttributes().size());
                // At depth 0 a reference field is left untouched; a null in any key column sets it
                // to null.
                if (depth > 0)
                {
                    attribute.getAccessor().setValue(object, referenceKeys.contains(null) ? null
                            : load(referenced, referenceKeys, depth - 1, null, loaded));
                }
            }
        }
        for (Attribute attribute : actual.getAttributesRecursive())
        {
            ObjectMapper elementMapper = getObjectMapper(attribute.getType());
            // Lists and mappedBy references are loaded only above depth 0, from the attributes of
            // the whole chain.
            if (depth > 0 && isLink(attribute) && elementMapper != null)
            {
                loadLinks(object, attribute, elementMapper, depth, loaded);
            }
        }
        remember(root, object, depth);
        return object;
    }

    @SuppressWarnings("unchecked")
    private void loadLinks(Object object, Attribute attribute, ObjectMapper elementMapper, int depth, Map<String, Object> loaded)
            throws PersistenceException, SQLException
    {
        String order = attribute.isKeepListOrder() ? " ORDER BY " + attribute.getOrderColumn() : "";
        List<Object[]> rows;
        if (attribute.getMappedBy() != null)
        {
            // The element keys are read from the table of the mapper that declares the mappedBy
            // attribute.
            rows = select("SELECT " + String.join(", ", keyColumns(elementMapper)) + " FROM " + table(attribute.getMappedBy().getMapper())
                    + where(columns(attribute.getMappedBy())) + order, keyValues(attribute.getMapper(), object));
        }
        else if (attribute.getMappingTable() != null)
        {
            rows = select("SELECT " + String.join(", ", mappingColumns(attribute, true)) + " FROM "
                    + qualified(attribute.getMapper(), attribute.getMappingTable())
                    + where(mappingColumns(attribute, false)) + order, keyValues(attribute.getMapper(), object));
        }
        else
        {
            // A link with neither mappedBy nor a mapping table leaves the field as it is.
            return;
        }
        List<Object> elements = new ArrayList<>();
        for (Object[] row : rows)
        {
            // Elements are loaded one level shallower, in the order the rows arrive.
            elements.add(load(elementMapper, Arrays.asList(row), depth - 1, null, loaded));
        }
        if (Collection.class.isAssignableFrom(attribute.getFieldType()))
        {
            Collection<Object> collection = (Collection<Object>) attribute.getAccessor().getValue(object);
            if (collection == null)
            {
                // A null collection field gets a new ArrayList; an existing collection is reused
                // and its contents replaced.
                collection = new ArrayList<>();
                attribute.getAccessor().setValue(object, collection);
            }
            collection.clear();
            collection.addAll(elements);
        }
        else
        {
            // A single-valued mappedBy reference takes the first element, or null when there is
            // none.
            attribute.getAccessor().setValue(object, elements.isEmpty() ? null : elements.get(0));
        }
    }

    private void remember(ObjectMapper root, Object object, int depth) throws ConfigurationException
    {
        if (root.isCacheable())
        {
            String key = cacheKey(root, keyValues(root, object));
            PersistenceObjectCache.CachedObject cached = cache.get(key);
            // A different instance under the same key replaces the entry; the same instance only
            // raises its depth, so depth 3 stays 3 when remembered at 1.
            if (cached == null || cached.getObject() != object)
            {
                cache.put(key, object, depth);
            }
            else
            {
                cached.setDepth(Math.max(depth, cached.getDepth()));
            }
        }
    }

    private static String cacheKey(ObjectMapper root, List<Object> keys)
    {
        // The root class name followed by the list's text: root class a.B with keys 7 and x gives
        // a.B[7, x].
        return root.getMappedClass().getName() + keys;
    }

    /**
     * True for a list and for a reference that the other side's column links (mappedBy): neither
     * has a column in the owner's table.
     */
    private static boolean isLink(Attribute attribute)
    {
        // An attribute with a mapping table counts as a link as well, even when its field is not a
        // collection.
        return attribute.getMappedBy() != null || Collection.class.isAssignableFrom(attribute.getFieldType())
                || attribute.getMappingTable() != null;
    }

    /**
     * The attribute's columns in its owner's table: its database field, or for a reference to a
     * mapped class <attributeName>_<keyAttributeName> for each key; none for a link.
     */
    private List<String> columns(Attribute attribute) throws ConfigurationException
    {
        List<String> columns = new ArrayList<>();
        if (isLink(attribute))
        {
            return columns;
        }
        ObjectMapper referenced = getObjectMapper(attribute.getFieldType());
        if (referenced == null)
        {
            columns.add(attribute.getDatabaseField());
        }
        else
        {
            for (Attribute key : referenced.getPrimaryKeyAttributes())
            {
                // Reference columns are named after the attribute and key names, not after their
                // database fields.
                columns.add(attribute.getName() + "_" + key.getName());
            }
        }
        return columns;
    }

    private List<Object> columnValues(Attribute attribute, Object object) throws ConfigurationException
    {
        if (isLink(attribute))
        {
            return List.of();
        }
        Object value = attribute.getAccessor().getValue(object);
        ObjectMapper referenced = getObjectMapper(attribute.getFieldType());
        // A reference yields the referenced object's key values, or nulls of the same count when
        // the reference is null.
        return referenced == null ? Collections.singletonList(value) : keyValues(referenced, value);
    }

    /**
     * The key values of the object, nulls for a null object.
     */
    private static List<Object> keyValues(ObjectMapper mapper, Object object) throws ConfigurationException
    {
        List<Object> values = new ArrayList<>();
        for (Attribute key : mapper.getPrimaryKeyAttributes())
        {
            values.add(object == null ? null : key.getAccessor().getValue(object));
        }
        return values;
    }

    private static List<String> keyColumns(ObjectMapper mapper) throws ConfigurationException
    {
        List<String> columns = new ArrayList<>();
        for (Attribute key : mapper.getPrimaryKeyAttributes())
        {
            // Unlike reference columns, key columns use the database field names.
            columns.add(key.getDatabaseField());
        }
        return columns;
    }

    /**
     * The mapping table's owner columns, or with inverse the element columns, in key order.
     */
    private List<String> mappingColumns(Attribute attribute, boolean inverse) throws ConfigurationException
    {
        List<String> columns = new ArrayList<>();
        for (Attribute key : (inverse ? getObjectMapper(attribute.getType()) : attribute.getMapper()).getPrimaryKeyAttributes())
        {
            // The column names come from the attribute's mapping, one per key name of the owner
            // or, with inverse, of the element class.
            columns.add(inverse ? attribute.getInverseMappingColumn(key.getName()) : attribute.getMappingColumn(key.getName()));
        }
        return columns;
    }

    private static String where(List<String> columns)
    {
        // Columns a and b give WHERE a = ? AND b = ?.
        return " WHERE " + String.join(" = ? AND ", columns) + " = ?";
    }

    private static Collection<?> elements(Object value)
    {
        if (value instanceof Collection)
        {
            return (Collection<?>) value;
        }
        return value == null ? List.of() : List.of(value);
    }

    /**
     * The mapper and its parents, root first.
     */
    private static List<ObjectMapper> chain(ObjectMapper mapper)
    {
        List<ObjectMapper> chain = new ArrayList<>();
        for (ObjectMapper m = mapper; m != null; m = m.getParent())
        {
            // Inserting at the front puts the root first: C extends B extends A gives A, B, C.
            chain.add(0, m);
        }
        return chain;
    }

    private ObjectMapper mapper(Class<?> clazz) throws ConfigurationException
    {
        // Turns an unmapped class into a ConfigurationException instead of a null mapper.
        checkEntity(clazz);
        return getObjectMapper(clazz);
    }

    private String table(ObjectMapper mapper) throws ConfigurationException
    {
        return qualified(mapper, mapper.getTable());
    }

    private static String qualified(ObjectMapper mapper, String table) throws ConfigurationException
    {
        // A null schema leaves the table name unqualified.
        return mapper.getSchema() == null ? table : mapper.getSchema() + "." + table;
    }

    private static String sqlType(Class<?> type)
    {
        // Primitives become their wrappers, so int and Integer map alike; any type not listed
        // below, such as String, byte or char, becomes VARCHAR(255).
        type = MethodType.methodType(type).wrap().returnType();
        if (type == Long.class)
        {
            return "BIGINT";
        }
        if (type == Integer.class || type == Short.class)
        {
            return "INTEGER";
        }
        if (type == Double.class || type == Float.class)
        {
            return "DOUBLE PRECISION";
        }
        if (type == Boolean.class)
        {
            return "BOOLEAN";
        }
        return type == BigDecimal.class ? "DECIMAL" : "VARCHAR(255)";
    }

    /**
     * Turns a number read from the database into the number type of the field.
     */
    private static Object convert(Object value, Class<?> type)
    {
        type = MethodType.methodType(type).wrap().returnType();
        // Null, non-numbers and values already of the right type pass unchanged.
        if (!(value instanceof Number) || type.isInstance(value))
        {
            return value;
        }
        Number number = (Number) value;
        if (type == Long.class)
        {
            // Narrowing follows Java's rules: a Long 3000000000 converted for an int field becomes
            // -1294967296.
            return number.longValue();
        }
        if (type == Integer.class)
        {
            return number.intValue();
        }
        if (type == Short.class)
        {
            return number.shortValue();
        }
        if (type == Double.class)
        {
            return number.doubleValue();
        }
        // Number targets not listed here, such as BigDecimal or Byte, get the value unchanged.
        return type == Float.class ? (Object) number.floatValue() : value;
    }

    private PreparedStatement prepare(String sql, List<?> params) throws SQLException
    {
        // The adapter may rewrite the SQL, and the rewritten text is what gets logged and
        // prepared.
        sql = adapter.adjustSQL(sql);
        LOG.debug(sql + " " + params);
        // Needs the connection opened by startTransaction; before that it is null.
        PreparedStatement statement = getConnection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++)
        {
            // JDBC parameters count from 1, and setObject leaves the SQL type to the driver.
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }

    private void execute(String sql, List<?> params) throws SQLException
    {
        try (PreparedStatement statement = prepare(sql, params))
        {
            // The update count is not used.
            statement.executeUpdate();
        }
    }

    private List<Object[]> select(String sql, List<?> params) throws SQLException
    {
        List<Object[]> rows = new ArrayList<>();
        // Every row is read into memory before the statement and result set are closed.
        try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery())
        {
            int count = result.getMetaData().getColumnCount();
            while (result.next())
            {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++)
                {
                    row[i] = result.getObject(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Calls the entity listeners registered for the class or one of its superclasses.
     */
    private void fire(Object source, Class<?> clazz, EntityCallback callback) throws PersistenceException
    {
        for (Map.Entry<Class<?>, EntityListener> entry : entityListeners)
        {
            // isAssignableFrom lets a listener registered for a superclass or interface receive
            // events for subclasses.
            if (entry.getKey().isAssignableFrom(clazz))
            {
                // Each listener gets its own event; one that throws stops the rest and the calling
                // operation.
                callback.call(entry.getValue(), new EntityEvent(source, this));
            }
        }
    }

    private void fire(PersistenceCallback callback) throws PersistenceException
    {
        for (PersistenceListener listener : persistenceListeners)
        {
            // Listeners run in registration order, each with a new event for this manager.
            callback.call(listener, new PersistenceEvent(this));
        }
    }
}
