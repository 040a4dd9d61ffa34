// Stand-in for the host platform: a transaction handle; the stand-in database commits each statement.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
