/*
 * Parses XML text into a DOM and mirrors its element structure in a Swing tree: refresh parses the
 * text and hands the root element to node, which recurses through the child elements, then
 * installs the new model and expands every row.
 */
package QuariVia;

import java.io.StringReader;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Shows an XML document as a tree: one node per element, named by its tag and attributes.
 */
public class XTree extends JTree
{
    public XTree()
    {
        // Starts with a single blank root until refresh is called.
        super(new DefaultTreeModel(new DefaultMutableTreeNode("")));
    }

    /**
     * Text that is not XML shows a single node with the parser's message; nothing is thrown.
     */
    public void refresh(String xml)
    {
        DefaultMutableTreeNode root;
        try
        {
            Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            root = node(element);
        }
        catch (Exception e)
        {
            // A parse failure becomes the whole tree, so the view shows one node holding the
            // parser's message.
            root = new DefaultMutableTreeNode(e.getMessage());
        }
        setModel(new DefaultTreeModel(root));
        // getRowCount grows as each row is expanded, so the loop also reaches the rows it has just
        // revealed; for <a x='1'><b/><c y='2'/></a> it ends at three rows.
        for (int row = 0; row < getRowCount(); row++)
        {
            expandRow(row);
        }
    }

    private DefaultMutableTreeNode node(Element element)
    {
        StringBuffer name = new StringBuffer(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            name.append(" " + attributes.item(i).getNodeName() + "=\"" + attributes.item(i).getNodeValue() + "\"");
        }
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(name.toString());
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            // Only element children become nodes; text and comments are dropped.
            if (child instanceof Element) node.add(node((Element) child));
        }
        return node;
    }
}
