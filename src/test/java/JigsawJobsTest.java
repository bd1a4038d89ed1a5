/*
 * Drives the jigsaw applet through the viewer as a user would, one test per job: cutting, dragging
 * and snapping, the chooser, shuffle, solve, restart, random, the timer, title links, demo,
 * settings, errors, site reports and closing. Each test writes images into a JigsawPage and opens
 * it. It then sends mouse and action events on the event thread and reads private state by
 * reflection.
 */
import static java.awt.event.MouseEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** One test for each job of the jigsaw page, as a user meets it through the viewer. */
public class JigsawJobsTest {
  /**
   * Param names are matched without case, so PUZZLE applies. map.png is JigsawPage's 4 by 3 grid,
   * so it cuts 12 pieces.
   */
  static final String PICTURE = "picture1=picture.png", PUZZLE = "PUZZLE=map.png";
  JigsawPage page;

  @After
  public void closeThePage() throws Exception {
    if (page != null && page.viewer.isActive()) page.close();
  }

  long elapsed() throws Exception {
    return (Long) JigsawPage.field(page.menu, "elapsed");
  }

  Set<Point> spots() throws Exception {
    Set<Point> spots = new HashSet<Point>();
    for (KiamaJigsawPugetsounderPiece piece : page.pieces()) spots.add(JigsawPage.bounds(piece).getLocation());
    return spots;
  }

  void click(Button button) throws Exception {
    EventQueue.invokeAndWait(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel())));
  }

  @Test
  public void openingThePageCutsTheChosenPuzzleAndFillsTheMenu() throws Exception {
    // puzzleStart=2 picks the second name, map.png, so other.png is never cut.
    page = new JigsawPage().grid("other.png", 400, 300, 2, 2)
        .open("picture1=picture.png;TITLE=Hello", "PUZZLE=other.png|map.png", "puzzleStart=2");
    // Board for the 900 by 400 applet: x 100, 800 = 900 - 100 wide and 399 = 400 - 1 tall.
    assertEquals(new Rectangle(100, 1, 800, 399), page.applet.board);
    assertEquals("map.png", page.applet.puzzleName);
    assertEquals(12, page.pieces().size());
    for (KiamaJigsawPugetsounderPiece piece : page.pieces()) assertTrue(page.applet.board.contains(JigsawPage.bounds(piece)));
    assertNotNull(JigsawPage.field(page.menu, "puzzleImage"));
    assertEquals(0, elapsed());
    assertNotNull(JigsawPage.field(page.applet, "labelTexts"));
  }

  @Test
  public void pressingAPieceBringsItToTheFrontAndDraggingKeepsItOnTheBoard() throws Exception {
    page = new JigsawPage().open(PICTURE, PUZZLE);
    Vector<KiamaJigsawPugetsounderPiece> pieces = page.pieces();
    KiamaJigsawPugetsounderPiece piece = null;
    Point spot = null;
    // Walks from the back of the list until a piece has a spot where it is on top; spot throws
    // AssertionError for a covered piece.
    for (int i = pieces.size() - 1; spot == null; i--)
      try { spot = page.spot(piece = pieces.get(i)); } catch (AssertionError covered) { }
    Rectangle from = JigsawPage.bounds(piece), board = page.applet.board;
    page.mouse(page.applet, MOUSE_PRESSED, spot.x, spot.y, BUTTON1_DOWN_MASK, 1);
    // Pressing moves the piece to index 0, the front, and starts the timer.
    assertSame(piece, pieces.get(0));
    assertFalse((Boolean) JigsawPage.field(page.menu, "timerStopped"));
    // The mouse moves by target minus corner, so the corner lands at (400, 150).
    page.mouse(page.applet, MOUSE_DRAGGED, spot.x + 400 - from.x, spot.y + 150 - from.y, BUTTON1_DOWN_MASK, 0);
    assertEquals(new Point(400, 150), JigsawPage.bounds(piece).getLocation());
    // A drag far off the top left is held at the board origin; one far off the bottom right is
    // held at the far edge less the piece size and one pixel.
    page.mouse(page.applet, MOUSE_DRAGGED, -500, -500, BUTTON1_DOWN_MASK, 0);
    assertEquals(board.getLocation(), JigsawPage.bounds(piece).getLocation());
    page.mouse(page.applet, MOUSE_DRAGGED, 5000, 5000, BUTTON1_DOWN_MASK, 0);
    assertEquals(new Point(board.x + board.width - from.width - 1, board.y + board.height - from.height - 1),
        JigsawPage.bounds(piece).getLocation());
  }

  @Test
  public void droppingAPieceBesideItsNeighbourSnapsAndTheLastJoinFinishes() throws Exception {
    page = new JigsawPage().grid("row.png", 300, 100, 3, 1).open(PICTURE, "PUZZLE=row.png", "SNAP=snap.au", "DONE=done.au");
    // row.png gives three 100-wide pieces, found by their left edge. The middle one lands 100 to
    // the right and 2 pixels low, still close enough to snap and play snap.au.
    page.drag(page.at(0), 300, 150);
    page.drag(page.at(100), 400, 152);
    assertEquals(2, page.pieces().size());
    assertEquals(asList("snap.au"), page.played);
    // The third piece completes the row, so one piece is left and done.au follows. The timer then
    // stays stopped for 2.5 seconds.
    page.drag(page.at(200), 500, 150);
    assertEquals(1, page.pieces().size());
    assertEquals(asList("snap.au", "done.au"), page.played);
    long elapsed = elapsed();
    Thread.sleep(2500);
    assertEquals(elapsed, elapsed());
  }

  @Test
  public void theChooserLoadsWhatIsClickedAndOnlyHidesOnCancelOrClose() throws Exception {
    page = new JigsawPage().grid("two.png", 400, 300, 1, 1).grid("map2", 600, 300, 2, 2).grid("picture_index.gif", 40, 30, 1, 1)
        .open(PICTURE, "picture2=two.png", "PUZZLE=map.png|map2", "puzzleStart=2");
    // puzzleStart=2 preselects the second puzzle, map2, as the selections 0 and 1 confirm.
    page.menu(1, 0);
    KiamaJigsawPugetsounderChooser chooser = (KiamaJigsawPugetsounderChooser) JigsawPage.field(page.menu, "chooser");
    KiamaJigsawPugetsounderList pictures = (KiamaJigsawPugetsounderList) JigsawPage.field(chooser, "pictureList");
    KiamaJigsawPugetsounderList puzzles = (KiamaJigsawPugetsounderList) JigsawPage.field(chooser, "puzzleList");
    assertTrue(chooser.isVisible());
    assertEquals(asList(0, 1), asList(pictures.getSelected(), puzzles.getSelected()));
    // Waits until the second picture's thumbnail slot is null, then expects the first to hold an
    // image.
    JigsawPage.waitFor(() -> ((Vector<?>) JigsawPage.field(pictures, "images")).get(1) == null);
    assertNotNull(((Vector<?>) JigsawPage.field(pictures, "images")).get(0));
    // In both lists, y 55 picks the second entry and y 20 the first, as the loaded names show:
    // two.png and map.png with 12 pieces.
    page.mouse(pictures, MOUSE_PRESSED, 60, 55, BUTTON1_DOWN_MASK, 1);
    page.mouse(puzzles, MOUSE_PRESSED, 60, 20, BUTTON1_DOWN_MASK, 1);
    click((Button) JigsawPage.field(chooser, "okButton"));
    assertFalse(chooser.isVisible());
    assertEquals(asList("two.png", "map.png", 12), asList(page.applet.pictureName, page.applet.puzzleName, page.pieces().size()));
    // Another map size for the same picture: the picture is cut at the new size.
    page.menu(2, 0);
    // A press and then a double click on map2 load at once and hide the chooser without OK.
    page.mouse(puzzles, MOUSE_PRESSED, 60, 55, BUTTON1_DOWN_MASK, 1);
    page.mouse(puzzles, MOUSE_PRESSED, 60, 55, BUTTON1_DOWN_MASK, 2);
    assertFalse(chooser.isVisible());
    assertEquals(asList("two.png", "map2", 1), asList(page.applet.pictureName, page.applet.puzzleName, JigsawPage.field(page.applet, "state")));
    page.menu(1, 0);
    page.mouse(pictures, MOUSE_PRESSED, 60, 20, BUTTON1_DOWN_MASK, 1);
    // Cancel and a window close both hide the chooser without loading, so picture.png, selected
    // before Cancel, never replaces two.png.
    click((Button) JigsawPage.field(chooser, "cancelButton"));
    page.menu(1, 0);
    EventQueue.invokeAndWait(() -> chooser.dispatchEvent(new WindowEvent(chooser, WindowEvent.WINDOW_CLOSING)));
    assertFalse(chooser.isVisible());
    assertEquals("two.png", page.applet.pictureName);
  }

  @Test
  public void shuffleScattersThePiecesAgain() throws Exception {
    page = new JigsawPage().open(PICTURE, PUZZLE);
    Set<KiamaJigsawPugetsounderPiece> pieces = new HashSet<KiamaJigsawPugetsounderPiece>(page.pieces());
    Set<Point> spots = spots();
    // Row 3 keeps the same piece objects but moves them, so the set of corners differs.
    page.menu(3, 0);
    assertEquals(pieces, new HashSet<KiamaJigsawPugetsounderPiece>(page.pieces()));
    assertNotEquals(spots, spots());
  }

  @Test
  public void solveJoinsNeighboursUntilWholeOrAClickAndShiftChainsANewPuzzle() throws Exception {
    page = new JigsawPage().grid("pair.png", 200, 100, 2, 1).open(PICTURE, "PUZZLE=pair.png");
    Set<Point> spots = spots();
    // Row 4 starts solving and the timer with it; waitFor returns once any piece has moved.
    page.menu(4, 0);
    assertFalse((Boolean) JigsawPage.field(page.menu, "timerStopped"));
    JigsawPage.waitFor(() -> !spots().equals(spots));
    // A press and release at the board's top right corner, (899, 3), stops the solve: positions
    // taken 200 ms later hold for 1.5 seconds.
    page.mouse(page.applet, MOUSE_PRESSED, 899, 3, BUTTON1_DOWN_MASK, 1);
    page.mouse(page.applet, MOUSE_RELEASED, 899, 3, BUTTON1_DOWN_MASK, 1);
    Thread.sleep(200);
    Set<Point> stopped = spots();
    Thread.sleep(1500);
    assertEquals(stopped, spots());
    page.menu(4, 0);
    JigsawPage.waitFor(() -> page.pieces().size() == 1);
    Thread.sleep(1500);
    assertEquals(1, page.pieces().size());
    // After a restart on row 5, Shift on row 4 solves and then goes on to a new cut of pair.png,
    // so the count drops to 1 and climbs back to 2.
    page.menu(5, 0);
    page.menu(4, SHIFT_DOWN_MASK);
    JigsawPage.waitFor(() -> page.pieces().size() == 1);
    JigsawPage.waitFor(() -> page.pieces().size() == 2);
  }

  @Test
  public void restartCutsTheSamePuzzleAfreshWithTheTimerAtZero() throws Exception {
    page = new JigsawPage().open(PICTURE, PUZZLE);
    // A drag starts the timer. Restart must bring it back to 0 and stopped, with new piece objects
    // for the same picture and map.
    page.drag(page.pieces().get(0), 400, 150);
    JigsawPage.waitFor(() -> elapsed() >= 1000);
    Vector<KiamaJigsawPugetsounderPiece> before = new Vector<KiamaJigsawPugetsounderPiece>(page.pieces());
    page.menu(5, 0);
    assertEquals(0, elapsed());
    assertTrue((Boolean) JigsawPage.field(page.menu, "timerStopped"));
    assertEquals(asList("picture.png", "map.png", 12), asList(page.applet.pictureName, page.applet.puzzleName, page.pieces().size()));
    assertTrue(Collections.disjoint(before, page.pieces()));
  }

  @Test
  public void randomLoadsAnotherPicture() throws Exception {
    page = new JigsawPage().grid("two.png", 400, 300, 1, 1).grid("map2.png", 400, 300, 2, 2)
        .open(PICTURE, "picture2=two.png", "PUZZLE=map.png|map2.png");
    // two.png is the only other picture, so row 6 must pick it. Either map may follow, cutting 12
    // pieces for map.png or 4 for the 2 by 2 map2.png.
    page.menu(6, 0);
    assertEquals("two.png", page.applet.pictureName);
    assertTrue(asList("map.png", "map2.png").contains(page.applet.puzzleName));
    assertEquals(page.applet.puzzleName.equals("map.png") ? 12 : 4, page.pieces().size());
  }

  @Test
  public void theTimerCountsWhilePlayingAndRowEightPausesAndResumesIt() throws Exception {
    page = new JigsawPage().open(PICTURE, PUZZLE);
    page.drag(page.pieces().get(0), 400, 150);
    JigsawPage.waitFor(() -> elapsed() >= 1000);
    // Row 8 pauses, so elapsed stays fixed for 2.5 seconds; the same row then resumes counting.
    page.menu(8, 0);
    long paused = elapsed();
    Thread.sleep(2500);
    assertEquals(paused, elapsed());
    page.menu(8, 0);
    JigsawPage.waitFor(() -> elapsed() > paused);
  }

  @Test
  public void aTitleLinkShowsItsUrlAndOpensItThroughTheHost() throws Exception {
    page = new JigsawPage().open(PICTURE, PUZZLE, "TITLE=Read [help.html,_blank|the help] first");
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // showDocument prints to standard output, so output is captured here and restored in finally
    // even if a step fails.
    System.setOut(new PrintStream(printed, true));
    try {
      Point link = page.link("help.html");
      assertEquals(Cursor.HAND_CURSOR, page.applet.getCursor().getType());
      page.mouse(page.applet, MOUSE_PRESSED, link.x, link.y, BUTTON1_DOWN_MASK, 1);
    } finally {
      System.setOut(out);
    }
    // The link resolves against the page's folder and is printed with its target.
    assertEquals(new URL(page.folder.toURI().toURL(), "help.html") + " _blank", printed.toString().trim());
    // Moving onto the board clears the status, which the viewer shows as the frame title, and
    // restores the default cursor.
    page.mouse(page.applet, MOUSE_MOVED, page.applet.board.x + 2, 10, 0, 0);
    assertEquals("", page.viewer.frame.getTitle());
    assertEquals(Cursor.DEFAULT_CURSOR, page.applet.getCursor().getType());
  }

  @Test
  public void demoSolvesByItselfAfterALoadAndGoesOn() throws Exception {
    // With run=DEMO, pieces stay put for the first 2 seconds. The puzzle then solves to one piece,
    // and a new cut of pair.png brings the count back to two.
    page = new JigsawPage().grid("pair.png", 200, 100, 2, 1).open(PICTURE, "PUZZLE=pair.png", "run=DEMO");
    Set<Point> spots = spots();
    Thread.sleep(2000);
    assertEquals(spots, spots());
    JigsawPage.waitFor(() -> page.pieces().size() == 1);
    JigsawPage.waitFor(() -> page.pieces().size() == 2);
    page.close();
    // The move that falls due after a failed load leaves the timer running for the next puzzle.
    page = new JigsawPage().start("picture1=none.png", "picture2=picture.png", PUZZLE, "run=DEMO");
    // Waits 5.5 seconds after none.png failed, then loads the second picture, picture.png, through
    // the chooser; one drag must get the timer past 1000 ms.
    Thread.sleep(5500);
    page.menu(1, 0);
    KiamaJigsawPugetsounderChooser chooser = (KiamaJigsawPugetsounderChooser) JigsawPage.field(page.menu, "chooser");
    page.mouse((KiamaJigsawPugetsounderList) JigsawPage.field(chooser, "pictureList"), MOUSE_PRESSED, 60, 55, BUTTON1_DOWN_MASK, 1);
    click((Button) JigsawPage.field(chooser, "okButton"));
    page.drag(page.pieces().get(0), 400, 150);
    JigsawPage.waitFor(() -> elapsed() >= 1000);
  }

  @Test
  public void folderAndPictureSettingsApplyAndAPictureWithoutBackgroundDropsIt() throws Exception {
    // Folder params prefix every name: pics for pictures, maps for m.png, snd for sounds, bg for
    // tile.png and thumbs for x.png. The values after picture1's semicolons override the page's.
    page = new JigsawPage().grid("pics/one.png", 400, 300, 1, 1).grid("pics/two.png", 400, 300, 1, 1)
        .grid("maps/m.png", 400, 300, 4, 3).grid("bg/tile.png", 8, 8, 1, 1).grid("thumbs/x.png", 40, 30, 1, 1)
        .open("PICTUREFOLDER=pics", "PUZZLEFOLDER=maps", "SOUNDFOLDER=snd", "BGIMAGEFOLDER=bg", "PICTUREINDEXFOLDER=thumbs",
            "INDEXNAME=.i.png", "TITLE=Page", "PUZZLE=m.png", "BGCOLOR=00FF00", "PIXLOWCOLOR=0000FF", "BTNMARGIN=6,3", "picture2=two.png",
            "picture1=one.png;TITLE=Mine;TITLECOLOR=FF0000;TITLEFONT=Serif,BOLD,14;BGIMAGE=tile.png;BORDERCOLOR=0000FF;SNAP=s.au;DONE=d.au;INDEX=x.png");
    KiamaJigsawPugetsounder applet = page.applet;
    assertEquals(asList("pics/one.png", "maps/m.png", "Mine", Color.red, Color.blue, new java.awt.Font("Serif", java.awt.Font.BOLD, 14)),
        asList(applet.pictureName, applet.puzzleName, applet.footerText, applet.linkColor, applet.borderColor, applet.font));
    // tile.png is a 1 by 1 grid, so every pixel is COLOURS[0], and so is the painted board 3
    // pixels in from its corner.
    assertEquals(JigsawPage.COLOURS[0], page.pixel(applet.board.x + 3, applet.board.y + 3));
    ((java.applet.AudioClip) applet.sounds.get(0)).play();
    ((java.applet.AudioClip) applet.specialSounds.get(0)).play();
    assertEquals(asList("snd/s.au", "snd/d.au"), page.played);
    assertEquals(asList(Color.blue, 6, 3), asList(JigsawPage.field(page.menu, "pixLowColor"),
        JigsawPage.field(page.menu, "buttonMarginX"), JigsawPage.field(page.menu, "buttonMarginY")));
    page.menu(1, 0);
    KiamaJigsawPugetsounderChooser chooser = (KiamaJigsawPugetsounderChooser) JigsawPage.field(page.menu, "chooser");
    Vector<?> thumbnails = (Vector<?>) JigsawPage.field(JigsawPage.field(chooser, "pictureList"), "images");
    JigsawPage.waitFor(() -> thumbnails.get(1) == null);
    assertNotNull(thumbnails.get(0));
    page.mouse((KiamaJigsawPugetsounderList) JigsawPage.field(chooser, "pictureList"), MOUSE_PRESSED, 60, 55, BUTTON1_DOWN_MASK, 1);
    PrintStream err = System.err;
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    // Standard error is captured to show that switching to two.png, which has no BGIMAGE, prints
    // nothing.
    System.setErr(new PrintStream(errors, true));
    try {
      click((Button) JigsawPage.field(chooser, "okButton"));
    } finally {
      System.setErr(err);
    }
    assertEquals("", errors.toString());
    assertEquals(asList("pics/two.png", "Page", 1), asList(applet.pictureName, applet.footerText, JigsawPage.field(applet, "state")));
    // Without a background image, the page's BGCOLOR 00FF00 shows and the title reverts to the
    // page's TITLE.
    assertEquals(0x00ff00, page.pixel(applet.board.x + 3, applet.board.y + 3));
  }

  @Test
  public void errorsShowTheirMessageOnTheBoard() throws Exception {
    // Each case is the expected message prefix followed by the params. many.png is a 17 by 16
    // grid, 272 pieces, enough to be too many.
    String[][] cases = {
      { "KiamaJigsaw can't load menu image", "MENUIMAGE=none.png", PICTURE, PUZZLE },
      { "Error:  No \"picture1\" parameter", PUZZLE },
      { "Error:  No \"puzzle\" parameter", PICTURE },
      { "KiamaJigsaw can't load image", "picture1=none.png", PUZZLE },
      { "Puzzle Error: Too many pieces", PICTURE, "PUZZLE=many.png" } };
    for (String[] c : cases) {
      // Uses start, not open, because a failed page never finishes loading. Each page is closed
      // before the next, so the After method finds it inactive.
      page = new JigsawPage().grid("many.png", 170, 160, 17, 16).start(asList(c).subList(1, c.length).toArray(new String[0]));
      JigsawPage.waitFor(() -> JigsawPage.field(page.applet, "message").toString().startsWith(c[0]));
      page.close();
    }
  }

  @Test(timeout = 60000)
  public void reportsReachTheSitesScript() throws Exception {
    page = new JigsawPage().grid("pair.png", 200, 100, 2, 1);
    // Runs the site stub as a single-file source program with the page folder and port 0. Its
    // first output line ends in " at " and a base address, which page.server uses to open the
    // page.
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SiteServer.java", page.folder.getPath(), "0")
        .redirectErrorStream(true).start();
    try {
      BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
      page.server = lines.readLine().replaceFirst(".* at ", "");
      page.open("picture1=picture.png;TITLE=[help.html|help]", "picture2=none.png", "PUZZLE=pair.png");
      page.drag(page.at(0), 300, 150);
      page.drag(page.at(100), 400, 150);
      Point link = page.link("help.html");
      page.mouse(page.applet, MOUSE_PRESSED, link.x, link.y, BUTTON1_DOWN_MASK, 1);
      EventQueue.invokeAndWait(() -> page.menu.applySelection(1, 0));
      // Expected reports in order: the load naming picture.png and pair.png, the finish after the
      // two drags join, the link click, and the failed load of none.png chosen by
      // applySelection(1, 0).
      for (String kind : asList("I,picture.png,pair.png,V1,", "F,", "L,help.html", "E,KiamaJigsaw can't load image"))
        assertTrue(lines.readLine().startsWith("puzmon.pl: " + kind));
    } finally {
      server.destroy();
      server.waitFor();
    }
    // With the server gone, puzMon returns null.
    assertNull(page.menu.puzMon("puzmon.pl", "E,the site is gone"));
  }

  @Test
  public void closingTheWindowStopsAndDestroysTheApplet() throws Exception {
    page = new JigsawPage().open(PICTURE, PUZZLE);
    page.close();
    assertFalse(page.viewer.isActive());
    assertFalse(page.viewer.frame.isDisplayable());
    // Waits until no thread is inside KiamaJigsawPugetsounder.run, so the applet's thread has
    // ended.
    JigsawPage.waitFor(() -> {
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
        for (StackTraceElement call : stack)
          if (call.getClassName().equals("KiamaJigsawPugetsounder") && call.getMethodName().equals("run")) return false;
      return true;
    });
  }
}
