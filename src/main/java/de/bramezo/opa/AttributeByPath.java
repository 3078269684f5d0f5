/*
 * Turns one attribute reached through a query path into a qualified column reference for a select
 * list. ComplexCondition's initialization calls init after its path entries exist, and getSql
 * returns null until then.
 */
package de.bramezo.opa;

import java.util.List;

public class AttributeByPath
{
    private String path;
    private String attributeName;
    private String sql;
	
    public AttributeByPath(String path, String attributeName)
    {
        setPath(path);
        setAttributeName(attributeName);
    }
	
    public String getPath()
    {
        return path;
    }
	
    public void setPath(String path)
    {
        this.path= path;
    }
	
    public String getAttributeName()
    {
        return attributeName;
    }
	
    public void setAttributeName(String attributeName)
    {
        this.attributeName= attributeName;
    }
    
    /**
     * A null path falls back to the return class name, which matches that class's base entry. An
     * attribute whose field type has its own mapper becomes alias.attribute_pk from the first
     * primary key attribute, e.g. a.owner_id; any other becomes alias.databaseField.
     */
    protected void init(ComplexCondition cc) throws ConfigurationException
    {
        if(path == null)
            path= cc.getReturnClass().getName();
        ComplexCondition.PathElement pathElement = cc.getPathElement(path);
        ObjectMapper mapper = cc.getEntityManager().getObjectMapper(pathElement.getAttribute().getType());
        Attribute attribute = mapper.getAttribute(attributeName);
        ObjectMapper om = cc.getEntityManager().getObjectMapper(attribute.getFieldType());
        if(om != null)
        {
            List<Attribute> pk = om.getPrimaryKeyAttributes();
            sql= pathElement.getTableAlias()+"."+attribute.getName()+"_"+pk.get(0).getName();
        }
        else
            sql= pathElement.getTableAlias()+"."+attribute.getDatabaseField();
    }

    public String getSql()
    {
        return sql;
    }

}
