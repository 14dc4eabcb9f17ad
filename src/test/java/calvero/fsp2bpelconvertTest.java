/*
 * Checks that fsp2bpelconvert prints the architecture component names, one per line, ahead of an
 * XML skeleton whose root is a process element. It runs both through main with a file path and
 * through convert with the FSP text, and printedBy captures what each call writes to standard
 * output.
 */
package calvero;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class fsp2bpelconvertTest
{
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void printsTheArchitectureComponentsAndAnXmlSkeleton() throws Exception
    {
        File fsp = folder.newFile("model.lts");
        // Only the names in the ||Sys composition are expected in the list; Buyer_BPELModel, above
        // the marker, is not.
        Files.write(fsp.toPath(), ("Buyer_BPELModel = (invoke_seller_order -> END).\n// Architecture Model\n////\n"
            + "||Sys = ( Buyer_BPELArchitectureModel || Seller_BPELArchitectureModel ).\n").getBytes());
        String text = printedBy(() -> fsp2bpelconvert.main(new String[] {fsp.getPath()}));
        // If no skeleton is printed this is -1 and substring throws, failing the test.
        int skeleton = text.indexOf("<process");
        assertEquals("Buyer_BPELArchitectureModel\nSeller_BPELArchitectureModel\n", text.substring(0, skeleton));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getLocalName returns null and the check fails.
        factory.setNamespaceAware(true);
        assertEquals("process", factory.newDocumentBuilder()
            .parse(new ByteArrayInputStream(text.substring(skeleton).getBytes())).getDocumentElement().getLocalName());

        // With no "////" line the architecture section starts at the marker.
        text = printedBy(() -> new fsp2bpelconvert().convert("// Architecture Model\n||Sys = ( Buyer_BPELArchitectureModel ).\n"));
        assertEquals("Buyer_BPELArchitectureModel\n", text.substring(0, text.indexOf("<process")));
    }

    // What the run prints to standard output.
    static String printedBy(Runnable run)
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try
        {
            run.run();
        }
        finally
        {
            // Restored in finally so a throwing run does not leave later output captured.
            System.setOut(stdout);
        }
        return printed.toString();
    }
}
