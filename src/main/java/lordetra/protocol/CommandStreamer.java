/*
 * Encodes the repeat-request character once, in the encoding the parser also uses, and writes
 * those bytes to the output stream on each repeat request.
 */
package lordetra.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Encode and send commands to monitor.
 */
public class CommandStreamer {

	protected final OutputStream ostream;
	protected final static char REPEAT_COMMAND_CHAR = 'S';
	private final CharsetEncoder encoder;
	private final ByteBuffer repeat;

	public CommandStreamer(OutputStream stream) throws CharacterCodingException {
		ostream = stream;
		encoder = Charset.forName(CommandParser.COMAND_ENCODING).newEncoder();
		char[] code = {REPEAT_COMMAND_CHAR};
		// A CharacterCodingException raised here leaves the constructor, so no streamer is
		// created.
		repeat = encoder.encode(CharBuffer.wrap(code));
	}

	/**
	 * Request repeat of saved samples
	 *
	 * @throws IOException
	 */
	public void sendAskRepeat() throws IOException {
		// Writing from the backing array leaves the buffer's position untouched, so every call
		// sends the same bytes.
		ostream.write(repeat.array(), repeat.arrayOffset(), repeat.limit());
	}

}
