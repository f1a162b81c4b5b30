// Stand-in for the kd.bos platform: logs, handed on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message) {
                logger.info(message);
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(Throwable error) {
                logger.log(Level.SEVERE, error.getMessage(), error);
            }
        };
    }
}
