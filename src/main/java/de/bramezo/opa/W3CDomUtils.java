/*
 * Evaluates an XPath expression against a DOM node and copies the resulting node set into a list;
 * selectSingleNode builds on selectNodes and keeps only the first match. A malformed expression
 * surfaces as a ConfigurationException whose message carries the expression.
 */
package de.bramezo.opa;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath lookups relative to a DOM node.
 */
public class W3CDomUtils
{
    public static Node selectSingleNode(Node node, String xpath) throws ConfigurationException
    {
        List<Node> nodes = selectNodes(node, xpath);
        // An expression that matches nothing yields null here rather than an exception, so callers
        // must check for null.
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    public static List<Node> selectNodes(Node node, String xpath) throws ConfigurationException
    {
        try
        {
            NodeList list = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODESET);
            List<Node> nodes = new ArrayList<Node>();
            for (int i = 0; i < list.getLength(); i++)
            {
                nodes.add(list.item(i));
            }
            return nodes;
        }
        catch (XPathExpressionException ex)
        {
            throw new ConfigurationException("Invalid XPath: " + xpath, ex);
        }
    }
}
