// Stand-in for the LTSA model checker's plug-in base class: the members that a plug-in
// calls or overrides, with plain defaults.
package ic.doc.extension;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

public abstract class LTSAPlugin
{
    private LTSA ltsa;

    public LTSAPlugin()
    {
    }

    public LTSAPlugin(LTSA ltsa)
    {
        this.ltsa = ltsa;
    }

    public LTSA getLTSA()
    {
        return ltsa;
    }

    public abstract void initialise();

    public abstract String getName();

    public boolean addAsTab() { return false; }
    public Component getComponent() { return null; }
    public boolean addToolbarButtons() { return false; }
    public List getToolbarButtons() { return null; }
    public boolean addMenuItems() { return false; }
    // Each menu item maps to the name of the menu it goes in.
    public Map getMenuItems() { return null; }
    public boolean addMenusToMenuBar() { return false; }
    public boolean useOwnMenuBar() { return false; }
    public boolean providesOpenFile() { return false; }
    public boolean providesNewFile() { return false; }
    public boolean providesSaveFile() { return false; }
    public String getFileExtension() { return null; }
    public void openFile(File file) { }
    public void newFile() { }
    public void saveFile(FileOutputStream stream) { }
}
