/*
 * Holds the result of one HTTP call (an id, a status code and the raw response bytes) through
 * paired getter and setter methods, with SUCCESS and NO_CONTENT as codes to compare against.
 */
package cyrimex.util;

/**
 * http status
 *
 */
public class Status {
	public static final int SUCCESS = 200;
	public static final int NO_CONTENT = 204;
	
	private String id;
	private int code;
	private byte[] response;
	
	public void id(String id) {
		this.id = id;
	}
	public String id() {
		return this.id;
	}
	public void code(int code) {
		this.code = code;
	}
	public int code() {
		return this.code;
	}
	public void response(byte[] response) {
		this.response = response;
	}
	public byte[] response() {
		return this.response;
	}
	public String responseStr() {
		// Decodes with the platform charset and throws NullPointerException if no response was
		// set, while toString prints null instead.
		return new String(response);
	}
	@Override
	public String toString() {
		return "Status [id=" + id + ", code=" + code + ", response="
				+ (response == null ? null : new String(response)) + "]";
	}
	
}
