/*
 * Checks the rules beneath the jigsaw's jobs by calling piece and menu methods directly on an
 * opened page: how a map is cut, when a dropped piece snaps, where solve targets go, and how
 * picture, page and default values combine. Each test opens its own JigsawPage, and the After
 * method closes it.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** The rules that the jobs rest on: the map analysis, snapping, solve targets and the page's values. */
public class JigsawRulesTest {
  JigsawPage page;

  @After
  public void closeThePage() throws Exception {
    page.close();
  }

  /**
   * Sorted WxH strings of piece bounds, so pieces compare without regard to their order.
   */
  List<String> sizes() throws Exception {
    List<String> sizes = new ArrayList<String>();
    for (KiamaJigsawPugetsounderPiece piece : page.pieces()) sizes.add(JigsawPage.bounds(piece).width + "x" + JigsawPage.bounds(piece).height);
    Collections.sort(sizes);
    return sizes;
  }

  @Test
  public void theMapIsCutIntoConnectedRegionsOfOneColourLeavingOutNearBlack() throws Exception {
    BufferedImage stairs = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 300; x++)
      for (int y = 0; y < 300; y++) stairs.setRGB(x, y, JigsawPage.COLOURS[x + y < 300 ? 0 : 1]);
    page = new JigsawPage().write("stairs.png", stairs).art("fork.png", "abac", "aaac").art("dark.png", "a#bb", "a#bb")
        .open("picture1=picture.png", "PUZZLE=stairs.png");
    // Each row's run starts below the other colour and joins the piece above, so it takes no id of its own.
    assertEquals(asList("299x299", "300x300"), sizes());
    page.load(null, "fork.png");
    // fork.png is 40 by 20. Its five a blocks touch, spanning 30 by 20 around the lone b (10 by
    // 10), and c's column is 10 by 20.
    assertEquals(asList("10x10", "10x20", "30x20"), sizes());
    page.load(null, "dark.png");
    // In dark.png the near-black column is left out, leaving a at 10 by 20 and b at 20 by 20.
    assertEquals(asList("10x20", "20x20"), sizes());
  }

  @Test
  public void aDroppedPieceSnapsWithinThreePixelsOfOffsetAndTwoOfDistance() throws Exception {
    page = new JigsawPage().grid("pair.png", 200, 100, 2, 1).open("picture1=picture.png", "PUZZLE=pair.png");
    // Each case is {x offset, y offset, pieces left}. 101 and 3 snap into one piece, while 101 and
    // 4, or 102 and 0, stay two. load(null, null) recuts between cases.
    for (int[] c : new int[][] { { 101, 3, 1 }, { 101, 4, 2 }, { 102, 0, 2 } }) {
      page.load(null, null);
      KiamaJigsawPugetsounderPiece left = page.at(0), right = page.at(100);
      left.moveTo(300, 100);
      right.moveTo(300 + c[0], 100 + c[1]);
      Vector<KiamaJigsawPugetsounderPiece> pieces = new Vector<KiamaJigsawPugetsounderPiece>(asList(right, left));
      right.snapToNeighbor(pieces);
      assertEquals(c[2], pieces.size());
    }
  }

  @Test
  public void aSolveTargetLiesBesideThePartnerUnlessThatLeavesTheView() throws Exception {
    page = new JigsawPage().grid("pair.png", 200, 100, 2, 1).open("picture1=picture.png", "PUZZLE=pair.png");
    KiamaJigsawPugetsounderPiece left = page.at(0), right = page.at(100);
    Rectangle board = page.applet.board;
    left.moveTo(300, 100);
    left.placeTarget(right);
    assertEquals(asList(400, 100), asList(JigsawPage.field(right, "targetX"), JigsawPage.field(right, "targetY")));
    left.moveTo(board.x + board.width - 150, 100);
    left.placeTarget(right);
    // With the board at 100, 1, 800, 399: x = 100 - 50 + 200 = 250 and y = 1 - 50 + 199 = 150, so
    // the pair is placed at 250 and 350.
    int x = board.x - 50 + 50 * board.width / 200, y = board.y - 50 + 50 * board.height / 100;
    assertEquals(asList(x, y, x + 100, y), asList(JigsawPage.field(left, "targetX"), JigsawPage.field(left, "targetY"),
        JigsawPage.field(right, "targetX"), JigsawPage.field(right, "targetY")));
  }

  @Test
  public void pictureValuesOverrideThePageAndBadValuesFallBackToDefaults() throws Exception {
    page = new JigsawPage().grid("two.png", 400, 300, 2, 2)
        .open("picture1=picture.png; title = Mine ;BGCOLOR= ;TITLECOLOR=12345;BORDERCOLOR=zz0000;TITLEFONT=Serif,BOLD",
            "TITLE=Page", "BGCOLOR=00FF00", "DONE=d.au", "PUZZLE=map.png|two.png", "puzzleStart=3");
    KiamaJigsawPugetsounder applet = page.applet;
    // The trimmed " title = Mine " wins. The empty picture BGCOLOR gives the default, not the
    // page's green. Five-digit and non-hex colours and a font without a size fall back.
    assertEquals(asList("Mine", new Color(243, 243, 187), Color.black, new Color(128, 128, 128), new Font("Helv", Font.PLAIN, 19)),
        asList(applet.footerText, applet.backgroundColor, applet.linkColor, applet.borderColor, applet.font));
    assertEquals(1, applet.specialSounds.size());
    // With puzzleStart=3, past the two names, map.png is still the one cut.
    assertEquals("map.png", applet.puzzleName);
    assertEquals(asList("a", "b", "c"), page.menu.tokenize(" a | b;c", "|;", false, false));
    assertEquals(0, page.menu.tokenize("picture2", ";=", true, true).size());
  }
}
