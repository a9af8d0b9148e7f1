//
// Stand-in for the browser's Java plug-in: gives the applet its code base
// and parameters, puts it in a window and starts it.
//
//   java -cp target/classes example/UpgradeHost.java http://127.0.0.1:8080/ name=value ...
//
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UpgradeHost implements AppletStub {

  private URL switchURL;
  private Map<String, String> params = new HashMap<String, String>();

  //
  // switchURL is the switch's web server, params are name=value pairs
  //
  public UpgradeHost(URL switchURL, String... params) {
    // Only the first '=' splits a pair, so a value may itself hold '='. A pair with no '=' throws
    // StringIndexOutOfBoundsException. A repeated name keeps its last value.
    this.switchURL = switchURL;
    for (String param : params) {
      int eq = param.indexOf('=');
      this.params.put(param.substring(0, eq), param.substring(eq + 1));
    }
    System.setProperty("browser", UpgradeHost.class.getName());
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return switchURL; }
  public URL getCodeBase() { return switchURL; }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return null; }
  public void appletResize(int width, int height) { }

  public static void main(String[] args) throws Exception {
    // args[0] is the switch URL and the rest are parameters. With no arguments the length is -1
    // and this throws NegativeArraySizeException.
    String[] params = new String[args.length - 1];
    System.arraycopy(args, 1, params, 0, params.length);

    Upgrade applet = new Upgrade();
    // The stub is set before init(), because Applet.getParameter and getCodeBase delegate to it.
    applet.setStub(new UpgradeHost(new URL(args[0]), params));

    Frame frame = new Frame("Upgrade");
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // This ends the whole JVM, including any thread the applet is still running.
        System.exit(0);
      }
    });
    frame.add(applet);
    frame.setSize(700, 80);
    frame.setVisible(true);
    applet.init();
    applet.start();
  }
}
