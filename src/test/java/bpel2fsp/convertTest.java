/*
 * Checks convert's translation rules by loading a small process and comparing the exact FSP it
 * writes, with steering labels hidden.
 */
package bpel2fsp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The translation rules that the plug-in rests on.
 */
public class convertTest
{
    /**
     * Wraps an activity in a process named p, which becomes the model name P_BPELModel.
     */
    static String fsp(String activity) throws Exception
    {
        convert converter = new convert();
        converter.loadBPEL("<process name='p'>" + activity + "</process>", false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        converter.setFSPOutput(out);
        converter.translateToFSP(false);
        return out.toString();
    }

    @Test
    public void whileMayRepeatOrLeaveAndPickChoosesABranch() throws Exception
    {
        // The while offers while1 either to its body, which returns to the start state, or onward
        // to the pick; the alarm branch holds only empty, so it ends at END.
        assertEquals("\nP_BPELModel = (while1 -> S1\n    | while1 -> S2),\n"
            + "S1 = (invoke_a_x -> P_BPELModel),\n"
            + "S2 = (receive_c_buy -> S3\n    | alarm -> END),\n"
            + "S3 = (reply_c_buy -> END)\\{while1}.\n",
            fsp("<sequence><while condition='c'><invoke partner='a' operation='x'/></while>"
                + "<pick><onMessage partner='c' operation='buy'><reply partner='c' operation='buy'/></onMessage>"
                + "<onAlarm for='d'><empty/></onAlarm></pick></sequence>"));
    }

    @Test
    public void faultsGoToTheNearestHandlerAndStopWhenUncaught() throws Exception
    {
        // The inner throw f goes to the catchAll's invoke and the outer throw f to the catch for
        // f, while throw g has no handler, so it stops and terminate is never reached.
        assertEquals("\nP_BPELModel = (throw_f -> S1),\n"
            + "S1 = (invoke_i_inner -> S2),\n"
            + "S2 = (throw_f -> S3),\n"
            + "S3 = (invoke_o_outer -> S4),\n"
            + "S4 = (throw_g -> STOP).\n",
            fsp("<sequence><scope><faultHandlers><catch faultName='f'><invoke partner='o' operation='outer'/></catch></faultHandlers>"
                + "<sequence><scope><faultHandlers><catchAll><invoke partner='i' operation='inner'/></catchAll></faultHandlers>"
                + "<throw faultName='f'/></scope><throw faultName='f'/></sequence></scope>"
                + "<throw faultName='g'/><terminate/></sequence>"));
    }

    @Test
    public void aLinkTargetWaitsForItsSource() throws Exception
    {
        // Branch c's target waits for the link that b sets, so the only order is a, b, c.
        assertEquals("\nP_BPELModel = (invoke_a_x -> S1),\nS1 = (invoke_b_y -> S2),\nS2 = (invoke_c_z -> END).\n",
            fsp("<flow><links><link name='l'/></links><invoke partner='c' operation='z'><target linkName='l'/></invoke>"
                + "<sequence><invoke partner='a' operation='x'/><invoke partner='b' operation='y'><source linkName='l'/></invoke></sequence>"
                + "</flow>"));
    }

    @Test
    public void branchesAndWhatFollowsTheFlowNeverShareAStep() throws Exception
    {
        // Identical branches still give two paths, S1 and S2, and the invoke after the flow comes
        // only once both branches are done.
        assertEquals("\nP_BPELModel = (invoke_a_x -> S1\n    | invoke_a_x -> S2),\n"
            + "S1 = (invoke_a_x -> S3),\nS2 = (invoke_a_x -> S3),\nS3 = (invoke_a_x -> END).\n",
            fsp("<sequence><flow><invoke partner='a' operation='x'/><invoke partner='a' operation='x'/></flow>"
                + "<invoke partner='a' operation='x'/></sequence>"));
    }

    @Test
    public void analysisReportsNamePartnersCountsAndWhatItCannotModel() throws Exception
    {
        convert converter = new convert();
        // The hyphen becomes an underscore and the first letter is raised; eventHandlers is
        // reported as not modelled, and the counts appear in name order.
        converter.loadBPEL("<process name='my-shop'><eventHandlers/><sequence><receive partnerLink='c' operation='o'/>"
            + "<assign/><invoke partner='s' operation='q'/></sequence></process>", false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        converter.setOutput(out);
        converter.runAnalysis();
        assertEquals("Process: My_shop\nPartners and operations: c.o, s.q\n"
            + "Activities: {assign=1, invoke=1, receive=1, sequence=1}\nNot modelled: eventHandlers\n", out.toString());
    }
}
