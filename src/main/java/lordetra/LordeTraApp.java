/*
 * Swing Application Framework main class that connects the history manager, the command parser,
 * the serial port handler and the main view, and receives callbacks from all three. Bytes from the
 * port are passed to the parser on the Swing thread. The parser's decoded data goes to the history
 * manager, and the token that update returns decides whether the view adds a history row or
 * refreshes the last one. View requests (row selection, port change, re-ask, clear, load, export,
 * comments) work on the same historyManager and portHandler fields. Those fields are replaced with
 * new objects when the port or the history file changes. startup builds the view before openPort,
 * because openPort reports its outcome on the view's status line.
 */
package lordetra;

import java.awt.EventQueue;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

import lordetra.LordeTraHistoryManager.HistoryRecord;
import lordetra.LordeTraView.ViewMode;
import lordetra.LordeTraView.ViewState;
import lordetra.bundle.AppProperties;
import lordetra.protocol.CommandParser;
import lordetra.protocol.CommandParser.SkillAsyncInfo;
import lordetra.protocol.CommandStreamer;
import lordetra.serial.SerialPortHandler;

/**
 * The main class of the application. It joins the serial port, the command parser, the history
 * and the view, and answers their callbacks.
 */
public class LordeTraApp extends SingleFrameApplication
        implements LordeTraView.LordeTraViewListner, CommandParser.CommandListner,
        SerialPortHandler.PortListner {

    /**
     * Replaced with a new instance when the history is cleared or loaded, so code must read the
     * field again after those calls rather than keep a reference.
     */
    protected LordeTraHistoryManager historyManager;
    protected LordeTraView view;
    protected CommandParser parser;
    /**
     * Null while no port is open; closePort and onReAskData check for this.
     */
    protected SerialPortHandler portHandler;

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        historyManager = new LordeTraHistoryManager();
        parser = new CommandParser(this);
        view = new LordeTraView(this, this);
        // showHistory uses both historyManager and view, so it runs only after both exist.
        showHistory();
        show(view);
        openPort();
    }

    @Override
    protected void shutdown() {
        closePort();
        // Closing the manager writes the history that the next start loads; the exit test reads
        // that file back with a new manager.
        historyManager.close();
        super.shutdown();
    }

    /**
     * A convenient static getter for the application instance.
     */
    public static LordeTraApp getApplication() {
        return Application.getInstance(LordeTraApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(LordeTraApp.class, args);
    }

    protected void openPort() {
        // Reads the same setting that ComPortOptionsPanel writes, with the same default of "1".
        String port = AppProperties.getProperty(ComPortOptionsPanel.PORT_PROPERTY,
                ComPortOptionsPanel.DEFAULT_PORT);
        try {
            // Any exception, including NumberFormatException from a non-numeric setting, leaves
            // portHandler null and shows the reason with the failed state; the application keeps
            // running with no port.
            portHandler = new SerialPortHandler(Integer.valueOf(port), this);
            view.showStateMessage("Port " + port + " open", ViewState.AppRunning);
        } catch (Exception ex) {
            Logger.getLogger(LordeTraApp.class.getName()).log(Level.WARNING, "Port " + port, ex);
            portHandler = null;
            view.showStateMessage("Port " + port + " not opened: " + ex.getMessage(),
                    ViewState.AppFailed);
        }
    }

    protected void closePort() {
        if (portHandler != null) {
            try {
                // An IOException while closing is only logged, and the handler is dropped either
                // way so that a later openPort starts from scratch.
                portHandler.closePort();
            } catch (IOException ex) {
                Logger.getLogger(LordeTraApp.class.getName()).log(Level.WARNING, "IO error", ex);
            }
            portHandler = null;
        }
    }

    protected void showHistory() {
        // Passes the whole token and comment lists and the selected index, then redraws the data
        // panel for the selected record.
        view.setHistory(historyManager.getTokens(), historyManager.getComments(),
                historyManager.getSelectedIndex());
        showSelected();
    }

    protected void showSelected() {
        HistoryRecord r = historyManager.getSelected();
        if (r != null) {
            // The record type picks the view mode: RECORD_SYN records use Syncro mode, and every
            // other type uses Trampoline mode.
            view.showData(LordeTraHistoryManager.RECORD_SYN == r.recordType
                    ? ViewMode.Syncro : ViewMode.Trampoline, r.data, r.selectedIndex);
        }
    }

    protected void showToken(String token) {
        // NO_NEW_TOKEN_STRING means the data extended the last record, so the last row's token is
        // refreshed in place (for example "1. T 1.000 (2)" becomes "1. T 1.500 (3)"). The data
        // panel is redrawn only when that last record is the selected one.
        if (LordeTraHistoryManager.NO_NEW_TOKEN_STRING.equals(token)) {
            int last = historyManager.getTokens().size() - 1;
            view.updateHistoryToken(last, historyManager.getTokens().get(last));
            if (historyManager.isCurrentSelected()) {
                showSelected();
            }
        } else {
            // the view selects a new token when the last one was selected, and shows it then
            view.addHistoryToken(token);
        }
        view.showStateMessage("Data received", ViewState.AppRunning);
    }

    /**
     * Bytes from the serial port arrive on the serial library's thread; they are parsed on the
     * Swing thread.
     */
    public void recive(final ByteBuffer readData) {
        // The buffer crosses threads here, so the parser, the history and the view are used only
        // from the Swing thread.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                try {
                    parser.recive(readData);
                } catch (CharacterCodingException ex) {
                    view.showStateMessage(ex.toString(), ViewState.AppFailed);
                } catch (IllegalStateException ex) {
                    // the parser's message ends with the error itself, after the buffers
                    String[] lines = ex.getMessage().split("\n");
                    view.showStateMessage("Bad packet: " + lines[lines.length - 1],
                            ViewState.AppFailed);
                }
            }
        });
    }

    public void recive(int totalTime, char trampoline, List<Integer> perSkillTime) {
        // Trampoline data; update returns either a new token or NO_NEW_TOKEN_STRING, and showToken
        // handles both.
        showToken(historyManager.update(totalTime, trampoline, perSkillTime));
    }

    public void recive(int totalAsyncTime, int totalAsyncDeduct, List<SkillAsyncInfo> perSkillInfo) {
        // Synchro data takes the same path through update and showToken as trampoline data.
        showToken(historyManager.update(totalAsyncTime, totalAsyncDeduct, perSkillInfo));
    }

    public void reciveT() {
        // After pauseMode, the next update starts a new record instead of extending the last one,
        // which gives a second history row.
        historyManager.pauseMode();
        view.showStateMessage("Paused: the next data starts a new record", ViewState.AppPaused);
    }

    public void onHistoryTokenSelected(int index) {
        // A null from selectRecord leaves the data panel as it was.
        if (historyManager.selectRecord(index) != null) {
            showSelected();
        }
    }

    public void onInfoRowSelected(int index) {
        // the info table holds placeholder rows until a record is shown
        if (historyManager.getSelected() != null) {
            // The chosen info row becomes the record's result and changes its token, so the
            // selected history row is redrawn with the token read back afterwards. For example,
            // choosing row 0 turns "1. T 1.000 (2)" into "1. T 0.400 (1)".
            historyManager.updateSelectedRecordIndex(index);
            view.updateHistoryToken(historyManager.getSelectedIndex(),
                    historyManager.getSelected().token);
        }
    }

    public void onPortChanged() {
        // ComPortOptionsPanel has already stored the new number by the time this runs, so openPort
        // picks it up.
        closePort();
        openPort();
    }

    public void onReAskData() {
        if (portHandler == null) {
            view.showStateMessage("No port open", ViewState.AppFailed);
            return;
        }
        try {
            // A new CommandStreamer is made on the port's output stream for each request.
            new CommandStreamer(portHandler.getOutSteam()).sendAskRepeat();
        } catch (IOException ex) {
            view.showStateMessage("Re-ask failed: " + ex.getMessage(), ViewState.AppFailed);
        }
    }

    public void onHistoryClearRequested() {
        // The old manager is closed while the setting still names its file. The setting then moves
        // to getNextName of that file name, and the new manager below opens the new name.
        historyManager.close();
        AppProperties.setProperty(LordeTraHistoryManager.HISTORY_FILE_PROPERTY,
                LordeTraHistoryManager.getNextName(AppProperties.getProperty(
                        LordeTraHistoryManager.HISTORY_FILE_PROPERTY,
                        LordeTraHistoryManager.DEFAULT_HISTORY_FILE_NAME)));
        historyManager = new LordeTraHistoryManager();
        showHistory();
    }

    public void onHistoryLoadRequested() {
        JFileChooser chooser = new JFileChooser(".");
        if (chooser.showOpenDialog(getMainFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The manager takes its file name only from the setting. So the current name is kept for a
        // rollback, the open manager is closed, and the setting is pointed at the chosen file
        // before the new manager is built.
        String chosen = chooser.getSelectedFile().getPath();
        String current = AppProperties.getProperty(LordeTraHistoryManager.HISTORY_FILE_PROPERTY,
                LordeTraHistoryManager.DEFAULT_HISTORY_FILE_NAME);
        historyManager.close();
        AppProperties.setProperty(LordeTraHistoryManager.HISTORY_FILE_PROPERTY, chosen);
        LordeTraHistoryManager loaded = new LordeTraHistoryManager();
        // When the chosen file is not read as a history, the new manager is discarded and the old
        // one stays in use.
        if (loaded.isHistoryLoaded()) {
            historyManager = loaded;
            showHistory();
        } else {
            // the current history stays, so that exit does not write over the chosen file
            AppProperties.setProperty(LordeTraHistoryManager.HISTORY_FILE_PROPERTY, current);
            view.showStateMessage("Not a history file: " + chosen, ViewState.AppFailed);
        }
    }

    public void onExportRequested() {
        JFileChooser chooser = new JFileChooser(".");
        if (chooser.showSaveDialog(getMainFrame()) == JFileChooser.APPROVE_OPTION) {
            // A cancelled dialog exports nothing; otherwise the current history is written to the
            // chosen path as given.
            historyManager.exportFile(chooser.getSelectedFile().getPath());
        }
    }

    public void onCommentUpdated(int row, String comment) {
        // row is the history table row whose comment cell was edited.
        historyManager.setComment(row, comment);
    }
}
