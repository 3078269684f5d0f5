/*
 * Holds the mapping of one entity field: the accessor that reads and writes it, its column, and
 * for relations a mapping table with its column maps, the inverse side and list ordering. Type
 * queries go through the accessor and prefer the generic element type, so a list field resolves to
 * its element class. Equality and toString use only the name.
 */
package de.bramezo.opa;

import java.util.HashMap;
import java.util.Map;

public class Attribute
{
    private Accessor accessor;
    private String databaseField;
    private String name;
    private String mappingTable;
    private Attribute mappedBy;
    private Map<String, String> mappingColumns;
    private Map<String, String> inverseMappingColumns;
    private boolean keepListOrder;
    private boolean referenceOnly;
    /**
     * Mapper this attribute was created for; set once in the constructor and never changed
     * afterwards.
     */
    private ObjectMapper mapper;

    public Attribute(ObjectMapper mapper)
    {
        this.mapper = mapper;
    }

    public boolean isReferenceOnly()
    {
        return referenceOnly;
    }

    public void setReferenceOnly(boolean referenceOnly)
    {
        this.referenceOnly= referenceOnly;
    }

    /**
     * Stays "listOrder" until setOrderColumn replaces it.
     */
    private String orderColumn = "listOrder";

    public Accessor getAccessor()
    {
        return accessor;
    }

    public void setAccessor(Accessor accessor)
    {
        this.accessor = accessor;
    }

    public String getDatabaseField()
    {
        return databaseField;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setDatabaseField(String databaseField)
    {
        this.databaseField = databaseField;
    }


    /**
     * Returns the generic type argument when the accessor reports one, otherwise the raw field
     * type; for a field declared as List<Address> this yields Address, while getFieldType yields
     * List.
     */
    public Class getType()
    {
        Class type = getAccessor().getGenericType();
        if(type == null)
            type = getAccessor().getType();
        return type;
    }

    public Class getFieldType()
    {
        return getAccessor().getType();
    }

    /**
     * Compares names only, so attributes of different mappers that share a name count as equal,
     * and anything that is not an Attribute is unequal.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean exists = false;
        if(obj instanceof Attribute)
        {
            Attribute attr = (Attribute) obj;
            exists = attr.getName().equals(getName());
        }
        return exists;
    }

    public String getMappingTable()
    {
        return mappingTable;
    }

    /**
     * Creates fresh, empty column maps, so it must run before addMappingColumn or
     * addInverseMappingColumn, whose maps are null until then; calling it again drops columns
     * added earlier.
     */
    public void setMappingTable(String mappingTable)
    {
        this.mappingTable= mappingTable;
        mappingColumns= new HashMap();
        inverseMappingColumns= new HashMap();
    }
    
    public void addMappingColumn(String attrName, String column)
    {
        mappingColumns.put(attrName, column);
    }

    public void addInverseMappingColumn(String attrName, String column)
    {
        inverseMappingColumns.put(attrName, column);
    }

    public String getMappingColumn(String attrName)
    {
        return mappingColumns.get(attrName);
    }

    public String getInverseMappingColumn(String attrName)
    {
        return inverseMappingColumns.get(attrName);
    }
    
    public Attribute getMappedBy()
    {
        return mappedBy;
    }

    public void setMappedBy(Attribute mappedBy)
    {
        this.mappedBy = mappedBy;
    }

    public boolean isKeepListOrder()
    {
        return keepListOrder;
    }

    public void setKeepListOrder(boolean keepListOrder)
    {
        this.keepListOrder= keepListOrder;
    }

    public String getOrderColumn()
    {
        return orderColumn;
    }

    public void setOrderColumn(String orderColumn)
    {
        this.orderColumn= orderColumn;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    public ObjectMapper getMapper()
    {
        return mapper;
    }
}
