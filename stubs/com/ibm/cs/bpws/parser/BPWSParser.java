// Small working replacement for IBM's BPEL4WS parser: reads the document with the JDK's
// XML parser. It never throws: an unreadable document comes back carrying its error.
package com.ibm.cs.bpws.parser;

import com.ibm.bpws.model.BPWSProcess;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class BPWSParser
{
    private static boolean verbose;

    // When verbose, the parser's message for an unreadable document is also printed.
    public static void setVerbose(boolean on)
    {
        verbose = on;
    }

    public static BPWSProcess readBPWS(InputStream in)
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return new BPWSProcess(factory.newDocumentBuilder().parse(in), null);
        }
        catch (Exception e)
        {
            if (verbose) System.err.println("BPWSParser: " + e.getMessage());
            return new BPWSProcess(null, String.valueOf(e.getMessage()));
        }
    }
}
