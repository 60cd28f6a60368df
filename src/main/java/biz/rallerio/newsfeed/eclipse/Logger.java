/*
 * Static helpers that wrap a severity, message and optional exception in an Eclipse Status and
 * write it to the FeedPlugin log, printing to standard error when no plugin instance or log is
 * available.
 */
package biz.rallerio.newsfeed.eclipse;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Logs messages to a Eclipse log
 */
public class Logger {

    private Logger() {
        // use static only
    }

    public static void log(IStatus status_) {
        FeedPlugin plugin = FeedPlugin.getDefault();
        // Without a plugin or log, only the message reaches standard error and the exception is
        // dropped.
        if (plugin == null || plugin.getLog() == null) {
            System.err.println("Could not log: " + status_.getMessage());
        } else {
            plugin.getLog().log(status_);
        }
    }

    public static void log(int severity_, String message_, Throwable exception_) {
        // The severity is passed as the status code too; the string is the plugin id the Status
        // carries.
        log(new Status(severity_, "biz.rallerio.rss.eclipse.RssPlugin", severity_, message_, exception_));
    }

    public static void error(String message_) {
        log(IStatus.ERROR, message_, null);
    }

    public static void error(Throwable e_) {
        log(IStatus.ERROR, getMessage(e_), e_);
    }

    public static void error(String message_, Throwable e_) {
        log(IStatus.ERROR, message_, e_);
    }

    public static void warn(String message_) {
        log(IStatus.WARNING, message_, null);
    }

    public static void info(String message_) {
        log(IStatus.INFO, message_, null);
    }

    public static void info(String message_, Throwable e_) {
        log(IStatus.INFO, message_, e_);
    }

    public static String getMessage(Throwable e_) {
        // Exceptions without a message are logged under their class name, so a bare
        // NullPointerException gives java.lang.NullPointerException.
        final String msg = e_.getMessage();
        return (msg != null) ? msg : e_.getClass().getName();
    }

}
