/*
 * Describes a query on an entity class: paths to related entities, a tree of condition groups,
 * ordering, limit, distinct and selected attributes. The first call to getConditions,
 * getSelectedAttributes or getAllPathElements runs init. init gives each path prefix a PathElement
 * with a table alias in a shared map, then lets each condition and selected attribute look its
 * path up there. During that step, conditions call back into this object through getPathElement,
 * getEntityManager and getReturnClass. Paths and conditions must therefore be set before the first
 * of those getters.
 */
package de.bramezo.opa;

import de.bramezo.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ComplexCondition<T>
{
    /**
     * Sort direction read together with the order attribute; the field below defaults it to
     * ASCENDING.
     */
    public static enum OrderType
    {
        ASCENDING, DECENDING
    };
    
    private static final Log LOG= Log.getLogger(ComplexCondition.class);
	
    private String[] paths;
    private Class<T> returnClass;
    private EntityManager entityManager;
    /**
     * Keyed by the full path with a leading slash, such as "/owner/address", or "/" plus the class
     * name for base entries; filled by init and read by getPathElement.
     */
    private Map<String, PathElement> pathElementsMap= new HashMap<>();
    private boolean initialized= false;
    /**
     * One list per entry of paths, in the same order: the base entry of the class declaring the
     * first attribute, then one element per segment.
     */
    private List<List<PathElement>> pathElements= new ArrayList();
    private ConditionGroup conditions= new ConditionGroup();
    /**
     * Replaced in the constructor by the mapper's default depth.
     */
    private int depth= Integer.MAX_VALUE;
    private Attribute orderAttribute;
    private OrderType orderType= OrderType.ASCENDING;
    private int limit;
    private boolean distinct;
    private List<AttributeByPath> selectedAttributes;
	
    /**
     * checkEntity runs before the mapper is fetched, and the mapper's default depth seeds depth.
     */
    public ComplexCondition(EntityManager em, Class<T> returnType) throws ConfigurationException
    {
        setReturnClass(returnType);
        entityManager= em;
        em.checkEntity(returnType);
        ObjectMapper om = em.getObjectMapper(returnType);
        depth= om.getDefaultDepth();
    }
    
    /**
     * Stores the list as given; init later initializes each entry against this object.
     */
    public void setNative(List<AttributeByPath> selectedAttributes)
    {
        this.selectedAttributes= selectedAttributes;
    }

    /**
     * Runs until it succeeds once; a failure is thrown to the getter, and the next getter runs it
     * again. Attributes, paths and conditions added after a successful run are never resolved.
     * The steps depend on each other: base entries first, then path prefixes, then conditions and
     * selected attributes, which look both up by path.
     */
    private void init() throws ConfigurationException
    {
        if(initialized == false)
        {
            // New segment prefixes get "a", then "b", and so on, one character per new element,
            // while base entries get "__0", "__1", so the two kinds of alias never coincide.
            String tableAlias= "a";
            int i = 0;
            ObjectMapper om = entityManager.getObjectMapper(returnClass);
            int index= 0;
            // Walks from the return class up through its parent mappers, giving each level an
            // entry keyed "/" plus its class name, with an attribute that stands for the entity
            // itself.
            while(om != null)
            {
                PathElement pe= new PathElement();
                pe.setPath("/"+om.getMappedClass()
                        .getName());
                pathElementsMap.put(pe.getPath(), pe);
                pe.setTableAlias("__"+(index++));
                pe.setAttribute(new BaseTypeAttribute(om));
                om= om.getParent();
            }
            for(i= 0; paths != null && i < paths.length; i++)
            {
                // Keys are cumulative, so "owner/address" and "owner/name" share one "/owner"
                // element and its alias.
                String[] pElements= paths[i].split("/");
                String path= "";
                List<PathElement> elements= new ArrayList<PathElement>();
                pathElements.add(elements);
                ObjectMapper mapper= entityManager.getObjectMapper(returnClass);
                ObjectMapper segmentMapper= mapper;
                for(int x= 0; x < pElements.length; x++)
                {
                    path= path + "/" + pElements[x];
                    PathElement pe= pathElementsMap.get(path);
                    Attribute attribute= null;
                    String attributeName = pElements[x];
                    // For the attribute lookup, "(x)owner" becomes "owner" by dropping everything
                    // up to the first ")", but the map key keeps the full segment, so both forms
                    // get separate entries.
                    if(attributeName.contains("("))
                    	attributeName = attributeName.substring(attributeName.indexOf(")")+1);
                    attribute= segmentMapper.getAttribute(attributeName);
                    if(pe == null)
                    {
                        pe= new PathElement();
                        pathElementsMap.put(path, pe);
                        pe.setPath(path);
                        pe.setAttribute(attribute);
                        pe.setTableAlias(tableAlias);
                        tableAlias= String.valueOf((char) (tableAlias.charAt(0) + 1));
                    }
                    elements.add(pe);
                    // The next segment is resolved on the mapper of this attribute's type.
                    segmentMapper= entityManager.getObjectMapper(attribute.getType());
                }
                // Finds which mapper in the return class hierarchy declares the first segment's
                // attribute, then puts that class's base entry at the front.
                om= mapper.getMapper(elements.get(0)
                        .getAttribute());
                PathElement pe= pathElementsMap.get("/"+om.getMappedClass().getName());
                elements.add(0, pe);
            }
            
            // Depth-first walk over the group tree; the last child group pushed is popped first.
            Stack<ConditionGroup> groups= new Stack();
            groups.add(conditions);
            while(groups.isEmpty() == false)
            {
                ConditionGroup cgroup= groups.pop();
                for(Condition condition : cgroup.getConditions())
                {
                    // Each condition resolves its path through getPathElement, so the map must be
                    // complete before this loop.
                    condition.init(this);
                }
                groups.addAll(cgroup.getConditionGroups());
            }
            for(int x= 0; selectedAttributes != null && x < selectedAttributes.size();x++)
            {
                selectedAttributes.get(x).init(this);
            }
            initialized= true;
        }
    }
	
    public String[] getPaths()
    {
        return paths;
    }

    public void setPaths(String... paths)
    {
        this.paths= paths;
    }

    public Class<T> getReturnClass()
    {
        return returnClass;
    }

    public void setReturnClass(Class<T> returnClass)
    {
        this.returnClass= returnClass;
    }
	
    /**
     * A new list of every entry, base entries included, in HashMap order.
     */
    public List<PathElement> getAllPathElements() throws ConfigurationException
    {
        init();
        return new ArrayList(pathElementsMap.values());
    }
	
    /**
     * One resolved path prefix: its key, the attribute reached by its last segment (or the entity
     * attribute for a base entry), and its SQL table alias.
     */
    class PathElement
    {
        private String path;
        private Attribute attribute;
        private String tableAlias;

        @Override
        public String toString()
        {
            return path + " alias: " + tableAlias;
        }

        public Attribute getAttribute()
        {
            return attribute;
        }

        public void setAttribute(Attribute attribute)
        {
            this.attribute= attribute;
        }

        public String getPath()
        {
            return path;
        }

        public void setPath(String path)
        {
            this.path= path;
        }

        public String getTableAlias()
        {
            return tableAlias;
        }

        public void setTableAlias(String tableAlias)
        {
            this.tableAlias= tableAlias;
        }
    }
    
    public ConditionGroup getConditions() throws ConfigurationException
    {
        init();
        return conditions;
    }
	
    public void setConditions(ConditionGroup conditions)
    {
        this.conditions= conditions;
    }
    
    public ComplexCondition<T> addCondition(Condition con)
    {
        conditions.addCondition(con);
        return this;
    }

    /**
     * Does not run init, so before the first resolving getter every lookup returns null. A missing
     * leading slash is added, so "owner" finds "/owner".
     */
    public PathElement getPathElement(String path)
    {
        if(!path.startsWith("/"))
            path= "/" + path;
        return pathElementsMap.get(path);
    }

    public EntityManager getEntityManager()
    {
        return entityManager;
    }

    public int getDepth()
    {
        return depth;
    }
	
    /**
     * Does not run init; the list stays empty until init has run.
     */
    public List<List<PathElement>> getPathElements()
    {
        return pathElements;
    }
	
    /**
     * Attribute for an entity class in a base entry. Its type is the mapped class, so a condition
     * on the entity itself can fetch that mapper.
     */
    class BaseTypeAttribute extends Attribute
    {
        private Class<?> type;
        String dbField;

        public BaseTypeAttribute(ObjectMapper om)
		{
			super(om);
            type= om.getMappedClass();
            dbField= "XXX";
		}

        @Override
        public Accessor getAccessor()
        {
            return null;
        }
        
        @Override
        public Class<?> getType()
        {
            return type;
        }
        
        @Override
        public String getDatabaseField()
        {
            return dbField;
        }

        @Override
        public Class<?> getFieldType()
        {
            return Object.class;
        }
    }
	
    public void setDepth(int depth)
    {
        this.depth= depth;
    }
	
    public void setLimit(int fetchCount)
    {
        this.limit= fetchCount;
    }
	
    /**
     * Leaves the current order type unchanged.
     */
    public void setOrderBy(Attribute attribute)
    {
        this.orderAttribute= attribute;
    }

    public void setOrderBy(Attribute attribute, OrderType orderType)
    {
        this.orderAttribute= attribute;
        this.orderType= orderType;
    }
	
    public Attribute getOrderAttribute()
    {
        return orderAttribute;
    }

    public int getLimit()
    {
        return limit;
    }

    public boolean isDistinct()
    {
        return distinct;
    }

    public void setDistinct(boolean distinct)
    {
        this.distinct= distinct;
    }

    public List<AttributeByPath> getSelectedAttributes() throws ConfigurationException
    {
        init();
        return selectedAttributes;
    }

    public OrderType getOrderType()
    {
        return orderType;
    }

    public void setOrderType(OrderType orderType)
    {
        this.orderType= orderType;
    }
}
