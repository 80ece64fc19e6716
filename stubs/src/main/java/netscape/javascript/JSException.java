/*
 * Stand-in for the browser Java Plug-in's netscape.javascript.JSException: an error of the page's
 * JavaScript, as JSObject reports it.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JSException(String message) {
		super(message);
	}
}
