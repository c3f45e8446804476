// Stands in for the platform: a reference read from the database, loaded when first read.
package kd.bos.standin;

public final class LazyRef {
    private final long id;

    public LazyRef(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
