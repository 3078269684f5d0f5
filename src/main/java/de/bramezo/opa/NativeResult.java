/*
 * Holds one row of a native query as parallel lists of table, column and value that addField
 * fills. getObject and hasField turn a class and attribute name into a table and column through
 * the entity manager's ObjectMapper. They then search for an entry whose column and table both
 * match, ignoring case. The index accessors expose entries in insertion order.
 */
package de.bramezo.opa;

import java.util.ArrayList;
import java.util.List;

public class NativeResult {

    private EntityManager entityManager;
    
    /**
     * The three lists are index-aligned: entry i of each describes the same field, and addField
     * appends to all three together.
     */
    private List<String> columnTables = new ArrayList<String>();
    private List<String> columnNames = new ArrayList<String>();
    private List<Object> objects = new ArrayList<Object>();
    
    public NativeResult(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
    
    protected void addField(String table, String column, Object value) {
        this.columnTables.add(table);
        this.columnNames.add(column);
        this.objects.add(value); 
    }
    
    /**
     * Uses the attribute's database field as the column, or the attribute name itself when the
     * mapper has no such attribute. Example: attribute "name" mapped to NAME_COL on table PERSON
     * matches an entry person.name_col. The first match wins, and a missing mapper or no match
     * throws.
     */
    public Object getObject(Class<?> type, String attributeName) throws PersistenceException {
        ObjectMapper mapper = this.entityManager.getObjectMapper(type);
        if(mapper == null) throw new PersistenceException("No such field found: " + type + "; " + attributeName);
        Attribute attr = mapper.getAttribute(attributeName);
        String columnname = attributeName;
        if(attr != null) {
            columnname = attr.getDatabaseField();
        }
        for(int i = 0; i < this.columnNames.size(); i++) {
            if(this.columnNames.get(i).equalsIgnoreCase(columnname)) {
                if(this.columnTables.get(i).equalsIgnoreCase(mapper.getTable())) {
                    return this.objects.get(i);
                }
            }
        }
        throw new PersistenceException("No such field found: " + type + "; " + attributeName); 
    }

    /**
     * Does the same lookup as getObject but answers false instead of throwing.
     */
    public boolean hasField(Class<?> type, String attributeName) throws ConfigurationException {
        ObjectMapper mapper = this.entityManager.getObjectMapper(type);
        if(mapper == null) return false;
        Attribute attr = mapper.getAttribute(attributeName);
        String columnname = attributeName;
        if(attr != null) {
            columnname = attr.getDatabaseField();
        }
        for(int i = 0; i < this.columnNames.size(); i++) {
            if(this.columnNames.get(i).equalsIgnoreCase(columnname)) {
                if(this.columnTables.get(i).equalsIgnoreCase(mapper.getTable())) {
                    return true;
                }
            }
        }
        return false; 
    }
    
    /**
     * Writes one "table.column=value" line per entry, each ended by CRLF.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < this.columnTables.size(); i++) {
            sb.append(this.columnTables.get(i));
            sb.append(".");
            sb.append(this.columnNames.get(i));
            sb.append("=");
            sb.append(this.objects.get(i));
            sb.append("\r\n");
        }
        return sb.toString();
    }

    public int size() {
        return this.objects.size();
    }
    
    /**
     * Indexes follow addField order; an index outside 0 to size()-1 throws from the list.
     */
    public Object getObject(int i) {
        return this.objects.get(i);
    }
    
    public String getColumn(int i) {
        return this.columnNames.get(i);
    }
}
