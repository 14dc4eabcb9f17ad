// Small working replacement for IBM's BPEL4WS process model: the parsed document, or the
// parser's message when the text could not be read.
package com.ibm.bpws.model;

import org.w3c.dom.Document;

public class BPWSProcess
{
    private final Document document;
    private final String error;

    public BPWSProcess(Document document, String error)
    {
        this.document = document;
        this.error = error;
    }

    public Document getDocument()
    {
        return document;
    }

    public String getError()
    {
        return error;
    }
}
