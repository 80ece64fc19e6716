/*
 * Stand-in for the browser with the Java Plug-in: opens a window holding the applet named on the
 * command line, with the page script named there as its browser window (JSObject.getWindow), calls
 * init() and start(), and stop() and destroy() when the window closes.
 */
package stubs;

import java.applet.Applet;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;

import netscape.javascript.JSObject;

public class AppletHost {

	/**
	 * Arguments: the applet's class and the page script.
	 */
	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		JSObject.load(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
		JFrame frame = new JFrame(args[0]);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
			}
		});
		frame.add(applet);
		frame.setSize(400, 300);
		frame.setVisible(true);
		applet.init();
		applet.start();
	}
}
