// Does a browser's part for the applet, since no Java plug-in runs applets on JDK 17: reads the
// page's applet tag and params, hosts the applet in a Frame and serves it images, sounds, status
// and links.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One object acts as both stub and context, since getAppletContext returns this, so all of the
 * applet's calls for parameters, bases, images, sounds and status land on the fields that open
 * fills in.
 */
public class KiamaJigsawPugetsounderViewer implements AppletStub, AppletContext {

  /**
   * Case-insensitive and spanning lines: group 1 holds the opening tag's attribute text and group
   * 2 the body up to the first closing tag. Only the first match is used.
   */
  private static final Pattern APPLET = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>");
  private static final Pattern PARAM = Pattern.compile("(?is)<param\\b([^>]*)>");
  /**
   * Matches name=value with the value double-quoted (group 2), single-quoted (group 3) or bare up
   * to a space or '>' (group 4). For example, name=MENUIMAGE value=menu.png yields MENUIMAGE and
   * menu.png.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

  public Applet applet;
  public Frame frame;
  private URL page;
  /**
   * Keyed by lower-cased name, so getParameter ignores case; a repeated name keeps its last value.
   */
  private Map<String, String> params = new HashMap<String, String>();
  /**
   * True only from just before start() until close begins.
   */
  private boolean active = false;

  public static void main(String[] args) throws Exception {
    new KiamaJigsawPugetsounderViewer().open(args[0]);
  }

  public void open(String location) throws Exception {
    File file = new File(location);
    // An existing file path wins; anything else must parse as a URL.
    page = file.exists() ? file.toURI().toURL() : new URL(location);
    InputStream in = page.openStream();
    // The \A delimiter makes the whole stream one token, so an empty page makes next() throw.
    String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    in.close();
    Matcher tag = APPLET.matcher(html);
    tag.find();
    Map<String, String> attributes = attributes(tag.group(1));
    Matcher param = PARAM.matcher(tag.group(2));
    while (param.find()) {
      Map<String, String> p = attributes(param.group(1));
      // Params without a name are skipped, and a missing value is stored as null.
      if (p.get("name") != null) params.put(p.get("name").toLowerCase(), p.get("value"));
    }
    // The code attribute less a trailing .class (KiamaJigsawPugetsounder.class gives
    // KiamaJigsawPugetsounder) is loaded from the viewer's own class path, not from the code base.
    applet = (Applet) Class.forName(attributes.get("code").replaceFirst("\\.class$", "")).getDeclaredConstructor().newInstance();
    // The stub goes in before init so that parameters and bases can already be read there.
    applet.setStub(this);
    Dimension size = new Dimension(Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height")));
    applet.setSize(size);
    applet.setPreferredSize(size);
    frame = new Frame(page.toString());
    frame.add(applet);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { close(); }
    });
    // As in a browser, the frame is shown before init. Validate then lays out what init added, and
    // active turns true just before start.
    frame.pack();
    frame.setVisible(true);
    applet.init();
    frame.validate();
    active = true;
    applet.start();
  }

  private static Map<String, String> attributes(String text) {
    Map<String, String> found = new HashMap<String, String>();
    Matcher m = ATTRIBUTE.matcher(text);
    while (m.find()) found.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
    return found;
  }

  /** Stops and destroys the applet and disposes of its windows, which ends the program. */
  public void close() {
    active = false;
    applet.stop();
    applet.destroy();
    for (Frame f : Frame.getFrames()) f.dispose();
  }

  public boolean isActive() { return active; }
  public URL getDocumentBase() { return page; }
  public URL getCodeBase() {
    // Gives the page's folder: file:/tmp/a/page.html gives file:/tmp/a/. If that fails, the page
    // itself is returned.
    try { return new URL(page, "."); } catch (Exception e) { return page; }
  }
  public String getParameter(String name) { return params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { applet.setSize(width, height); }

  public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  /**
   * Lookups by name find nothing, and getApplets lists only this applet.
   */
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
  public void showDocument(URL url) { showDocument(url, "_self"); }
  /**
   * Prints the URL and target to standard output instead of opening them; the one-argument form
   * passes _self.
   */
  public void showDocument(URL url, String target) { System.out.println(url + " " + target); }
  /**
   * Status text replaces the frame title, which tests read back.
   */
  public void showStatus(String status) { frame.setTitle(status); }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
