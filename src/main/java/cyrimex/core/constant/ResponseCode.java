/*
 * Numeric result codes for server responses: success, no content, missing or wrong parameters, not
 * found, conflict, exception and failure.
 */
package cyrimex.core.constant;

public class ResponseCode {

    public static final int SUCCESS = 2_000_000;

    public static final int NO_CONTENT = 2_040_000;


    public static final int PARAM_ABSENCE = 4_000_000;

    public static final int PARAM_ERROR = 4_000_001;


    public static final int NOT_FOUND = 4_040_000;

    public static final int CONFLICT = 4_090_000;


    public static final int EXCEPTION = 4_171_000;

    public static final int FAILURE = 4_170_000;

}
