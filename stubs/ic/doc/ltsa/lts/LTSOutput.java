// Stand-in for the LTSA model checker's output window: only what the plug-in calls.
package ic.doc.ltsa.lts;

public interface LTSOutput
{
    void outln(String line);

    void clearOutput();
}
