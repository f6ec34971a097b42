/*
 * Checked exception signaling failed authorization; it carries no extra data.
 */
package cyrimex.core.exception;

/**
 * 验证失败时，代码会抛出此异常
 */
public class UnauthorizedException extends Exception {

    private static final long serialVersionUID = 1L;

}
