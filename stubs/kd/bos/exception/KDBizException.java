// Stand-in for the kd.bos platform: a business error, unchecked.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
