/*
 * Lists SQL comparison operators, each with the fragment written after a column, using a ?
 * placeholder where a value is bound. For the three LIKE forms, convertValue adds the % wildcards
 * to the value before binding.
 */
package de.bramezo.opa;

public enum Operator
{
    EQUALS("= ?"), NOT_EQUAL("!= ?"), CONTAINS("LIKE ?"), BEGINS_WITH("LIKE ?"), ENDS_WITH("LIKE ?"), GREATER("> ?"), GREATER_EQUAL(">= ?"), IN("IN (?)"), NOT_IN("NOT IN (?)"), LOWER("< ?"), NOT_NULL("IS NOT NULL", false), IS_NULL("IS NULL", false),
    LOWER_EQUAL("<= ?");

    private String operator;
    /**
     * False only for IS NULL and IS NOT NULL, whose fragments bind no value.
     */
    private boolean needsValue = true;

    private Operator(String operator)
    {
        this.operator = operator;
    }

    private Operator(String operator, boolean needsValue)
    {
        this.operator = operator;
        this.needsValue = needsValue;
    }

    public String getSQL()
    {
        return operator;
    }

    public boolean isValueUsed()
    {
        return needsValue;
    }

    /**
     * E.g. "abc" gives "%abc%" for CONTAINS, "abc%" for BEGINS_WITH and "%abc" for ENDS_WITH;
     * other operators return the value unchanged.
     */
    public Object convertValue(Object value)
    {
        if (this == CONTAINS)
        {
            value = "%" + value + "%";
        }
        else if (this == BEGINS_WITH)
        {
            value = value + "%";
        }
        else if (this == ENDS_WITH)
        {
            value = "%" + value;
        }
        return value;
    }
}
