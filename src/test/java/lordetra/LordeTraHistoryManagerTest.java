/*
 * Tests the history manager. Each test first stores a fresh history file name in AppProperties and
 * only then builds the manager, so tests never share a file. Tests feed updates in two modes: 'T'
 * takes per-skill times, and 'S' takes async skills with deductions. They check the token strings,
 * comments, selection, saving and reloading, CSV export, and numbering of new history files.
 */
package lordetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import lordetra.bundle.AppProperties;
import lordetra.protocol.CommandParser.SkillAsyncInfo;

public class LordeTraHistoryManagerTest {

    /**
     * Static so the count survives the new test instance JUnit makes per test. The names run
     * manager-test1.sam, manager-test2.sam and so on.
     */
    static int fileNumber;
    LordeTraHistoryManager manager;

    @Before
    public void freshHistory() {
        // The manager built next uses this name, and the reload test relies on a second manager
        // reading the same file.
        AppProperties.setProperty(LordeTraHistoryManager.HISTORY_FILE_PROPERTY,
                "manager-test" + (++fileNumber) + ".sam");
        manager = new LordeTraHistoryManager();
    }

    /**
     * Takes pairs of (asyncTime, asyncDeduction). Integer division drops an odd trailing value, so
     * skills(100, 0, 200, 2) gives two infos and skills(100, 0, 200) gives one.
     */
    static List<SkillAsyncInfo> skills(int... timeAndDeduction) {
        SkillAsyncInfo[] res = new SkillAsyncInfo[timeAndDeduction.length / 2];
        for (int i = 0; i < res.length; i++) {
            res[i] = new SkillAsyncInfo(timeAndDeduction[2 * i], timeAndDeduction[2 * i + 1]);
        }
        return Arrays.asList(res);
    }

    @Test
    public void updateExtendsTheLastRecordOfItsModeUntilItShrinksOrPauses() {
        // Token layout is number, mode, chosen value and chosen column: 1000 ms over 400 and 600
        // has running sums 400 and 1000, so column 2 matches and shows as 1.000.
        assertEquals("1. T 1.000 (2)", manager.update(1000, 'A', Arrays.asList(400, 600)));
        // A longer list in the same mode rewrites record 1 instead of adding one.
        assertEquals(LordeTraHistoryManager.NO_NEW_TOKEN_STRING,
                manager.update(1500, 'A', Arrays.asList(400, 600, 500)));
        assertEquals("1. T 1.500 (3)", manager.getTokens().get(0));
        // One time after three shrinks the list, so record 2 starts.
        assertEquals("2. T 0.400 (1)", manager.update(400, 'A', Arrays.asList(400)));
        manager.pauseMode();
        // After the pause the list grows from one to two, yet a new record starts.
        assertEquals("3. T 1.000 (2)", manager.update(1000, 'A', Arrays.asList(400, 600)));
        // Deductions show in tenths, and the third data row is the ordinal minus that deduction: 2
        // − 0.2 = 1.8 in column 2.
        assertEquals("4. S 1.8 (2)", manager.update(1234, 2, skills(100, 0, 200, 2)));
        assertEquals(LordeTraHistoryManager.NO_NEW_TOKEN_STRING,
                manager.update(1300, 2, skills(100, 0, 200, 2, 300, 5)));
        assertEquals("5. T 1.000 (2)", manager.update(1000, 'A', Arrays.asList(400, 600)));
        // Every record has a comment slot, five here.
        assertEquals(5, manager.getComments().size());
    }

    @Test
    public void recordsSelectTheColumnThatMatchesTheTotal() {
        // Total 5 equals the deduction of columns 2 and 3, and the later column 3 (2.5) is chosen.
        // Total 7 on the next record matches none, and column 1 is chosen.
        manager.update(1300, 5, skills(100, 0, 200, 5, 300, 5));
        manager.pauseMode();
        manager.update(1300, 7, skills(100, 0, 200, 5, 300, 5));
        // Running sums 400, 1000, 1000 put total 1000 in columns 2 and 3, giving column 3. Total
        // 900 below matches no sum and falls to column 1.
        manager.update(1000, 'A', Arrays.asList(400, 600, 0));
        manager.update(900, 'A', Arrays.asList(400, 600));
        assertEquals(Arrays.asList("1. S 2.5 (3)", "2. S 1.0 (1)", "3. T 1.000 (3)", "4. T 0.400 (1)"),
                manager.getTokens());
        manager.selectRecord(0);
        assertEquals(Arrays.asList(Arrays.asList("0.100", "0.200", "0.300"),
                Arrays.asList("0.0", "0.5", "0.5"), Arrays.asList("1.0", "1.5", "2.5")),
                manager.getSelected().data);
    }

    @Test
    public void selectionAndChosenResult() {
        manager.update(1000, 'A', Arrays.asList(400, 600));
        manager.update(2000, 2, skills(100, 0, 200, 2));
        assertFalse(manager.isCurrentSelected());
        // An index past the last record returns null and leaves nothing selected.
        assertNull(manager.selectRecord(2));
        assertNull(manager.getSelected());
        manager.selectRecord(1);
        // True once the newest record is the selected one.
        assertTrue(manager.isCurrentSelected());
        manager.selectRecord(0);
        // A zero-based column choice for the selected record: 0 shows column 1, and -1 drops the
        // value and count from the token.
        manager.updateSelectedRecordIndex(0);
        assertEquals("1. T 0.400 (1)", manager.getTokens().get(0));
        manager.updateSelectedRecordIndex(-1);
        assertEquals("1. T", manager.getTokens().get(0));
    }

    @Test
    public void savedHistoryLoadsWithCommentsSelectionAndMode() throws Exception {
        manager.update(1000, 'A', Arrays.asList(400, 600));
        manager.setComment(0, "first");
        manager.selectRecord(0);
        // Closing writes the history file that the next constructor reads.
        manager.close();

        LordeTraHistoryManager loaded = new LordeTraHistoryManager();
        assertTrue(loaded.isHistoryLoaded());
        assertEquals(Arrays.asList("1. T 1.000 (2)"), loaded.getTokens());
        assertEquals(Arrays.asList("first"), loaded.getComments());
        assertEquals(Integer.valueOf(0), loaded.getSelectedIndex());
        // Extending record 1 proves the mode and its last record were restored, not just the text.
        assertEquals(LordeTraHistoryManager.NO_NEW_TOKEN_STRING,
                loaded.update(1500, 'A', Arrays.asList(400, 600, 500)));

        String file = AppProperties.getProperty(LordeTraHistoryManager.HISTORY_FILE_PROPERTY, "");
        // Overwriting with non-history text makes loading fail and leaves an empty history.
        new FileWriter(file).append("no history").close();
        LordeTraHistoryManager broken = new LordeTraHistoryManager();
        assertFalse(broken.isHistoryLoaded());
        assertEquals(0, broken.getTokens().size());
    }

    @Test
    public void exportWritesEachRecordWithCommentAndChoice() throws Exception {
        manager.update(1000, 'A', Arrays.asList(400, 600));
        manager.update(1234, 2, skills(100, 0, 200, 2));
        manager.setComment(1, "sync");
        manager.exportFile("export-test.csv");
        // Each record gives a line of token, comment and chosen column, then its data rows with
        // every value followed by ';', then a blank line.
        assertEquals(Arrays.asList(
                "Export from " + AppProperties.getProperty(LordeTraHistoryManager.HISTORY_FILE_PROPERTY, ""),
                "",
                "1. T 1.000 (2);;2",
                "0.400;0.600;",
                "0.400;1.000;",
                "",
                "2. S 1.8 (2);sync;2",
                "0.100;0.200;",
                "0.0;0.2;",
                "1.0;1.8;",
                ""), Files.readAllLines(new File("export-test.csv").toPath()));
    }

    @Test
    public void nextNameIsTheFirstFreeNumber() throws Exception {
        for (int i = 1; i <= 11; i++) {
            // Clears 01 to 11 in the working directory so earlier runs do not shift the numbering.
            new File((i < 10 ? "0" : "") + i + "-history.sam").delete();
        }
        for (int i = 1; i <= 10; i++) {
            new File(LordeTraHistoryManager.getNextName(null)).createNewFile();
        }
        assertEquals("11-history.sam", LordeTraHistoryManager.getNextName(null));
        new File("03-history.sam").delete();
        // A gap is reused before 11, and 10 stays untouched.
        assertEquals("03-history.sam", LordeTraHistoryManager.getNextName(null));
        assertTrue(new File("10-history.sam").exists());
    }
}
