import static java.awt.event.MouseEvent.*;
import static org.junit.Assert.assertTrue;

import java.applet.AudioClip;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;

/** A page and its files in a new folder, opened through the viewer, with the user's mouse on it. */
class JigsawPage {
  static final int[] COLOURS = { 0xc86432, 0x3264c8, 0x64c832, 0xc8c832 };
  final File folder;
  final Vector<String> played = new Vector<String>();
  final KiamaJigsawPugetsounderViewer viewer = new KiamaJigsawPugetsounderViewer() {
    public AudioClip getAudioClip(final URL url) {
      return new AudioClip() {
        // Records the sound's path relative to the page folder, so tests can compare plain file
        // names such as d.au. loop and stop do nothing.
        public void play() { played.add(folder.toURI().relativize(URI.create(url.toString())).toString()); }
        public void loop() { }
        public void stop() { }
      };
    }
  };
  KiamaJigsawPugetsounder applet;
  String server = null;
  KiamaJigsawPugetsounderMenu menu;

  JigsawPage() throws Exception {
    folder = Files.createTempDirectory("jigsaw").toFile();
    // start always names menu.png as MENUIMAGE, so every page needs it. map.png is a 4 by 3 grid
    // of 100 by 100 cells.
    grid("menu.png", 100, 330, 1, 1).grid("picture.png", 400, 300, 1, 1).grid("map.png", 400, 300, 4, 3);
  }

  /** Writes an image of cols by rows rectangles in two alternating colours. */
  JigsawPage grid(String name, int width, int height, int cols, int rows) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < width; x++)
      for (int y = 0; y < height; y++) image.setRGB(x, y, COLOURS[(x * cols / width + y * rows / height) % 2]);
    return write(name, image);
  }

  /** Writes a map from rows of letters, each a 10 by 10 block: '#' near-black, 'a' to 'd' colours. */
  JigsawPage art(String name, String... rows) throws Exception {
    // The width comes from the first row, so all rows must be as long. Any letter but '#' indexes
    // COLOURS directly, so only 'a' to 'd' work.
    BufferedImage image = new BufferedImage(rows[0].length() * 10, rows.length * 10, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++) {
        char c = rows[y / 10].charAt(x / 10);
        image.setRGB(x, y, c == '#' ? 0x080808 : COLOURS[c - 'a']);
      }
    return write(name, image);
  }

  JigsawPage write(String name, BufferedImage image) throws Exception {
    File file = new File(folder, name);
    // Lets a name include subfolders.
    file.getParentFile().mkdirs();
    ImageIO.write(image, "png", file);
    return this;
  }

  /** Writes page.html with the applet tag and the params given as name=value, and opens it. */
  JigsawPage start(String... params) throws Exception {
    File page = new File(folder, "page.html");
    FileWriter html = new FileWriter(page);
    html.write("<applet code=\"KiamaJigsawPugetsounder.class\" width=\"900\" height=\"400\">\n<param name=MENUIMAGE value=menu.png>\n");
    // Only the first '=' splits name from value. "picture1=picture.png; title = Mine" gives the
    // name picture1, and the value keeps everything after it.
    for (String p : params) html.write("<param name=\"" + p.replaceFirst("=", "\" value=\"") + "\">\n");
    html.write("</applet>\n");
    html.close();
    // server must end with '/', because page.html is appended to it directly.
    viewer.open(server != null ? server + "page.html" : page.getPath());
    applet = (KiamaJigsawPugetsounder) viewer.applet;
    menu = (KiamaJigsawPugetsounderMenu) field(applet, "sidePanel");
    return this;
  }

  /** Opens the page and waits until the puzzle is cut and the menu painted. */
  JigsawPage open(String... params) throws Exception {
    start(params).loaded();
    return this;
  }

  void loaded() throws Exception {
    waitFor(() -> applet.loadFinished() && field(menu, "timerArea") != null);
  }

  /** Closes the window once the applet's thread is back in its loop: a Thread.stop while it draws leaves AWT locked. */
  void close() throws Exception {
    // The innermost frame from the applet's own classes decides. If it is run, the thread is
    // between draws. With no such frame, only a dead thread counts as ready.
    Thread thread = (Thread) field(applet, "thread");
    waitFor(() -> {
      for (StackTraceElement call : thread.getStackTrace())
        if (call.getClassName().startsWith("KiamaJigsaw")) return call.getMethodName().equals("run");
      return !thread.isAlive();
    });
    EventQueue.invokeAndWait(() -> viewer.frame.dispatchEvent(new WindowEvent(viewer.frame, WindowEvent.WINDOW_CLOSING)));
  }

  /** Loads a picture and puzzle as the chooser does; null keeps the current one. */
  void load(String picture, String puzzle) throws Exception {
    EventQueue.invokeAndWait(() -> applet.openPuzzle(picture, puzzle));
  }

  /** The piece whose left edge is at x in the picture. */
  KiamaJigsawPugetsounderPiece at(int x) throws Exception {
    for (KiamaJigsawPugetsounderPiece piece : pieces()) if ((Integer) field(piece, "minX") == x) return piece;
    return null;
  }

  /** Moves along the title line until the status shows the link, and returns that spot. */
  Point link(String url) throws Exception {
    // Three pixels above labelHeight, inside the title line.
    int y = (Integer) field(applet, "labelHeight") - 3;
    for (int x = applet.board.x; x < applet.getWidth(); x++) {
      mouse(applet, MOUSE_MOVED, x, y, 0, 0);
      // The viewer shows the hovered link as the frame title. The first x that shows it is
      // returned.
      if (viewer.frame.getTitle().equals(url)) return new Point(x, y);
    }
    throw new AssertionError("no link to " + url);
  }

  int pixel(int x, int y) throws Exception {
    BufferedImage shot = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = shot.getGraphics();
    g.setClip(0, 0, shot.getWidth(), shot.getHeight());
    // Paints off-screen on the event thread. The mask below drops the alpha byte.
    EventQueue.invokeAndWait(() -> applet.paint(g));
    return shot.getRGB(x, y) & 0xffffff;
  }

  @SuppressWarnings("unchecked")
  Vector<KiamaJigsawPugetsounderPiece> pieces() throws Exception {
    return (Vector<KiamaJigsawPugetsounderPiece>) field(applet, "pieces");
  }

  static Rectangle bounds(KiamaJigsawPugetsounderPiece piece) throws Exception {
    // A copy, so callers can change it without moving the piece.
    return new Rectangle((Rectangle) field(piece, "bounds"));
  }

  void mouse(final Component target, int id, int x, int y, int modifiers, int clicks) throws Exception {
    final java.awt.event.MouseEvent e = new java.awt.event.MouseEvent(target, id, System.currentTimeMillis(), modifiers, x, y, clicks, false);
    EventQueue.invokeAndWait(() -> target.dispatchEvent(e));
  }

  /** Moves onto menu row n and clicks it. */
  void menu(int row, int modifiers) throws Exception {
    int y = ((int[]) field(menu, "rowTops"))[row] - 5;
    mouse(menu, MOUSE_MOVED, 50, y, 0, 0);
    mouse(menu, MOUSE_PRESSED, 50, y, modifiers, 1);
    mouse(menu, MOUSE_RELEASED, 50, y, modifiers, 1);
  }

  /** Presses where the piece is on top, drags it until its corner is at (x, y) and lets go. */
  void drag(KiamaJigsawPugetsounderPiece piece, int x, int y) throws Exception {
    // The grab point is found before the move. It keeps the same offset from the corner: bounds at
    // (10, 20), spot (12, 22) and target (100, 50) drag to (102, 52).
    Point spot = spot(piece);
    Rectangle from = bounds(piece);
    mouse(applet, MOUSE_PRESSED, spot.x, spot.y, BUTTON1_DOWN_MASK, 1);
    mouse(applet, MOUSE_DRAGGED, spot.x + x - from.x, spot.y + y - from.y, BUTTON1_DOWN_MASK, 0);
    mouse(applet, MOUSE_RELEASED, spot.x + x - from.x, spot.y + y - from.y, BUTTON1_DOWN_MASK, 1);
  }

  Point spot(KiamaJigsawPugetsounderPiece piece) throws Exception {
    Rectangle b = bounds(piece);
    // Samples every 4 pixels, starting 2 in. pieces() is read top first, so the first piece hit is
    // the one on top. Another piece there moves on to the next sample.
    for (int x = b.x + 2; x < b.x + b.width; x += 4)
      for (int y = b.y + 2; y < b.y + b.height; y += 4)
        for (KiamaJigsawPugetsounderPiece top : pieces())
          if (top.hitTest(x, y)) {
            if (top == piece) return new Point(x, y);
            break;
          }
    throw new AssertionError("the piece is covered");
  }

  static Object field(Object o, String name) throws Exception {
    // Finds only fields declared by the object's own class, not inherited ones.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    // The condition is checked before each 50 ms sleep, and the wait fails after 20 seconds.
    for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50))
      assertTrue("timed out", System.currentTimeMillis() < end);
  }
}
