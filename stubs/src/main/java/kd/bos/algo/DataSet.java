// Stands in for the platform: a row set read one row at a time.
package kd.bos.algo;

public interface DataSet extends AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();
}
