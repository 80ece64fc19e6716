/*
 * Stand-in for the browser Java Plug-in's netscape.javascript.JSObject. The browser window is the
 * global scope of a page script run by Rhino; the host (stubs.AppletHost) and tests load the page.
 * Page objects come back as JSObject, strings as String, undefined as null.
 */
package netscape.javascript;

import java.applet.Applet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class JSObject {

	private static Scriptable window;

	private final Scriptable object;

	private JSObject(Scriptable object) {
		this.object = object;
	}

	/** Opens the page: runs its script in a new window, the one that getWindow gives. */
	public static void load(String pageScript) {
		window = in(cx -> {
			Scriptable scope = cx.initStandardObjects();
			cx.evaluateString(scope, pageScript, "page", 1, null);
			return scope;
		});
	}

	public static JSObject getWindow(Applet applet) {
		if (window == null) {
			throw new JSException("No page is loaded");
		}
		return new JSObject(window);
	}

	public Object eval(String script) {
		return in(cx -> wrap(cx.evaluateString(object, script, "eval", 1, null)));
	}

	public Object getMember(String name) {
		return in(cx -> wrap(ScriptableObject.getProperty(object, name)));
	}

	public void setMember(String name, Object value) {
		in(cx -> {
			ScriptableObject.putProperty(object, name, Context.javaToJS(value, object));
			return null;
		});
	}

	public Object call(String name, Object[] args) {
		return in(cx -> wrap(ScriptableObject.callMethod(cx, object, name, args == null ? new Object[0] : args)));
	}

	private static <T> T in(ContextAction<T> action) {
		try {
			return ContextFactory.getGlobal().call(action);
		} catch (RhinoException e) {
			throw new JSException(e.getMessage());
		}
	}

	private static Object wrap(Object value) {
		if (value instanceof Wrapper) {
			value = ((Wrapper) value).unwrap();
		}
		if (value == Undefined.instance || value == Scriptable.NOT_FOUND) {
			return null;
		}
		if (value instanceof Scriptable) {
			return new JSObject((Scriptable) value);
		}
		return value instanceof CharSequence ? value.toString() : value;
	}
}
