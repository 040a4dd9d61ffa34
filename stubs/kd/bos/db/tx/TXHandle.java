// Stand-in for the host platform: a transaction handle on the stand-in database's one connection; it commits on close,
// or rolls back when marked to.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    TXHandle() {
        try {
            DB.connection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            Connection connection = DB.connection();
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }
}
