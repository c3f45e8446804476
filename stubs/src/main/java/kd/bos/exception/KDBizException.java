// Stands in for the platform: a business error; inside an operation it fails and rolls back the run.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
