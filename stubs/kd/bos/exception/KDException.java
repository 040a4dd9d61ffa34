// Stand-in for the host platform: the exception that fails an operation with its message.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
