/*
 * Runs a jigsaw puzzle applet: a colour-coded puzzle map image is scanned into pieces, each piece
 * is cut out of a picture, and the pieces are scattered on a double-buffered board. The player
 * drags pieces with the mouse, while a background thread can also move and merge a random
 * overlapping pair on a timer. The puzzle, picture and background are loaded through openPuzzle
 * and setBackdrop, and most of these calls come from the side panel menu. A clickable footer of
 * links is drawn above the pieces. The pieces vector is shared by event handling, painting and the
 * timer thread, and index 0 is always the topmost piece.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class KiamaJigsawPugetsounder extends Applet implements Runnable {

  public final int x = 0;

  private Thread thread = null;
  private Image offscreenImage;
  private Graphics offscreenGraphics = null;
  /**
   * True from a mouse-down that hits a piece until the next mouse-up; while set, drags move the
   * first element of pieces.
   */
  private boolean pieceHeld = false;
  private int state = 0;// 0=waiting,-1=error,1=running
  private String message = "";
  private Image pictureImage = null;
  private Image puzzleImage = null;
  private Image backgroundImage = null;
  /**
   * Piece list in stacking order: element 0 is drawn last, so it appears on top, and it is the one
   * that drag and snap act on.
   */
  private Vector pieces = new Vector(20);
  private KiamaJigsawPugetsounderMenu sidePanel;
  /**
   * Sleep time of the run loop in milliseconds; pickPair lowers it to 90 to animate a move, and
   * checkMerge or resetTimer put it back to 1000.
   */
  private int timerDelay = 1000;
  /**
   * Wall-clock time in milliseconds at which the next automatic move starts; 0 means no move is
   * scheduled.
   */
  private long deadline = 0;
  /**
   * The pair being moved together by the timer: pieceB is the one with the smaller area and is
   * brought to the front, and it merges into pieceA.
   */
  private KiamaJigsawPugetsounderPiece pieceA = null, pieceB = null;
  /**
   * Set while drawBoard walks the piece list, so that checkMerge does not change the list at the
   * same time.
   */
  private boolean painting = false;
  /**
   * Footer tokens and their pixel widths, built lazily by drawFooter; a width of 0 marks a URL
   * token that is never drawn.
   */
  private java.util.Vector labelTexts = null, labelWidths;
  private int labelWidthTotal;
  /**
   * Height of the footer band at the top of the board: font height plus 7 when there is footer
   * text, otherwise 1.
   */
  private int labelHeight = 1;

  /**
   * Seeded in loadPuzzle and increased by the tagged pixel value at each join of two same-coloured
   * regions, so it depends on the map's layout.
   */
  public long checksum = 0;

  public Font font;
  public boolean waiting = true;
  public String footerText = null;
  public Color linkColor, backgroundColor, borderColor;
  public Vector sounds = null, specialSounds = null;
  public boolean soundsEnabled = true;
  public int puzzleWidth, puzzleHeight;
  /**
   * Picture pixels at the puzzle map's size; they are kept across loads unless a new picture or
   * map is opened.
   */
  public int[] pictureRgb;
  public Dimension appSize;
  public String pictureName = null, puzzleName = null, backgroundName = null;
  /**
   * Set by openPuzzle and setBackdrop; they tell loadPuzzle which images to fetch again and
   * whether the picture pixels must be grabbed again.
   */
  public boolean pictureChanged = true, puzzleChanged = true, backgroundChanged = false;
  /**
   * Board area in applet coordinates; init starts it at y=1 and makes it one pixel shorter than
   * the applet.
   */
  public Rectangle board = null;
  public Panel panel;

  /* ############################################################################ */

  public boolean loadFinished() { return (state != 0); }

  /**
   * Creates the side panel with the applet size and docks it on the west side; puzzle loading
   * happens later, starting from run.
   */
  public void init() {
    appSize = size();
    this.board = new Rectangle(0, 1, appSize.width, appSize.height - 1);
    try {
      this.state = 0;
      this.sidePanel = new KiamaJigsawPugetsounderMenu(appSize, this);
      this.setLayout(new BorderLayout());
      this.add("West", sidePanel);
    } catch (Exception e) { System.err.println("get image exception");e.printStackTrace(); }
  }

  /**
   * Starts the single worker thread that runs run(); a second call does nothing while the thread
   * reference is set.
   */
  public void start() {
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }

  public void stop() {
    if (thread != null && thread.isAlive()) thread.stop();
    thread = null;
  }

  public void destroy() { if (thread != null) thread.stop(); }

  /**
   * The first pass asks the side panel to init when no picture is loaded yet. Each loop sleeps for
   * timerDelay, then either starts a scheduled move or steps the current one, then ticks the side
   * panel.
   */
  public void run() {
    if (pictureImage == null) this.sidePanel.init();
    for (;;) {
      try { Thread.currentThread().sleep(this.timerDelay);
      } catch (InterruptedException e) { }
      // A due deadline starts a new automatic move; with no deadline, a delay below 1000 means a
      // move is in progress, so checkMerge steps it. When pickPair reports false the puzzle is
      // done.
      if (this.deadline != 0) {
        if (new Date().getTime() > deadline) {
          this.deadline = 0;
          if (this.pickPair(0) == false) this.sidePanel.onPuzzleDone();
        }
      } else if (timerDelay < 1000) this.checkMerge();
      if (this.sidePanel != null) this.sidePanel.tick();
    }
  }

  /**
   * A null name, or the same name as before, keeps the current image and leaves its changed flag
   * false, so only what differs is reloaded. State is 0 during the load, and drawBoard then shows
   * the progress messages.
   */
  public void openPuzzle(String pictureName, String puzzleName) {
    pictureChanged = puzzleChanged = false;
    if (pictureName != null && !pictureName.equals(this.pictureName)) { pictureChanged = true; this.pictureName = pictureName; }
    if (puzzleName != null && !puzzleName.equals(this.puzzleName)) { puzzleChanged = true; this.puzzleName = puzzleName; }
    state = 0;
    waiting = false;
    Graphics clientG = this.getGraphics();
    // loadPuzzle returns 1 or -1, so after this state is either running or error.
    this.state = this.loadPuzzle(clientG, this.puzzleName, this.pictureName);
    clientG.dispose();
    this.sidePanel.logStart();
    this.repaint();
  }

  /**
   * Only records the backdrop; the image itself is loaded by the next loadPuzzle, and only when
   * the name differs from the current one.
   */
  public void setBackdrop(String backgroundName, Color backgroundColor, Color borderColor) {
    this.backgroundChanged = false;
    // A null name drops the current image at once, and the board is then filled with
    // backgroundColor only.
    if (backgroundName == null) this.backgroundImage = null;
    else if (!backgroundName.equals(this.backgroundName)) this.backgroundChanged = true;
    this.backgroundName = backgroundName;
    this.backgroundColor = backgroundColor;
    this.borderColor = borderColor;
  }

  public void paint(Graphics g) {
    this.drawBoard(g, true);
  }

  public void update(Graphics g) {
    this.drawBoard(g, false);
  }

  /**
   * Every paint clears the whole offscreen buffer, tiles the background over the clip area, draws
   * the footer and the pieces, then copies the buffer to the screen at the board origin. When
   * reset is true (from paint) the clip is widened to the whole applet. In the waiting state
   * nothing is drawn, and in the loading or error state only the last message is drawn.
   */
  public void drawBoard(Graphics clientG, boolean reset) {
    if (waiting) return;
    if (state <= 0) { this.showMessage(clientG, this.message, true); return; }
    painting = true;
    if (offscreenGraphics == null) {
      offscreenImage = createImage(board.width-1, board.height-1);
      offscreenGraphics = offscreenImage.getGraphics();
    }
    int i=0,j=0,k,l;
    Rectangle clientClip = clientG.getClipRect();
    if (reset) {
      clientClip.y = 0;
      clientClip.x = 0;
      clientClip.width = appSize.width;
      clientClip.height = appSize.height;
    }
    this.drawBorder(clientG);
    offscreenGraphics.setColor(this.backgroundColor);
    offscreenGraphics.fillRect(0, 0, this.board.width, this.board.height);
    if (this.backgroundImage != null) {
      k = backgroundImage.getWidth(this);
      l = backgroundImage.getHeight(this);
      if (k>0 && l>0) {
      // Tiles are stepped by the image size, and any tile that ends before the clip is skipped.
      // For example, 64-pixel tiles with a clip starting at x=200 skip the tiles at 0, 64 and 128
      // (each ends before 200) and draw from 192 on.
      for (i=0; i < (clientClip.x+clientClip.width-this.board.x); i+=k)
        if (i+k < clientClip.x-this.board.x) continue;
        else for (j=0; j < clientClip.y+clientClip.height; j+=l)
          if (j+l < clientClip.y) continue;
          else offscreenGraphics.drawImage(backgroundImage, i, j, null);
      }
    }
    // The footer is drawn only when the clip reaches into the footer band.
    if (clientClip.y <= this.labelHeight && this.footerText != null) this.drawFooter();
    // Drawn from the end of the list to the start, so element 0 is painted last and ends up on
    // top.
    if (this.state == 1) for (l=pieces.size()-1; l >= 0; l--) ((KiamaJigsawPugetsounderPiece)pieces.elementAt(l)).drawIfVisible(offscreenGraphics, clientClip);
    clientG.drawImage(this.offscreenImage, this.board.x, this.board.y, null);
    painting = false;
  }

  /**
   * Drag moves the held piece, press picks the topmost piece under the pointer, and release tries
   * to snap it. A press on empty board and a plain move fall through to the cursor and link
   * handling below.
   */
  public boolean handleEvent(Event e) {
    KiamaJigsawPugetsounderPiece p;
    switch (e.id) {
      case Event.MOUSE_DRAG:
        // Only the front piece is dragged, because a press always moves the picked piece to index
        // 0.
        if (pieceHeld) ((KiamaJigsawPugetsounderPiece)pieces.firstElement()).dragTo(e.x, e.y);
        return true;
      case Event.MOUSE_DOWN:
        this.resetTimer();
        // Scanning from index 0 finds the topmost piece under the pointer first.
        for (int i=0; i < pieces.size(); i++)
          if (((KiamaJigsawPugetsounderPiece)pieces.elementAt(i)).hitTest(e.x, e.y)) {
            p = ((KiamaJigsawPugetsounderPiece)pieces.elementAt(i));
            // Bring piece to front
            if (i != 0) { pieces.removeElementAt(i); pieces.insertElementAt(p, 0); }
            this.sidePanel.startTimer();
            this.pieceHeld = true;
            p.repaintBounds();
            return true;
          }
        // No piece was hit, so the code below handles the press as a possible link click with
        // navigation on.
        break;
      case Event.MOUSE_UP:
        try {
          if (this.pieceHeld) {
            this.pieceHeld = false;
            // snapToNeighbor gets the whole list, and a true result is logged by the side panel.
            if (((KiamaJigsawPugetsounderPiece)pieces.firstElement()).snapToNeighbor(pieces))
              this.sidePanel.logState();
          }
        }
        catch (OutOfMemoryError m) { backgroundColor=Color.red; logError("Insufficient memory to combine pieces!"); }
        catch (Exception m) { logError("Error combining pieces!"); }
        return true;
      case Event.MOUSE_MOVE:
        break;
      default:
        return (super.handleEvent(e));
    }
    // Pointer over a piece or a footer link; a click on a link opens it
    boolean onPiece = false;
    for (int i=0; i<pieces.size(); i++)
      if (((KiamaJigsawPugetsounderPiece)pieces.elementAt(i)).hitTest(e.x, e.y)) { onPiece = true; break; }
    if (!this.pieceHeld && !onPiece) onPiece = this.handleLink(e, e.id==Event.MOUSE_DOWN);
    // After the first failure the cursor is never set again.
    if (!this.cursorFailed) { try { setCursor(onPiece?Cursor.getPredefinedCursor(Cursor.HAND_CURSOR):Cursor.getDefaultCursor()); }
      catch (Exception se) { this.cursorFailed = true; this.sidePanel.puzMon("puzmon.pl", "E, setCursor Exception:"+se); }}
    return true;
  }

  // Loads the images, splits the puzzle map into pieces and cuts them out of the picture; returns 1, or -1 on error
  private int loadPuzzle(Graphics clientG, String puzzleName, String pictureName) {
    Image loadedImage;
    KiamaJigsawPugetsounderPiece p;
    int k = 0, l, m, n, o, q, add = 0, lastO = 0;
    int[] puzzleRgb;
    // Images are fetched again only when something changed; reopening the same puzzle just cuts
    // and scatters the pieces again.
    if (pictureChanged || puzzleChanged || backgroundChanged) {
      clientG.setColor(Color.white);
      clientG.fillRect(0,0,2000,2000);
      drawBorder(clientG);
      if (puzzleChanged) { if ((loadedImage=loadImage(clientG, puzzleName, "puzzle")) == null) return -1;
        if (puzzleImage != null) puzzleImage.flush();
        puzzleImage = loadedImage;
      }
      // The map size is read even when only the picture changed, because the picture is scaled and
      // grabbed at this size.
      puzzleWidth = puzzleImage.getWidth(this);
      puzzleHeight = puzzleImage.getHeight(this);
      if (pictureChanged) { if ((loadedImage=loadImage(clientG, pictureName, "picture")) == null) return -1;
        if (pictureImage != null) pictureImage.flush();
        pictureImage = loadedImage;
      }
      if (backgroundChanged) { backgroundImage = loadImage(clientG, this.backgroundName, "background"); this.backgroundChanged=false; }
    }
    showMessage(clientG, "Analyzing puzzle", false);
    pieces.removeAllElements();
    labelWidths = null;
    labelTexts = null;
    if (pictureChanged) pictureRgb = null;
    System.gc();
    // The grabbed map pixels are ARGB ints, one per pixel, row by row; the top byte is later
    // replaced by a piece id.
    try { puzzleRgb = new int[puzzleWidth * puzzleHeight];
      new PixelGrabber(puzzleImage, 0, 0, puzzleWidth, puzzleHeight, puzzleRgb, 0, puzzleWidth).grabPixels();
    } catch (OutOfMemoryError me) { showError(clientG, "Out of memory error grabbing puzzle pixels"); return -1; }
    catch (Exception ex) { showError(clientG, "Exception grabbing puzzle pixels!"); return -1; }
    // Create initial list of pieces from puzzle map
    m = n = q = 0;
    checksum = 0xdeadface;
    try {
    int lastPixelRgb;
    // Each run of equal colour in a row is joined to the piece above when the pixel above matches,
    // and otherwise it starts a new piece. Each pixel then gets its piece id in the top 8 bits, so
    // the next row can read it from the pixel above. k is the index of the row start, so
    // k+p2-puzzleWidth is the pixel directly above.
    for (o = 0; o < puzzleHeight; o++) {
      lastPixelRgb = 0;
      add = 0;
      for (int p2 = 0; p2 < puzzleWidth; p2++) {
        int currentPixelRgb = puzzleRgb[k+p2];
        if (currentPixelRgb != lastPixelRgb) {
          if (lastPixelRgb != 0) ((KiamaJigsawPugetsounderPiece)pieces.elementAt(n)).extendMax(p2-1, o);// Set right if not first pixel and not transparent
          n = -1;
          lastO = 0;
          lastPixelRgb = currentPixelRgb;
          // Only the top 4 bits of each colour channel are compared, so for example 0x3f80c0 and
          // 0x31870f count as the same colour.
          if (k != 0 && (currentPixelRgb & 0xf0f0f0) == (puzzleRgb[k+p2-puzzleWidth] & 0xf0f0f0)) {// Check above piece (ignore alpha)
            n = (puzzleRgb[k+p2-puzzleWidth]&0xff000000) >>> 24;
            add=0;
          }
          // Not joined to piece above
          if (n == -1) {
            // Ids must fit in the 8 bits stored in each pixel, and the ids also serve as indices
            // into pieces, so creation stops at 255 pieces.
            if (m == 255) {
              showError(clientG, "Puzzle Error: Too many pieces / shapes too complex ("+o+")");
              return -1;
            }
            // The new piece gets id m, which equals its index, because it is appended as the last
            // element.
            p = new KiamaJigsawPugetsounderPiece(this, m, currentPixelRgb);
            pieces.addElement(p);
            n = m++;
            q++;
            add = 1;
          }
          ((KiamaJigsawPugetsounderPiece)pieces.elementAt(n)).extendMin(p2, o);
        } else if (o != 0) {// currentPixelRgb == lastPixelRgb
          // w is the pixel above, already tagged with its piece id in the top byte; here the full
          // 24-bit colour must match, not just the masked colour.
          int w = puzzleRgb[k+p2-puzzleWidth];
          if ((currentPixelRgb&0xffffff) == (w&0xffffff) && n != w>>>24) {
            if (add == 1) {// Piece was just created but joins the piece above: merge it into that one
              l = n;
              n = (w&0xff000000)>>>24;// n = id of piece above
              ((KiamaJigsawPugetsounderPiece)pieces.elementAt(n)).mergeExtents((KiamaJigsawPugetsounderPiece)pieces.elementAt(l));
              pieces.removeElementAt(l);
              q--;
              m--;
              add = 0;
              // Earlier pixels of this row that still carry the removed id are retagged with the
              // piece above, walking left until another id appears. Removing index l is valid
              // because the piece made last is also the last element.
              for (int c=p2-1; c>=0; c--) {
                if (puzzleRgb[k+c]>>>24 != l) break;
                puzzleRgb[k+c] = w;
              }
            } else if (w != lastO) {// Touches another piece above with the same colour: join the two
              l = (w&0xff000000)>>>24;// l = id of piece above
              lastO = w;
              ((KiamaJigsawPugetsounderPiece)pieces.elementAt(n)).joinGroup((KiamaJigsawPugetsounderPiece)pieces.elementAt(l), pieces);
              q--;
              checksum += w;
            }
          }
        }
        // Save piece id to the top 8 bits of puzzle rgb
        puzzleRgb[k+p2] = puzzleRgb[k+p2]&0xffffff;
        // The piece id now sits in the top byte of the map pixel, which buildImage receives later.
        puzzleRgb[k+p2] = puzzleRgb[k+p2]|(n<<24);
        if (p2 == puzzleWidth - 1) ((KiamaJigsawPugetsounderPiece)pieces.elementAt(n)).extendMax(p2, o);// Set right if last pixel
      }
      // Moves k to the start of the next row.
      k += puzzleWidth;
    }
    } catch (Exception e) {
      showError(clientG, "Puzzle exception analysing map"); e.printStackTrace(); return -1;
    }
    // m-1 is the highest id handed out and q is the piece count after joins; for example 10
    // regions where two pairs were joined show 9/8.
    showMessage(clientG, "Analyzing puzzle "+(m-1)+"/"+q, false);
    KiamaJigsawPugetsounderPiece.updateRoots(pieces);
    // A new map may have another size, so the picture is grabbed again at the map's size.
    if (pictureChanged || puzzleChanged) try {
      Image img = this.pictureImage;
      // If the picture's size differs from the map's, it is first drawn scaled into a new image,
      // so that its pixels line up with the map pixels one to one.
      if (this.pictureImage.getWidth(this) != puzzleWidth || this.pictureImage.getHeight(this) != puzzleHeight) {
        showMessage(clientG, "Resizing picture to "+puzzleWidth+" x "+puzzleHeight, false);
        img = createImage(puzzleWidth, puzzleHeight);
        Graphics imgG = img.getGraphics();
        imgG.drawImage(pictureImage, 0, 0, puzzleWidth, puzzleHeight, null);
        imgG.dispose();
      }
      // pictureRgb has the same layout as puzzleRgb, so one index addresses the same spot in both
      // arrays.
      pictureRgb = new int[puzzleWidth * puzzleHeight];
      new PixelGrabber(img, 0, 0, puzzleWidth, puzzleHeight, pictureRgb, 0, puzzleWidth).grabPixels();
    } catch (OutOfMemoryError me) { showError(clientG, "Out of memory error grabbing picture pixels"); return -1; }
    catch (Exception e) { showError(clientG, "Exception grabbing picture pixels!"); e.printStackTrace(); return -1; }
    try { // Cut pieces out of loaded picture
      for (l = 0; l < pieces.size(); l++) {
        showMessage(clientG, "Cutting out piece "+(l+1)+" of "+pieces.size(), false);
        ((KiamaJigsawPugetsounderPiece)pieces.elementAt(l)).buildImage(pictureRgb, puzzleWidth, puzzleRgb, null, null);
      }
    } catch (OutOfMemoryError me) { showError(clientG, "Out of memory cutting out pieces!"); return -1; }
    catch (Exception e) { showError(clientG, "Exception cutting out pieces!"); return -1; }
    // The footer band height comes from the current font, so it must be known before arrangePieces
    // places the pieces below it.
    if (this.footerText != null) { clientG.setFont(this.font); clientG.getFontMetrics(); labelHeight = clientG.getFontMetrics().getHeight()+7; }
    else this.labelHeight = 1;
    this.arrangePieces(false);
    if (this.pictureChanged || this.puzzleChanged) this.sidePanel.setPuzzleImage(pictureImage);
    return 1;
  }

  /**
   * Rebuilds the list from smallest area to largest, and scatters each piece inside the board
   * minus the footer band.
   */
  public final void arrangePieces(boolean repaintNow) {
    int i, j, m, s = pieces.size();
    KiamaJigsawPugetsounderPiece p, smallest;
    Vector newPieces = new Vector(s);
    Rectangle boardClone = new Rectangle(this.board.x, this.board.y, this.board.width, this.board.height);
    boardClone.height -= labelHeight;
    boardClone.y += labelHeight;
    // This is a selection by area(), smallest first, so the lowest value ends at index 0 and is drawn
    // on top. Each pick is removed from pieces, which makes it O(n²).
    for (i=0; i < s; i++) {
      smallest = null;
      m = Integer.MAX_VALUE;
      for (j=0; j < pieces.size(); j++) {
        p = (KiamaJigsawPugetsounderPiece)pieces.elementAt(j);
        int order = p.area();
        if (order < m) { smallest = p; m = order; }
      }
      pieces.removeElement(smallest);
      newPieces.addElement(smallest);
      smallest.scatter(boardClone);
    }
    this.pieces = newPieces;
    if (repaintNow) this.repaint();
  }

  /**
   * Picks a random piece and one that overlaps it, then starts animating them toward each other:
   * timerDelay drops to 90 so that run calls checkMerge about every 90 ms. With one piece left it
   * returns false, and nothing is picked.
   */
  public final boolean pickPair(int p) {
    int rnd;
    // Only a loaded puzzle (state 1) is played; while loading or after a failed load the move waits
    // another 4 seconds.
    if (p == 0 && state == 1) {
      if (this.pieces.size() == 1) return false;
      // Math.random is below 1, so the index ranges from 0 to size-1.
      rnd = (int)(Math.random()*pieces.size());
      this.pieceA = (KiamaJigsawPugetsounderPiece)pieces.elementAt(rnd);
      this.pieceB = this.pieceA.findOverlapping(pieces);
      // Make sure pieceB is placed on top of pieceA
      if (this.pieceB.area() > this.pieceA.area()) {
        KiamaJigsawPugetsounderPiece swap = this.pieceA;
        this.pieceA = this.pieceB;
        this.pieceB = swap;
      }
      // Moving pieceB to index 0 keeps it drawn on top during the animation.
      pieces.removeElement(this.pieceB);
      pieces.insertElementAt(this.pieceB, 0);
      this.pieceB.repaintBounds();
      this.pieceA.placeTarget(this.pieceB);
      this.timerDelay = 90;
      return true;
    } else { this.deadline = new Date().getTime()+4000; return true; }
  }

  /**
   * Called from run while a move is in progress; it moves the pair one step, and once both have
   * arrived it merges them and schedules the next automatic move one second later.
   */
  private final void checkMerge() {
    // The check is skipped while drawBoard walks the piece list, since mergeWith changes that list.
    if (painting) return;
    // With &&, pieceB steps only once pieceA's step returns true, so pieceA reaches its target
    // first.
    if (this.pieceA.stepTowardTarget() && this.pieceB.stepTowardTarget()) {
      this.pieceB.mergeWith(this.pieceA, this.pieces);
      this.timerDelay = 1000;
      this.deadline = new Date().getTime()+1000;
    }
  }

  /**
   * A mouse press calls this, which cancels any scheduled automatic move and returns the loop to
   * the slow one-second timing.
   */
  public final void resetTimer() { this.timerDelay = 1000; this.deadline = 0; }
  public final boolean isSolved() { return this.pieces.size() == 1; }

  /**
   * A solved board (one piece) plays from specialSounds when that list is set and not empty;
   * otherwise a random clip from sounds plays.
   */
  public final void playSound() {
    if (!soundsEnabled) return;
    if (pieces.size() == 1 && this.specialSounds != null && this.specialSounds.size() > 0)
      this.playRandom(this.specialSounds);
    else this.playRandom(this.sounds);
  }

  /**
   * Plays one clip chosen at random; a null or empty vector plays nothing.
   */
  final void playRandom(Vector clips) {
    if (clips != null && clips.size() > 0)
      ((AudioClip)clips.elementAt((int)(Math.random()*clips.size()))).play();
  }

  /**
   * Blocks on a MediaTracker until the image named relative to the document base is ready. It
   * returns null after showing and logging an error when the load fails.
   */
  private final Image loadImage(Graphics clientG, String pictureName, String type) {
    MediaTracker mt = new MediaTracker(this);
    int id = 1;
    Image img = null;
    this.showMessage(clientG, "Loading "+type+", please wait ...", false);
    // Get the image
    try {
      URL url = new URL(getDocumentBase(),pictureName);
      img = this.getImage(url);
      // Of the three type strings used by loadPuzzle, only "picture" has 7 characters, so only the
      // picture is tracked at the map's width and height.
      if (type.length() == 7) mt.addImage(img, id, puzzleWidth, puzzleHeight);// Scale the picture to the puzzle's size
      else mt.addImage(img, id);
      mt.waitForID(id);
      if (mt.isErrorID(id)) {
        this.showError(clientG,"KiamaJigsaw can't load image "+url.toExternalForm());
        return null;
      }
    } catch (Exception e) { this.showError(clientG,"KiamaJigsaw can't load image "+pictureName); return null; }
    return img;
  }

  /**
   * Draws the frame directly on the screen, starting two pixels left of the board.
   */
  private final void drawBorder(Graphics clientG) {
    clientG.setColor(borderColor);
    clientG.drawRect(this.board.x-2, 0, this.board.width+1, this.board.height);
  }

  /**
   * Footer text uses [url|label] groups: the token after '[' is a URL with width 0 and is not
   * drawn, and the label after it is drawn underlined. The text is centred across the board width.
   */
  private final void drawFooter() {
    offscreenGraphics.setFont(this.font);
    FontMetrics fm = offscreenGraphics.getFontMetrics();
    offscreenGraphics.setColor(this.linkColor);
    int w, x, prevW;
    boolean lastIsUrl = false;
    // Tokens and widths are built once and reset to null by loadPuzzle, so a new footer text or
    // font takes effect on the next load.
    if (this.labelTexts == null) {
      this.labelTexts = new java.util.Vector();
      this.labelWidths = new java.util.Vector();
      this.labelWidthTotal = 0;
      // Keeping the delimiters lets the loop tell a URL token, which directly follows '['.
      StringTokenizer st = new StringTokenizer(this.footerText,"[|]", true);// Include the delimiters when returning tokens
      while (st.hasMoreTokens()) {
        String part = st.nextToken();
        char firstChar = part.charAt(0);
        if (firstChar != '[' && firstChar != '|' && firstChar != ']') {
          this.labelTexts.addElement(part);
          prevW = lastIsUrl?0:fm.stringWidth(part);
          this.labelWidths.addElement(new java.lang.Integer(prevW));
          this.labelWidthTotal += prevW;
        }
        lastIsUrl = (firstChar == '[');
      }
    }
    // Centres the drawn labels; URL tokens add nothing to labelWidthTotal.
    x = (this.board.width-labelWidthTotal)/2;
    for (int i = 0; i < this.labelTexts.size(); i++) {
      w = ((Integer)this.labelWidths.elementAt(i)).intValue();
      if (w != 0) {
        this.offscreenGraphics.drawString(((String)labelTexts.elementAt(i)), x, this.labelHeight-fm.getDescent());
        // lastIsUrl here means the previous entry had width 0, so the label after a URL gets an
        // underline one pixel above the band's bottom.
        if (lastIsUrl) offscreenGraphics.drawLine(x, this.labelHeight-1, x+w, this.labelHeight-1);
        x += w;
      }
      lastIsUrl = (w==0);
    }
  }

  /**
   * Walks the footer labels with the same centring as drawFooter, in applet coordinates. When the
   * pointer is over a label that follows a URL, it shows the URL in the status bar and, if
   * navigate is set, logs it and opens it. It returns true when the pointer is over a link.
   */
  private final boolean handleLink(Event e, boolean navigate) {
    // Only the band between y=7 and the footer height counts, and only after drawFooter has built
    // the labels.
    if (e.y < this.labelHeight && e.y > 7 && this.labelTexts != null) {
      // board.x is added because drawFooter draws into the offscreen buffer, which is copied to
      // the screen at board.x.
      int w, mx = board.x+(this.board.width-this.labelWidthTotal)/2;
      boolean lastIsUrl = false;
      for (int i = 0; i < this.labelTexts.size(); i++) {
        w = ((Integer)labelWidths.elementAt(i)).intValue();
        if (w != 0) {
          if (lastIsUrl && e.x >= mx && e.x <= mx+w) {
            try {
              // The URL is the entry before the label, and it has width 0.
              String url=(String)labelTexts.elementAt(i-1), target = "_self";
              int targetIndex;
              // Text after the first comma names the window target: "doc,_top" gives URL "doc" and
              // target "_top"; without a comma the target is "_self".
              if ((targetIndex = url.indexOf(',')) != -1) {
                target = url.substring(targetIndex+1).trim();
                url = url.substring(0, targetIndex);
              }
              showStatus(url);
              URL u = new URL(getDocumentBase(), url);
              if (navigate) {
                this.sidePanel.puzMon("puzmon.pl", "L,"+url);
                getAppletContext().showDocument(u, target);
              }
            } catch (Exception f) { }
            return true;
          }
          mx += w;
        }
        lastIsUrl = (w==0);
      }
    }
    showStatus("");
    return false;
  }

  /**
   * Stores the message so that drawBoard can draw it again while not loaded, then draws it and a
   * tag line centred near the top of the board.
   */
  protected void showMessage(Graphics clientG, String message, boolean clr) {
    this.message = message;
    FontMetrics fm = clientG.getFontMetrics();        // Calculate center position of message
    int height = clientG.getFontMetrics().getHeight();
    clientG.setColor(Color.white);
    // With clr false only four text lines are cleared, so progress messages don't blank the whole
    // board.
    clientG.fillRect(this.board.x, this.board.y, this.board.width-1, (clr?this.board.height:(height*4)));
    clientG.setColor(Color.black);
    clientG.drawString(message, this.board.x+(this.board.width-2-fm.stringWidth(message))/2, this.board.y+fm.getAscent()+10);
    clientG.setColor(new Color(0x336699));
    String ktag = "Jigsaw technology from puzzleworks.example";
    clientG.drawString(ktag, this.board.x+(this.board.width-fm.stringWidth(ktag))/2, this.board.y+10+fm.getAscent()*3);
  }

  /**
   * The message is drawn here and again by logError, which also reports it.
   */
  protected void showError(Graphics clientG, String error) {
    this.showMessage(clientG, error, true);
    this.logError(error);
  }

  /**
   * Draws the error with fresh screen graphics, sends it to the side panel's puzMon with an "E,"
   * prefix, and prints it to standard error.
   */
  protected void logError(String error) {
    Graphics clientG = this.getGraphics();
    this.showMessage(clientG, error, true);
    clientG.dispose();
    this.sidePanel.puzMon("puzmon.pl", "E,"+error);
    System.err.println(error);
  }

  private boolean cursorFailed = false;
}
