package kd.eafc.common.exception;

/**
 * 案卷处理异常 (unchecked); its message is shown to the user
 */
public class EafcVolumeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EafcVolumeException(String message) {
        super(message);
    }
}
