/* Stand-in for the host platform: a transaction scope; a scope marked for rollback undoes its writes when closed. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Savepoint savepoint;
    private boolean rollback;

    TXHandle() {
        try {
            Connection c = Store.connection();
            c.setAutoCommit(false);
            savepoint = c.setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            Connection c = Store.connection();
            if (rollback) {
                c.rollback(savepoint);
            } else {
                c.releaseSavepoint(savepoint);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
