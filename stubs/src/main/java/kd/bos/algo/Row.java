// Stands in for the platform: one row of a DataSet.
package kd.bos.algo;

import java.util.Date;

public interface Row {
    Integer getInteger(String field);

    Long getLong(String field);

    String getString(String field);

    Date getDate(String field);
}
