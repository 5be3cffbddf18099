package lordetra.protocol;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses from binary to text
 */
public class CommandParser {

	/**
	 * Listener for commands received from monitor
	 *
	 */
	public interface CommandListner {

		/**
		 * Called for a complete 'S' packet: the total time, the trampoline character and 0 to 10
		 * per-skill times.
		 */
		public void recive(int totalTime, char trampoline, List<Integer> perSkillTime);

		public void recive(int totalAsyncTime, int totalAsyncDeduct, List<SkillAsyncInfo> perSkillInfo);

		public void reciveT();
	}
	/**
	 * May be null. In that case packets are still parsed, but no callback is made.
	 */
	protected CommandListner lisner;
	/**
	 * Logger for logging application commands
	 */
	protected final Logger logger;
	/**
	 * Buffer is copied to this buffer which is a buffer for one command per time (may
	 * include starting part of next command)
	 */
	protected CharBuffer commandBuffer;
	/**
	 * Decodes received bytes into characters
	 */
	protected final CharsetDecoder decoder;
	public static final char START_PACK_CHAR = '\\';
	public static final char STOP_PACK_CHAR = '\n';
	public static final char IND_MODE_CHAR = 'S';
	public static final char TEST_MODE_CHAR = 'T';
	public static final char SYN_MODE_CHAR = 'D';

	public static final int ERROR_PARSE_INT = -1;

	public static final int CHAR_NOT_FOUND_INDEX = -1;
	public static final int COMMAND_BUFFER_LENGTH = 2048;

	public static final char FIRST_TRAMPOLINE_CHAR = 'A';
	public static final char SECOND_TRAMPOLINE_CHAR = 'B';
	public static final String COMAND_ENCODING = "CP1251";

	/**
	 * CP1251 must be able to encode this character. Its byte value is the zero point that gets
	 * subtracted from each deduction byte.
	 */
	public static final char SYN_DEDUCTIONS_OFFSET_CHAR = 'А';
	private final CharsetEncoder encoder;
	private int syndeductionsoffset;

	protected void proccessTestCommand(CharBuffer cb) {
		if (null != lisner)
			lisner.reciveT();
	}

	/**
	 * Masks to 0..255 so that bytes above 0x7F do not turn negative; for example, byte -64 gives
	 * 192.
	 */
	protected int encodeUnsignedByte(byte b) {
		return b & 0xFF;
	}
	/**
	 * Simple consttuctor
	 *
	 * @param listner
	 */

	public CommandParser(CommandListner listner) {
		this.lisner = listner;
		logger = Logger.getLogger(CommandParser.class.getName());
		commandBuffer = CharBuffer.allocate(COMMAND_BUFFER_LENGTH);
		decoder = Charset.forName(COMAND_ENCODING).newDecoder();
		encoder = Charset.forName(COMAND_ENCODING).newEncoder();
		// The offset is computed once here so that parseDeductionFromChar only needs one
		// subtraction per skill.
		char[] array = {SYN_DEDUCTIONS_OFFSET_CHAR};
		try {
			syndeductionsoffset = encodeUnsignedByte(encoder.encode(CharBuffer.wrap(array)).get(0));
		} catch (CharacterCodingException ex) {
			Logger.getLogger(CommandParser.class.getName()).log(Level.SEVERE, null, ex);
			syndeductionsoffset = (byte) 0xC0;
		}
	}

	protected String getErrorMessage(CharBuffer buffer, String message) {
		return "Error occured while proccessing command.\nCommand buffer: <" + commandBuffer.toString() + "> length " + commandBuffer.length() + "\n" + "Received buffer: <" + buffer.toString() + "> length " + buffer.length() + "\n" + "Error message: \n" + message;
	}

	/**
	 * This always throws. Statements after a call to it are never reached, and recive catches the
	 * exception to resynchronise.
	 */
	protected void error(Level l, String message, CharBuffer buffer) {
		logger.log(l, message + "\n " + buffer.toString());
		throw new IllegalStateException(getErrorMessage(buffer, message));
	}

	/**
	 * Looks for symbol in buffer, starting from its current position.
	 *
	 * @param cb buffer to search in
	 * @param symbol look for a such symbol
	 * @return index of symbol or CHAR_NOT_FOUND_INDEX if not found
	 */
	protected int findSymbol(CharBuffer cb, char symbol) {
		// Compares against absolute indices from position up to limit and leaves the buffer's
		// position unchanged.
		int end = cb.limit();
		for (int i = cb.position(); i < end; i++) {
			if (symbol == cb.get(i)) {
				return i;
			}
		}
		return CHAR_NOT_FOUND_INDEX;
	}

	/**
	 * Method called when data is received
	 *
	 * @param buffer
	 */
	public synchronized void recive(ByteBuffer buffer) throws CharacterCodingException {
		buffer.flip();
		CharBuffer cb = decoder.decode(buffer);
		// A position of 0 means no partial packet is pending. Data before the first '\\' is
		// dropped, and a chunk with no '\\' is dropped completely.
		if (commandBuffer.position() == 0) {// we need to place start char index to zero if no command received
			int startPackIndex = findSymbol(cb, START_PACK_CHAR);
			if (CHAR_NOT_FOUND_INDEX == startPackIndex) {
				return;
			}
			cb.position(startPackIndex);
		}
		int endPackIndex = findSymbol(cb, STOP_PACK_CHAR);
		String errotMessage = "";
		while (CHAR_NOT_FOUND_INDEX != endPackIndex) {
			int oldLimit = cb.limit();
			// The limit is moved to just past the stop char, so put copies exactly one packet and
			// leaves cb positioned after it.
			cb.limit(endPackIndex + 1);
			commandBuffer.put(cb);
			commandBuffer.flip();// because internal cursor reached end
			// After a failure, skip the current char and look for the next '\\' inside the same
			// packet. After a success, jump to the end.
			while (commandBuffer.length() > 0) { // if comand is broken then tail is garbage, we will try to find start of valid packet
				try {
					parseCharBuffer(commandBuffer, cb);
					commandBuffer.position(commandBuffer.limit());
				} catch (IllegalStateException | IndexOutOfBoundsException ex) {
					errotMessage += ex.getMessage();
					// Consuming the current char stops findSymbol from returning the same start
					// index again.
					commandBuffer.get();
					int newStart = findSymbol(commandBuffer, START_PACK_CHAR);
					if (CHAR_NOT_FOUND_INDEX != newStart) {
						commandBuffer.position(newStart);
					} else {
						commandBuffer.position(commandBuffer.limit());
					}
				}
			}
			commandBuffer.clear();
			cb.limit(oldLimit);// we restore old limit
			int startPackIndex = findSymbol(cb, START_PACK_CHAR);
			if (CHAR_NOT_FOUND_INDEX == startPackIndex) {
				// Errors are collected and thrown only after every complete packet in the chunk
				// has been parsed, so one bad packet does not drop the packets after it.
				if (!"".equals(errotMessage)) {
					throw new IllegalStateException(errotMessage);
				}
				return;// this will happen when command found ends with end of buffer
			}
			cb.position(startPackIndex);
			endPackIndex = findSymbol(cb, STOP_PACK_CHAR);
		}
		// The unterminated tail is kept, starting at its '\\', and the next call appends to it.
		// Once more than COMMAND_BUFFER_LENGTH chars pile up without a stop char, put throws
		// BufferOverflowException.
		commandBuffer.put(cb);//if command is broken we save tail to start from it
		if (!"".equals(errotMessage)) {
			throw new IllegalStateException(errotMessage);
		}
	}

	protected void parseCharBuffer(CharBuffer cb, CharBuffer buffer) {
		// charAt is relative to the buffer position, which after resync points at a '\\'. Index 1
		// holds the mode char.
		if (cb.charAt(0) != START_PACK_CHAR) {
			error(Level.WARNING, "Packet starts with wrong symbol", buffer);
			return;
		}
		if (cb.charAt(1) == TEST_MODE_CHAR) {
			proccessTestCommand(cb);
			logger.log(Level.FINEST, getErrorMessage(buffer,"Test command received"));
			return;
		}
		if ((cb.charAt(1) != IND_MODE_CHAR) && (cb.charAt(1) != SYN_MODE_CHAR)) {
			error(Level.WARNING, "Wrong mode symbol " + cb.charAt(1), buffer);
			return;
		}
		if (cb.charAt(1) == IND_MODE_CHAR) {
			proccesIndCommand(cb);
			return;
		}
		if (cb.charAt(1) == SYN_MODE_CHAR) {
			proccesSynCommand(cb);
			return;
		}
	}

	/**
	 * Proccess independed mode command
	 *
	 * @param buffer string in which command is printed
	 */
	protected void proccesIndCommand(CharBuffer buffer) {
		// The layout is chars 2..7 as the time with a dot at index 4, then the trampoline at 8,
		// then 4-digit skill fields from 9 up to the stop char. For example, "\S12.345A0123\n"
		// gives 12345, 'A' and [123].
		int totalTime = parseIntWithDot(buffer, 2, 7, 2);
		if (totalTime == ERROR_PARSE_INT) {
			return;
		}
		char trampoline = buffer.charAt(8);
		if ((trampoline != FIRST_TRAMPOLINE_CHAR) && (trampoline != SECOND_TRAMPOLINE_CHAR)) {
			error(Level.WARNING, "Incorrect trampoline character " + trampoline, buffer);
			return;
		}
		int curCharIndex;
		ArrayList<Integer> perSkillTime = new ArrayList<Integer>();
		for (curCharIndex = 9; (buffer.charAt(curCharIndex) != STOP_PACK_CHAR) && (curCharIndex < buffer.length()); curCharIndex += 4) {
			int skillTime = parseInt(buffer, curCharIndex, curCharIndex + 3);
			if (skillTime == ERROR_PARSE_INT) {
				return;
			}
			perSkillTime.add(skillTime);
		}
		if (buffer.charAt(curCharIndex) != STOP_PACK_CHAR) {
			error(Level.WARNING, "Packet ends with wrong symbol", buffer);
			return;
		}
		// A packet may carry at most 10 skills.
		if (perSkillTime.size() > 10) {
			error(Level.WARNING, "More than 10 skills parsed, possibly garbage", buffer);
			return;
		}
		if (null != lisner) {
			lisner.recive(totalTime, trampoline, perSkillTime);
		}
	}

	/**
	 * Proccess mixed mode commands
	 *
	 * @param buffer string in which command is printed
	 */
	protected void proccesSynCommand(CharBuffer buffer) {
		// Chars 2..6 hold the time with a dot at index 3, for example "1.234" giving 1234. Chars
		// 8..9 hold the deduction with a dot at index 8, for example "1.5" giving 15. Skills start
		// at index 10.
		int totalAsyncTime = parseIntWithDot(buffer, 2, 6, 1);
		if (totalAsyncTime == ERROR_PARSE_INT) {
			return;
		}
		int totalAsyncDeduct = parseIntWithDot(buffer, 7, 9, 1);
		if (totalAsyncDeduct == ERROR_PARSE_INT) {
			return;
		}
		int curCharIndex;
		ArrayList<SkillAsyncInfo> perSkillInfo = new ArrayList<SkillAsyncInfo>();
		SkillAsyncInfo skill;
		for (curCharIndex = 10; (buffer.charAt(curCharIndex) != STOP_PACK_CHAR) && (curCharIndex < buffer.length()); curCharIndex += 4) {
			skill = readSkillInfo(buffer, curCharIndex);
			if (null == skill) {
				error(Level.WARNING, "Error when reading skill info at " + curCharIndex, buffer);
				return;
			}
			perSkillInfo.add(skill);
		}
		if (buffer.charAt(curCharIndex) != STOP_PACK_CHAR) {
			error(Level.WARNING, "Packet ends with wrong symbol", buffer);
			return;
		}
		if (perSkillInfo.size() > 10) {
			error(Level.WARNING, "More than 10 skills parsed, possibly garbage", buffer);
			return;
		}
		if (null != lisner) {
			lisner.recive(totalAsyncTime, totalAsyncDeduct, perSkillInfo);
		}
	}

	/**
	 * Each 4-char skill field has a 3-digit time at index..index+2 and one deduction char at
	 * index+3.
	 */
	SkillAsyncInfo readSkillInfo(CharBuffer cb, int index) {
		SkillAsyncInfo sai = new SkillAsyncInfo();
		sai.asyncTime = parseInt(cb, index, index + 2);
		if (sai.asyncTime == ERROR_PARSE_INT) {
			return null;
		}
		sai.asyncDeduction = parseDeductionFromChar(cb, index + 3);
		if (sai.asyncDeduction == ERROR_PARSE_INT) {
			return null;
		}
		return sai;
	}

	protected int parseDeductionFromChar(CharBuffer cb, int index) {
		try {
			ByteBuffer bb = encoder.encode(CharBuffer.wrap(cb.subSequence(index, index + 1)));
			// The char's CP1251 byte minus the offset must fall in 0..100. For example, a byte 25
			// above the offset gives 25.
			int res = encodeUnsignedByte(bb.get(0)) - syndeductionsoffset;
			if (res < 0 || res > 100) {
				error(Level.WARNING, "Deduction out of bound: " + res, cb);
			}
			return res;
		} catch (CharacterCodingException ex) {
			Logger.getLogger(CommandParser.class.getName()).log(Level.SEVERE, null, ex);
			error(Level.WARNING, "Failed to parse number from char. Original exception " + ex.getMessage(), cb);
		}
		// Reached only if error returned, but error always throws.
		throw new IllegalStateException("This place should never be reached");
	}

	/**
	 * Parses integer values
	 *
	 * @param cb string which consist of number
	 * @param from index of first digit
	 * @param to index of last digit
	 * @return integer value
	 */
	protected int parseInt(CharBuffer cb, int from, int to) {
		// Both from and to are inclusive.
		CharSequence seq = cb.subSequence(from, to + 1);
		try {
			return Integer.parseInt(seq.toString());
		} catch (NumberFormatException ex) {
			logger.log(Level.WARNING, "Failed to parse number", ex);
			error(Level.WARNING, "Failed to parse number from " + seq.toString(), cb);
			return ERROR_PARSE_INT;
		}
	}

	/**
	 * Parses integer values which are separated by dot: the integer part is multiplied
	 * by ten to the power of the fractional part length, and the fractional part is added
	 *
	 * @param cb string which consist of number
	 * @param from index of first digit
	 * @param to index of last digit
	 * @param dotIndex index of dot symbol
	 * @return integer value
	 */
	protected int parseIntWithDot(CharBuffer cb, int from, int to, int dotIndex) {
		CharSequence seq = cb.subSequence(from, to + 1);
		if (seq.charAt(dotIndex) != '.') {
			error(Level.WARNING, "No dot ('.') at " + dotIndex + " in " + seq.toString() + " (starts from " + from + ")", cb);
			return ERROR_PARSE_INT;
		}
		CharSequence intPartSeq = seq.subSequence(0, dotIndex);
		CharSequence fracPartSeq = seq.subSequence(dotIndex + 1, seq.length());
		try {
			// The integer part is scaled by 10 to the power of the fraction length. For example,
			// "12.345" gives 12*1000 + 345 = 12345.
			int intPart = Integer.parseInt(intPartSeq.toString()) * (int) Math.pow(10, fracPartSeq.length());
			int fracPart = Integer.parseInt(fracPartSeq.toString());
			return intPart + fracPart;
		} catch (NumberFormatException ex) {
			logger.log(Level.WARNING, "Failed to parse number", ex);
			error(Level.WARNING, "Failed to parse number from i " + intPartSeq.toString() + " f" + fracPartSeq.toString(), cb);
			return ERROR_PARSE_INT;
		}
	}

	public void setLisner(CommandListner lisner) {
		this.lisner = lisner;
	}

	/**
	 * Holds one skill of an 'D' packet: a 3-digit time and a deduction in 0..100.
	 */
	public static class SkillAsyncInfo implements Serializable {

		public int asyncTime;
		public int asyncDeduction;

		public SkillAsyncInfo(int asyncTime, int asyncDeduction) {
			this.asyncTime = asyncTime;
			this.asyncDeduction = asyncDeduction;
		}

		public SkillAsyncInfo() {
		}
	}
}
