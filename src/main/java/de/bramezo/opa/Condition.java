/*
 * One comparison on an attribute reached by a path, turned into an SQL fragment when the owning
 * ComplexCondition runs init. Construction only stores values. init looks up the path element,
 * then the attribute on that element's type, and then builds the SQL. Until init runs, getSQL
 * returns null.
 */
package de.bramezo.opa;

import java.util.List;

public class Condition
{
    private String path;
    private String attributeName;
    private Operator operator;
    private Object value;
    private ComplexCondition.PathElement pathElement;
    private Attribute attribute;
    private boolean ignoreCase;
    private String sql;
    private String sqlTemplate;

    public Condition(String path, String attributeName, Operator op, Object value)
    {
        setPath(path);
        setOperator(op);
        setValue(value);
        setAttributeName(attributeName);
    }

    public Condition(String path, String attributeName, Operator op, Object value, String sqlTemplate)
    {
        setPath(path);
        setOperator(op);
        setValue(value);
        setAttributeName(attributeName);
        setSQLTemplate(sqlTemplate);
    }

    
    private void setSQLTemplate(String sqlTemplate)
    {
        this.sqlTemplate= sqlTemplate;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path= path;
    }

    public Operator getOperator()
    {
        return operator;
    }

    public void setOperator(Operator operator)
    {
        this.operator= operator;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value= value;
    }

    protected void init(ComplexCondition cc) throws ConfigurationException
    {
        // A null path becomes the return class name, which getPathElement prefixes with "/" to
        // reach the base entry.
        if(path == null)
            path= cc.getReturnClass().getName();
        pathElement= cc.getPathElement(path);
        ObjectMapper mapper = cc.getEntityManager().getObjectMapper(pathElement.getAttribute().getType());
        attribute= mapper.getAttribute(attributeName);
        createSQL(cc);
    }

    public String getSQL()
    {
        return sql;
    }
    
    private void createSQL(ComplexCondition cc) throws ConfigurationException
    {
        String opSQL = getOperator().getSQL();
        // A list value widens the first "?" into one per item: with three items, an operator SQL
        // "IN (?)" becomes "IN (?,?,?)"; an empty or one-item list keeps a single "?".
        if(value instanceof List)
        {
            @SuppressWarnings("rawtypes")
            List list = (List)value;
            String placeholders = "?";
            for(int i = 1;i < list.size();i++)
            {
                placeholders += ",?";
            }
            opSQL= opSQL.replaceFirst("\\?", placeholders);
        }
        ObjectMapper om = cc.getEntityManager().getObjectMapper(attribute.getFieldType());
        // A field whose type is a mapped entity is a key column named after the attribute and the
        // first primary key attribute: alias "b", attribute "owner" and key "id" give
        // "b.owner_id".
        if(om != null)
        {
            List<Attribute> pk = om.getPrimaryKeyAttributes();
            sql= pathElement.getTableAlias()+"."+attribute.getName()+"_"+pk.get(0).getName();
        }
        else
            sql= pathElement.getTableAlias()+"."+attribute.getDatabaseField();
        if(sqlTemplate != null)
        {
            // The column expression replaces ${FIELD}: "upper(${FIELD})" with "a.name" gives
            // "upper(a.name)".
            sql= sqlTemplate.replace("${FIELD}", sql);
        }
        // Both sides are lowered: the column here, each bound value in the operator SQL.
        if(isIgnoreCase())
        {
            sql= "lower(" + sql + ") ";
            opSQL= opSQL.replace("?", "lower(?)");
        }
        // With alias "a", field "name", operator SQL "= ?" and ignoreCase set, the result is
        // "lower(a.name)  = lower(?)".
        sql= sql + " " + opSQL;
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    public void setAttributeName(String attributeName)
    {
        this.attributeName= attributeName;
    }
    
    @Override
    public String toString()
    {
        return getAttributeName()+" "+getOperator().name()+" "+getValue();
    }
    
    public void setIgnoreCase(boolean ignoreCase)
    {
        this.ignoreCase= ignoreCase;
    }

    public boolean isIgnoreCase()
    {
        return ignoreCase;
    }

}
