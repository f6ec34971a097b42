/*
 * Empty checked exception for a rejected user name; UserService.update reports it.
 */
package cyrimex.support.user.exception;

public class IllegalNameException extends Exception {
	private static final long serialVersionUID = 1L;
}
