// Stand-in of the PLM server's query result iterator.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator {

    private final Iterator<BusinessObjectWithSelect> rows;

    QueryIterator(List<BusinessObjectWithSelect> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public BusinessObjectWithSelect next() {
        return rows.next();
    }

    public void close() {
        // the rows are held in memory
    }
}
