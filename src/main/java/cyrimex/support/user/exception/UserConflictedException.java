/*
 * Empty checked exception; UserService.update reports it when the server answers CONFLICT.
 */
package cyrimex.support.user.exception;

public class UserConflictedException extends Exception {
	private static final long serialVersionUID = 1L;
}
