/*
 * Builds a tree of conditions and nested groups, each group joining its members with AND or OR,
 * AND when none is given; ComplexCondition walks this tree to initialise every condition.
 */
package de.bramezo.opa;

import java.util.ArrayList;
import java.util.List;

public class ConditionGroup
{
    public static enum Operator
    {
        AND, OR;

        @Override
        public String toString()
        {
            return name();
        }
    }

    private Operator operator;
    /**
     * Both lists are returned directly, so callers that add to them change the group.
     */
    private List<Condition> conditions= new ArrayList();
    private List<ConditionGroup> groups= new ArrayList();
	
    public ConditionGroup()
    {
        this(Operator.AND);
    }

    public ConditionGroup(Operator op)
    {
        operator= op;
    }
	
    public Operator getOperator()
    {
        return operator;
    }
	
    public List<Condition> getConditions()
    {
        return conditions;
    }
	
    public void addCondition(Condition con)
    {
        conditions.add(con);
    }
	
    public List<ConditionGroup> getConditionGroups()
    {
        return groups;
    }
	
    public void addGroup(ConditionGroup cgroup)
    {
        groups.add(cgroup);
    }
}
