package bpel2fsp;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Translates a BPEL4WS 1.0 or 1.1 process into an FSP model, <name>_BPELModel.
 *
 * The process is first built into a labelled transition graph: each activity is given the
 * state that follows it and returns the state where it starts. A flow's branches are
 * interleaved into one graph, so no two of them are ever forced to share a step. The graph
 * is then written as one FSP process with a local process per state.
 */
public class convert
{
    // The process's name made a valid FSP process name; set by loadBPEL.
    public String strBPELProcessName;

    /**
     * States 0 and 1, made by the first two newState calls in loadBPEL; no move is ever added from
     * either.
     */
    private static final int END = 0;
    private static final int STOP = 1;
    private static final List ACTIVITIES = Arrays.asList(new String[] {"receive", "reply", "invoke",
        "assign", "throw", "terminate", "wait", "empty", "sequence", "switch", "while", "pick", "flow",
        "scope", "compensate"});
    // Children of an activity that are read where they belong, or that hold no behaviour.
    private static final List KNOWN = Arrays.asList(new String[] {"partners", "partnerLinks",
        "containers", "variables", "correlationSets", "faultHandlers", "links", "source", "target",
        "correlations"});

    private OutputStream fspOutput;
    private OutputStream output;

    // Each state's moves, {label, target}. A null label takes no step; "+link" sets a link and
    // "?link" waits for it, both resolved by the flow that declares the link.
    private List<List<Object[]>> graph;
    private int start;
    private int steering;
    private Set<String> hidden;
    private Map<String, Integer> counts;
    private Set<String> operations;
    private Set<String> unmodelled;
    private Map<String, String> invokes;
    private Map<String, String> receives;
    private List<String> actions = new ArrayList<String>();

    // Per translated process: each invoke or receive label and its operation.
    private final Map<String, Map<String, String>> invoked = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> received = new LinkedHashMap<String, Map<String, String>>();

    /**
     * Reads and builds the process. With isFileName the string names a file instead of
     * holding the text.
     */
    public void loadBPEL(String bpel, boolean isFileName) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getLocalName returns null and no element would be
        // recognised.
        factory.setNamespaceAware(true);
        InputSource source = isFileName ? new InputSource(new File(bpel).toURI().toString())
            : new InputSource(new StringReader(bpel));
        Element process = factory.newDocumentBuilder().parse(source).getDocumentElement();
        if (!"process".equals(process.getLocalName()))
        {
            throw new Exception("Not a BPEL4WS process: " + process.getTagName());
        }
        String name = process.getAttribute("name").replaceAll("\\W", "_");
        // The first letter is raised, so "my-shop" becomes "My_shop". An empty name stays empty.
        strBPELProcessName = name.length() == 0 ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);

        graph = new ArrayList<List<Object[]>>();
        // These must come first, in this order, so the states get the numbers END and STOP.
        newState();
        newState();
        steering = 0;
        hidden = new HashSet<String>();
        counts = new TreeMap<String, Integer>();
        operations = new TreeSet<String>();
        unmodelled = new TreeSet<String>();
        invokes = new LinkedHashMap<String, String>();
        receives = new LinkedHashMap<String, String>();
        // The graph is built back from END; start is the state where the whole process begins.
        start = sequence(process, END, new HashMap<String, Integer>());
    }

    public void setFSPOutput(OutputStream stream)
    {
        fspOutput = stream;
    }

    public void setOutput(OutputStream stream)
    {
        output = stream;
    }

    /**
     * Needs loadBPEL and setOutput first. Counts print in key order, as the TreeMap keeps them.
     */
    public void runAnalysis() throws Exception
    {
        StringBuffer report = new StringBuffer();
        report.append("Process: " + strBPELProcessName + "\n");
        report.append("Partners and operations: " + String.join(", ", operations) + "\n");
        report.append("Activities: " + counts + "\n");
        if (!unmodelled.isEmpty())
        {
            report.append("Not modelled: " + String.join(", ", unmodelled) + "\n");
        }
        output.write(report.toString().getBytes());
    }

    /**
     * Writes the model, starting on a new line. With showSteering the labels that only steer
     * choices and loops are left visible.
     */
    public void translateToFSP(boolean showSteering) throws Exception
    {
        String model = strBPELProcessName + "_BPELModel";
        Map<Integer, String> names = new HashMap<Integer, String>();
        List<Integer> order = new ArrayList<Integer>();
        Set<String> steers = new TreeSet<String>();
        actions = new ArrayList<String>();
        names.put(start, model);
        order.add(start);
        StringBuffer fsp = new StringBuffer("\n" + model + " = ");
        // order grows while it is read: each newly reached state is appended and named S plus its
        // index, so numbering is breadth-first from start.
        for (int i = 0; i < order.size(); i++)
        {
            // A repeated label and target pair is kept once, in first-seen order.
            Set<String> choices = new LinkedHashSet<String>();
            for (Object[] move : moves(order.get(i)))
            {
                String label = (String) move[0];
                int target = (Integer) move[1];
                String next = names.get(target);
                // A target with no labelled moves is written inline as END or STOP and gets no
                // local process.
                if (next == null && moves(target).isEmpty()) next = end(target);
                if (next == null)
                {
                    next = "S" + order.size();
                    names.put(target, next);
                    order.add(target);
                }
                choices.add(label + " -> " + next);
                if (hidden.contains(label)) steers.add(label);
                else if (!actions.contains(label)) actions.add(label);
            }
            if (i > 0) fsp.append(",\n" + names.get(order.get(i)) + " = ");
            // Only the start state can have no choices here, as for a process with no activities,
            // which gives "P_BPELModel = END".
            fsp.append(choices.isEmpty() ? end(order.get(i)) : "(" + String.join("\n    | ", choices) + ")");
        }
        // FSP hiding: the steering labels become internal moves of the model.
        if (!showSteering && !steers.isEmpty()) fsp.append("\\{" + String.join(", ", steers) + "}");
        fsp.append(".\n");
        fspOutput.write(fsp.toString().getBytes());
        // Kept per process name for buildConnectorModels; translating the same name again replaces
        // its entries.
        invoked.put(strBPELProcessName, invokes);
        received.put(strBPELProcessName, receives);
    }

    // The visible labels of the last translated model, first appearance first.
    public List getActionList()
    {
        return actions;
    }

    /**
     * For each operation that one translated process invokes and another receives, a
     * connector that takes the invoke and then the receive, over and over.
     */
    public String buildConnectorModels()
    {
        StringBuffer fsp = new StringBuffer();
        Set<String> names = new HashSet<String>();
        for (String caller : invoked.keySet())
        {
            for (Map.Entry<String, String> invoke : invoked.get(caller).entrySet())
            {
                for (String callee : received.keySet())
                {
                    for (Map.Entry<String, String> receive : received.get(callee).entrySet())
                    {
                        // Matching is by operation alone, with partners not compared, and a
                        // process never connects with itself.
                        if (caller.equals(callee) || !invoke.getValue().equals(receive.getValue())) continue;
                        String base = caller + "_" + callee + "_" + invoke.getValue().replaceAll("\\W", "_") + "_Connector";
                        String name = base;
                        // A repeated name gets 2, 3 and so on appended, so a second
                        // Buyer_Seller_order_Connector becomes Buyer_Seller_order_Connector2.
                        for (int n = 2; !names.add(name); n++) name = base + n;
                        fsp.append("\n\n" + name + " = (" + invoke.getKey() + " -> " + receive.getKey() + " -> " + name + ").");
                    }
                }
            }
        }
        return fsp.toString();
    }

    // The states that a state reaches through the moves that take no step, itself first.
    private List<Integer> closure(int state)
    {
        List<Integer> reached = new ArrayList<Integer>();
        reached.add(state);
        // reached grows while it is read; the contains check keeps cycles of silent moves from
        // looping.
        for (int i = 0; i < reached.size(); i++)
        {
            for (Object[] move : graph.get(reached.get(i)))
            {
                // Link moves left over after each flow has resolved its own count as silent, like
                // null.
                if ((move[0] == null || pseudo((String) move[0])) && !reached.contains(move[1])) reached.add((Integer) move[1]);
            }
        }
        return reached;
    }

    // The labelled moves from a state and from all that it reaches without a step.
    private List<Object[]> moves(int state)
    {
        List<Object[]> moves = new ArrayList<Object[]>();
        for (int reached : closure(state))
        {
            for (Object[] move : graph.get(reached))
            {
                if (move[0] != null && !pseudo((String) move[0])) moves.add(move);
            }
        }
        return moves;
    }

    // How a state with no labelled move ends: END where it reaches END without a step.
    private String end(int state)
    {
        return closure(state).contains(END) ? "END" : "STOP";
    }

    private static boolean pseudo(String label)
    {
        return label.startsWith("+") || label.startsWith("?");
    }

    private int newState()
    {
        graph.add(new ArrayList<Object[]>());
        return graph.size() - 1;
    }

    private void add(int state, String label, int target)
    {
        graph.get(state).add(new Object[] {label, target});
    }

    private int step(String label, int next)
    {
        int state = newState();
        add(state, label, next);
        return state;
    }

    private String steer(String kind)
    {
        // One counter serves every kind, so labels run while1, switch2 and so on, each unique
        // within a loaded process.
        String label = kind + (++steering);
        hidden.add(label);
        return label;
    }

    // The child elements with one of the given local names, in document order.
    private static List<Element> children(Element parent, String names)
    {
        List<Element> found = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            // Padding with spaces makes the match whole-word, so a local name such as "on" cannot
            // match inside "onMessage".
            if (n instanceof Element && (" " + names + " ").contains(" " + n.getLocalName() + " ")) found.add((Element) n);
        }
        return found;
    }

    private List<Element> activities(Element parent)
    {
        List<Element> found = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element)) continue;
            // Anything else is recorded for runAnalysis and skipped, together with its whole
            // subtree.
            if (ACTIVITIES.contains(n.getLocalName())) found.add((Element) n);
            else if (!KNOWN.contains(n.getLocalName())) unmodelled.add(n.getLocalName());
        }
        return found;
    }

    // The activities of a parent one after another, then next.
    private int sequence(Element parent, int next, Map<String, Integer> faults)
    {
        List<Element> steps = activities(parent);
        // Built last to first so each activity is given the state after it; a parent with no
        // activities returns next unchanged.
        for (int i = steps.size() - 1; i >= 0; i--)
        {
            next = activity(steps.get(i), next, faults);
        }
        return next;
    }

    private String label(String kind, Element e)
    {
        // partnerLink (BPEL4WS 1.1) is preferred over partner (1.0).
        String partner = e.hasAttribute("partnerLink") ? e.getAttribute("partnerLink") : e.getAttribute("partner");
        String operation = e.getAttribute("operation");
        // For example kind receive, partner client and operation order give receive_client_order.
        String label = (kind + "_" + partner + "_" + operation).replaceAll("\\W", "_");
        operations.add(partner + "." + operation);
        if (kind.equals("invoke")) invokes.put(label, operation);
        if (kind.equals("receive")) receives.put(label, operation);
        return label;
    }

    // faults maps each fault name to its handler's start; "" is the catchAll.
    private int activity(Element e, int next, Map<String, Integer> faults)
    {
        String kind = e.getLocalName();
        // Every activity is counted, nested ones and those that take no step included.
        counts.put(kind, counts.containsKey(kind) ? counts.get(kind) + 1 : 1);
        // A source link is set when the activity is done; a target is waited for first.
        for (Element link : children(e, "source")) next = step("+" + link.getAttribute("linkName"), next);
        int first = body(e, kind, next, faults);
        for (Element link : children(e, "target")) first = step("?" + link.getAttribute("linkName"), first);
        return first;
    }

    private int body(Element e, String kind, int next, Map<String, Integer> faults)
    {
        switch (kind)
        {
            case "receive":
            case "reply":
            case "invoke":
                return step(label(kind, e), next);
            case "throw":
            {
                String fault = e.getAttribute("faultName");
                // A fault with no handler of its own name goes to the catchAll, and with neither
                // to STOP.
                Integer handler = faults.containsKey(fault) ? faults.get(fault) : faults.get("");
                return step(("throw_" + fault).replaceAll("\\W", "_"), handler == null ? STOP : handler);
            }
            case "terminate":
                // next is ignored, because terminate ends the whole model.
                return step("terminate", END);
            case "sequence":
                return sequence(e, next, faults);
            case "switch":
            {
                int choice = newState();
                String steer = steer(kind);
                // Each case and the otherwise is a branch behind the same steering label.
                for (Element branch : children(e, "case otherwise")) add(choice, steer, sequence(branch, next, faults));
                // Without an otherwise, one more branch goes straight on, as when no condition
                // holds.
                if (children(e, "otherwise").isEmpty()) add(choice, steer, next);
                return choice;
            }
            case "while":
            {
                int loop = newState();
                String steer = steer(kind);
                // The body leads back to loop and the same label leaves it, so the body may run
                // any number of times, zero included.
                add(loop, steer, sequence(e, loop, faults));
                add(loop, steer, next);
                return loop;
            }
            case "pick":
            {
                int choice = newState();
                for (Element branch : children(e, "onMessage onAlarm"))
                {
                    // An onMessage is labelled and recorded like a receive; an onAlarm is just
                    // "alarm".
                    String label = branch.getLocalName().equals("onAlarm") ? "alarm" : label("receive", branch);
                    add(choice, label, sequence(branch, next, faults));
                }
                return choice;
            }
            case "scope":
            {
                // A catchAll takes every fault that the scope's own catches do not.
                List<Element> handlers = new ArrayList<Element>();
                // A copy, so this scope's handlers apply only inside it.
                Map<String, Integer> inner = new HashMap<String, Integer>(faults);
                for (Element h : children(e, "faultHandlers"))
                {
                    handlers.addAll(children(h, "catch catchAll"));
                    // Inherited handlers are dropped; the scope's own catches are put back below.
                    if (!children(h, "catchAll").isEmpty()) inner.clear();
                }
                for (Element handler : handlers)
                {
                    String fault = handler.getLocalName().equals("catchAll") ? "" : handler.getAttribute("faultName");
                    // A handler is built with the outer faults, so a fault thrown inside it goes
                    // outward, and it continues with what follows the scope.
                    inner.put(fault, sequence(handler, next, faults));
                }
                return sequence(e, next, inner);
            }
            case "flow":
                return flow(e, next, faults);
            default:
                // assign, empty, wait and compensate take no visible step.
                return next;
        }
    }

    private int flow(Element e, int next, Map<String, Integer> faults)
    {
        Set<String> own = new HashSet<String>();
        for (Element links : children(e, "links"))
        {
            for (Element link : children(links, "link")) own.add(link.getAttribute("name"));
        }
        List<Element> branches = activities(e);
        // Per branch: done is its finished state, at is its current state, and last is the first
        // state after its block.
        int[] done = new int[branches.size()];
        int[] last = new int[branches.size()];
        int[] at = new int[branches.size()];
        for (int i = 0; i < at.length; i++)
        {
            // A branch's states run from its done state up to last.
            done[i] = newState();
            at[i] = activity(branches.get(i), done[i], faults);
            // Exclusive. A nested flow's states were all made during activity, so they fall inside
            // this range.
            last[i] = graph.size();
        }
        // All branches start at their first state with no links set.
        return interleave(at, new TreeSet<String>(), done, last, own, next, new HashMap<String, Integer>());
    }

    // The state where each branch is at its own state and the links in set are set.
    private int interleave(int[] at, Set<String> set, int[] done, int[] last, Set<String> own, int next,
        Map<String, Integer> seen)
    {
        // Every branch is finished, so the flow is done.
        if (Arrays.equals(at, done)) return next;
        // seen gives one state per combination of positions and set links, which also keeps a loop
        // inside a branch from recursing forever.
        String key = Arrays.toString(at) + set;
        if (seen.containsKey(key)) return seen.get(key);
        int state = newState();
        // Recorded before recursing, so a move that returns here finds this state.
        seen.put(key, state);
        for (int i = 0; i < at.length; i++)
        {
            for (Object[] move : graph.get(at[i]))
            {
                String label = (String) move[0];
                int target = (Integer) move[1];
                if (target < done[i] || target >= last[i])
                {
                    // Leaves the flow: END, STOP or a fault handler outside it.
                    add(state, label, target);
                    continue;
                }
                Set<String> links = new TreeSet<String>(set);
                // Only links declared by this flow are resolved; others stay as link moves for an
                // enclosing flow.
                if (label != null && pseudo(label) && own.contains(label.substring(1)))
                {
                    // A target waits: the move is not offered until its link is set.
                    if (label.startsWith("?") && !set.contains(label.substring(1))) continue;
                    links.add(label.substring(1));
                    // A resolved link takes no step.
                    label = null;
                }
                // A copy, so the other moves from this state still see the unchanged positions.
                int[] moved = at.clone();
                moved[i] = target;
                add(state, label, interleave(moved, links, done, last, own, next, seen));
            }
        }
        return state;
    }
}
