/*
 * Builds the application's main window on the desktop application framework and acts as a passive
 * view. A controller pushes status text, table data and history into it through public methods,
 * and user actions go back out through the LordeTraViewListner callbacks. The info table gets new
 * columns for each ViewMode in setMode, which showData calls. The history table holds value and
 * comment rows, and its model changes and selection changes are forwarded by two listeners kept in
 * fields. setHistory detaches those listeners while it rebuilds the rows, so a bulk load produces
 * no callbacks.
 */
package lordetra;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import lordetra.bundle.PopupComponent;
import lordetra.bundle.PopupModalWrap;

/**
 * The application's main frame.
 */
public class LordeTraView extends FrameView {

    /**
     * Icon for ViewState.AppRunning. All three icons are read once from the view's resource map in
     * the constructor, and showStateMessage swaps them onto statusLabel.
     */
    protected final Icon okIcon;
    protected final Icon badIcon;
    protected final Icon pausedIcon;

    /**
     * Fixed pixel width of the row-number column "N". setMode applies it again after each model
     * swap, because the table rebuilds its columns from the new model and drops any earlier
     * widths.
     */
    protected final int NUMBER_COLON_WIDTH = 35;
    /**
     * Receives all user actions. It may be null until it is set, and setListner can replace it at
     * any time, since every callback reads this field at the moment it fires.
     */
    protected LordeTraViewListner listner;
    /**
     * The same object as historyTable's model, cast once in the constructor so rows can be added
     * and read without casting. Both history listeners depend on it.
     */
    protected DefaultTableModel historyTableModel;
    /**
     * Model index of the editable "Comment" column of historyTable. Only edits to this column
     * reach onCommentUpdated.
     */
    protected static final int COMMENT_COLUMN = 1;
    /**
     * Kept in a field rather than inlined, so setHistory can remove this exact instance and add it
     * back around a bulk reload.
     */
    protected final TableModelListener historyTableListner;
    /**
     * Kept in a field for the same reason: setHistory detaches it so that resetting the selection
     * does not report to the listener.
     */
    protected final ListSelectionListener historyTableSelectionListner;

    /**
     * Order matters here. initComponents must run first because everything below reads components
     * it creates, and the listeners are attached last so the initial history selection does not
     * reach the view listener.
     */
    public LordeTraView(SingleFrameApplication app,
            LordeTraViewListner viewListner) {


        super(app);


        initComponents();

        // status bar icons
        ResourceMap resourceMap = getResourceMap();
        okIcon = resourceMap.getIcon("StatusBar.okIcon");
        badIcon = resourceMap.getIcon("StatusBar.badIcon");
        pausedIcon = resourceMap.getIcon("StatusBar.pauseIcon");

        // set data
        historyTableModel = ((DefaultTableModel) historyTable.getModel());

        // history table
        historyTable.getSelectionModel().setSelectionInterval(0, 0);
        // Setting both the maximum and the minimum to 200 pins the "Value" column to 200 pixels,
        // so any extra width goes to the "Comment" column.
        historyTable.getColumnModel().getColumn(0).setMaxWidth(200);
        historyTable.getColumnModel().getColumn(0).setMinWidth(200);

        // set listener
        setListner(viewListner);

        // prepare history field listener
        historyTableSelectionListner = new ListSelectionListener() {

            // Reports historyTable.getSelectedRow() on every selection change, including
            // intermediate steps while the selection is adjusting, and reports -1 once the
            // selection is cleared. Nothing is forwarded while listner is null.
            public void valueChanged(ListSelectionEvent e) {
                if (listner != null) {
                    System.out.println("Selected string: "
                            + historyTable.getSelectedRow());
                    listner.onHistoryTokenSelected(historyTable.getSelectedRow());
                }
            }
        };

        // set listner
        infoTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            // This listener sits on the selection model, which the table keeps when setMode swaps
            // the table model, so it stays attached. A swap clears the selection, which may report
            // -1 here.
            public void valueChanged(ListSelectionEvent e) {
                if (listner != null) {
                    listner.onInfoRowSelected(infoTable.getSelectedRow());
                }
            }
        });

        historyTableListner = new TableModelListener() {

            public void tableChanged(TableModelEvent e) {

                // getColumn() is ALL_COLUMNS for row inserts such as addRow, and 0 for updates
                // made by updateHistoryToken. Only single-cell updates of the comment column pass
                // this check.
                int col = e.getColumn();
                if (col != COMMENT_COLUMN) {
                    return;
                }
                // For a single-cell update the first row is the edited row, and the new text is
                // read back from the model. There is no null check on listner here, so a listener
                // must be set before any comment can change.
                int row = e.getFirstRow();
                listner.onCommentUpdated(row,
                        ((String) historyTableModel.getValueAt(row, COMMENT_COLUMN)));
            }
        };
        // add listner
        historyTableModel.addTableModelListener(historyTableListner);
        // add listner
        historyTable.getSelectionModel().addListSelectionListener(historyTableSelectionListner);


    }

    /**
     * Passing null stops only the two selection callbacks. Menu handlers and comment edits still
     * call the listener directly.
     */
    public void setListner(LordeTraViewListner listner) {
        this.listner = listner;
    }

    /**
     * Moving the selection fires historyTableSelectionListner, so the view listener hears
     * onHistoryTokenSelected with the new row. Selecting the row that is already selected changes
     * nothing and fires nothing.
     */
    void selectRecord(Integer selectedIndex) {
        historyTable.getSelectionModel().setSelectionInterval(selectedIndex,
                selectedIndex);
    }

    /**
     * Each constant selects one status bar icon in showStateMessage.
     */
    public static enum ViewState {

        AppRunning,
        AppFailed,
        AppPaused
    };

    /**
     * Decides how many data lists showData expects and which columns setMode builds: Trampoline
     * takes 2 lists, Syncro takes 3.
     */
    public static enum ViewMode {

        Trampoline,
        Syncro
    }

    /**
     * The icon is set first, then the text. A null state throws NullPointerException from the
     * switch before the text is set. None of the three constants reaches the default branch, which
     * only logs, keeps the old icon and still sets the text.
     */
    public void showStateMessage(String message, ViewState state) {
        switch (state) {
            case AppFailed:
                statusLabel.setIcon(badIcon);
                break;
            case AppPaused:
                statusLabel.setIcon(pausedIcon);
                break;
            case AppRunning:
                statusLabel.setIcon(okIcon);
                break;
            default:
                Logger.getLogger(LordeTraView.class.getName()).
                        log(Level.SEVERE, "Unknown app state");


        }
        statusLabel.setText(message);


    }

    /**
     * Installs a fresh, empty, read-only model whose headers match the mode, discarding every row
     * the info table held. showData calls this before adding rows, so each showData starts from an
     * empty table.
     */
    protected void setMode(ViewMode mode) {
        switch (mode) {
            case Syncro:
                infoTable.setModel(new DefaultTableModel(
                        new Object[][]{},
                        new String[]{
                            "N", "Time diff", "Deduction", "Total"
                        }) {

                    // types and canEdit are indexed by column number, so each must have one entry
                    // per header: four here.
                    Class[] types = new Class[]{
                        String.class, String.class, String.class, String.class
                    };
                    boolean[] canEdit = new boolean[]{
                        false, false, false, false
                    };

                    @Override
                    public Class getColumnClass(int columnIndex) {
                        return types[columnIndex];
                    }

                    @Override
                    public boolean isCellEditable(int rowIndex, int columnIndex) {
                        return canEdit[columnIndex];
                    }
                });
                break;
            case Trampoline:
                infoTable.setModel(new DefaultTableModel(
                        new Object[][]{},
                        new String[]{
                            "N", "Time", "Total time"
                        }) {

                    // Three entries each, matching the three Trampoline headers.
                    Class[] types = new Class[]{
                        String.class, String.class, String.class
                    };
                    boolean[] canEdit = new boolean[]{
                        false, false, false
                    };

                    @Override
                    public Class getColumnClass(int columnIndex) {
                        return types[columnIndex];
                    }

                    @Override
                    public boolean isCellEditable(int rowIndex, int columnIndex) {
                        return canEdit[columnIndex];
                    }
                });
                break;
            default:
                Logger.getLogger(LordeTraView.class.getName()).
                        log(Level.SEVERE, "Unknown app mode");
        }
        // Column 0 is "N" in both layouts, and column reordering is disabled in initComponents, so
        // view column 0 is always this column.
        infoTable.getColumnModel().getColumn(0).setMaxWidth(NUMBER_COLON_WIDTH);
        infoTable.getColumnModel().getColumn(0).setMinWidth(NUMBER_COLON_WIDTH);
    }

    /**
     * Checks all input before touching the table, so bad input throws IllegalArgumentException and
     * leaves the current rows on screen. Each element of data is one column of values, not one
     * row: data.get(0).get(i) becomes column 1 of table row i.
     */
    public void showData(ViewMode mode,
            List<List<String>> data,
            int selectedIndex) {

        if (data == null) {
            throw new IllegalArgumentException("Data is null");
        }
        // validate
        if (ViewMode.Trampoline.equals(mode)) {
            if (data.size() != 2) {
                throw new IllegalArgumentException("For trampoline mode there should be exactly 2 rows of data");

            }
            if (data.get(0).size() > 10) {
                throw new IllegalArgumentException("Row 0 contains more than 10 records");
            }
            if (data.get(1).size() > 10) {
                throw new IllegalArgumentException("Row 1 contains more than 10 records");
            }

            // Because the test is size <= selectedIndex, empty lists pass only with a negative
            // selectedIndex, which gives an empty table with nothing selected.
            if (data.get(0).size() <= selectedIndex) {
                throw new IllegalArgumentException("Index " + selectedIndex + " is greater than data size in row 0");
            }
            if (data.get(1).size() <= selectedIndex) {
                throw new IllegalArgumentException("Index " + selectedIndex + " is greater than data size in row 1");
            }

            if (data.get(0).size() != data.get(1).size()) {
                throw new IllegalArgumentException("Row sizes do not match: "
                        + data.get(0).size()
                        + " "
                        + data.get(1).size());
            }
        }

        // validate
        if (ViewMode.Syncro.equals(mode)) {
            // Syncro applies the same rules to 3 lists: all of equal length, each at most 10, and
            // each longer than selectedIndex.
            if (data.size() != 3) {
                throw new IllegalArgumentException("For trampoline mode there should be exactly 3 rows of data");

            }
            if (data.get(0).size() > 10) {
                throw new IllegalArgumentException("Row 0 contains more than 10 records");
            }
            if (data.get(1).size() > 10) {
                throw new IllegalArgumentException("Row 1 contains more than 10 records");
            }
            if (data.get(2).size() > 10) {
                throw new IllegalArgumentException("Row 2 contains more than 10 records");
            }

            if (data.get(0).size() <= selectedIndex) {
                throw new IllegalArgumentException("Index " + selectedIndex + " is greater than data size in row 0");
            }
            if (data.get(1).size() <= selectedIndex) {
                throw new IllegalArgumentException("Index " + selectedIndex + " is greater than data size in row 1");
            }
            if (data.get(2).size() <= selectedIndex) {
                throw new IllegalArgumentException("Index " + selectedIndex + " is greater than data size in row 2");
            }

            if (data.get(0).size() != data.get(1).size()
                    || data.get(0).size() != data.get(2).size()) {
                throw new IllegalArgumentException("Row sizes do not match: "
                        + data.get(0).size()
                        + " "
                        + data.get(1).size()
                        + " "
                        + data.get(2).size());

            }
        }


        // set mode
        setMode(mode);

        DefaultTableModel model = ((DefaultTableModel) infoTable.getModel());

        // The row count comes from the first list. Validation has already made the other lists the
        // same length in both modes.
        int rowsSize = data.get(0).size();

        // write data according to a mode
        if (ViewMode.Trampoline.equals(mode)) {
            for (int i = 0; i < rowsSize; i++) {
                Vector<String> row = new Vector<String>();
                // The first cell holds the 1-based row number, so i = 0 shows as "1".
                row.add("" + (i + 1));
                row.add(data.get(0).get(i));
                row.add(data.get(1).get(i));
                model.addRow(row);

            }
        }
        // write data according to a mode
        if (ViewMode.Syncro.equals(mode)) {
            for (int i = 0; i < rowsSize; i++) {
                Vector<String> row = new Vector<String>();
                row.add("" + (i + 1));
                row.add(data.get(0).get(i));
                row.add(data.get(1).get(i));
                row.add(data.get(2).get(i));
                model.addRow(row);

            }
        }
        // The selection is applied only after all rows exist. It fires the info table listener,
        // which passes the row to onInfoRowSelected. A negative index leaves the selection cleared
        // by the model swap.
        if (selectedIndex >= 0) {
            infoTable.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);
        }

    }

    /**
     * Selection follows new tokens only when the last row is selected. curIndex is read before
     * addRow, and after the add the old last row sits at getRowCount() - 2. Example: rows 0 to 2
     * with row 2 selected; after the add getRowCount() is 4 and 2 == 4 - 2, so row 3 is selected
     * and reported. With row 1 selected, nothing moves. An empty table with no selection gives -1
     * == 1 - 2, so the first token becomes selected.
     */
    public void addHistoryToken(String token) {
        int curIndex = historyTable.getSelectedRow();

        // add history record
        historyTableModel.addRow(new String[]{token, ""});
        // if currently last record is selected 
        if (curIndex == historyTableModel.getRowCount() - 2) {
            //set index to last
            historyTable.getSelectionModel().setSelectionInterval(
                    historyTableModel.getRowCount() - 1,
                    historyTableModel.getRowCount() - 1);
        }
    }

    /**
     * Replaces only the value cell. The update event names column 0, so historyTableListner
     * ignores it and no comment callback fires. index must be an existing row, because
     * DefaultTableModel throws for a row outside its data.
     */
    public void updateHistoryToken(int index, String token) {
        historyTableModel.setValueAt(token, index, 0);

    }

    public void setHistory(List<String> historyTokens, List<String> comments,
            int selectedIndex) {
        // Rejects only indexes above historyTokens.size(); an index equal to the size, or -1,
        // passes.
        if (selectedIndex > historyTokens.size()) {
            throw new IllegalArgumentException("Index "
                    + selectedIndex
                    + " is greater than history size");
        }

        // Clears the backing vector directly. No event fires for this, so the table learns of the
        // change only from the addRow inserts that follow.
        historyTableModel.getDataVector().clear();

        // remove listner

        historyTableModel.removeTableModelListener(historyTableListner);
        // Both listeners are detached so that writing comments with setValueAt does not echo each
        // one through onCommentUpdated, and the selection reset does not call
        // onHistoryTokenSelected. Adding them back fires nothing. If anything throws before they
        // are added back, they stay detached.
        historyTable.getSelectionModel().removeListSelectionListener(historyTableSelectionListner);

        // fill data
        for (String token : historyTokens) {
            // Each token first gets an empty comment, and the comments are written in a second
            // pass.
            historyTableModel.addRow(new String[]{token, ""});

        }
        // fill comment 

        int row = 0;
        // Comments pair with tokens by position. If there are more comments than tokens,
        // setValueAt throws for the missing row; if there are fewer, the remaining rows keep empty
        // comments.
        for (String comment : comments) {
            historyTableModel.setValueAt(comment, row, COMMENT_COLUMN);
            row++;
        }
        // set index; -1 leaves no row selected, so the next added token is followed

        historyTable.clearSelection();
        historyTable.getSelectionModel().setSelectionInterval(selectedIndex,
                selectedIndex);

        // add listner
        historyTableModel.addTableModelListener(historyTableListner);
        historyTable.getSelectionModel().addListSelectionListener(historyTableSelectionListner);

    }

    /**
     * Callbacks from the view to its controller. Index arguments are table row indexes, and -1
     * means nothing is selected.
     */
    public interface LordeTraViewListner {

        /**
         * Fires on each history selection change, including those caused by addHistoryToken and
         * selectRecord, but not during setHistory.
         */
        public void onHistoryTokenSelected(int index);

        /**
         * Fires on info table selection changes, including the selection that showData sets.
         */
        public void onInfoRowSelected(int index);

        /**
         * Fires only after the port dialog returns an OK result.
         */
        public void onPortChanged();

        /**
         * Fires from the Options menu item reaskData.
         */
        public void onReAskData();

        /**
         * Fires from the File menu item clearHistoryItem. The view clears no rows itself; the
         * controller is expected to call setHistory.
         */
        public void onHistoryClearRequested();

        public void onHistoryLoadRequested();

        public void onExportRequested();

        /**
         * row is the model row of the edited comment, and comment is the text now stored in that
         * cell.
         */
        public void onCommentUpdated(int row, String comment);
    }

    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            JFrame mainFrame = LordeTraApp.getApplication().getMainFrame();
            aboutBox = new LordeTraAboutBox(mainFrame);


            aboutBox.setLocationRelativeTo(mainFrame);
        }
        LordeTraApp.getApplication().show(aboutBox);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        infoTable = new JTable();
        statusLabel = new JLabel();
        jScrollPane5 = new JScrollPane();
        historyTable = new JTable();
        menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu();
        exportItem = new JMenuItem();
        jSeparator2 = new JPopupMenu.Separator();
        clearHistoryItem = new JMenuItem();
        loadHistoryItem = new JMenuItem();
        jSeparator1 = new JPopupMenu.Separator();
        JMenuItem exitMenuItem = new JMenuItem();
        OptionsMenu = new JMenu();
        reaskData = new JMenuItem();
        portSelectItem = new JMenuItem();
        JMenu helpMenu = new JMenu();
        JMenuItem aboutMenuItem = new JMenuItem();
        jScrollPane3 = new JScrollPane();
        jList1 = new JList<String>();
        jScrollPane4 = new JScrollPane();
        jTextArea1 = new JTextArea();

        mainPanel.setName("mainPanel"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        ResourceMap resourceMap = Application.getInstance(LordeTraApp.class).getContext().getResourceMap(LordeTraView.class);
        infoTable.setFont(resourceMap.getFont("infoTable.font")); // NOI18N
        // Initial model with 10 numbered empty rows. The first showData replaces it through
        // setMode.
        infoTable.setModel(new DefaultTableModel(
            new Object[][] {
                {"1", null, null, null},
                {"2", null, null, null},
                {"3", null, null, null},
                {"4", null, null, null},
                {"5", null, null, null},
                {"6", null, null, null},
                {"7", null, null, null},
                {"8", null, null, null},
                {"9", null, null, null},
                {"10", null, null, null}
            },
            new String [] {
                "N", "Time", "Deduction", "Total"
            }
        ) {
            Class[] types = new Class [] {
                String.class, String.class, String.class, String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        infoTable.setName("infoTable"); // NOI18N
        infoTable.setRequestFocusEnabled(false);
        infoTable.setRowHeight(24);
        infoTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        infoTable.setShowVerticalLines(false);
        infoTable.setSize(new Dimension(450, 84));
        // With resizing and reordering off, column 0 always stays the "N" column whose width
        // setMode fixes.
        infoTable.getTableHeader().setResizingAllowed(false);
        infoTable.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setViewportView(infoTable);

        statusLabel.setFont(resourceMap.getFont("statusLabel.font")); // NOI18N
        statusLabel.setText(resourceMap.getString("statusLabel.text")); // NOI18N
        statusLabel.setName("statusLabel"); // NOI18N

        jScrollPane5.setName("jScrollPane5"); // NOI18N

        // Only the Comment column is editable. A user edit there fires a single-cell update for
        // column 1, which historyTableListner turns into onCommentUpdated.
        historyTable.setModel(new DefaultTableModel(
            new Object[][] {

            },
            new String [] {
                "Value", "Comment"
            }
        ) {
            Class[] types = new Class [] {
                String.class, String.class
            };
            boolean[] canEdit = new boolean [] {
                false, true
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        historyTable.setName("historyTable"); // NOI18N
        historyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane5.setViewportView(historyTable);

        // Puts the status label across the top, the info table in a pane fixed at 305 pixels wide
        // on the left, and the history pane to its right, taking the remaining width and growing
        // with the window.
        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(mainPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(mainPanelLayout.createSequentialGroup()
                        .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 305, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jScrollPane5, GroupLayout.DEFAULT_SIZE, 409, Short.MAX_VALUE))
                    .add(statusLabel))
                .addContainerGap())
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, mainPanelLayout.createSequentialGroup()
                .add(statusLabel, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(mainPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, jScrollPane5, GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, jScrollPane1, GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE))
                .addContainerGap())
        );

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        exportItem.setText(resourceMap.getString("exportItem.text")); // NOI18N
        exportItem.setName("exportItem"); // NOI18N
        exportItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exportItemActionPerformed(evt);
            }
        });
        fileMenu.add(exportItem);

        jSeparator2.setName("jSeparator2"); // NOI18N
        fileMenu.add(jSeparator2);

        clearHistoryItem.setText(resourceMap.getString("clearHistoryItem.text")); // NOI18N
        clearHistoryItem.setName("clearHistoryItem"); // NOI18N
        clearHistoryItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                clearHistoryItemActionPerformed(evt);
            }
        });
        fileMenu.add(clearHistoryItem);

        loadHistoryItem.setText(resourceMap.getString("loadHistoryItem.text")); // NOI18N
        loadHistoryItem.setName("loadHistoryItem"); // NOI18N
        loadHistoryItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadHistoryItemActionPerformed(evt);
            }
        });
        fileMenu.add(loadHistoryItem);

        jSeparator1.setName("jSeparator1"); // NOI18N
        fileMenu.add(jSeparator1);

        // Framework action map for this view. Actions are looked up by name, and "showAboutBox"
        // binds to the @Action method of this class.
        ActionMap actionMap = Application.getInstance(LordeTraApp.class).getContext().getActionMap(LordeTraView.class, this);
        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        OptionsMenu.setText(resourceMap.getString("OptionsMenu.text")); // NOI18N
        OptionsMenu.setName("OptionsMenu"); // NOI18N
        OptionsMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                OptionsMenuActionPerformed(evt);
            }
        });

        reaskData.setText(resourceMap.getString("reaskData.text")); // NOI18N
        reaskData.setName("reaskData"); // NOI18N
        reaskData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                reaskDataActionPerformed(evt);
            }
        });
        OptionsMenu.add(reaskData);

        portSelectItem.setText(resourceMap.getString("portSelectItem.text")); // NOI18N
        portSelectItem.setName("portSelectItem"); // NOI18N
        portSelectItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                portSelectItemActionPerformed(evt);
            }
        });
        OptionsMenu.add(portSelectItem);

        menuBar.add(OptionsMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        aboutMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        jScrollPane3.setName("jScrollPane3"); // NOI18N

        jList1.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jList1.setName("jList1"); // NOI18N
        jScrollPane3.setViewportView(jList1);

        jScrollPane4.setName("jScrollPane4"); // NOI18N

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jTextArea1.setName("jTextArea1"); // NOI18N
        jScrollPane4.setViewportView(jTextArea1);

        setComponent(mainPanel);
        setMenuBar(menuBar);
    }// </editor-fold>//GEN-END:initComponents

    private void OptionsMenuActionPerformed(ActionEvent evt) {//GEN-FIRST:event_OptionsMenuActionPerformed
        // probably nothing

    }//GEN-LAST:event_OptionsMenuActionPerformed

    private void portSelectItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_portSelectItemActionPerformed

        // Creating port dialog
        JFrame f = LordeTraApp.getApplication().getMainFrame();
        Point location = LordeTraApp.getApplication().getMainFrame().getLocation();
        PopupModalWrap pmw = new PopupModalWrap(f, location);
        // The dialog is built from the main frame and its current location, and it is not
        // resizable.
        pmw.setResisable(false);

        // show the dialog and notify the listener if it was confirmed
        PopupComponent.Result res = pmw.showPopup(new ComPortOptionsPanel(),
                "COM port selection");
        // Only an OK result notifies the listener; any other result triggers nothing here.
        if (PopupComponent.Result.OK == res) {
            listner.onPortChanged();
        }






    }//GEN-LAST:event_portSelectItemActionPerformed

    private void aboutMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_aboutMenuItemActionPerformed
        // probably nothing
    }//GEN-LAST:event_aboutMenuItemActionPerformed

    private void reaskDataActionPerformed(ActionEvent evt) {//GEN-FIRST:event_reaskDataActionPerformed

        // Forwards straight to listner with no null check, so a listener must be set before this
        // menu item is used, as with the other menu handlers below.
        listner.onReAskData();

    }//GEN-LAST:event_reaskDataActionPerformed

    private void clearHistoryItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_clearHistoryItemActionPerformed

        listner.onHistoryClearRequested();
    }//GEN-LAST:event_clearHistoryItemActionPerformed

    private void loadHistoryItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_loadHistoryItemActionPerformed

        listner.onHistoryLoadRequested();

    }//GEN-LAST:event_loadHistoryItemActionPerformed

    private void exportItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_exportItemActionPerformed

        listner.onExportRequested();
    }//GEN-LAST:event_exportItemActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JMenu OptionsMenu;
    private JMenuItem clearHistoryItem;
    private JMenuItem exportItem;
    /**
     * Column 0 holds history tokens and column 1 holds comments, in the order the controller
     * supplies.
     */
    private JTable historyTable;
    /**
     * Filled only through showData; its model is replaced on every call.
     */
    private JTable infoTable;
    private JList jList1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JPopupMenu.Separator jSeparator1;
    private JPopupMenu.Separator jSeparator2;
    private JTextArea jTextArea1;
    private JMenuItem loadHistoryItem;
    private JPanel mainPanel;
    private JMenuBar menuBar;
    private JMenuItem portSelectItem;
    private JMenuItem reaskData;
    private JLabel statusLabel;
    /**
     * Created lazily by showAboutBox and null until the first use.
     */
    private JDialog aboutBox;
    // End of variables declaration//GEN-END:variables
}
