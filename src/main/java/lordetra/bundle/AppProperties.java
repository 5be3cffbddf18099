/*
 * Static, lazily loaded settings store backed by java.util.Properties and the file
 * lordetra.properties in the working directory. The first getProperty or setProperty call loads
 * the file. A missing or unreadable file is only logged, which leaves the settings empty so every
 * lookup returns its default. Each setProperty rewrites the whole file at once. Both the lazy load
 * and the write hold the class lock, so two threads cannot create two Properties objects.
 */
package lordetra.bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application settings, kept in a properties file in the working directory so that they last
 * from one start to the next. Every change is written at once.
 */
public class AppProperties {

    public static final String PROPERTIES_FILE_NAME = "lordetra.properties";

    /**
     * Null until the first getProperties call; after that the object is never replaced, only
     * changed.
     */
    protected static Properties properties;

    protected static synchronized Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
            InputStream in = null;
            try {
                in = new FileInputStream(PROPERTIES_FILE_NAME);
                properties.load(in);
            } catch (IOException ex) {
                Logger.getLogger(AppProperties.class.getName()).log(Level.INFO,
                        "No settings read from " + PROPERTIES_FILE_NAME);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(AppProperties.class.getName()).log(Level.WARNING, "IO error", ex);
                }
            }
        }
        return properties;
    }

    /**
     * This method is not synchronized itself. It reaches the map through the synchronized
     * getProperties, and Properties extends Hashtable, so each lookup is synchronized on the map.
     */
    public static String getProperty(String key, String defaultValue) {
        return getProperties().getProperty(key, defaultValue);
    }

    public static synchronized void setProperty(String key, String value) {
        // getProperties runs first so that the existing file is loaded before the rewrite;
        // otherwise the new file would hold only this key.
        getProperties().setProperty(key, value);
        OutputStream out = null;
        try {
            out = new FileOutputStream(PROPERTIES_FILE_NAME);
            // store writes every key, not only the changed one, after a comment header and a
            // timestamp line.
            properties.store(out, "lordetra settings");
        } catch (IOException ex) {
            // When the write fails, the new value still holds in memory for the rest of the run
            // but is lost at the next start.
            Logger.getLogger(AppProperties.class.getName()).log(Level.WARNING,
                    "Settings not saved to " + PROPERTIES_FILE_NAME, ex);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(AppProperties.class.getName()).log(Level.WARNING, "IO error", ex);
            }
        }
    }
}
