/*
 * Provides an LTSA plug-in tab for editing BPEL4WS process text, validating it and translating it
 * to FSP through the bpel2fsp converter. Opening a file fills the editor and validates it. Only
 * valid text then refreshes the XML tree, rebuilds the action table from the converter's action
 * list and, unless an edit is in progress, appends the process to the composition list. An
 * optional FSP specification file supplies labels for relabelling actions. compileToFSP combines
 * the translated model, the table's relabel and hide choices and the spec into FSP text in LTSA's
 * input pane, and the Translate button compiles every listed process in turn before appending a
 * parallel composition of them. initialise must run before the handlers and getComponent, since it
 * builds the components and helpers they use.
 */
package QuariVia;

import bpel2fsp.convert;

import com.ibm.bpws.model.BPWSProcess;
import com.ibm.cs.bpws.parser.BPWSParser;
import com.ibm.cs.bpws.parser.Validator;

import ic.doc.extension.LTSA;
import ic.doc.extension.LTSAButton;
import ic.doc.extension.LTSAPlugin;
import ic.doc.ltsa.lts.LTSOutput;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Handlers share one editor text area, one action table, one composition row list and one
 * converter, so each action works on whatever process was loaded last.
 */
public class bpelPlugIn extends LTSAPlugin
{
    /**
     * Root component handed to LTSA by getComponent; it is set to the main split pane near the end
     * of initialise, so it is null before that.
     */
    Component o_scroll_panel;
    JEditorPane o_Panel;
    Font bpelEditorFont = new Font("Courier", Font.PLAIN, 20);
    LTSA x_ltsa;
    /**
     * Label choices for the Map To combo box. It is seeded with an empty string at index 0 so a
     * blank choice exists, then grown by extractFSPSpecLabels and never cleared, so labels from
     * earlier spec files stay.
     */
    private LinkedList relabelLinkedList;
    /**
     * One-shot flag: when true, openFile loads the file without adding a composition row, and
     * openFile sets it back to false on every exit.
     */
    private boolean IsEditList = false;
    private LinkedList CompositionList = null;
	XTree xTree; // XML Tree View
    JTextArea textArea; // For BPEL4WS
    JTextArea validatetextArea; // For Validation 
    private JScrollPane jScroll;
    private JScrollPane jScrollLt;
    private JScrollPane jScrollRt;
    private JSplitPane splitPane;
    private JButton refreshButton; 
    /**
     * Rows of the composition list, each a four-element Vector of number string, process name,
     * absolute path and Boolean compose flag; this Vector backs every DefaultTableModel later put
     * on bpel4wsprocesstable.
     */
    private Vector bpe4wsprocesstableRows;
    /**
     * Action table with one row per action from the converter, whose Map To, Hide and Set Fault
     * cells are read back by compileToFSP.
     */
    private JTable table;
    private JTable bpel4wsprocesstable;
    /**
     * Model behind table; runActionTranslate and clearAll swap its data array through setNewData.
     */
    private MyAbstractTableModel dataModel;
    private String newFSPText;
    private JCheckBox newCheckBox;
    private JLabel actionlabel;
    private List oMenuList;
    private JMenuBar bpel4wsPluginMenuBar;
    private JScrollPane jScrollValidate;
    
    private BPWSParser BPEL4WSParser;
    private Validator  BPEL4WSValidator;
    
    convert bpelconvert;
    /**
     * Process name taken from the converter on the last runActionTranslate; empty until a process
     * has been translated.
     */
    private String CurrentBPELProcessName = "";
    /**
     * Path of the chosen FSP specification file; an empty string means none is selected, which
     * turns off label extraction and the spec and check lines in compileToFSP.
     */
    private String fspspecpath = "";
    
    /**
     * LTSA toolbar buttons, filled by createButtons during initialise.
     */
    private List o_toolbar_buttons;
    private Boolean o_running;
    
    /**
     * Table model for the action table, holding rows in a plain array of four cells: action name,
     * Map To label, and the Hide and Set Fault Booleans.
     */
    class MyAbstractTableModel extends AbstractTableModel 
    {
        final String[] columnNames = {"Action",
           "Map To",
           "Hide", "Set Fault"};
        /**
         * Starts with one blank row so getColumnClass can read each column's type from row 0
         * before any process is loaded.
         */
        public Object[][] data = {
            { "", "", new Boolean(false), new Boolean(false)}};

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return data.length;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        /*
         * JTable uses this method to determine the default renderer/editor for
         * each cell. If we didn't implement this method, then the last column
         * would contain text ("true"/"false"), rather than a check box
         */
        public Class getColumnClass(int c) {
            // Types come from row 0 only, so every data array must put a String in columns 0 and 1
            // and a Boolean in 2 and 3, and must hold at least one row.
            return getValueAt(0, c).getClass();
        }

        /*
         * Only the "Map To", "Hide" and "Set Fault" are editable.
         * This makes the "Action" column uneditable.
         */
        public boolean isCellEditable(int row, int col) 
        {
        	if (col > 0)
        	{
        		return true;
        	}
            return false;
        }

        public void setValueAt(Object value, int row, int col) 
        {
            // Writes straight into the shared array, so the edit is what compileToFSP later reads
            // cell by cell.
            data[row][col] = value;
            fireTableCellUpdated(row, col);
        }

        public void setNewData(Object[][] newData) 
        {
            // Swaps the whole array; the structure-changed event makes the JTable rebuild its
            // columns, which drops any editors and renderers set on the old ones.
            this.data = newData;
            fireTableStructureChanged();
        }


        /**
         * Prints each row's cells to standard output, then a separator line.
         */
        private void printDebugData() 
        {
            int numRows = getRowCount();
            int numCols = getColumnCount();
            for (int i=0; i < numRows; i++) 
            {
                System.out.print("    row " + i + ":");
                for (int j=0; j < numCols; j++) 
                {
                    System.out.print("  " + data[i][j]);
                }
                System.out.println();
            }
            System.out.println("--------------------------");
        }
    }
    
    /**
     * Table UI subclass with no overrides, so installing it behaves as BasicTableUI does.
     */
    class MyAbstractBPEL4WSTableUI extends BasicTableUI
    {
        
    }
    /**
     * Initial model for the composition table, with one blank row whose last cell is a Boolean; it
     * is replaced by a DefaultTableModel once a process is added to the list.
     */
    class MyAbstractBPEL4WSTable extends AbstractTableModel 
    {
        final String[] columnNames = {"No",
           "Process",
           "Location",
           "Compose"};
        public Object[][] data = {
            { "", "", "", new Boolean(false)}};
        
        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return data.length;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        /*
         * JTable uses this method to determine the default renderer/editor for
         * each cell. If we didn't implement this method, then the last column
         * would contain text ("true"/"false"), rather than a check box
         */
        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }

        /*
         * Every column except "No" is editable.
         */
        public boolean isCellEditable(int row, int col) 
        {
        	if (col > 0)
        	{
        		return true;
        	}
            return false;
        }

        public void setValueAt(Object value, int row, int col) 
        {
            data[row][col] = value;
            fireTableCellUpdated(row, col);
      }

        public void setNewData(Object[][] newData) 
        {
            this.data = newData;
            fireTableStructureChanged();
        }


        private void printDebugData() 
        {
            int numRows = getRowCount();
            int numCols = getColumnCount();
            for (int i=0; i < numRows; i++) 
            {
                System.out.print("    row " + i + ":");
                for (int j=0; j < numCols; j++) 
                {
                    System.out.print("  " + data[i][j]);
                }
                System.out.println();
            }
            System.out.println("--------------------------");
        }
   }
    /**
     * Renderer that paints each Map To cell with one shared combo box, set to the cell's value and
     * coloured to match the table's selection state.
     */
    public class MyComboBoxRenderer extends JComboBox 
    											implements TableCellRenderer 
	{
	
		public MyComboBoxRenderer(Object[] items) {
		   super(items);
		}
	
		public Component getTableCellRendererComponent(JTable table,
				                           Object value, boolean isSelected,
				                           boolean hasFocus, int row, int column) 
		{
		   if (isSelected) 
		   {
		      setForeground(table.getSelectionForeground());
		      super.setBackground(table.getSelectionBackground());
		   } 
		   else 
		   {
		      setForeground(table.getForeground());
		      setBackground(table.getBackground());
		   }
		   // The same instance is returned for every cell, so the selected item must be set each
		   // time before it is painted.
		   setSelectedItem(value);
		   return this;
		}
	
	}

	/**
	 * Editor that shows a combo box of the given items when a Map To cell is edited; the chosen
	 * item is stored through the model's setValueAt.
	 */
	public class MyComboBoxEditor extends DefaultCellEditor 
	{
		public MyComboBoxEditor(Object[] items) 
		{
			super(new JComboBox(items));
		}
	}
	
    public bpelPlugIn() 
    {
        super();
    }
    
    public bpelPlugIn(LTSA p_ltsa) 
    {
        super(p_ltsa);
    }
    
    /**
     * Builds all components and helpers in order; an exception stops construction at that point
     * and is only printed.
     */
    public void initialise()
    {
    	try
    	{
    		this.CompositionList = new LinkedList();
    		
            // Must exist before any add, remove, edit or translate handler runs, since they all
            // index into it.
            this.bpe4wsprocesstableRows = new Vector();
			
    		BPEL4WSParser  = new BPWSParser();
    	    BPEL4WSValidator  = new Validator();
            
    	    
	        // Create the table of mappings
	        relabelLinkedList = new LinkedList();
	        // Index 0 holds the blank choice; extractFSPSpecLabels relies on it being there when
	        // it tests indexOf(...) < 1 for duplicates.
	        relabelLinkedList.add("");
	        dataModel = new MyAbstractTableModel();
	        table = new JTable(dataModel);
	        
	        // Create the BPEL4WS process list
	        bpel4wsprocesstable = new JTable(new MyAbstractBPEL4WSTable());
	        bpel4wsprocesstable.setUI(new MyAbstractBPEL4WSTableUI());
	     
	        // Create the combo box and set up the editor for the "Map To" column (column == 1)
	        TableColumn fspSpecColumn 	  = table.getColumnModel().getColumn(1);
	        // These choices only last until runActionTranslate replaces the table data and the
	        // columns are rebuilt; after that, a selected spec supplies the combo box items.
	        String[] values = {"item1", "item2", "item3"};
	        fspSpecColumn.setCellEditor(new MyComboBoxEditor(values));
	        fspSpecColumn.setCellRenderer(new MyComboBoxRenderer(values));

	        // Set up the editor for boolean cells(column == 2).
	        TableColumn fspHideColumn 	  = table.getColumnModel().getColumn(2);
	        newCheckBox    	              = new JCheckBox();
	        // After a column rebuild this editor is gone, and the Boolean column class gives the
	        // Hide column JTable's default checkbox editor instead.
	        fspHideColumn.setCellEditor(new DefaultCellEditor(newCheckBox));
	        
	        jScroll= new JScrollPane();
	        jScrollLt = new JScrollPane(table);
	        table.setPreferredScrollableViewportSize(new Dimension(500, 70));
	        jScrollRt = new JScrollPane();
	        jScrollValidate = new JScrollPane();
	    	textArea= new JTextArea();
	    	validatetextArea = new JTextArea();
	    	// The status area only shows validator output and messages, so typing into it is
	    	// blocked.
	    	validatetextArea.setEditable(false);
	        jScrollRt.getViewport().add(textArea);
	        jScrollValidate.getViewport().add(validatetextArea);
    		xTree = new XTree();
    		xTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    		xTree.setShowsRootHandles(true);
    		xTree.setEditable(true);
			jScroll.getViewport().add(xTree);
			//0 Create the XML Tree 
		    JPanel XMLTreePanel = new JPanel();
		    XMLTreePanel.setLayout(new BoxLayout(XMLTreePanel, BoxLayout.Y_AXIS));
		    
			// Add label
		    JLabel XMLTreelabel = new JLabel("XML Tree View");
		    xTree.setPreferredSize(new Dimension(50, 50));
            XMLTreelabel.setLabelFor(xTree);
		    XMLTreePanel.add(XMLTreelabel);
		    XMLTreePanel.add(Box.createRigidArea(new Dimension(0, 5)));
		    XMLTreePanel.add(jScroll);
		    XMLTreePanel.setPreferredSize(new Dimension(50, 50));

    	    // Editor toolbar: New clears the views, Refresh rebuilds the action table from the
    	    // editor text, Check Source validates, and Select Spec FSP picks a spec file.
    	    JToolBar panel = new JToolBar();
    		JButton clearButton = new JButton("New");
    		JButton refreshButton = new JButton("Refresh");
    		JButton checkButton = new JButton("Check Source");
    		JButton selectFSPButton = new JButton("Select Spec FSP");
			panel.add(clearButton);
			panel.add(refreshButton);
			panel.add(checkButton);
			panel.add(selectFSPButton);
			
			clearButton.addActionListener(new ActionListener(){
	      		public void actionPerformed(ActionEvent ev) {
	    		    newFile();
	      		}
			});

			selectFSPButton.addActionListener(new ActionListener(){
	      		public void actionPerformed(ActionEvent ev) {
	      		    selectFSPSpec();
	      		}
			});
			
			refreshButton.addActionListener(new ActionListener(){
	      		public void actionPerformed(ActionEvent ev) {
	      		    runActionTranslate();
	      		}
			});
			
			checkButton.addActionListener(new ActionListener(){
	      		public void actionPerformed(ActionEvent ev) {
	      		  validateBPEL4WS();
	      		}
			});
			
            //2 Add the scroll panes to a split pane.
		    JPanel EditorPane = new JPanel();
		    EditorPane.setLayout(new BoxLayout(EditorPane, BoxLayout.Y_AXIS));
            JLabel Editorlabel = new JLabel("BPEL4WS");
            Editorlabel.setLabelFor(jScrollRt);
            EditorPane.add(Editorlabel);
            EditorPane.add(Box.createRigidArea(new Dimension(0, 5)));
            EditorPane.add(jScrollRt);
            EditorPane.add(Box.createRigidArea(new Dimension(0, 5)));
            EditorPane.add(panel);

            JPanel ValidatePane = new JPanel();
		    ValidatePane.setLayout(new BoxLayout(ValidatePane, BoxLayout.Y_AXIS));
            JLabel Validatelabel = new JLabel("STATUS");
            Validatelabel.setLabelFor(jScrollValidate);
            ValidatePane.add(Validatelabel);
            ValidatePane.add(Box.createRigidArea(new Dimension(0, 5)));
            ValidatePane.add(jScrollValidate);

            // Editor above and status below form the right side of the main split.
            JSplitPane horPane2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, EditorPane, ValidatePane);
            horPane2.setPreferredSize(new Dimension(200, 300));
            horPane2.setDividerLocation(500);

		    // 3 Add the scroll panes to a split pane for FSP mapping
		    JPanel listPane = new JPanel();
		    listPane.setLayout(new BoxLayout(listPane, BoxLayout.Y_AXIS));
            JLabel label = new JLabel("ACTION LIST");
		    actionlabel = new JLabel("No Specification selected.");
            actionlabel.setLabelFor(jScrollLt);
            listPane.add(label);
            listPane.add(Box.createRigidArea(new Dimension(0, 5)));
            listPane.add(actionlabel);
            listPane.add(Box.createRigidArea(new Dimension(0, 5)));
            listPane.add(jScrollLt);
		 
    		 /* 
			  * 4 BPEL4WS Composition List
			  *   List of all the BPEL4WS processes added and corr connectors
			  */
		    JPanel bpel4wsPane= new JPanel();
		    bpel4wsPane.setLayout(new BoxLayout(bpel4wsPane, BoxLayout.Y_AXIS));
    		JLabel label2= new JLabel("Composition List");
		    bpel4wsPane.add(label2);
		    JToolBar bpel4wsPanebuttonpanel = new JToolBar();

		    // Add Button
    		JButton AddButton = new JButton("Add");
    		// Add, Remove, Edit and Translate all work on the shared composition rows.
    		AddButton.addActionListener(new MyAddBPEL4WSListener());
    	    bpel4wsPanebuttonpanel.add(AddButton);

		    // Remove Button
    		JButton RemoveButton = new JButton("Remove");
    		RemoveButton.addActionListener(new MyRemoveBPEL4WSListener());
    	    bpel4wsPanebuttonpanel.add(RemoveButton);
    	    
		    // Edit Button
    		JButton EditButton = new JButton("Edit");
    		EditButton.addActionListener(new MyEditBPEL4WSListener());
    	    bpel4wsPanebuttonpanel.add(EditButton);

		    // Translate Button : translates all
    		JButton TranslateButton = new JButton("Translate");
    		TranslateButton.addActionListener(new MyTranslateBPEL4WSListener());
    	    bpel4wsPanebuttonpanel.add(TranslateButton);
    		
            bpel4wsPane.add(Box.createRigidArea(new Dimension(0, 5)));
            bpel4wsPane.add(Box.createRigidArea(new Dimension(0, 5)));
            bpel4wsPane.add(bpel4wsPanebuttonpanel);
            JScrollPane jScrollBPEL4WSList = new JScrollPane(bpel4wsprocesstable);
            bpel4wsPane.add(jScrollBPEL4WSList);
            // The left column stacks the XML tree, the action list and the composition list in
            // nested vertical splits.
            JSplitPane leftPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, XMLTreePanel, listPane);
            leftPane.setDividerLocation(200);
            JSplitPane left2Pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, leftPane, bpel4wsPane);
            left2Pane.setDividerLocation(500);
            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left2Pane, horPane2);
            splitPane.setOneTouchExpandable(true);
            splitPane.setDividerLocation(200);
            splitPane.invalidate();
            listPane.invalidate();
            refreshButton = new JButton("Refresh");
            refreshButton.setBorder(BorderFactory.createRaisedBevelBorder());
            // getComponent returns this split pane, which is what LTSA shows as the tab.
            o_scroll_panel = splitPane;
            // One converter instance is shared by runActionTranslate, compileToFSP and
            // addCompositionModel; the first two reload the editor text into it before each use.
            bpelconvert    = new convert();
            o_toolbar_buttons = new ArrayList();
            createButtons();
         	bpel4wsPluginMenuBar = new JMenuBar();
            
         	JMenu FileMenu = new JMenu("File");
         	
         	new ActionListener()
         	{
         		public void actionPerformed(ActionEvent p_e)
         		{
        		    FileDialog fileDialog = new FileDialog(new JFrame(), "Add BPEL4WS Process", FileDialog.LOAD);
        		    fileDialog.show();
        		    fileDialog.getOwner().dispose();
        		    if (fileDialog.getFile() != null)
        		    {           
		            	addCompositionModel();
        		    }
         		}
         	};
         	 
            // Open loads the chosen file the same way Add does, including appending a composition
            // row when the file validates and no edit is in progress.
            ActionListener fileOpenAL = new ActionListener()
            {
            	public void actionPerformed(ActionEvent p_e)
            	{
        		    FileDialog fileDialog = new FileDialog(new JFrame(), "Open BPEL4WS", FileDialog.LOAD);
        		    fileDialog.show();
        		    fileDialog.getOwner().dispose();
        		    if (fileDialog.getFile() != null)
        		    {           
		            	File addprocessfile = new File(fileDialog.getDirectory() + fileDialog.getFile());
		                openFile(addprocessfile);
        		    }
            	}
            };
            
            JMenuItem fileOpenMI = new JMenuItem("Open");
            fileOpenMI.addActionListener(fileOpenAL);
            FileMenu.add(fileOpenMI);
            FileMenu.add(new JMenuItem("Save BPEL4WS"));
            FileMenu.add(new JMenuItem("Close"));
            bpel4wsPluginMenuBar.add(FileMenu);
            JMenu newMenu = new JMenu("Tools");
            newMenu.add(new JMenuItem("Check"));
            bpel4wsPluginMenuBar.add(newMenu);
    	}
    	catch (Exception E)
    	{
    		E.printStackTrace();
    	}
    }
    
    public boolean providesOpenFile()  
    { 
        return true; 
    }
    public String getFileExtension() 
    { 
        return "bpel"; 
    }
    
    public boolean providesNewFile() 
    {
        return true; 
    }
    
    public boolean providesSaveFile() 
    {
        return true; 
    }
    
    public boolean addMenusToMenuBar() 
    { 
        return true; 
    }
    
    public boolean useOwnMenuBar() 
    { 
        return true; 
    }

    public boolean addMenuItems() 
    { 
        return true; 
    }
    public String getName() 
    {
        return "WS Compositions"; 
    }
    
    // Puts component into x_ltsa tabbed pane
    public boolean addAsTab() 
    { 
        return true; 
    } 
    
    /**
     * Returns null until initialise has run.
     */
    public Component getComponent() 
    { 
        return o_scroll_panel; 
    }
    
    public boolean addToolbarButtons() 
    { 
        return true; 
    }
    
    public List getToolbarButtons() 
    { 
        return o_toolbar_buttons; 
    }
    
    /**
     * Builds new items on each call, each paired with the same menu title string. Build FSP
     * compiles with a cleared output, and Build Action List rebuilds the action table.
     */
    public Map getMenuItems()
    {	
    	Map x_items = new HashMap();
    	JMenuItem x_item1 = new JMenuItem("Check Source");
        x_item1.addActionListener(new MyCheckActionListener());
    	JMenuItem x_item2 = new JMenuItem("Build FSP");
    	x_item2.addActionListener(new MyCompileActionListener());
    	JMenuItem x_item3 = new JMenuItem("Build Action List");
    	x_item3.addActionListener(new MyActionListActionListener());
    	JMenuItem x_item4 = new JMenuItem("Build Tree");
    	x_item4.addActionListener(new RefreshListener(this));
    	x_items.put(x_item1, "BPEL4WS Plugin");
    	x_items.put(x_item2, "BPEL4WS Plugin");
    	x_items.put(x_item3, "BPEL4WS Plugin");
    	x_items.put(x_item4, "BPEL4WS Plugin");
    	return x_items;
	}
    
    class MyCheckActionListener implements ActionListener
    {
    	public void actionPerformed(ActionEvent p_e)
    	{
      		validateBPEL4WS();
    	}
    }
    
    class MyActionListActionListener implements ActionListener
    {
    	public void actionPerformed(ActionEvent p_e)
    	{
    		runActionTranslate();
    	}
    }
    
    class MyCompileActionListener implements ActionListener
    {
    	public void actionPerformed(ActionEvent p_e)
    	{
    		// true clears LTSA's output and replaces, rather than appends to, the input pane.
    		compileToFSP(true);
    	}
    }
    
    class MyEditBPEL4WSListener implements ActionListener
    {
    	public void actionPerformed(ActionEvent p_e)
    	{
    		// A row must be selected; with none, nothing happens. Cells are used by position: 2 is
    		// the file path.
    		if (bpel4wsprocesstable.getSelectedRow() < 0) return;
    		// The selected index is used directly on the backing Vector; this works because the
    		// table model is built over that same Vector in the same order.
    		Vector targetRow = (Vector) bpe4wsprocesstableRows.get(bpel4wsprocesstable.getSelectedRow());
    		validatetextArea.setText((String)targetRow.get(0));
        	File addprocessfile = new File((String)targetRow.get(2));
        	// openFile skips adding a list row while this is true and resets it once done.
        	IsEditList = true;
            openFile(addprocessfile);
    	}
    }
    
    class MyRemoveBPEL4WSListener implements ActionListener
    {
    	public void actionPerformed(ActionEvent p_e)
    	{
    		// The string passed only appears in the status message; the row removed is the
    		// selected one.
    		if (bpel4wsprocesstable.getSelectedRow() < 0) return;
    		removeBPEL4WSProcessVectorFromList("");
    	}
    }
    
    class MyTranslateBPEL4WSListener implements ActionListener
    {
    	public void actionPerformed(ActionEvent p_e)
    	{
    		// Clears the input pane first so the per-process models appended below start from
    		// empty text.
    		x_ltsa = getLTSA();
            x_ltsa.getInputPane().setText("");
            
            Iterator I = bpe4wsprocesstableRows.iterator();
            while (I.hasNext() == true)
            {
            	if (I.hasNext())
            	{
            		Vector targetRow = (Vector) I.next();
	            	File addprocessfile = new File((String)targetRow.get(2));
            		// Reloading with IsEditList set keeps openFile from adding a second row for
            		// the same process.
            		IsEditList = true;
	                openFile(addprocessfile);
	                // false appends this process's FSP to the input pane. When the file validated,
	                // openFile has just rebuilt the action table with empty Map To and unticked
	                // boxes, so this process gets no relabelling, hiding or fault constant. When
	                // it did not validate, the editor holds its text but the table still shows the
	                // previous process.
	                compileToFSP(false);
            	}
            }		
            
            // Appends the connector models and the composition over all rows after the last
            // process.
            addCompositionModel();
    	}
    }

    
    class MyAddBPEL4WSListener implements ActionListener
    {
    	public void actionPerformed(ActionEvent p_e)
    	{
		    FileDialog fileDialog = new FileDialog(new JFrame(), "Add BPEL4WS Process", FileDialog.LOAD);
		    fileDialog.show();
		    // FileDialog is modal, so show returns only after a choice; the temporary owner frame
		    // is then disposed, and getFile is null when the dialog is cancelled.
		    fileDialog.getOwner().dispose();
		    
		    if (fileDialog.getFile() != null)
		    {           
            	File addprocessfile = new File(fileDialog.getDirectory() + fileDialog.getFile());
                // A row is added only if the file passes validation, because openFile adds rows
                // only after validateBPEL4WS succeeds.
                openFile(addprocessfile);
		    }
    	}
    }
    
    // Appends a row for the given process to the composition list table.
    private void addBPEL4WSProcessVectorToList(String processname, String path, boolean Compose)
    {
    	// Shows the process name in the status area, replacing the validator output that openFile
    	// wrote.
    	this.validatetextArea.setText(CurrentBPELProcessName);

    	// Create Table Model
    	DefaultTableModel _model = new DefaultTableModel();
    	Vector columnNames = new Vector();
    	columnNames.add("No");
    	columnNames.add("Process");
    	columnNames.add("Location");
    	columnNames.add("Compose");

    	// Create a new vector to add data to
    	Vector row = new Vector();
    	// Numbers are fixed when a row is added: with two rows already listed, the new one gets
    	// "3", and removing a row does not renumber the rest.
    	int processno = bpe4wsprocesstableRows.size()+1;
    	String processstr = "" + processno;
    	row.add(processstr);
    	
    	// Process Name
    	row.add(processname);
    	
    	// Process Location
    	row.add(path);
    	
    	// Check Box
    	row.add(new Boolean(Compose));
    	
    	//Add the row to the table model
    	bpe4wsprocesstableRows.add(row);
    	
    	// Add the data and field names
    	_model.setDataVector(bpe4wsprocesstableRows, columnNames);
    	
    	// Update the table model
    	bpel4wsprocesstable.setModel(_model);
    }
    
    /**
     * Removes the selected row from the shared Vector and rebuilds the table model over it; the
     * caller must make sure a row is selected.
     */
    private void removeBPEL4WSProcessVectorFromList(String processname)
    {
    	this.validatetextArea.setText("Removing "+processname+" from composition list.");
    	
    	// Create Table Model
    	DefaultTableModel _model = new DefaultTableModel();
    	Vector columnNames = new Vector();
    	columnNames.add("No");
    	columnNames.add("Process");
    	columnNames.add("Location");
    	columnNames.add("Compose");

    	// Remove the selected row from the list
    	bpe4wsprocesstableRows.remove(bpel4wsprocesstable.getSelectedRow());
    	
    	// Add the data and field names
    	_model.setDataVector(bpe4wsprocesstableRows, columnNames);
    	
    	// Update the table model
    	bpel4wsprocesstable.setModel(_model);
    }

    /**
     * Resets the editor, status area, tree and action table; the composition list and the chosen
     * spec path are kept.
     */
    public void clearAll()
    {
		validatetextArea.setText("");
		textArea.setText("");
		// The tree is given a minimal XML document rather than being emptied.
		xTree.refresh("<xml><blank></blank></xml>");
        // One blank row with the same cell types as the initial model keeps getColumnClass working
        // on row 0.
        Object[][] newData = new Object[1][4];
        newData[0][0] = "";
        newData[0][1] = "";
        newData[0][2] = new Boolean(false);
        newData[0][3] = new Boolean(false);
        dataModel.setNewData(newData);
    }

    /**
     * Parses the editor text and returns true only when the validator's map is empty; the map's
     * text is written to the cleared status area either way.
     */
    final boolean validateBPEL4WS()
    {
		validatetextArea.setText("");
      	BPWSParser.setVerbose(true);
      	// getBytes uses the platform default charset.
      	ByteArrayInputStream bais = new ByteArrayInputStream(textArea.getText().getBytes());
      	BPWSProcess newProcess = BPWSParser.readBPWS(bais);
      	Map testmap = Validator.validateBPWS(newProcess);
		validatetextArea.append(testmap.toString());
		return(testmap.isEmpty());
    }
    
    /**
     * Reloads the editor text into the converter and runs analysis and translation only to get the
     * process name and action list; the FSP written to the local buffers is discarded.
     */
    final void runActionTranslate()
    {	
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	ByteArrayOutputStream os = new ByteArrayOutputStream();
            bpelconvert.loadBPEL(textArea.getText(), false);
            bpelconvert.setFSPOutput(baos);
            bpelconvert.setOutput(os);
            bpelconvert.runAnalysis();
            bpelconvert.translateToFSP(false);
            CurrentBPELProcessName = bpelconvert.strBPELProcessName;

			table.removeAll();
            // One row per action, in the converter's list order; each starts with an empty Map To
            // and both boxes unticked, so earlier choices are lost.
            Object[][] newData = new Object[bpelconvert.getActionList().size()][4];
            
            int x=0;
			Iterator I = bpelconvert.getActionList().iterator();
			while (I.hasNext())
			{
				newData[x][0] = I.next();
            	newData[x][1] = "";
            	newData[x][2] = new Boolean(false);
            	newData[x][3] = new Boolean(false);
            	x++;
			}
            dataModel.setNewData(newData);
            
            // The structure change has rebuilt the columns. Only with a spec selected are the
            // combo box editor and renderer put back on Map To; without one, the column uses
            // JTable's default String editor, a text field.
            if (fspspecpath.length() > 0)
            {
            	// Re-reads the spec; labels already in the list are skipped, so repeating this
            	// adds only new ones.
            	extractFSPSpecLabels();
			    TableColumn fspSpecColumn 	  = table.getColumnModel().getColumn(1);
		        fspSpecColumn.setCellEditor(new MyComboBoxEditor(relabelLinkedList.toArray()));
		        fspSpecColumn.setCellRenderer(new MyComboBoxRenderer(relabelLinkedList.toArray()));
		    }
        }
        catch (Exception E)
        {
            E.printStackTrace();
        }
    }
    
    /**
     * Picks a spec file, records its path, extracts its labels and rebuilds the action table so
     * that Map To offers them.
     */
    final void selectFSPSpec()
    {
        try
        {  
        	final FileDialog fileDialog = new FileDialog(new JFrame(), "Open FSP Spec File", FileDialog.LOAD);
            fileDialog.show();
            fileDialog.getOwner().dispose();
            // A cancelled dialog gives no file, and the spec chosen before stays.
            if (fileDialog.getFile() == null) return;
           	fspspecpath = fileDialog.getDirectory() + fileDialog.getFile();
           	actionlabel.setText("Match FSP: "+fileDialog.getFile());
           	// runActionTranslate extracts again. Duplicates are skipped, so this second pass adds
           	// no labels, but it writes them to the status area again.
           	this.extractFSPSpecLabels();
            this.runActionTranslate();
            
        } 
        catch(Exception E)
        {
            E.printStackTrace();
        } 
    }
   
	/**
	 * Reads the spec line by line and, for each line with two arrows, takes the trimmed text
	 * between the first and second "->". Example: in "P = (a -> b -> P)." the arrows sit at
	 * indices 7 and 12, giving "b"; "a", before the first arrow, is not taken. A lowercase label
	 * is logged and added once.
	 */
	private void extractFSPSpecLabels()
	{
        try
        {  
             if (fspspecpath.length() > 0)
             {
                File file = new File(fspspecpath);
                BufferedReader read = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String s = read.readLine();
                while(s!= null) 
                {
	            	int actionstart = s.indexOf("->");
	            		
	            	// An arrow at index 0 is skipped, along with lines that have no arrow.
	            	if (actionstart > 0)
	            	{
	            		int actionend = s.indexOf("->", actionstart+2);
	            		if (actionend > 0)
	            		{
	            			String actionstr = s.substring(actionstart+2, actionend).trim();
	            			char actionchar = actionstr.charAt(0);
                        	// Only labels starting with a lowercase letter are kept, matching
                        	// FSP's lowercase action names as opposed to uppercase process names.
                        	if (Character.isLowerCase(actionchar))
                        	{
						    	validatetextArea.append(actionstr+"\n");
						    	// add to linked list: test for duplicates
						    	int linkedlistpos = relabelLinkedList.indexOf(actionstr);
						    	// indexOf gives -1 for a new label, and 0 could only match the
						    	// blank entry, so new labels are added and repeats are skipped.
						    	if ( linkedlistpos < 1 )
						    	{
						    		relabelLinkedList.add(actionstr);
						    		validatetextArea.append("SIZE: "+relabelLinkedList.size()+"\n");
						    	}
                        	}
	            		}
	            	}
	            	s = read.readLine();
                }
                read.close();
            }
        } 
        catch(Exception E)
        {
            E.printStackTrace();
        }
	}
    /**
     * Writes the editor text in the platform default charset and closes the given stream, so the
     * caller must not use it afterwards.
     */
    public void saveFile(FileOutputStream fileOutputStream)
    {
        try
        {
            fileOutputStream.write(textArea.getText().getBytes());
            fileOutputStream.close();	
        }
        catch (Exception E)
        {
            E.printStackTrace();
        }
    }
    
    /**
     * Replaces the editor with the file's text, adding a newline after each line, then validates
     * it. Only valid text refreshes the tree, rebuilds the action table and may add a composition
     * row; invalid text stays in the editor with the validator output shown.
     */
    public void openFile(File file) 
    {
        try 
        {
            BufferedReader read = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String s = read.readLine();
            textArea.setText("");
            while(s!= null) 
            {
            textArea.append(s+"\n");
            s = read.readLine();
            }
            read.close();
            if (validateBPEL4WS() == true)
            {
            	xTree.refresh(textArea.getText());
            	runActionTranslate();
                // add this file process vector to our list
                if (IsEditList == false)
                {
	                addBPEL4WSProcessVectorToList(CurrentBPELProcessName, file.getAbsolutePath(), false);
                }
            }
        } 
        catch(Exception E)
        {
            E.printStackTrace();
        }
        // Runs after both success and a printed exception, so IsEditList never carries over to the
        // next call.
        IsEditList = false;
    }

    public void newFile()
    {
        clearAll();
    }

    /**
     * Builds the full FSP for the editor's process into a buffer: an optional fault constant, the
     * translated model, an architecture model with relabels and hides from the action table, then
     * the spec file and check processes when a spec is selected.
     */
    private void compileToFSP(boolean clearoutput)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	ByteArrayOutputStream os = new ByteArrayOutputStream();

            x_ltsa = getLTSA();
			// The cast assumes the host LTSA object also implements LTSOutput.
			if (clearoutput) ((LTSOutput)x_ltsa).clearOutput();
			x_ltsa.swapto("Output");
            ((LTSOutput)x_ltsa).outln("BPEL4WS 1.0 FSP Translator - translator@mail.example");
            ((LTSOutput)x_ltsa).outln("Loading BPEL..."  );
            bpelconvert.loadBPEL(textArea.getText(), false);
            bpelconvert.setFSPOutput(baos);
            bpelconvert.setOutput(os);
            ((LTSOutput)x_ltsa).outln("Running Analysis...");              
            // The converter writes analysis messages to os, which are copied to LTSA's output
            // next.
            bpelconvert.runAnalysis();
            ((LTSOutput)x_ltsa).outln(os.toString());              
            ((LTSOutput)x_ltsa).outln("Translating..." );                             
            TableModel tempTableModel = table.getModel();
            for (int x=0; x < tempTableModel.getRowCount(); x++)
            {	
            	// The fault constant is written once, for the first row with a non-empty action and
            	// Set Fault ticked. It goes into the buffer before translateToFSP writes the model,
            	// so it precedes the model in the output.
            	if (tempTableModel.getValueAt(x, 0).toString().length()>0)
            	{
            	   if (tempTableModel.getValueAt(x, 3).toString().equals("true")) 
            	   {
            			baos.write("const FAULTINVOKE3 = 0".getBytes());
            			break;
            	   }
            	}
          	}
            // translateToFSP writes the process model into baos, which was set as its FSP output
            // above.
            bpelconvert.translateToFSP(false);
			
            baos.write("\n\n".getBytes());          	
          	// Example: for process P this writes "||P_BPELArchitectureModel = P_BPELModel"; the
          	// relabel and hide sets and a final full stop follow.
          	baos.write(("||"+bpelconvert.strBPELProcessName+"_BPELArchitectureModel = "+bpelconvert.strBPELProcessName+"_BPELModel").getBytes());
          	
			// Rows with a Map To label and Hide unticked become relabels written label/action:
			// rows (inv, b, false) and (rep, c, false) give " / {b/inv,c/rep}".
			int relabelcounter=0;
            for (int x=0; x < tempTableModel.getRowCount(); x++)
            {
            	if (tempTableModel.getValueAt(x, 1).toString().length()>0)
            	{
            		if (tempTableModel.getValueAt(x, 2).toString().equals("false"))
            		{
            			if (relabelcounter==0) baos.write(" / {".getBytes());
            			if (relabelcounter>0) baos.write(",".getBytes());
			    		baos.write(tempTableModel.getValueAt(x, 1).toString().getBytes());       		
			    		baos.write("/".getBytes());
			    		baos.write(tempTableModel.getValueAt(x, 0).toString().getBytes());
            			relabelcounter++;
            		}
            	}
            }
            if (relabelcounter>0) baos.write("}".getBytes());
          
			// Every row with Hide ticked is hidden by action name, whether or not it has a label.
			// One such row rep gives " \ {rep}", and a row with both a label and Hide ticked is
			// hidden but not relabelled.
			int hiddencounter=0;
            for (int x=0; x < tempTableModel.getRowCount(); x++)
            {
            	if (tempTableModel.getValueAt(x, 2).toString().equals("true")) 
            	{
            		if (hiddencounter==0) baos.write(" \\ {".getBytes());
            		if (hiddencounter>0) baos.write(",".getBytes());
            		baos.write(tempTableModel.getValueAt(x, 0).toString().getBytes());
            		hiddencounter++;
            	}
            }
            if (hiddencounter>0) baos.write("}".getBytes());
			// The full stop ends the architecture definition begun above.
			baos.write(".".getBytes());         	
			
            // The spec file is copied line by line after the model.
            if (fspspecpath.length() > 0)
            {
            	baos.write("\n\n".getBytes());
	            File file = new File(fspspecpath);
	            BufferedReader read = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
	            String s = read.readLine();
	            while(s!= null) 
	            {
	                baos.write((s+"\n").getBytes());
	                s = read.readLine();
	            }	
	            read.close();
            }
            
          	// These check lines are fixed text and are not built from the process name.
          	if (fspspecpath.length() > 0)
            {
	          	baos.write("\n\n".getBytes());   
            	baos.write("||Abs_Process_SPEC = BPELArchitectureModel.".getBytes());
              	baos.write("\n\n".getBytes());
              	baos.write("deterministic ||DetA = Abs_Process_SPEC \\ {endAction}.\n".getBytes());
              	baos.write("property ||A = DetA.\n".getBytes());
              	baos.write("||CheckBPEL = (A || Abs_Process_BPEL ).".getBytes());
              	baos.write("\n\n".getBytes());           	
              	baos.write("deterministic ||DetB = Abs_Process_BPEL.\n".getBytes());
              	baos.write("property ||B = DetB.\n".getBytes());
              	baos.write("||CheckMSC = (B || Abs_Process_SPEC ).".getBytes());

            }
          	if (clearoutput) x_ltsa.getInputPane().setText("");
          	((LTSOutput)x_ltsa).outln("Writing FSP..." );  
          	// The first branch replaces the pane's text. The second keeps the current text and
          	// adds this buffer after it, which is how the Translate button accumulates several
          	// processes.
          	if (clearoutput)
          		x_ltsa.getInputPane().setText(baos.toString());
          	else
          	{
          		ByteArrayOutputStream temp = new ByteArrayOutputStream();
				temp.write(x_ltsa.getInputPane().getText().getBytes());
				temp.write(baos.toString().getBytes());
				x_ltsa.getInputPane().setText(temp.toString());
          	}
            ((LTSOutput)x_ltsa).outln("Finished." );  
            // Switches LTSA back to the editor view holding the new FSP.
            x_ltsa.swapto("Edit");
        }
        catch (Exception E)
        {
            E.printStackTrace();
        }
    }
    
    /**
     * Example: rows for processes P and Q give "||CompositionArchitecture =
     * (P_BPELArchitectureModel || Q_BPELArchitectureModel)." after the connector models. With no
     * rows the parentheses are empty.
     */
    private void addCompositionModel()
    {	// Appends the connector models and the parallel composition of all listed processes to the input pane
    	int loop = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();        
	    ByteArrayOutputStream temp = new ByteArrayOutputStream();        
        try
        {
        	x_ltsa = getLTSA();
        	baos.write(bpelconvert.buildConnectorModels().getBytes());
        	baos.write( "\n\n||CompositionArchitecture = (".getBytes());         

        	Iterator I = bpe4wsprocesstableRows.iterator();
        	while (I.hasNext() == true)
        	{
        		if (I.hasNext())
	        	{ 
	            	
	            	// Column 1 is the process name; the suffix matches the architecture model name
	            	// that compileToFSP writes.
	            	String processname = (String)((Vector)I.next()).get(1);
                	processname = processname + "_BPELArchitectureModel";
	            	
					if (loop > 0)
					{
						baos.write(" || ".getBytes());         
	            	}
            		baos.write(processname.getBytes());
	            	loop +=1;
	            }
            }
            baos.write(").".getBytes());
			// The input pane is only updated after the whole text is built, so an exception before
			// then leaves it unchanged.
			temp.write(x_ltsa.getInputPane().getText().getBytes());
			temp.write(baos.toString().getBytes());
			x_ltsa.getInputPane().setText(temp.toString());
        	x_ltsa.swapto("Edit");
        }
        catch (Exception e)
        { 
        }
    }

    /**
     * Adds a single Compile to FSP toolbar button whose listener compiles with a cleared output,
     * like the Build FSP menu item; its icon is loaded from the classpath.
     */
    private void createButtons() 
    {
		// Image icons used for x_ltsa buttons 
        ImageIcon x_icon = new ImageIcon(this.getClass().getResource("/QuariVia/web.gif"));
        LTSAButton x_button = new LTSAButton(x_icon, "Compile to FSP", new MyCompileActionListener());
        o_toolbar_buttons.add(x_button);
    }
}
