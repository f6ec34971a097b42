/*
 * Two codes marking an operation's outcome as success or failure.
 */
package cyrimex.core.constant;

public class ResultCode {

    public static final int SUCCESS = 1;

    public static final int FAILURE = 2;
}
