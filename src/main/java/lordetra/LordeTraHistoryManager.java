/*
 * Keeps an in-memory history of timing records built from skill measurements, and saves it to a
 * serialized history file and loads it back. Each call to one of the update overloads turns its
 * input into a HistoryRecord through createRecord. It then either extends the last record or
 * appends a new one, with curMode and the last-seen totals deciding which. The records, tokens and
 * comments lists are parallel, so index i in each refers to the same record. saveHistory and
 * loadHistory must write and read the fields in the same order, and exportFile writes the same
 * data as semicolon-separated text.
 */
package lordetra;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lordetra.bundle.AppProperties;
import lordetra.protocol.CommandParser;

public class LordeTraHistoryManager {

    /**
     * Assigned in the constructor before loadHistory runs, because loadHistory logs through it.
     */
    private final Logger logger;
    /**
     * Stays false unless loadHistory reads every field without an exception, including when no
     * history file exists.
     */
    private boolean historyLoaded;

    public static final String HISTORY_FILE_PROPERTY = "hfile";
    public static final String DEFAULT_HISTORY_FILE_TOKEN = "history.sam";
    public static final String HISTORY_FILE_DELIMITER = "-";

    //first file name, if HISTORY_FILE_PROPERTY is not found
    public static final String DEFAULT_HISTORY_FILE_NAME = "01"
                                                        + HISTORY_FILE_DELIMITER
                                                        + DEFAULT_HISTORY_FILE_TOKEN;

    public static final char RECORD_SYN = 'S';
    public static final char RECORD_TRA = 'T';
    public static final char RECORD_NOT_SET = 'N';

    public static final String CSV_DELIMITER = ";";

    public static final String NO_NEW_TOKEN_STRING = "%%%-- no new tokens --%%%%";

    /**
     * One history entry. data holds rows of formatted numbers with one column per skill, and
     * selectedIndex picks the column shown in the token, or -1 for none.
     */
    public static class HistoryRecord implements Serializable {

        public List<List<String>> data;
        public int selectedIndex;
        public char recordType;
        public String token;
        public String comment;

        public HistoryRecord() {
            comment = "";
        }
    }

    /**
     * Parallel to records: tokens.get(i) is the display label of records.get(i), and
     * comments.get(i) mirrors records.get(i).comment.
     */
    protected ArrayList<String> tokens;
    protected ArrayList<String> comments;
    protected ArrayList<HistoryRecord> records;
    protected int selectedRecordIndex;

    /**
     * Which kind of record the last update produced; RECORD_NOT_SET makes the next update start a
     * new record.
     */
    protected char curMode;

    /**
     * Inputs of the last SYN update, compared with the next SYN update to decide whether it
     * extends the current record.
     */
    protected int totalAsyncMs;
    protected int totalDeduct;
    protected List<CommandParser.SkillAsyncInfo> perSkillInfo;

    /**
     * Inputs of the last TRA update, used the same way for TRA updates.
     */
    protected int totalTimeMs;
    protected char trampoline;
    protected List<Integer> perSkillTime;

    public LordeTraHistoryManager() {
        records = new ArrayList<HistoryRecord>();
        tokens = new ArrayList<String>();
        comments = new ArrayList<String>();

        curMode = RECORD_NOT_SET;
        selectedRecordIndex = -1;
        logger =
            Logger.getLogger(LordeTraHistoryManager.class.getName());

        // Runs last so that loaded data replaces the empty lists and the initial values set above;
        // if loading fails or the file is missing, those initial values remain.
        loadHistory();
    }

    /**
     * Appends a record and its token and comment at the same index, keeping the three lists
     * aligned, and returns the new token.
     */
    protected String startNewRecord(HistoryRecord newRecord) {
        newRecord.token = createToken(newRecord, records.size());
        records.add(newRecord);
        tokens.add(newRecord.token);
        comments.add(newRecord.comment);

        return newRecord.token;
    }

    /**
     * Overwrites the data and selected column of the last record in place, keeping its comment.
     * The caller must ensure at least one record exists; update does this by only calling it when
     * curMode matches a record already made.
     */
    protected void updateCurRecord(HistoryRecord newRecord) {
        HistoryRecord r = records.get(records.size() - 1);
        r.data = newRecord.data;
        r.selectedIndex = newRecord.selectedIndex;

        r.token = createToken(newRecord, records.size() - 1);
        tokens.set(records.size() - 1, r.token);
    }

    /**
     * Set pause mode, forbids appending to current record,
     * but allows to edit records
     */
    public void pauseMode() {
        curMode = RECORD_NOT_SET;
    }

    /**
     * Builds a label from the 1-based position, the record type and the selected value of the last
     * data row. For example, num 2, type 'T', last row ["0.400","1.000"] and selectedIndex 1 give
     * "3. T 1.000 (2)"; with no data or no selection it gives "3. T".
     */
    String createToken(HistoryRecord hr, int num) {
        String res = "";
        if ((hr.data.size() == 0) || (hr.selectedIndex == -1)) {

            res = (num + 1) + ". " + hr.recordType;

        } else {

            res = (num + 1) + ". "
                    + hr.recordType
                    + " "
                    + hr.data.get(hr.data.size() - 1).get(hr.selectedIndex)
                    + " ("+(hr.selectedIndex + 1)+")";
        }
        return res;
    }

    /**
     * Builds a SYN record with three rows: times in seconds, deductions and running totals, one
     * column per skill.
     */
    HistoryRecord createRecord(int totalAsyncMs,
                               int totalDeduct,
                               List<CommandParser.SkillAsyncInfo> perSkillInfo) {

        ArrayList<String> times = new ArrayList<String>(perSkillInfo.size());
        ArrayList<String> deductions = new ArrayList<String>(perSkillInfo.size());
        ArrayList<String> totals = new ArrayList<String>(perSkillInfo.size());

        // A record with no skills has no column to select.
        int selectedIndex = perSkillInfo.isEmpty() ? -1 : 0;
        int curIndex = 0;
        for (CommandParser.SkillAsyncInfo info : perSkillInfo) {

            // A later skill whose deduction equals totalDeduct replaces an earlier match, so the
            // last matching column is selected; with no match, column 0 stays selected.
            if (info.asyncDeduction == totalDeduct) {
                selectedIndex = curIndex;
            }
            curIndex++;

            //time skill, async deduction, async total
            float ftime = info.asyncTime / 1000.f;
            float fdeduct = info.asyncDeduction / 10.f;
            // curIndex has already been incremented, so this is the 1-based position times 10
            // minus the deduction, in tenths. For example, the third skill with deduction 5 gives
            // (30 - 5) / 10 = 2.5.
            float ftotal = (curIndex * 10 - info.asyncDeduction) / 10.f;

            times.add(String.format("%.3f", ftime));
            deductions.add(String.format("%.1f", fdeduct));
            totals.add(String.format("%.1f", ftotal));
        }

        HistoryRecord rec = new HistoryRecord();
        rec.data = new ArrayList<List<String>>(2);
        rec.data.add(times);
        rec.data.add(deductions);
        rec.data.add(totals);
        rec.recordType = RECORD_SYN;
        rec.selectedIndex = selectedIndex;

        return rec;
    }

    /**
     * Builds a TRA record with a row of per-skill times and a row of running totals, both in
     * seconds.
     */
    HistoryRecord createRecord(int totalTime,
                               char trampoline,
                               List<Integer> perSkillTime) {

        ArrayList<String> times = new ArrayList<String>(perSkillTime.size());
        ArrayList<String> totals = new ArrayList<String>(perSkillTime.size());

        int total = 0;
        int selectedIndex = perSkillTime.isEmpty() ? -1 : 0;
        int curIndex = 0;
        for (Integer skillTime : perSkillTime) {

            total += skillTime;

            // Selects the last column where the running total equals totalTime. For example, times
            // [400, 600] with totalTime 1000 give totals "0.400", "1.000" and selectedIndex 1.
            if (total == totalTime) {
                selectedIndex = curIndex;
            }
            curIndex++;

            float ftime = skillTime / 1000.f;
            float ftotal = total / 1000.f;

            times.add(String.format("%.3f", ftime));
            totals.add(String.format("%.3f", ftotal));
        }

        HistoryRecord rec = new HistoryRecord();
        rec.data = new ArrayList<List<String>>(2);
        rec.data.add(times);
        rec.data.add(totals);
        rec.recordType = RECORD_TRA;
        rec.selectedIndex = selectedIndex;

        return rec;
    }

    /**
     * Returns the new token when a record is appended, and NO_NEW_TOKEN_STRING when the current
     * record is only refreshed.
     */
    String update(int totalAsyncMs, int totalDeduct, List<CommandParser.SkillAsyncInfo> perSkillInfo) {

        String res = NO_NEW_TOKEN_STRING;

        // The current SYN record is extended only if no skills were dropped and the total did not
        // go down; a shorter list or a smaller total means a new measurement and starts a new
        // record. The mode check comes first, so this.perSkillInfo is not read while it is still
        // unset.
        if ((RECORD_SYN == curMode)
            && (perSkillInfo.size() >= this.perSkillInfo.size())
            && (totalAsyncMs >= this.totalAsyncMs)) {

            updateCurRecord(createRecord(totalAsyncMs, totalDeduct, perSkillInfo));
        } else {

            res = startNewRecord(createRecord(totalAsyncMs, totalDeduct, perSkillInfo));
        }

        // Stored after the decision so that the next call compares against this call's values.
        curMode = RECORD_SYN;
        this.totalAsyncMs = totalAsyncMs;
        this.totalDeduct = totalDeduct;
        this.perSkillInfo = perSkillInfo;

        return res;
    }

    /**
     * The TRA counterpart of the SYN update, with the same rules for extending or appending.
     */
    String update(int totalTimeMs, char trampoline, List<Integer> perSkillTime) {

        String res = NO_NEW_TOKEN_STRING;

        if ((RECORD_TRA == curMode)
            && (perSkillTime.size() >= this.perSkillTime.size())
            && (totalTimeMs >= this.totalTimeMs)) {

            updateCurRecord(createRecord(totalTimeMs, trampoline, perSkillTime));
        } else {

            res = startNewRecord(createRecord(totalTimeMs, trampoline, perSkillTime));
        }

        curMode = RECORD_TRA;
        this.totalTimeMs = totalTimeMs;
        this.trampoline = trampoline;
        this.perSkillTime = perSkillTime;

        return res;
    }

    /**
     * Returns the live list, so later updates show up in it.
     */
    List<String> getTokens() {
        return tokens;
    }

    /**
     * Out-of-range indexes return null and leave the current selection unchanged.
     */
    HistoryRecord selectRecord(int index) {
        if ((records.size() > index) && (index >= 0)) {

            selectedRecordIndex = index;
            return records.get(index);
        } else {

            return null;
        }
    }

    /**
     * Changes the chosen column of the selected record and rebuilds its token at the same
     * position.
     */
    public void updateSelectedRecordIndex(int index) {
        HistoryRecord r = getSelected();
        if (r == null) {

            throw new IllegalStateException("No records selected");
        } else {

            r.selectedIndex = index;
            r.token = createToken(r, selectedRecordIndex);
            tokens.set(selectedRecordIndex, r.token);
        }
    }

    /**
     * True only when the selection is the newest record, which is the one that updates extend.
     */
    public boolean isCurrentSelected() {
        if (records.size() == 0) {

            return false;
        } else {

            return selectedRecordIndex == (records.size() - 1);
        }
    }

    public HistoryRecord getSelected() {
        if ((selectedRecordIndex > -1)
            && (selectedRecordIndex < records.size())) {

            return records.get(selectedRecordIndex);
        } else {

            return null;
        }
    }

    Integer getSelectedIndex() {
        return selectedRecordIndex;
    }

    /**
     * Saves the history; nothing else is released here.
     */
    void close() {
        saveHistory();
    }
    
    /**
     * Any write failure is logged rather than thrown, so a failed save can leave a partial file
     * without the caller knowing.
     */
    protected void saveHistory() {
        String filename = AppProperties.getProperty(
                            HISTORY_FILE_PROPERTY, DEFAULT_HISTORY_FILE_NAME);
        
        ObjectOutputStream outputStream = null;

        try {
            outputStream =
                new ObjectOutputStream(new FileOutputStream(filename));
            // The write order here must match the read order in loadHistory, field for field.
            outputStream.writeObject(tokens);
            outputStream.writeObject(records);

            outputStream.writeChar(curMode);

            outputStream.writeInt(totalAsyncMs);
            outputStream.writeInt(totalDeduct);
            outputStream.writeObject(perSkillInfo);

            outputStream.writeInt(totalTimeMs);
            outputStream.writeChar(trampoline);
            outputStream.writeObject(perSkillTime);

            outputStream.writeInt(selectedRecordIndex);

            outputStream.writeObject(comments);
        } catch (FileNotFoundException ex) {
            logger.log(Level.WARNING, "File not found " + filename, ex);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "IO error", ex);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARNING, "IO error", ex);
            }
        }

    }

    /**
     * Reads every field into a local variable first and assigns them only after all reads succeed,
     * so a corrupt or truncated file leaves the current state as it was.
     */
    protected void loadHistory() {

        String filename = AppProperties.getProperty(
                            HISTORY_FILE_PROPERTY, DEFAULT_HISTORY_FILE_NAME);

        ObjectInputStream inputStream = null;
        FileInputStream fileStream = null;

        File f = new File(filename);
        // A missing file is normal on first run; the first save creates it.
        if (false == f.exists()) {
            logger.log(Level.INFO, "No history file found " + filename
                    + "(will create on first save)");
            return;
        }

        historyLoaded = false;
        try {
            fileStream = new FileInputStream(filename);
            inputStream =
                new ObjectInputStream(fileStream);

            ArrayList<String> tokensTmp = (ArrayList<String>)inputStream.readObject();
            ArrayList<HistoryRecord> recordsTmp = (ArrayList<HistoryRecord>)inputStream.readObject();

            char curModeTmp = inputStream.readChar();

            int totalAsyncMsTmp = inputStream.readInt();
            int totalDeductTmp = inputStream.readInt();
            List<CommandParser.SkillAsyncInfo> perSkillInfoTmp = (List<CommandParser.SkillAsyncInfo>)inputStream.readObject();

            int totalTimeMsTmp = inputStream.readInt();
            char trampolineTmp = inputStream.readChar();
            List<Integer> perSkillTimeTmp = (List<Integer>)inputStream.readObject();

            int selectedRecordIndexTmp = inputStream.readInt();

            ArrayList<String> commentsTmp = (ArrayList<String>)inputStream.readObject();

            tokens = tokensTmp;
            records = recordsTmp;

            curMode = curModeTmp;

            totalAsyncMs = totalAsyncMsTmp;
            totalDeduct = totalDeductTmp;
            perSkillInfo = perSkillInfoTmp;

            totalTimeMs = totalTimeMsTmp;
            trampoline = trampolineTmp;
            perSkillTime = perSkillTimeTmp;

            selectedRecordIndex = selectedRecordIndexTmp;

            comments = commentsTmp;
            
            logger.log(Level.INFO, "History loaded from " + filename);

            historyLoaded = true;
        } catch (EOFException ex) {
            logger.log(Level.WARNING, filename, ex);
        } catch (ClassNotFoundException ex) {
            logger.log(Level.WARNING, filename, ex);
        } catch (FileNotFoundException ex) {
            logger.log(Level.WARNING, filename, ex);
        } catch (IOException ex) {
            logger.log(Level.WARNING, filename, ex);
        } finally {
            try {
                // Closing the object stream also closes the file stream under it; the file stream
                // is closed directly only if the object stream was never created.
                if (inputStream != null) {
                    inputStream.close();
                } else if (fileStream != null) {
                    fileStream.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARNING, filename, ex);
            }
        }
    }

    /**
     * Updates both the record and the parallel comments list. An index outside records makes
     * records.get throw before either list changes.
     */
    public void setComment(int tokenIndex, String comment) {
        HistoryRecord r = records.get(tokenIndex);
        r.comment = comment;
        comments.set(tokenIndex, comment);
    }

    public List<String> getComments() {
        return comments;
    }

    /**
     * Generate next available history file name
     *
     * @param filename ignored
     * @return next available file name
     */
    public static String getNextName(String filename) {

        String newName = DEFAULT_HISTORY_FILE_NAME;
        int num = 1;
        do {
            newName = "" + (num) + HISTORY_FILE_DELIMITER + DEFAULT_HISTORY_FILE_TOKEN;
            if (num < 10) {
                newName = "0" + newName;
            }
            num++;
        } while (new File(newName).exists());

        return newName;
    }

    /**
     * Writes a header line, then for each record a line of token, comment and 1-based selected
     * column, followed by one line per data row and a blank line. A record with selectedIndex -1
     * is written with column 0.
     */
    void exportFile(String filename) {

        BufferedWriter out = null;
        try {
            FileWriter fstream = new FileWriter(filename);
            out = new BufferedWriter(fstream);

            String histfilename = AppProperties.getProperty(
                            HISTORY_FILE_PROPERTY, DEFAULT_HISTORY_FILE_NAME);
            out.write("Export from "+histfilename);
            out.newLine();
            out.newLine();

            for(int i = 0; i < this.records.size(); i++) {
                HistoryRecord r = records.get(i);
                out.write(r.token);
                out.write(CSV_DELIMITER);
                out.write(comments.get(i));
                out.write(CSV_DELIMITER);
                out.write(""+(r.selectedIndex + 1));
                out.newLine();

                for (List<String> l : r.data) {

                    // Every value, including the last one in a row, is followed by the delimiter.
                    for (String s : l) {
                        out.write(s);
                        out.write(CSV_DELIMITER);
                    }
                    out.newLine();
                }
                out.newLine();
            }
        } catch (FileNotFoundException ex) {
            logger.log(Level.WARNING, "File not found " + filename, ex);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "IO error", ex);
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARNING, "IO error", ex);
            }
        }
    }

    /**
     * RECORD_SYN or RECORD_TRA after an update; RECORD_NOT_SET at start-up or after pauseMode,
     * unless a loaded file set another value.
     */
    public char getCurMode() {
        return curMode;
    }

    public boolean isHistoryLoaded() {
        return historyLoaded;
    }
}
