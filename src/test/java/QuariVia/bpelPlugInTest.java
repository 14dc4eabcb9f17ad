/*
 * Tests the BPEL plug-in through the Swing components that a Host exposes once it has loaded the
 * plug-in by class name. Helpers locate buttons, menu items and tables by their visible text. Each
 * test then drives the editor, the status area, the XML tree and the tables, and checks the text
 * that the host's editor receives. The fixtures are three BPEL processes held as strings, written
 * to a temporary folder whenever a test opens them as files.
 */
package QuariVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ic.doc.extension.Host;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JTable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the plug-in as the host stand-in loads it: its buttons, menu items and panes.
 */
public class bpelPlugInTest
{
    /**
     * A receive, a flow of two invokes, a switch whose one case has no otherwise, and a reply; the
     * trailing newline is part of the text that the editor is compared with.
     */
    static final String SHOP = "<process name='shop' xmlns='http://schemas.xmlsoap.org/ws/2003/03/business-process/'>"
        + "<sequence><receive partnerLink='client' operation='order'/>"
        + "<flow><invoke partnerLink='stock' operation='check'/><invoke partnerLink='bank' operation='charge'/></flow>"
        + "<switch><case condition='c'><invoke partnerLink='ship' operation='send'/></case></switch>"
        + "<reply partnerLink='client' operation='order'/></sequence></process>\n";
    /**
     * BUYER invokes order on seller and SELLER receives and replies to order, so together they
     * yield one connector.
     */
    static final String BUYER = "<process name='buyer'><invoke partnerLink='seller' operation='order'/></process>\n";
    static final String SELLER = "<process name='seller'><sequence><receive partnerLink='buyer' operation='order'/>"
        + "<reply partnerLink='buyer' operation='order'/></sequence></process>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Host host;
    bpelPlugIn plugIn;

    @Before
    public void load() throws Exception
    {
        host = new Host("QuariVia.bpelPlugIn");
        plugIn = (bpelPlugIn) host.plugin;
    }

    // The component under c with this text, button text, tool tip or table column.
    static Component find(Component c, String text)
    {
        // Depth-first search that returns the first match; a button counts when either its text or
        // its tool tip equals the text.
        if (c instanceof AbstractButton && (text.equals(((AbstractButton) c).getText())
            || text.equals(((AbstractButton) c).getToolTipText()))) return c;
        // Tables are told apart by the name of their third column, which is why the Hide and
        // Location tables are looked up by those words.
        if (c instanceof JTable && ((JTable) c).getColumnName(2).equals(text)) return c;
        // A JMenu keeps its items in its popup, so getMenuComponents is needed to reach them;
        // every other component is cast to Container.
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : ((Container) c).getComponents();
        for (int i = 0; i < children.length; i++)
        {
            Component found = find(children[i], text);
            if (found != null) return found;
        }
        return null;
    }

    void press(String text)
    {
        // The plug-in's own panel is searched first, then the host toolbar, then the host menus; a
        // text found nowhere leaves c null and the click throws a NullPointerException.
        Component c = find(plugIn.getComponent(), text);
        if (c == null) c = find(host.toolbar, text);
        if (c == null) c = find(host.menus, text);
        ((AbstractButton) c).doClick();
    }

    JTable table(String column)
    {
        return (JTable) find(plugIn.getComponent(), column);
    }

    /**
     * Joins a column's cells, each followed by a semicolon, so an empty table gives an empty
     * string and a single row holding empty text gives a lone semicolon.
     */
    String column(String table, int col)
    {
        StringBuffer cells = new StringBuffer();
        for (int row = 0; row < table(table).getRowCount(); row++) cells.append(table(table).getValueAt(row, col) + ";");
        return cells.toString();
    }

    File file(String name, String text) throws Exception
    {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void loadsWithTabToolbarButtonAndMenuItems()
    {
        assertTrue(host.tabs.indexOfTab("WS Compositions") >= 0);
        assertTrue(find(host.toolbar, "Compile to FSP") != null);
        for (String item : new String[] {"Check Source", "Build FSP", "Build Action List", "Build Tree"})
            assertTrue(item, find(host.menus, item) != null);
    }

    @Test
    public void openShowsAValidFileAndOnlyTheProblemsOfAnInvalidOne() throws Exception
    {
        // A valid file fills the editor, shows the process name in the status area, builds the
        // tree and the action table in document order, and adds one row to the Location table.
        plugIn.openFile(file("shop.bpel", SHOP));
        assertEquals(SHOP, plugIn.textArea.getText());
        assertEquals("Shop", plugIn.validatetextArea.getText());
        assertTrue(plugIn.xTree.getModel().getRoot().toString().startsWith("process name=\"shop\""));
        assertEquals("receive_client_order;invoke_stock_check;invoke_bank_charge;invoke_ship_send;reply_client_order;",
            column("Hide", 0));
        assertEquals("Shop;", column("Location", 1));

        // The invoke has no operation, so the status area shows only that problem, keyed by the
        // element's path, and the Location table still lists only Shop.
        plugIn.openFile(file("bad.bpel", "<process name='bad'><invoke partnerLink='p'/></process>"));
        assertEquals("{/process[1]/invoke[1] operation=names no operation}", plugIn.validatetextArea.getText());
        assertEquals("Shop;", column("Location", 1));
    }

    @Test
    public void newClearsEditorStatusTreeAndActions() throws Exception
    {
        plugIn.openFile(file("shop.bpel", SHOP));
        // After New the tree root reads xml and the Hide table keeps one row that prints as empty.
        press("New");
        assertEquals("", plugIn.textArea.getText());
        assertEquals("", plugIn.validatetextArea.getText());
        assertEquals("xml", plugIn.xTree.getModel().getRoot().toString());
        assertEquals(";", column("Hide", 0));
    }

    @Test
    public void saveWritesTheEditorText() throws Exception
    {
        plugIn.textArea.setText(SHOP);
        File saved = folder.newFile("saved.bpel");
        plugIn.saveFile(new FileOutputStream(saved));
        assertEquals(SHOP, new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void checkSourceShowsTheValidatorsProblems()
    {
        plugIn.textArea.setText(SHOP);
        press("Check Source");
        assertEquals("{}", plugIn.validatetextArea.getText());
        plugIn.textArea.setText("not xml");
        press("Check Source");
        assertTrue(plugIn.validatetextArea.getText().startsWith("{document=is not XML: "));
        plugIn.textArea.setText("<process name='p'><sequence><invoke partner='p'/></sequence></process>");
        ((AbstractButton) find(host.menus, "Check Source")).doClick();
        assertEquals("{/process[1]/sequence[1]/invoke[1] operation=names no operation}", plugIn.validatetextArea.getText());
    }

    @Test
    public void treeShowsElementsWithAttributesOrTheParsersMessage()
    {
        plugIn.xTree.refresh("<a x='1'><b/><c y='2'/></a>");
        assertEquals("a x=\"1\"", plugIn.xTree.getModel().getRoot().toString());
        // The root and both children count as rows because refresh expands everything; row 2 is
        // the second child, c.
        assertEquals(3, plugIn.xTree.getRowCount());
        assertEquals("c y=\"2\"", plugIn.xTree.getPathForRow(2).getLastPathComponent().toString());
        plugIn.xTree.refresh("<a>");
        assertEquals(1, plugIn.xTree.getRowCount());
        assertTrue(plugIn.xTree.getModel().getRoot().toString().contains("must start and end within the same entity"));
    }

    @Test
    public void compileToFspWritesTheModelWithTheTablesRelabelAndHide()
    {
        plugIn.textArea.setText(SHOP);
        press("Refresh");
        // Hide table rows follow the action order, so row 1 is invoke_stock_check and row 2 is
        // invoke_bank_charge: column 1 relabels row 1 to check, ticking column 2 hides row 2, and
        // column 3 is ticked on rows 0 and 1.
        table("Hide").setValueAt("check", 1, 1);
        table("Hide").setValueAt(Boolean.TRUE, 2, 2);
        table("Hide").setValueAt(Boolean.TRUE, 0, 3);
        table("Hide").setValueAt(Boolean.TRUE, 1, 3);
        press("Compile to FSP");
        // The flow's two invokes interleave from S1 to S4 along two paths, the switch offers
        // switch1 either to its case or straight on to S6, and switch1 is hidden; the architecture
        // line applies the relabel and the hide.
        assertEquals("const FAULTINVOKE3 = 0\nShop_BPELModel = (receive_client_order -> S1),\n"
            + "S1 = (invoke_stock_check -> S2\n    | invoke_bank_charge -> S3),\n"
            + "S2 = (invoke_bank_charge -> S4),\n"
            + "S3 = (invoke_stock_check -> S4),\n"
            + "S4 = (switch1 -> S5\n    | switch1 -> S6),\n"
            + "S5 = (invoke_ship_send -> S6),\n"
            + "S6 = (reply_client_order -> END)\\{switch1}.\n\n\n"
            + "||Shop_BPELArchitectureModel = Shop_BPELModel / {check/invoke_stock_check} \\ {invoke_bank_charge}.",
            host.edit.getText());
    }

    @Test
    public void buildActionListFillsTheTableFromTheEditor()
    {
        plugIn.textArea.setText(SELLER);
        press("Build Action List");
        assertEquals("receive_buyer_order;reply_buyer_order;", column("Hide", 0));
    }

    @Test
    public void specLabelsAreOfferedInMapToAndCompiledWithTheChecks() throws Exception
    {
        // What selectFSPSpec does once its file dialog has given the path.
        Field path = bpelPlugIn.class.getDeclaredField("fspspecpath");
        path.setAccessible(true);
        path.set(plugIn, file("spec.lts", "SPEC = (order -> ship -> SPEC).\n").getPath());
        plugIn.textArea.setText(BUYER);
        plugIn.runActionTranslate();
        JComboBox mapTo = (JComboBox) ((DefaultCellEditor) table("Hide").getColumnModel().getColumn(1).getCellEditor()).getComponent();
        // The Map to column's combo holds two entries, the second being the spec's ship label.
        assertEquals(2, mapTo.getItemCount());
        assertEquals("ship", mapTo.getItemAt(1));
        press("Build FSP");
        String fsp = host.edit.getText();
        // The spec text follows the architecture model, and a CheckMSC composition closes the
        // output.
        assertTrue(fsp.contains("||Buyer_BPELArchitectureModel = Buyer_BPELModel.\n\nSPEC = (order -> ship -> SPEC).\n"));
        assertTrue(fsp.endsWith("||CheckMSC = (B || Abs_Process_SPEC )."));
    }

    @Test
    public void translateComposesEveryListedProcessWithItsConnectors() throws Exception
    {
        // Each opened file is added to the Location list; Translate writes every listed process in
        // turn, then the connector for order, which Buyer invokes and Seller receives, then the
        // parallel composition of both.
        plugIn.openFile(file("buyer.bpel", BUYER));
        plugIn.openFile(file("seller.bpel", SELLER));
        press("Translate");
        assertEquals("\nBuyer_BPELModel = (invoke_seller_order -> END).\n\n\n"
            + "||Buyer_BPELArchitectureModel = Buyer_BPELModel."
            + "\nSeller_BPELModel = (receive_buyer_order -> S1),\nS1 = (reply_buyer_order -> END).\n\n\n"
            + "||Seller_BPELArchitectureModel = Seller_BPELModel."
            + "\n\nBuyer_Seller_order_Connector = (invoke_seller_order -> receive_buyer_order -> Buyer_Seller_order_Connector)."
            + "\n\n||CompositionArchitecture = (Buyer_BPELArchitectureModel || Seller_BPELArchitectureModel).",
            host.edit.getText());
    }

    @Test
    public void editAndRemoveActOnTheSelectedRow() throws Exception
    {
        plugIn.openFile(file("buyer.bpel", BUYER));
        plugIn.openFile(file("seller.bpel", SELLER));
        // Edit loads the selected process, Seller, into the editor without changing the list;
        // Remove then drops the selected first row, Buyer.
        table("Location").setRowSelectionInterval(1, 1);
        press("Edit");
        assertEquals(SELLER, plugIn.textArea.getText());
        assertEquals("Buyer;Seller;", column("Location", 1));
        table("Location").setRowSelectionInterval(0, 0);
        press("Remove");
        assertEquals("Seller;", column("Location", 1));
    }

    @Test
    public void buildTreeRebuildsTreeAndActionsFromTheEditedText()
    {
        // Build Tree parses the editor text rather than a file and also refills the action table.
        plugIn.textArea.setText(SELLER);
        press("Build Tree");
        assertEquals("process name=\"seller\"", plugIn.xTree.getModel().getRoot().toString());
        assertEquals("sequence", plugIn.xTree.getPathForRow(1).getLastPathComponent().toString());
        assertEquals("receive_buyer_order;reply_buyer_order;", column("Hide", 0));
    }
}
