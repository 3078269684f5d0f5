/*
 * Builds and holds the mapping of one Java class to a database table from an XML element: table
 * and schema, flags, attributes with their accessors and columns, and the primary key. Mappers
 * form a tree through parent and children. getAttributesRecursive and getAttribute walk from this
 * mapper up to the root, and getMapper by discriminator walks down through the children. init
 * reads the configuration lazily and is called first by the getters for table, schema, attributes
 * and primary key. The parent is initialized before the child, and the XML element is released
 * once init has run.
 */
package de.bramezo.opa;

import de.bramezo.opa.accessors.FieldAccessor;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ObjectMapper
{
    /**
     * Mapper of the superclass in the mapping tree; primary key names and attributes are inherited
     * from it.
     */
    private ObjectMapper parent;
    /**
     * Lazily created by getChildren and searched by getMapper(String).
     */
    private List<ObjectMapper> children;
    private String schema;
    private String table;
    private Class<?> mappedClass;
    private Element configuration;
    private boolean initialized = false;
    /**
     * Filled by init with every attribute named as a primary key, which may belong to an ancestor
     * mapper.
     */
    private List<Attribute> primaryKeyAttributes = new ArrayList<Attribute>();
    /**
     * Attributes built from this class's fields, plus inherited primary key attributes that init
     * copies in.
     */
    private List<Attribute> attributes = new ArrayList<Attribute>();
    private String discriminatorColumn;
    private int defaultDepth;
    private boolean isReadOnly = false;
    private boolean isCacheable = true;
    private boolean isUseUpdateAfterInsert = false;
    private EntityManager entityManager;

    public int getDefaultDepth()
    {
        return defaultDepth;
    }

    public ObjectMapper(EntityManager entityManager, Class<?> mappedClass, Element config)
    {
        this.mappedClass = mappedClass;
        this.configuration = config;
        this.entityManager = entityManager;
    }

    /**
     * Synchronized and runs its body at most once. It reads settings from the configuration
     * element, builds attributes, then resolves primary keys, throwing ConfigurationException if
     * none is found.
     */
    synchronized void init() throws ConfigurationException
    {
        if (initialized)
        {
            return;
        }
        if (parent != null)
        {
            parent.init();
        }
        // Set before the work so that calls made during init return at once instead of recursing,
        // such as getAttributes reached through getAttributesRecursive, or a mappedBy lookup that
        // leads back to this mapper.
        initialized = true;
        if (configuration.hasAttribute("schema"))
        {
            schema = configuration.getAttribute("schema");
        }
        // DOM getAttribute gives an empty string for a missing attribute, so both null and empty
        // fall back to the class's simple name.
        table = configuration.getAttribute("table");
        if (table == null || table.length() == 0)
        {
            table = mappedClass.getSimpleName();
        }
        // Boolean.parseBoolean yields true only for "true", ignoring case, so any other non-empty
        // text sets the flag false.
        String tmp = configuration.getAttribute("isCacheable");
        if (tmp != null && tmp.length() > 0)
        {
            isCacheable = Boolean.parseBoolean(tmp);
        }
        tmp = configuration.getAttribute("isReadonly");
        if (tmp != null && tmp.length() > 0)
        {
            isReadOnly = Boolean.parseBoolean(tmp);
        }
        tmp = configuration.getAttribute("isUseUpdateAfterInsert");
        if (tmp != null && tmp.length() > 0)
        {
            isUseUpdateAfterInsert = Boolean.parseBoolean(tmp);
        }
        if (configuration.hasAttribute("discriminatorColumn"))
        {
            discriminatorColumn = configuration.getAttribute("discriminatorColumn");
        }
        initByFields();
        // For each key name, every attribute with that name in this mapper or an ancestor becomes
        // a key. An inherited one is also added to this mapper's own list, so getAttributes and
        // hasAttribute see it.
        List<String> pkAttributeNames = getPrimaryKeyNames();
        List<Attribute> allAttributes = getAttributesRecursive();
        for (String pkName : pkAttributeNames)
        {
            for (Attribute attribute : allAttributes)
            {
                if (attribute.getName().equals(pkName))
                {
                    primaryKeyAttributes.add(attribute);
                    if (!attributes.contains(attribute))
                    {
                        attributes.add(attribute);
                    }
                }
            }
        }
        // Happens, for example, when no primaryKey is configured, there is no parent, and no
        // mapped field is named id.
        if (primaryKeyAttributes.size() == 0)
        {
            throw new ConfigurationException("Objects must have a primary Key: " + mappedClass);
        }
        // Released after use; later init calls return before touching it.
        configuration = null;
    }

    public boolean isUseUpdateAfterInsert()
    {
        return isUseUpdateAfterInsert;
    }

    /**
     * Adds this mapper's attributes and then each ancestor's, skipping any already present by
     * equals, so the result is ordered child first.
     */
    public List<Attribute> getAttributesRecursive() throws ConfigurationException
    {
        List<Attribute> allAttributes = new ArrayList<Attribute>();
        ObjectMapper mapper = this;
        while (mapper != null)
        {
            List<Attribute> attrs = mapper.getAttributes();
            for (Attribute attr : attrs)
            {
                if (!allAttributes.contains(attr))
                {
                    allAttributes.add(attr);
                }
            }
            mapper = mapper.getParent();
        }
        return allAttributes;
    }

    /**
     * Example: primaryKey="tenant.id" gives [tenant, id]. With no primaryKey, a child takes its
     * parent's key attribute names, and a root defaults to [id].
     */
    private List<String> getPrimaryKeyNames() throws ConfigurationException
    {
        List<String> primaryKeys = null;
        String pks = configuration.getAttribute("primaryKey");
        if (pks != null && pks.length() > 0)
        {
            // Quoting is needed because split takes a regex, in which a bare dot matches any
            // character.
            String[] pk = pks.split(Pattern.quote("."));
            primaryKeys = new ArrayList<String>();
            primaryKeys.addAll(Arrays.asList(pk));
        }
        else
        {
            if (parent != null)
            {
                List<Attribute> pkAttributes = parent.getPrimaryKeyAttributes();
                primaryKeys = new ArrayList<String>();
                for (int i = 0; i < pkAttributes.size(); i++)
                {
                    primaryKeys.add(pkAttributes.get(i).getName());
                }
                return primaryKeys;
            }
            primaryKeys = new ArrayList<String>();
            primaryKeys.add("id");
        }
        return primaryKeys;
    }

    /**
     * Gathers the declared fields of the class and, when mappedSuperclasses is N, of its next N
     * superclasses; for example, 2 adds the fields of the parent class and the grandparent class.
     * Each non-static, non-transient field gets an attribute, configured by a matching attribute
     * child element when one exists.
     */
    private void initByFields() throws ConfigurationException
    {
        Field[] fields = mappedClass.getDeclaredFields();
        int mappedSuperclasses = 0;
        String tmp = configuration.getAttribute("mappedSuperclasses");
        if (tmp != null && tmp.length() > 0)
        {
            mappedSuperclasses = Integer.parseInt(tmp);
        }
        Class<?> clazz = mappedClass.getSuperclass();
        for (int i = 0; i < mappedSuperclasses; i++)
        {
            // Walking past Object, whose superclass is null, means N exceeds the class's depth.
            if (clazz == null)
            {
                throw new ConfigurationException("mapperSuperclasses defines to many superclasses: " + mappedClass);
            }
            Field[] f = clazz.getDeclaredFields();
            fields = (Field[]) concatArray(fields, f);
            clazz = clazz.getSuperclass();
        }
        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            if ((!Modifier.isTransient(field.getModifiers())) && (!Modifier.isStatic(field.getModifiers())))
            {
                Element attributeConfig = (Element) W3CDomUtils.selectSingleNode(configuration, "attribute[@name='" + field.getName() + "']");
                createAttribute(field, attributeConfig);
            }
        }
    }

    /**
     * Picks the accessor in this order: the accessorClass named in config, then an override the
     * EntityManager has for the field's type (which also supplies params), then a plain
     * FieldAccessor. A failure to load or instantiate it becomes a ConfigurationException. The new
     * attribute is appended to this mapper's attributes.
     */
    private Attribute createAttribute(Field field, Element config) throws ConfigurationException
    {
        String name = field.getName();
        String accessorName = null;
        Accessor accessor = null;
        Map<String, String> params = null;
        if (config != null)
        {
            accessorName = config.getAttribute("accessorClass");
        }
        try
        {
            if (accessorName == null || accessorName.length() == 0)
            {
                AccessorOverride ao = entityManager.getAccessorOverride(field.getType());
                if (ao != null)
                {
                    accessor = (Accessor) ao.getAccessorClass().newInstance();
                    params = ao.getParams();
                }
            }
            // Reached with no accessor and no class name only when no override exists for the
            // type.
            if (accessor == null && (accessorName == null || accessorName.length() == 0))
            {
                accessor = new FieldAccessor();
            }
            if (accessor == null)
            {
                Class<?> accClazz = Class.forName(accessorName);
                accessor = (Accessor) accClazz.newInstance();
            }
        }
        catch (Exception ex)
        {
            throw new ConfigurationException("Could not load Accessor", ex);
        }
        // params stays null unless an override supplied it.
        accessor.init(getMappedClass(), name, params);
        Attribute attribute = new Attribute(this);
        attribute.setName(name);
        attribute.setAccessor(accessor);
        String dbfieldname = null;
        String mappingTable = null;
        if (config != null)
        {
            attribute.setReferenceOnly(Boolean.parseBoolean(config.getAttribute("referenceOnly")));
        }
        Attribute mappedBy = null;
        if (config != null)
        {
            dbfieldname = config.getAttribute("column");
            // A mappingTable child names a link table. Its column elements pair attribute names
            // with column names, and its inverseColumn elements are registered separately as
            // inverse columns.
            Element mappingConfig = (Element) W3CDomUtils.selectSingleNode(config, "mappingTable");
            if (mappingConfig != null)
            {
                mappingTable = mappingConfig.getAttribute("table");
                attribute.setMappingTable(mappingTable);
                List<Node> list = W3CDomUtils.selectNodes(mappingConfig, "column");
                for (int i = 0; i < list.size(); i++)
                {
                    Element element = (Element) list.get(i);
                    String attrName = element.getAttribute("attribute");
                    String columnName = element.getAttribute("name");
                    attribute.addMappingColumn(attrName, columnName);
                }

                list = W3CDomUtils.selectNodes(mappingConfig, "inverseColumn");
                for (int i = 0; i < list.size(); i++)
                {
                    Element element = (Element) list.get(i);
                    String attrName = element.getAttribute("attribute");
                    String columnName = element.getAttribute("name");
                    attribute.addInverseMappingColumn(attrName, columnName);
                }
            }
            String tmp = config.getAttribute("keepListOrder");
            attribute.setKeepListOrder(Boolean.parseBoolean(tmp));
            String mappingAttributeName = config.getAttribute("mappedBy");
            if (mappingAttributeName != null && mappingAttributeName.length() > 0)
            {
                // The target mapper is looked up by the accessor's generic type when it has one,
                // else by its declared type. It is initialized so its attributes exist, and
                // mappedBy stays null if none has that name.
                Class<?> type = accessor.getGenericType();
                if (type == null)
                {
                    type = accessor.getType();
                }
                ObjectMapper om = entityManager.getObjectMapper(type);
                om.init();
                mappedBy = om.getAttribute(mappingAttributeName);
            }
        }
        // The column defaults to the field name.
        if (dbfieldname == null || dbfieldname.length() == 0)
        {
            dbfieldname = name;
        }
        attribute.setDatabaseField(dbfieldname);
        attribute.setMappedBy(mappedBy);
        attributes.add(attribute);
        return attribute;
    }

    /**
     * Searches child first, so an attribute here hides a same-named one in a parent; returns null
     * when none matches.
     */
    public Attribute getAttribute(String attributeName) throws ConfigurationException
    {
        List<Attribute> attributes = getAttributesRecursive();
        Attribute attribute = null;
        for (Attribute attr : attributes)
        {
            if (attr.getName().equals(attributeName))
            {
                attribute = attr;
                break;
            }
        }
        return attribute;
    }

    /**
     * The result keeps the first array's component type, so initByFields can cast it back to
     * Field[].
     */
    private Object concatArray(Object array, Object array2)
    {
        Class<?> type = array.getClass().getComponentType();
        int newSize = Array.getLength(array) + Array.getLength(array2);
        Object result = Array.newInstance(type, newSize);
        System.arraycopy(array, 0, result, 0, Array.getLength(array));
        System.arraycopy(array2, 0, result, Array.getLength(array), Array.getLength(array2));
        return result;
    }

    public String getTable() throws ConfigurationException
    {
        init();
        return table;
    }

    public String getSchema() throws ConfigurationException
    {
        init();
        return schema;
    }

    public Class<?> getMappedClass()
    {
        return mappedClass;
    }

    public List<Attribute> getPrimaryKeyAttributes() throws ConfigurationException
    {
        init();
        return primaryKeyAttributes;
    }

    public List<Attribute> getAttributes() throws ConfigurationException
    {
        init();
        return attributes;
    }

    public ObjectMapper getParent()
    {
        return parent;
    }

    public void setParent(ObjectMapper parent)
    {
        this.parent = parent;
    }

    /**
     * Created empty on the first call and returned live, so mappers added through it become
     * children searched by getMapper(String).
     */
    public List<ObjectMapper> getChildren()
    {
        if (children == null)
        {
            children = new ArrayList<ObjectMapper>();
        }
        return children;
    }

    public String getDiscriminatorColumn()
    {
        return discriminatorColumn;
    }

    /**
     * The simple class name serves as the discriminator; for example, a mapped class com.x.Car
     * gives Car.
     */
    public String getDiscriminatorValue()
    {
        return mappedClass.getSimpleName();
    }

    public ObjectMapper getRootMapper()
    {
        ObjectMapper mapper = this;
        while (mapper.getParent() != null)
        {
            mapper = mapper.getParent();
        }
        return mapper;
    }

    public boolean hasAttribute(Attribute attribute) throws ConfigurationException
    {
        return getAttributes().contains(attribute);
    }

    /**
     * Checks only this mapper's own list, which after init holds inherited key attributes but no
     * other parent attributes.
     */
    public boolean hasAttribute(String name) throws ConfigurationException
    {
        boolean contains = false;
        for (int i = getAttributes().size() - 1; i >= 0; i--)
        {
            if (getAttributes().get(i).getName().equals(name))
            {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Returns the nearest mapper, from this one up the parent chain, whose own list holds the
     * attribute, or null.
     */
    public ObjectMapper getMapper(Attribute attribute) throws ConfigurationException
    {
        ObjectMapper mapper = this;
        while (mapper != null)
        {
            if (mapper.getAttributes().contains(attribute))
            {
                break;
            }
            mapper = mapper.getParent();
        }
        return mapper;
    }

    /**
     * Depth-first search of this mapper and its descendants for the one whose class simple name
     * matches; returns null if none does.
     */
    public ObjectMapper getMapper(String discriminatorValue)
    {
        ObjectMapper mapper = null;
        if (discriminatorValue.equals(getDiscriminatorValue()))
        {
            mapper = this;
        }
        else
        {
            for (ObjectMapper map : getChildren())
            {
                mapper = map.getMapper(discriminatorValue);
                if (mapper != null)
                {
                    break;
                }
            }
        }
        return mapper;
    }

    /**
     * A child reports its direct parent's configured flag and ignores its own. Because the
     * parent's field is read rather than its isCacheable(), a grandchild gets its parent's flag,
     * not the root's. That field keeps its default of true until the parent is initialized.
     */
    public boolean isCacheable()
    {
        if (parent != null)
        {
            return parent.isCacheable;
        }
        return isCacheable;
    }

    public boolean isReadOnly()
    {
        return isReadOnly;
    }

    @Override
    public String toString()
    {
        return getMappedClass().toString();
    }
}
