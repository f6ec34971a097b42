/*
 * Declares an empty class with no fields and no methods.
 */
package cyrimex.core.service;

public class LocationService {
}
