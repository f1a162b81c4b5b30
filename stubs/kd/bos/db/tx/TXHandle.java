// Stand-in for the kd.bos platform: a transaction handle. The outermost handle takes a snapshot of
// the RecordStore and, when it closes after markRollback, returns the store to it; an inner handle
// joins the outer one.
package kd.bos.db.tx;

import kd.bos.dataentity.entity.RecordStore;

public class TXHandle implements AutoCloseable {
    private static TXHandle outermost;
    private static boolean rollback;
    private final Object snapshot;

    TXHandle() {
        synchronized (TXHandle.class) {
            if (outermost == null) {
                outermost = this;
                rollback = false;
                snapshot = RecordStore.snapshot();
            } else {
                snapshot = null;
            }
        }
    }

    public void markRollback() {
        synchronized (TXHandle.class) {
            rollback = true;
        }
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            if (outermost == this) {
                outermost = null;
                if (rollback) {
                    RecordStore.restore(snapshot);
                }
            }
        }
    }
}
