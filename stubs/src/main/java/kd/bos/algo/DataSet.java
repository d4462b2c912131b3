/* Stand-in for the host platform: a forward-only set of rows from a query. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    boolean isEmpty();

    DataSet orderBy(String[] fields);

    DataSet top(int n);

    DataSet union(DataSet other);

    int count(String field, boolean distinct);

    /** Starts an inner join with another set; see JoinDataSet. */
    default JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other);
    }

    @Override
    void close();
}
