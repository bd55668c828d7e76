package xsul;

import java.util.logging.Logger;

/** Stand-in for the XSUL library's logger: a java.util.logging logger named after the calling class. */
public class MLogger {
    private final Logger logger;

    private MLogger(String name) {
        logger = Logger.getLogger(name);
    }

    public static MLogger getLogger() {
        return new MLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName());
    }

    public void config(String message) {
        logger.config(message);
    }

    public void finest(String message) {
        logger.finest(message);
    }
}
