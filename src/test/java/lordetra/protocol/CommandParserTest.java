/*
 * Tests the serial command parser. The listener turns each callback into a string in calls, so
 * tests check the order and fields of delivered packets. Chunks fed as raw bytes cover well-formed
 * packets of each mode, packets split over reads, bad packets, and recovery afterwards.
 */
package lordetra.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CommandParserTest {

    final List<String> calls = new ArrayList<String>();

    /**
     * Each S, D or T packet lands in one method. The D method joins every skill as time/deduction.
     */
    final CommandParser parser = new CommandParser(new CommandParser.CommandListner() {

        public void recive(int totalTime, char trampoline, List<Integer> perSkillTime) {
            calls.add("S " + totalTime + " " + trampoline + " " + perSkillTime);
        }

        public void recive(int totalAsyncTime, int totalAsyncDeduct,
                List<CommandParser.SkillAsyncInfo> perSkillInfo) {
            String skills = "";
            for (CommandParser.SkillAsyncInfo info : perSkillInfo) {
                skills += " " + info.asyncTime + "/" + info.asyncDeduction;
            }
            calls.add("D " + totalAsyncTime + " " + totalAsyncDeduct + skills);
        }

        public void reciveT() {
            calls.add("T");
        }
    });

    /** Bytes as the serial port hands them on: written, not flipped. */
    void feed(String chunk) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // The parser's own encoding must be used, because D packets carry non-ASCII letters.
        buffer.put(chunk.getBytes(CommandParser.COMAND_ENCODING));
        parser.recive(buffer);
    }

    @Test
    public void packetsOfEachModeReachTheListener() throws Exception {
        // In S, "01.000" becomes 1000 ms, followed by the trampoline letter and four-digit skill
        // times. In D, "1.234" becomes 1234 and "0.2" becomes 2, then each skill is three digits
        // and a letter the parser maps to its deduction.
        feed("\\S01.000A04000600\n\\D1.2340.2100А200В\n\\T\n");
        assertEquals("S 1000 A [400, 600]", calls.get(0));
        assertEquals("D 1234 2 100/0 200/2", calls.get(1));
        assertEquals("T", calls.get(2));
    }

    @Test
    public void aPacketInPiecesAfterGarbageIsJoined() throws Exception {
        // Text before the backslash is dropped, and the partial packet waits across reads until
        // its newline.
        feed("garbage\\S12.3");
        feed("45B0123");
        assertEquals(0, calls.size());
        feed("\n");
        assertEquals("S 12345 B [123]", calls.get(0));
    }

    @Test
    public void badPacketsThrowAfterTheGoodOnesAndParsingGoesOn() throws Exception {
        String[] bad = {
            "\\X\n", // mode
            "\\S01.000C0400\n", // trampoline
            "\\S01,000A0400\n", // dot
            "\\S01.000A04x0\n", // skill time
            "\\S01.000A04000400040004000400040004000400040004000400\n", // more than 10 skills
            "\\D1.2340.21000\n", // deduction out of bound
            "\\S01\n", // cut short
        };
        for (String packet : bad) {
            calls.clear();
            try {
                // Two calls mean both T packets around the bad one reach the listener before the
                // exception.
                feed("\\T\n" + packet + "\\T\n");
                fail("no error for " + packet);
            } catch (IllegalStateException expected) {
                assertEquals(packet, 2, calls.size());
            }
        }
        // a broken packet resyncs at the next start inside it
        calls.clear();
        try {
            // The second backslash restarts parsing, so the complete packet after it is still
            // delivered.
            feed("\\S01.0\\S01.000A0400\n");
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("S 1000 A [400]", calls.get(0));
        }
        // The parser keeps working after an exception.
        feed("\\S01.000A04000600\n");
        assertEquals("S 1000 A [400, 600]", calls.get(1));
    }
}
