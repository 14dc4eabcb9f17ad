// Stand-in for the LTSA model checker's main window, enough to load and run one plug-in:
// tabs "Edit" and "Output", the plug-in's tab, its toolbar buttons, a File menu that hands
// New, Open and Save to the plug-in, and one menu per name in its menu items. It neither
// parses nor checks FSP. Run: java ic.doc.extension.Host <plug-in class name>
package ic.doc.extension;

import ic.doc.ltsa.lts.LTSOutput;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.text.JTextComponent;

public class Host implements LTSA, LTSOutput
{
    public final JTextArea edit = new JTextArea();
    public final JTextArea output = new JTextArea();
    public final JTabbedPane tabs = new JTabbedPane();
    public final JToolBar toolbar = new JToolBar();
    public final JMenuBar menus = new JMenuBar();
    public final JPanel window = new JPanel(new BorderLayout());
    public final LTSAPlugin plugin;

    public Host(String pluginClass) throws Exception
    {
        tabs.addTab("Edit", new JScrollPane(edit));
        tabs.addTab("Output", new JScrollPane(output));
        plugin = (LTSAPlugin) Class.forName(pluginClass).getConstructor(LTSA.class).newInstance(this);
        plugin.initialise();
        if (plugin.addAsTab()) tabs.addTab(plugin.getName(), plugin.getComponent());
        if (plugin.addToolbarButtons())
        {
            for (Iterator i = plugin.getToolbarButtons().iterator(); i.hasNext();)
                toolbar.add((JComponent) i.next());
        }
        JMenu file = new JMenu("File");
        if (plugin.providesNewFile()) file.add(item("New", new ActionListener()
        {
            public void actionPerformed(ActionEvent e) { swapto(plugin.getName()); plugin.newFile(); }
        }));
        if (plugin.providesOpenFile()) file.add(item("Open", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                File chosen = choose("Open", FileDialog.LOAD);
                if (chosen != null) { swapto(plugin.getName()); plugin.openFile(chosen); }
            }
        }));
        if (plugin.providesSaveFile()) file.add(item("Save", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    File chosen = choose("Save", FileDialog.SAVE);
                    if (chosen != null) plugin.saveFile(new FileOutputStream(chosen));
                }
                catch (Exception ex)
                {
                    outln(ex.toString());
                }
            }
        }));
        menus.add(file);
        if (plugin.addMenuItems())
        {
            Map named = new LinkedHashMap();
            for (Iterator i = plugin.getMenuItems().entrySet().iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry) i.next();
                JMenu menu = (JMenu) named.get(entry.getValue());
                if (menu == null) named.put(entry.getValue(), menu = (JMenu) menus.add(new JMenu((String) entry.getValue())));
                menu.add((JMenuItem) entry.getKey());
            }
        }
        window.add(toolbar, BorderLayout.NORTH);
        window.add(tabs, BorderLayout.CENTER);
    }

    private static JMenuItem item(String text, ActionListener listener)
    {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(listener);
        return item;
    }

    private File choose(String title, int mode)
    {
        FileDialog dialog = new FileDialog(new JFrame(), title, mode);
        dialog.setVisible(true);
        return dialog.getFile() == null ? null : new File(dialog.getDirectory(), dialog.getFile());
    }

    public void swapto(String tab)
    {
        int index = tabs.indexOfTab(tab);
        if (index >= 0) tabs.setSelectedIndex(index);
    }

    public JTextComponent getInputPane()
    {
        return edit;
    }

    public void outln(String line)
    {
        output.append(line + "\n");
    }

    public void clearOutput()
    {
        output.setText("");
    }

    public static void main(String[] args) throws Exception
    {
        Host host = new Host(args[0]);
        JFrame frame = new JFrame("LTSA host stand-in");
        frame.setJMenuBar(host.menus);
        frame.setContentPane(host.window);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(1000, 700);
        frame.setVisible(true);
    }
}
