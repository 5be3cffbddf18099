/*
 * Opens a numbered serial port through the RXTX library at 9600 baud, 8 data bits, 1 stop bit and
 * no parity, writes raw bytes to it, and forwards incoming bytes to a single PortListner. The
 * constructor maps the port number to an OS-specific device name, looks up the matching serial
 * identifier in findPort, then opens it and registers this object for data-available events in
 * openPort. On each event, serialEvent drains the input stream into a shared fixed-size read
 * buffer, and proccessBuffer hands a copy of it to the listener and empties it.
 */
package lordetra.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class SerialPortHandler implements SerialPortEventListener {

    /**
     * Callback for received bytes; it is invoked from serialEvent on the port's event thread.
     */
    public interface PortListner {

        public void recive(ByteBuffer readData);
    }
    protected final int READ_BUFFER_SIZE = 1024;
    protected final int READ_BUFFER_FLUSH_BORDER = 256;
    protected PortListner listner = null;
    protected Enumeration portList;
    protected CommPortIdentifier portId = null;
    protected SerialPort serialPort = null;
    protected OutputStream oStream;
    protected InputStream iStream;
    /**
     * Accumulates incoming bytes between hand-offs; tmpReadBuffer only serves as the scratch array
     * for each read.
     */
    protected ByteBuffer readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
    protected ByteBuffer tmpReadBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
    protected final Logger logger = Logger.getLogger(SerialPortHandler.class.getName());

    public SerialPortHandler(Integer portNum, PortListner listner) throws PortInUseException, TooManyListenersException, UnsupportedCommOperationException, IOException {
        // The listener is stored before the port is opened, because data events can arrive as soon
        // as openPort registers this object.
        this.listner = listner;
        boolean portFound = findPort(portNum);
        if (!portFound) {
            // Also reached on an unsupported OS, where getSerialPortName returns null and no port
            // name can equal it.
            throw new IllegalArgumentException("Can't find specified serial port");
        }
        openPort();
    }

    protected boolean findPort(Integer portNum) {
        boolean portFound = false;
        String port = getSerialPortName(portNum);
        portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            // portId keeps the last identifier examined, so openPort depends on findPort having
            // returned true first.
            portId = (CommPortIdentifier) portList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                if (portId.getName().equals(port)) {
                    logger.log(Level.FINE, "Found port: " + port);
                    portFound = true;
                    break;
                }
            }
        }
        return portFound;
    }

    protected void openPort() throws PortInUseException, TooManyListenersException, UnsupportedCommOperationException, IOException {
        // The timeout is the number of milliseconds to wait if another application holds the port.
        serialPort = (SerialPort) portId.open(PORT_USER_DESCRIPTION, OPEN_PORT_TIMEOUT);
        try {
            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);
            serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            oStream = serialPort.getOutputStream();
            iStream = serialPort.getInputStream();
        } catch (TooManyListenersException | UnsupportedCommOperationException | IOException ex) {
            // the port is released, so that it can be opened again
            serialPort.close();
            throw ex;
        }
    }

    public void closePort() throws IOException {
        serialPort.close();
    }

    public void write(ByteBuffer buffer) throws IOException {
        // Sends the bytes from the buffer's position up to its limit.
        oStream.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
    }

    public OutputStream getOutSteam() {
        return oStream;
    }

    static {
        // Runs when the class is first initialised; if the native library cannot be found, that
        // initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("rxtxSerial");
        Logger.getLogger("").log(Level.FINE, "RXTX library loaded");
    }

    @Override
    public synchronized void serialEvent(SerialPortEvent event) {
        // Only DATA_AVAILABLE is handled; every other event type is ignored.
        switch (event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    int readBytes = 0;
                    // Each pass reads at most the free space of readBuffer into the scratch buffer
                    // and appends it to readBuffer.
                    while (iStream.available() > 0) {                      
                        // The read length is capped at readBuffer's free space, so the following
                        // put can never overflow.
                        readBytes = iStream.read(
                                tmpReadBuffer.array(), 0, readBuffer.remaining());
                        readBuffer.put(tmpReadBuffer.array(), 0, readBytes);
                        tmpReadBuffer.clear();
                        // hand the data over before the read buffer runs full
                        if (readBuffer.remaining() < READ_BUFFER_FLUSH_BORDER) {
                            proccessBuffer();
                        }
                    }
                    // Hands over whatever is left, so each event delivers all bytes it read, even
                    // fewer than the border.
                    proccessBuffer();
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "IO error in serial port data recide", e);
                }

                break;
        }
    }

    protected void proccessBuffer() {
        if (null != listner) {
            // The listener gets a fresh copy, so later reads do not alter data it still holds. The
            // copy is passed on unflipped: its position sits just past the copied bytes and its
            // limit is at capacity.
            ByteBuffer tmp = ByteBuffer.allocate(readBuffer.capacity());
            readBuffer.flip();
            tmp.put(readBuffer);
            listner.recive(tmp);
        }
        // After flip and put, readBuffer's position equals the number of bytes just delivered, so
        // that count is what gets logged.
        logger.log(Level.FINER, portId.getName() + ": " + readBuffer.position() + " bytes recieved");
        readBuffer.clear();
    }

    protected static String getSerialPortName(Integer num) {
        String osname = System.getProperty("os.name", "").toLowerCase();
        String portName;

        if (osname.startsWith("windows")) {
            // For example, 3 becomes COM3.
            portName = "COM" + num.toString();
        } else if (osname.startsWith("linux")) {
            // Numbering is shifted down by one, so 1 becomes /dev/ttyS0.
            portName = "/dev/ttyS" + Integer.valueOf(num - 1).toString();
        } else if (osname.startsWith("mac")) {
            portName = "/dev/tty.-" + num.toString();
        } else {
            JOptionPane.showMessageDialog(
                    null,
                    "К сожалению Ваша операционная система не поддерживается на данный момент.",
                    "Ошибка установки",
                    JOptionPane.INFORMATION_MESSAGE);
            Logger.getLogger("").log(Level.WARNING, "Sorry, your operating system is not supported");
            return null;
        }

        return portName;
    }

    protected final String PORT_USER_DESCRIPTION = "AcrosoportLordeTraRW";
    protected final int OPEN_PORT_TIMEOUT = 500;
}
