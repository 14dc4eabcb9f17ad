// Small working replacement for IBM's BPEL4WS validator. Each problem maps where it is to
// what is wrong; the map is empty when the process is valid.
package com.ibm.cs.bpws.parser;

import com.ibm.bpws.model.BPWSProcess;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Validator
{
    static final List ACTIVITIES = Arrays.asList(new String[] {"receive", "reply", "invoke", "assign",
        "throw", "terminate", "wait", "empty", "sequence", "switch", "while", "pick", "flow", "scope",
        "compensate"});

    public static Map validateBPWS(BPWSProcess process)
    {
        Map problems = new LinkedHashMap();
        if (process.getDocument() == null)
        {
            problems.put("document", "is not XML: " + process.getError());
            return problems;
        }
        Element root = process.getDocument().getDocumentElement();
        if (!"process".equals(root.getLocalName()))
        {
            problems.put(root.getTagName(), "the root element is not a process");
            return problems;
        }
        if (root.getAttribute("name").length() == 0) problems.put("/process[1] name", "the process has no name");
        boolean activity = false;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            activity |= ACTIVITIES.contains(n.getLocalName());
        if (!activity) problems.put("/process[1] activity", "the process holds no activity");
        check(root, "", problems);
        return problems;
    }

    private static void check(Element e, String parentPath, Map problems)
    {
        int index = 1;
        for (Node n = e.getPreviousSibling(); n != null; n = n.getPreviousSibling())
            if (n instanceof Element && n.getNodeName().equals(e.getNodeName())) index++;
        String path = parentPath + "/" + e.getLocalName() + "[" + index + "]";
        String name = e.getLocalName();
        if (name.equals("invoke") || name.equals("receive") || name.equals("reply") || name.equals("onMessage"))
        {
            if (e.getAttribute("partnerLink").length() == 0 && e.getAttribute("partner").length() == 0)
                problems.put(path + " partner", "names no partner");
            if (e.getAttribute("operation").length() == 0) problems.put(path + " operation", "names no operation");
        }
        if (name.equals("source") || name.equals("target"))
        {
            String link = e.getAttribute("linkName");
            if (!declared(e, link)) problems.put(path, "link '" + link + "' is not declared in an enclosing flow");
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) check((Element) n, path, problems);
    }

    private static boolean declared(Element e, String link)
    {
        for (Node flow = e.getParentNode(); flow != null; flow = flow.getParentNode())
        {
            if (!"flow".equals(flow.getLocalName())) continue;
            for (Node links = flow.getFirstChild(); links != null; links = links.getNextSibling())
                for (Node l = links.getFirstChild(); "links".equals(links.getLocalName()) && l != null; l = l.getNextSibling())
                    if (l instanceof Element && link.equals(((Element) l).getAttribute("name"))) return true;
        }
        return false;
    }
}
