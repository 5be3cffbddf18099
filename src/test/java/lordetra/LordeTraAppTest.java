/*
 * End-to-end GUI tests that launch LordeTraApp once for the whole class, with its serial port set
 * to 40. An external monitor process started from stubs/monitor sends packets written to toProgram
 * and reads back through fromProgram what the program sends. The class setup empties the working
 * directory, stores the port and writes an earlier history before launching, then records the
 * history row and status line at start. Most tests switch to a fresh history file, send packets
 * and poll the tables and the status label on the Swing thread until the expected text appears or
 * 10 seconds pass. Components are found by their setName names, and menus are walked through their
 * menu components.
 */
package lordetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.TooManyListenersException;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import org.jdesktop.application.Application;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import lordetra.bundle.AppProperties;
import lordetra.bundle.PopupComponent;
import lordetra.bundle.PopupModalWrap;
import lordetra.serial.SerialPortHandler;

/**
 * The program as a user meets it: started by its main class under a display, with the monitor
 * stand-in (stubs/monitor) on the set serial port, driven through its menus and tables.
 */
public class LordeTraAppTest {

    /**
     * The program's port setting and the monitor's argument both use this number, so the two meet
     * on the same port.
     */
    static final String MONITOR_PORT = "40";
    static Process monitor;
    static OutputStream toProgram;
    static InputStream fromProgram;
    static LordeTraApp app;
    /**
     * Counter for freshHistory's file names test1.sam, test2.sam and so on. It is static because
     * JUnit makes a new instance for each test, and a field on the instance would restart the
     * names.
     */
    static int historyNumber;
    /**
     * Captured during setup because later tests replace the history;
     * startShowsTheStoredHistoryAndOpensThePort checks these values instead of the live tables.
     */
    static String[] atStart;

    @BeforeClass
    public static void start() throws Exception {
        // Deletes what it can in the working directory, including the settings file and earlier
        // history files, so that settings and history come only from what this setup writes.
        for (File f : new File(".").listFiles()) {
            f.delete();
        }
        AppProperties.setProperty(ComPortOptionsPanel.PORT_PROPERTY, MONITOR_PORT);
        // a history from an earlier run
        LordeTraHistoryManager earlier = new LordeTraHistoryManager();
        earlier.update(1000, 'A', Arrays.asList(400, 600));
        earlier.selectRecord(0);
        earlier.setComment(0, "earlier");
        earlier.close();

        // basedir must be set as a system property for the monitor path to resolve. The monitor
        // gets the port number as its argument, and its error output goes to the test's own.
        monitor = new ProcessBuilder(System.getProperty("basedir") + "/stubs/monitor", MONITOR_PORT)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        toProgram = monitor.getOutputStream();
        fromProgram = monitor.getInputStream();
        // The launch opens the port during startup, so the launch waits until /dev/ttyS39 exists,
        // polling for up to 10 seconds.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new File("/dev/ttyS39").exists();
            }
        });

        Application.launch(LordeTraApp.class, new String[0]);
        // the launch runs on the Swing thread before this
        onEdt(new Runnable() {
            public void run() {
            }
        });
        app = LordeTraApp.getApplication();
        // This cell shows the stored record's total, which proves the earlier history is on screen
        // before the start state is captured.
        waitForCell("infoTable", 1, 2, "1.000");
        atStart = new String[]{cell("historyTable", 0, 0), cell("historyTable", 0, 1), status()};
    }

    @AfterClass
    public static void stop() {
        monitor.destroy();
    }

    /** Each test but the start one begins with an empty history of its own. */
    void freshHistory() throws Exception {
        // This runs on the Swing thread, where the app's fields and view are used. The new manager
        // reads the file name set just before it, for example test3.sam on the third call.
        onEdt(new Runnable() {
            public void run() {
                AppProperties.setProperty(LordeTraHistoryManager.HISTORY_FILE_PROPERTY,
                        "test" + (++historyNumber) + ".sam");
                app.historyManager = new LordeTraHistoryManager();
                app.showHistory();
            }
        });
    }

    @Before
    public void noDialogLeft() throws Exception {
        for (Window w : Window.getWindows()) {
            if (w != app.getMainFrame()) {
                w.dispose();
            }
        }
    }

    @Test
    public void startShowsTheStoredHistoryAndOpensThePort() throws Exception {
        assertEquals("1. T 1.000 (2)", atStart[0]);
        assertEquals("earlier", atStart[1]);
        assertEquals("Port 40 open", atStart[2]);
        // Only checks that the file menu has some text.
        assertTrue(menuItem("fileMenu").getText().length() > 0);
        assertEquals("Re-ask data", menuItem("reaskData").getText());
    }

    @Test
    public void trampolinePacketsStartAndExtendARecordOfTheSelectedRow() throws Exception {
        freshHistory();
        send("\\S01.000A04000600\n");
        waitForCell("historyTable", 0, 0, "1. T 1.000 (2)");
        // The second packet extends the same record instead of adding a row: there is still one
        // row, and its total and count change.
        send("\\S01.500A040006000500\n");
        waitForCell("historyTable", 0, 0, "1. T 1.500 (3)");
        assertEquals(1, rows("historyTable"));
        // Row 2 of the info table is the third skill, which exists only after the second packet.
        assertEquals("0.500", cell("infoTable", 2, 1));
        assertEquals("1.500", cell("infoTable", 2, 2));
        assertEquals(3, table("infoTable").getColumnCount());
    }

    @Test
    public void synchroPacketIsShownInSyncroMode() throws Exception {
        freshHistory();
        // The packet contains non-ASCII letters, which is why send encodes it as UTF-8.
        send("\\D1.2340.2100А200В\n");
        waitForCell("historyTable", 0, 0, "1. S 1.8 (2)");
        // Syncro mode shows four info columns where trampoline mode shows three.
        assertEquals(4, table("infoTable").getColumnCount());
        assertEquals("0.2", cell("infoTable", 1, 2));
        assertEquals("1.8", cell("infoTable", 1, 3));
    }

    @Test
    public void testPacketPausesSoTheNextDataStartsANewRecord() throws Exception {
        freshHistory();
        send("\\S01.000A04000600\n");
        waitForCell("historyTable", 0, 0, "1. T 1.000 (2)");
        send("\\T\n");
        // Waiting for the paused status makes sure the pause is in effect before the next packet
        // arrives.
        waitForStatus("Paused");
        send("\\S01.500A040006000500\n");
        waitForCell("historyTable", 1, 0, "2. T 1.500 (3)");
    }

    @Test
    public void badPacketsReachTheStatusBarAndGoodOnesStillCount() throws Exception {
        freshHistory();
        // garbage, a packet in two writes, good packets and then a broken one (the stand-in
        // writes each line on its own, so the broken one comes last to stay in the status bar)
        send("xx\\S01.0");
        // The pause makes the first part arrive as a separate read, so the parser has to join a
        // packet split across two reads.
        Thread.sleep(600);
        send("00A04000600\n\\T\n\\D1.2340.2100А200В\nzz\\S01.5xxA04000600\n");
        // The garbage around the good packets does not stop them from making two records.
        waitForCell("historyTable", 1, 0, "2. S 1.8 (2)");
        assertEquals("1. T 1.000 (2)", cell("historyTable", 0, 0));
        waitForStatus("Bad packet");
        // After the bad packet, a good one still adds a third record.
        send("\\S01.000A04000600\n");
        waitForCell("historyTable", 2, 0, "3. T 1.000 (2)");
    }

    @Test
    public void packetsWithNoSkillsAreRecordsWithNoChosenResult() throws Exception {
        freshHistory();
        // Packets with no skills still make records: their tokens have no total or count, the info
        // table stays empty, and the status line shows no error.
        send("\\S00.000A\n\\T\n\\D0.0000.0\n");
        waitForCell("historyTable", 1, 0, "2. S");
        assertEquals("1. T", cell("historyTable", 0, 0));
        assertEquals(0, rows("infoTable"));
        assertEquals("Data received", status());
    }

    @Test
    public void readsLongerThanTheFreeBufferSpaceLoseNoBytes() throws Exception {
        // An array, so the anonymous listener can add to the count.
        final int[] received = new int[1];
        // within one event the port has 700 bytes, then 700 more
        final InputStream portBytes = new InputStream() {
            // available reports all remaining bytes, but each read gives at most 700, so the test
            // passes only if the handler's reads together return all 1400 bytes; the one-byte read
            // is not supported.
            int left = 1400;

            public int available() {
                return left;
            }

            public int read() {
                throw new UnsupportedOperationException();
            }

            public int read(byte[] b, int off, int len) {
                int n = Math.min(Math.min(len, 700), left);
                left -= n;
                return n;
            }
        };
        onEdt(new Runnable() {
            public void run() {
                // The app's own handler is closed first so that this handler can open the same
                // port.
                app.closePort();
            }
        });
        SerialPortHandler handler = new SerialPortHandler(Integer.valueOf(MONITOR_PORT),
                new SerialPortHandler.PortListner() {
                    public void recive(ByteBuffer readData) {
                        received[0] += readData.position();
                    }
                }) {
            // After the real port opens, the handler's input stream iStream is replaced by
            // portBytes, so the bytes counted come from portBytes.
            protected void openPort() throws PortInUseException, TooManyListenersException,
                    UnsupportedCommOperationException, IOException {
                super.openPort();
                iStream = portBytes;
            }
        };
        try {
            // Sent so the port has incoming data to report; the reads that follow come from
            // portBytes.
            send("\\T\n");
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return received[0] == 1400;
                }
            });
        } finally {
            // The app's port is reopened in finally, so the following tests have it back even when
            // the wait fails.
            handler.closePort();
            onEdt(new Runnable() {
                public void run() {
                    app.openPort();
                }
            });
        }
    }

    @Test
    public void aPopupShownAgainShowsItsPanelAndClosingItGivesNoResult() throws Exception {
        // Using one wrap for two popups checks that a second showPopup shows its new panel rather
        // than the first one.
        final PopupModalWrap wrap = new PopupModalWrap();
        final ComPortOptionsPanel first = new ComPortOptionsPanel();
        final ComPortOptionsPanel second = new ComPortOptionsPanel();
        final PopupComponent.Result[] results = new PopupComponent.Result[2];
        // showPopup blocks while its modal dialog is open, so it runs on a separate thread and the
        // test drives the dialogs from this one.
        Thread user = new Thread() {
            public void run() {
                results[0] = wrap.showPopup(first, "first");
                results[1] = wrap.showPopup(second, "second");
            }
        };
        user.start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return first.isShowing();
            }
        });
        onEdt(new Runnable() {
            public void run() {
                ((AbstractButton) find(first, "cancelButton")).doClick();
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return second.isShowing();
            }
        });
        onEdt(new Runnable() {
            public void run() {
                Window dialog = SwingUtilities.getWindowAncestor(second);
                // A WINDOW_CLOSING event acts like the title-bar close. The test expects no result
                // for it, so results[1] stays null.
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            }
        });
        // Waits up to 10 seconds for both popups to return before the results are checked.
        user.join(10000);
        assertEquals(PopupComponent.Result.CANCEL, results[0]);
        assertNull(results[1]);
    }

    @Test
    public void reAskDataSendsSToTheMonitor() throws Exception {
        // Drains earlier output so the first byte read afterwards belongs to the re-ask.
        while (fromProgram.available() > 0) {
            fromProgram.read();
        }
        click("reaskData");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return fromProgram.available() > 0;
            }
        });
        assertEquals('S', fromProgram.read());
    }

    @Test
    public void portSelectionStoresThePortAndReconnects() throws Exception {
        // Cancel leaves the stored port unchanged.
        choosePort(41, "cancelButton");
        assertEquals(MONITOR_PORT, AppProperties.getProperty(ComPortOptionsPanel.PORT_PROPERTY, ""));

        choosePort(41, "okButton");
        assertEquals("41", AppProperties.getProperty(ComPortOptionsPanel.PORT_PROPERTY, ""));
        // Only port 40 has a monitor, so reopening on 41 fails and the status line reports it.
        assertTrue(status().startsWith("Port 41 not opened"));

        // Going back to 40 restores an open port for the tests that follow.
        choosePort(40, "okButton");
        assertEquals("Port 40 open", status());
    }

    @Test
    public void aboutBoxOpens() throws Exception {
        click("aboutMenuItem");
        final Window about = waitForWindow(LordeTraAboutBox.class);
        onEdt(new Runnable() {
            public void run() {
                ((AbstractButton) find(about, "closeButton")).doClick();
            }
        });
        // doClick runs the close action on the Swing thread before onEdt returns, so the dialog is
        // already hidden here.
        assertFalse(about.isShowing());
    }

    @Test
    public void selectingRowsShowsRecordsAndChoosesResults() throws Exception {
        freshHistory();
        // With a pause between them, these packets make two records, and the second is a synchro
        // one.
        send("\\S01.000A04000600\n\\T\n\\D1.2340.2100А200В\n");
        waitForCell("historyTable", 1, 0, "2. S 1.8 (2)");

        // Selecting history row 0 switches the data view back to trampoline mode with three
        // columns.
        selectRow("historyTable", 0);
        assertEquals(3, table("infoTable").getColumnCount());
        assertEquals("0.400", cell("infoTable", 0, 1));

        // Choosing info row 0 makes that skill the record's result: the token shows its time with
        // count 1, and selectedIndex becomes 0.
        selectRow("infoTable", 0);
        assertEquals("1. T 0.400 (1)", cell("historyTable", 0, 0));
        assertEquals(0, app.historyManager.getSelected().selectedIndex);
    }

    @Test
    public void commentsAreKeptSavedOnExitAndExported() throws Exception {
        freshHistory();
        send("\\S01.000A04000600\n");
        waitForCell("historyTable", 0, 0, "1. T 1.000 (2)");
        onEdt(new Runnable() {
            public void run() {
                // Editing the comment cell reaches the history through the view's onCommentUpdated
                // callback.
                table("historyTable").setValueAt("fine", 0, 1);
            }
        });

        // File > exit saves the history that the next start loads
        onEdt(new Runnable() {
            public void run() {
                // shutdown closes the port and the history manager, which writes the file. The new
                // manager below reads that file back because the setting still names it.
                app.shutdown();
            }
        });
        LordeTraHistoryManager next = new LordeTraHistoryManager();
        assertEquals(Arrays.asList("1. T 1.000 (2)"), next.getTokens());
        assertEquals(Arrays.asList("fine"), next.getComments());
        assertEquals(Integer.valueOf(0), next.getSelectedIndex());
        // Choosing port 40 again reopens the port that shutdown closed. The app stays up, since
        // only shutdown was called and not exit.
        choosePort(40, "okButton");

        File export = new File("export.csv");
        click("exportItem");
        // The save dialog is modal, so click queued it and chooseFile answers it from this thread.
        chooseFile(export);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return export.length() > 0;
            }
        });
        BufferedReader in = new BufferedReader(new FileReader(export));
        // The first two lines are skipped; the third line is the record, with token, comment and a
        // third field separated by semicolons.
        in.readLine();
        in.readLine();
        assertEquals("1. T 1.000 (2);fine;2", in.readLine());
        in.close();
    }

    @Test
    public void clearStartsTheNextHistoryFileAndLoadBringsAHistoryBack() throws Exception {
        freshHistory();
        send("\\S01.000A04000600\n");
        waitForCell("historyTable", 0, 0, "1. T 1.000 (2)");
        // The file in use before clearing; clearing must leave this file on disk.
        final String cleared = AppProperties.getProperty(LordeTraHistoryManager.HISTORY_FILE_PROPERTY, "");

        click("clearHistoryItem");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return rows("historyTable") == 0;
            }
        });
        // The test expects the name after clearing to equal what getNextName gives for null.
        assertEquals(LordeTraHistoryManager.getNextName(null),
                AppProperties.getProperty(LordeTraHistoryManager.HISTORY_FILE_PROPERTY, ""));
        assertTrue(new File(cleared).exists());
        send("\\S01.500A040006000500\n");
        waitForCell("historyTable", 0, 0, "1. T 1.500 (3)");

        click("loadHistoryItem");
        chooseFile(new File(cleared));
        // Loading the cleared file brings back its record and stores the absolute path that the
        // chooser returns.
        waitForCell("historyTable", 0, 0, "1. T 1.000 (2)");
        assertEquals(new File(cleared).getAbsolutePath(),
                AppProperties.getProperty(LordeTraHistoryManager.HISTORY_FILE_PROPERTY, ""));

        // a file that is no history is reported, and the history in use stays
        File notHistory = new File("not-a-history.txt");
        // A plain text file, used to check the not-a-history path.
        new java.io.FileWriter(notHistory).append("text").close();
        click("loadHistoryItem");
        chooseFile(notHistory);
        waitForStatus("Not a history file");
        assertEquals(new File(cleared).getAbsolutePath(),
                AppProperties.getProperty(LordeTraHistoryManager.HISTORY_FILE_PROPERTY, ""));
        assertEquals("1. T 1.000 (2)", cell("historyTable", 0, 0));
    }

    // helpers

    static void send(String packets) throws Exception {
        // Encoded as UTF-8 because synchro packets carry non-ASCII letters, and flushed so the
        // monitor gets them at once.
        toProgram.write(packets.getBytes("UTF-8"));
        toProgram.flush();
    }

    void choosePort(final int port, final String button) throws Exception {
        // Clicked without waiting, because the port dialog is modal.
        click("portSelectItem");
        final Window dialog = waitForWindow(ComPortOptionsPanel.class);
        onEdt(new Runnable() {
            public void run() {
                ((JSpinner) find(dialog, "portSpinner")).setValue(port);
                ((AbstractButton) find(dialog, button)).doClick();
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
        // An empty Swing-thread task lets the queued port change finish, so the status line is
        // current when the caller reads it.
        onEdt(new Runnable() {
            public void run() {
            }
        });
    }

    void chooseFile(final File file) throws Exception {
        final Window dialog = waitForWindow(JFileChooser.class);
        onEdt(new Runnable() {
            public void run() {
                JFileChooser chooser = (JFileChooser) find(dialog, JFileChooser.class);
                // An absolute file followed by approveSelection ends the dialog as a user's choice
                // would, so showOpenDialog or showSaveDialog returns APPROVE_OPTION with this
                // file.
                chooser.setSelectedFile(file.getAbsoluteFile());
                chooser.approveSelection();
            }
        });
    }

    static void onEdt(Runnable r) throws Exception {
        // Blocks until r has run on the Swing thread; calling it from that thread throws an Error.
        EventQueue.invokeAndWait(r);
    }

    /** Menu items may open modal dialogs, so they are clicked without waiting. */
    void click(final String name) throws Exception {
        final AbstractButton item = menuItem(name);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                item.doClick();
            }
        });
    }

    AbstractButton menuItem(String name) {
        return (AbstractButton) find(app.getMainFrame().getJMenuBar(), name);
    }

    static JTable table(String name) {
        return (JTable) find(app.getMainFrame(), name);
    }

    /**
     * The value is read on the Swing thread and cast to String, so the checked cells must hold
     * strings.
     */
    static String cell(final String table, final int row, final int column) throws Exception {
        final Object[] value = new Object[1];
        onEdt(new Runnable() {
            public void run() {
                value[0] = table(table).getValueAt(row, column);
            }
        });
        return (String) value[0];
    }

    static int rows(String table) throws Exception {
        return table(table).getRowCount();
    }

    static void selectRow(final String table, final int row) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                table(table).setRowSelectionInterval(row, row);
            }
        });
    }

    static String status() throws Exception {
        return ((JLabel) find(app.getMainFrame(), "statusLabel")).getText();
    }

    static void waitForCell(final String table, final int row, final int column,
            final String expected) throws Exception {
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return rows(table) > row && expected.equals(cell(table, row, column));
                }
            });
        } finally {
            // Runs after success or time-out, so a failure reports the actual text, or null when
            // the row does not exist yet.
            assertEquals(expected, rows(table) > row ? cell(table, row, column) : null);
        }
    }

    static void waitForStatus(final String start) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return status().startsWith(start);
            }
        });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 10 seconds, then checks once more, so a success that arrives
        // late still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    static Window waitForWindow(final Class<?> holding) throws Exception {
        final Window[] found = new Window[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Window w : Window.getWindows()) {
                    // A window matches if it is an instance of the class or holds a component of
                    // it, for example the dialog that holds a ComPortOptionsPanel.
                    if (w.isShowing() && (holding.isInstance(w) || find(w, holding) != null)) {
                        found[0] = w;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    static Component find(Component root, Object nameOrClass) {
        // A String matches getName and a Class matches by isInstance. The search is depth-first
        // and returns the first match, or null when nothing matches.
        if (nameOrClass.equals(root.getName())
                || (nameOrClass instanceof Class && ((Class<?>) nameOrClass).isInstance(root))) {
            return root;
        }
        // A JMenu keeps its items in a popup, so getComponents would not reach them and
        // getMenuComponents is used instead.
        Component[] children = root instanceof javax.swing.JMenu
                ? ((javax.swing.JMenu) root).getMenuComponents()
                : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
        for (Component child : children) {
            Component c = find(child, nameOrClass);
            if (c != null) {
                return c;
            }
        }
        return null;
    }
}
