// Stand-in for the host platform: a log that writes to standard error.
package kd.bos.logging;

public class Log {

    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        System.err.println("INFO " + name + ": " + message);
    }

    public void error(String message, Throwable e) {
        // Prints only the exception's toString, with no stack trace as a logger would write.
        System.err.println("ERROR " + name + ": " + message + " " + e);
    }

    public void error(Throwable e) {
        error("", e);
    }
}
