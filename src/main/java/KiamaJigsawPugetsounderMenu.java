import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

// a Panel providing the menu, image display, etc for the applet.

final class KiamaJigsawPugetsounderMenu extends Panel {
	/**
	 * Public because the chooser's lists read it to reach applet parameters.
	 */
	public KiamaJigsawPugetsounder applet;
	private Image menuImage = null, puzzleImage = null;
	private URL menuImageUrl;
	private Dimension size;

	/**
	 * Screen size and colour depth are read here because logStart reports them.
	 */
	public KiamaJigsawPugetsounderMenu(Dimension size, KiamaJigsawPugetsounder applet) {
		this.size = size;
		this.applet = applet;
		screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		pixelSize = Toolkit.getDefaultToolkit().getColorModel().getPixelSize();
	}

	private int menuWidth, menuHeight, rowHeight;
	// the following distinguish areas according to context:
	private Rectangle timerArea = null;
	private int hoverItem = 0; 		// the item the cursor's currently over
	private int pressedItem = 0; 	// the item currently displaying a "pushed" button
	// status variables:
	private long startTime, elapsed = 0;
	private boolean timerStopped = true;

	/**
	 * Fills the area below the menu image whenever that area is repainted.
	 */
	private Color blankColor = new Color(0xFF,0,0);
	/**
	 * Nine row boundaries give eight clickable rows; item n lies between rowTops[n-1] and
	 * rowTops[n].
	 */
	private int rowTops[] = new int[9];
	private Font timerFont = new Font("Helv", Font.BOLD, 20),
				 titleFont = new Font("Helv", Font.PLAIN, 10);
	private boolean repaintBlank = false;
  	private int titleHeight;
  	private boolean puzzleImageDirty = false; // picture needs to be resized
	private int buttonMarginX = 4, buttonMarginY = 2;
  	private Color
  		pixHighColor, pixLowColor, btnHighColor, btnLowColor, textColor;

	/**
	 * Blocks until the menu image is loaded, since its width sets the panel width and the applet's
	 * play area. On any load failure it returns early, leaving the tracker non-null so painting
	 * stays suppressed.
	 */
	public void init() {
		// set up the image, get its size first:
		String s = applet.getParameter("MENUIMAGE");
		try {
			menuImageUrl = new URL(applet.getDocumentBase(), s);
			menuImage = applet.getImage(menuImageUrl);
			tracker.addImage(menuImage, 0); // ensure it's fully loaded
			tracker.waitForID(0);
			if (tracker.isErrorID(0)) {
				applet.logError("KiamaJigsaw can't load menu image " + menuImageUrl.toExternalForm());
				return;
			}
		} catch(Exception e) {
			applet.logError("KiamaJigsaw can't load menu image " + s);
			return;
		}
		// The board starts right of the menu image and one pixel down, and takes up the rest of
		// the applet size.
		applet.board = new Rectangle(menuImage.getWidth(this), 1,
			size.width - menuImage.getWidth(this), size.height-1);
		resize(menuImage.getWidth(this), size.height);
		// paintAll returns at once while tracker is non-null, so this is what first allows
		// painting.
		tracker = null; // kill tracker for garbage collection
		repaint();
		// check for user parameters:
		while(applet.getParameter(("picture") + pictureCount) != null)
			pictureCount++;
		// pictureCount stops one past the last consecutive "pictureN" parameter, so this turns it
		// into the count. For picture1..picture3 the loop ends at 4 and this leaves 3. A gap in
		// the numbering ends the list.
		if(--pictureCount < 1) {
			applet.logError("Error:  No \"picture1\" parameter has been defined.");
			return;
		}
		// get starting photo and puzzle number, if specified:
		s = applet.getParameter("run");
		// Upper-casing makes the RANDOM and DEMO checks case-insensitive.
		if(s != null)
			s = s.toUpperCase();
		int puzStart;
		// A missing or non-numeric puzzleStart throws, which also gives -1. A puzzleStart of 1
		// gives 0, the first puzzle.
		try {
			// puzzleStart is 1-based in the page; -1 means pick a random puzzle.
			puzStart = Integer.parseInt(applet.getParameter("puzzleStart")) - 1;
		} catch(Exception e) {
			puzStart = -1;
		}
		// RANDOM anywhere in run picks a random picture. Otherwise picture1 is used.
		selectPicture(s != null && s.indexOf("RANDOM") != -1 ? 0 : 1, puzStart);
		if(puzzleFile == null) {
			applet.logError("Error:  No \"puzzle\" parameter has been defined.");
			return;
		}
		demoMode = s != null && s.indexOf("DEMO") != -1;
		// get colors if specified:
		pixHighColor = parseColor(applet.getParameter("PIXHIGHCOLOR"), 0xFF,0xFF,0xFF);
		pixLowColor = parseColor(applet.getParameter("PIXLOWCOLOR"), 0,0,0);
		btnHighColor = parseColor(applet.getParameter("BTNHIGHCOLOR"), 0xFF,0xFF,0xFF);
		btnLowColor = parseColor(applet.getParameter("BTNLOWCOLOR"), 0x42,0x42,0x42);
		textColor = parseColor(applet.getParameter("TEXTCOLOR"), 0,0,0);
		// get margins for display buttons
		s = applet.getParameter("BTNMARGIN");
		// BTNMARGIN is "x,y". If it is missing or malformed the defaults 4 and 2 stay.
		try {
			int i = s.indexOf(',');
			buttonMarginX = Integer.parseInt(s.substring(0, i));
			buttonMarginY = Integer.parseInt(s.substring(i + 1));
		} catch(Exception e) {}

		// This is only reached when the menu image, picture1 and a puzzle were all found.
		applet.openPuzzle(pictureFile, puzzleFile);

	}

	private int pictureCount = 1;
	private String pictureFile, puzzleFile; // currently selected files

	// The following functions are used by all menu items:
	private int currentPicture = 0; // track which picture's loaded, for randomization
	private KiamaJigsawPugetsounderChooser chooser = null;
	private boolean demoMode;

	/**
	 * which is 1-based, or 0 for a random picture. A negative puzzleNumber picks a random puzzle;
	 * one past the end falls back to the first.
	 */
	private final void selectPicture(int which, int puzzleNumber) {
		// select a picture and a puzzle from that picture's options:
		applet.waiting = true;
		if(which == 0) { // random selection
			// Rerolls until the picture differs from the current one, unless there is only one
			// picture.
			do {
				which = (int) (Math.random() * pictureCount) + 1;
			} while(pictureCount > 1 && which == currentPicture);
		}
		currentPicture = which;
		// Tokens keep their delimiters, so "a.jpg;TITLE=x" becomes [a.jpg, ;, TITLE, =, x], which
		// is the layout findParam expects.
		Vector v = tokenize("picture"+which, ";=", true, true);
		pictureFile = folderParam("PICTUREFOLDER") + (String)v.elementAt(0);
		// get the picture's menu data:
		String lastPuzzle = puzzleFile;
		// lastPuzzle, saved just above, lets a random choice avoid a repeat. Nulling puzzleFile
		// means a picture without PUZZLE leaves it null, for init to report.
		puzzleFile = null;
		// Backdrop, title, font and sounds are set before the puzzle list is checked, so they
		// change even when no puzzle is found.
		applet.setBackdrop(
			findParam(v, "BGIMAGE") == null ? null : folderParam("BGIMAGEFOLDER") + findParam(v, "BGIMAGE"),
			parseColor(findParam(v, "BGCOLOR"), 243, 243, 187),
			parseColor(findParam(v, "BORDERCOLOR"), 128,128,128));
		applet.footerText = findParam(v, "TITLE");
		applet.linkColor = parseColor(findParam(v, "TITLECOLOR"), 0,0,0);
		applet.font = parseTitleFont(findParam(v, "TITLEFONT"));
		applet.sounds = loadSounds(findParam(v, "SNAP"));
		applet.specialSounds = loadSounds(findParam(v, "DONE"));
		// get the available puzzles:
		puzzleFile = findParam(v, "PUZZLE");
		if(puzzleFile == null)
			return;
		v = tokenize(puzzleFile, "|;", false, false);
		if(v.size() > 0) {
			int loop = 5; // try five times to get something different
			// Any index at or past the end falls back to the first puzzle, not only one past.
			if(puzzleNumber >= v.size())
				puzzleNumber = 0;
			// A random choice is retried up to five more times to avoid repeating the previous
			// puzzle. A fixed choice runs once.
			do {
				puzzleFile = folderParam("PUZZLEFOLDER")
					+ (String)v.elementAt(puzzleNumber < 0
						? (int)(Math.random() * v.size())
						: puzzleNumber);
			} while(puzzleNumber < 0 && puzzleFile.equals(lastPuzzle) && loop-- > 0);
		}
	}

	/**
	 * A null or empty list gives an empty vector. A name whose clip can't be created stays in the
	 * vector as its String.
	 */
	private final Vector loadSounds(String list) {
		Vector v = tokenize(list, "|;", false, false);
		for(int i = 0; i < v.size(); i++)
			try {
				v.setElementAt(applet.getAudioClip(applet.getDocumentBase(),
					folderParam("SOUNDFOLDER") + (String)v.elementAt(i)), i);
			} catch(Exception e) {
				applet.logError("Error: can't load audio file " + (String)v.elementAt(i));
			}
		return v;
	}

	/**
	 * Expects "face,style,size", e.g. "Helv,BOLD,14". Any missing or bad part gives the 19-point
	 * plain default. BOLD wins over ITALIC.
	 */
	private final Font parseTitleFont(String desc) {
		try {
			// Parts are split on "," or "|". The face and size are trimmed, and tokens beyond the
			// third are ignored.
			java.util.StringTokenizer st = new java.util.StringTokenizer(desc, ",|");
			String face = st.nextToken().trim();
			String style = st.nextToken().toUpperCase();
			int point = Integer.valueOf(st.nextToken().trim()).intValue();
			int s;
			if(style.indexOf("BOLD") != -1)
				s = Font.BOLD;
			else if(style.indexOf("ITALIC") != -1)
				s = Font.ITALIC;
			else
				s = Font.PLAIN;

			return new Font(face, s, point);
		} catch(Exception e) {
			return new Font("Helv", Font.PLAIN, 19);
		}
	}

	/**
	 * A key=value inside the picture's own list overrides the page parameter of the same name. The
	 * key must be given in upper case. An empty value becomes null.
	 */
	public final String findParam(Vector v, String key) {
		// checks the tokenized version of a parameter string for the
		// nearest parameter definition, return it if found
		String value = applet.getParameter(key);
		// The loop starts at 1 because the key sits in the token before "=". Only the first
		// matching pair is used.
		for(int i = 1; i < v.size(); i++)
			if(((String)v.elementAt(i)).length() != 0
			&& ((String)v.elementAt(i)).charAt(0) == '='
			&& ((String)v.elementAt(i-1)).toUpperCase().equals(key)) {
				// An "=" that is the last token has no value after it, which counts as empty.
				value = i+1 < v.size() ? (String)v.elementAt(i+1) : "";
				if(value.length() == 0)
					value = null;
				break;
			}
		return value;
	}

	public final Vector tokenize(String list, String delims,
								boolean returnTokens, boolean isName) {
		// With isName, list is a parameter name, and a missing parameter gives an empty vector.
		// Each token is trimmed. With returnTokens the delimiters are elements too.
		Vector v = new Vector();
		if(isName)
			list = applet.getParameter(list);
		if(list != null) {
			StringTokenizer st = new StringTokenizer(list, delims, returnTokens);
			while(st.hasMoreTokens())
				v.addElement(st.nextToken().trim());
		}
		return v;
	}

	/**
	 * Needs at least six hex digits, e.g. "FF8000" gives (255,128,0). Anything shorter, null or
	 * non-hex gives the default.
	 */
	private final Color parseColor(String rgb, int r, int g, int b) {
		// return a Color based on the 6-char hex code rgb, or default (r,g,b)
		Color c;
		try {
			// Characters after the sixth are ignored.
			int red = Integer.parseInt(rgb.substring(0,2), 16);
			int green = Integer.parseInt(rgb.substring(2,4), 16);
			int blue = Integer.parseInt(rgb.substring(4,6), 16);
			c = new Color(red, green, blue);
		} catch(Exception e) {
			c = new Color(r, g, b);
		}
		return c;
	}

	public final String folderParam(String s) {
		// return the folder string contained in the specified parameter,
		// complete with trailing "/", or an empty string if none found
		s = applet.getParameter(s);
		if(s == null)
			return "";
		else
			return s + "/";
	}

	private final String twoDigits(int i) {
		return i < 10 ? "0"+i : i+"";
	}

	public Dimension minimumSize() { return new Dimension(100, 400); }
	public Dimension preferredSize() { return minimumSize(); }

	/**
	 * A new puzzle image stops and zeroes the timer, and flags the thumbnail for rescaling on the
	 * next paint.
	 */
	public final void setPuzzleImage(Image i) {
		puzzleImage = i;
		puzzleImageDirty = true;
		timerStopped = true;
		elapsed = 0;
		repaint();
	}

	/**
	 * A tick repaints only the timer, and only when the whole-second count changes.
	 */
	public final void tick() {
		if(!timerStopped && !applet.isSolved()) {
			// Milliseconds since the adjusted start, so paused time is left out.
			long ms = new Date().getTime() - startTime;
			// Adding two seconds makes the next comparison differ, which forces a repaint and
			// resync.
			if(ms < elapsed) // clock moved backwards
				elapsed += 2*1000;
			if((int)(elapsed / 1000) != (int)(ms / 1000)) {
				elapsed = ms;
				repaint(timerArea.x, timerArea.y, timerArea.width, timerArea.height);
			}
		}
	}

	public final void logState() {
		// The fields are elapsed milliseconds, the auto-advance flag, the start time and the
		// checksum. The reply is ignored.
		puzMon("puzmon.pl", "F," + elapsed + "," + shiftHeld + "," + startTime + ":" + applet.checksum);
	}

	/**
	 * Subtracting elapsed resumes the count from where it was paused.
	 */
	public final void startTimer() {
		if(timerStopped) {
			startTime = new Date().getTime() - elapsed;
			timerStopped = false;
			repaintBlank = true;
		}
	}

	/**
	 * Turns ".../Big_Fish.txt" into "Big Fish". A name without a '.' after the last '/' is kept
	 * whole.
	 */
	public String displayName(String path) {
		return path.substring(
			path.lastIndexOf('/')+1,
			path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length())
		.replace('_',' ');
	}

	public void paint(Graphics g) {
		// paint passes true, so the blank area below the menu is always refilled. update refills
		// it only when flagged.
		paintAll(g, true);
	}

	public void update(Graphics g) {
		paintAll(g, false);
	}

	/**
	 * Row geometry depends on the menu image height and is computed on the first paint. Ten row
	 * units fit below a 30-pixel margin: the thumbnail area takes 3 and the rest take 1 each. For
	 * a 330-pixel menu, rowHeight is 30 and rowTops is 26, 116, 146, ...
	 */
	public void paintAll(Graphics g, boolean paintAll) {
		int i, j, k;
    	if(tracker != null)
    		return;
    	if(timerArea == null) { // first time here
    		menuWidth = menuImage.getWidth(this);
    		menuHeight = menuImage.getHeight(this);
			rowHeight = (menuHeight - 30) / 10;
			rowTops[0] = 26;
			rowTops[1] = rowTops[0] + 3 * rowHeight;
			for(int n = 2; n < 9; n++)
				rowTops[n] = rowTops[n-1] + rowHeight;
			timerArea = new Rectangle(
				4, rowTops[7]+2, menuWidth - 8, rowHeight - 4);
    	}
		Rectangle clip = g.getClipRect();
		int clipMaxY = clip.y + clip.height - 1;
		// No observer is needed because init waited for the image to load fully.
		g.drawImage(menuImage, 0, 0, null);
		if(!(paintAll || repaintBlank || puzzleImageDirty))
			; // no need to repaint image display
		else if(menuHeight >= applet.appSize.height - 2)
			; // no room left below the menu image
		else {
			g.setColor(blankColor);
			g.fillRect(1, menuHeight, menuWidth, applet.appSize.height - menuHeight);
			repaintBlank = false;
		}

		// draw hover button, if appropriate;
		if(hoverItem != 0) {
		   // The button outline sits inside row hoverItem, inset by the margins. It is light on
		   // the top and left, dark on the bottom and right.
		   i = rowTops[hoverItem-1] + buttonMarginY;
		   j = rowTops[hoverItem] - buttonMarginY - 1;
		   k = buttonMarginX + 1;
		   int l = menuWidth - buttonMarginX - 1;
		   g.setColor(btnHighColor);
		   g.drawLine(k,i,l,i);
		   g.drawLine(k,i,k,j);
           g.setColor(btnLowColor);
           g.drawLine(k,j,l,j);
           g.drawLine(l,j,l,i);
		}

    	// draw elapsed time:
    	i = (int)(elapsed / (1000*60));
    	// With i in whole minutes, j is the remaining seconds. For example, 125000 ms gives 2 and
    	// 5, drawn as "2:05".
    	j = (int)((elapsed - i * 1000*60) / 1000);
    	drawTimer(g, i + (j < 10 ? ":0" : ":") + j,
    		timerArea.y + timerArea.height);
    	// A timer-only repaint from tick stops here, skipping captions and the thumbnail.
    	if(clip.equals(timerArea))
    		return;
    	// draw captions:
    	k = clip.y;
    	// The picture caption and thumbnail are redrawn only when the clip reaches up into their
    	// rows.
    	if(k <= rowTops[1]+2) {
    	   drawCaption(g, applet.pictureName, rowTops[1]);

    	  // draw the picture image:
		   if(puzzleImage != null) {
		   		i = rowTops[1] - rowTops[0]; // vertical space for emboss
		    	k = i * 2/3; // at most 2/3 of the available height
		    	j = menuWidth - 6 - buttonMarginX*2;
		    	int x, y;

		    	// Compares aspect ratios scaled by 1000 to stay in integers, then fits the
		    	// thumbnail to the width or to 2/3 of the height.
		    	if(applet.puzzleWidth * 1000 / j > applet.puzzleHeight * 1000 / k) { // pic is wider
		    		x = j;
		    		y = applet.puzzleHeight * j / applet.puzzleWidth;
		    	} else { // pic is higher
		    		y = k;
		    		x = applet.puzzleWidth * k / applet.puzzleHeight;
		    	}
		    	if(puzzleImageDirty) {
		    		try {
						// The field tracker is null after init, so the thumbnail gets a tracker of
						// its own that waits for it at its drawn size.
						MediaTracker thumbnailTracker = new MediaTracker(this);
						// Waiting at size x-1 by y-1 matches the drawImage call below, so that
						// scaled version is ready when it is drawn.
						thumbnailTracker.addImage(puzzleImage, 1, x-1, y-1);
						thumbnailTracker.waitForID(1);
					} catch(Exception e) {}
					puzzleImageDirty = false;
	   			}
		    	int left = (menuWidth - x)/2;
		    	// The thumbnail is centred horizontally and vertically in the space between
		    	// rowTops[0] and rowTops[1].
		    	int top = rowTops[0] + (i - y)/2;
		    	g.setColor(btnHighColor);
            	g.drawLine(left, top+y, left+x, top+y);
            	g.drawLine(left+x, top+y, left+x, top);
            	g.setColor(pixLowColor);
            	g.drawLine(left, top, left+x, top);
            	g.drawLine(left, top, left, top+y);
		    	g.drawImage(puzzleImage, left+1, top+1, x-1, y-1, null);
		    }
		}
    	if(clip.y <= rowTops[2]+2 && clipMaxY >= rowTops[1]-1)
    	   drawCaption(g, applet.puzzleName, rowTops[2]);
	}

	private final void drawCaption(Graphics g, String caption, int bottom) {
		if(caption == null)
			return;
		g.setFont(titleFont);
		FontMetrics fm = g.getFontMetrics();
    	caption = displayName(caption);
    	titleHeight = fm.getAscent() + fm.getDescent();
    	int w = fm.stringWidth(caption);
    	g.setColor(textColor);
    	g.drawString(caption, (menuWidth - w)/2, bottom-fm.getDescent()-3);
	}

	private final void drawTimer(Graphics g, String s, int bottom) {
    	int w, h;
    	w = menuWidth * 2/3;
		g.setFont(timerFont);
		FontMetrics fm = g.getFontMetrics();
		h = fm.getAscent();
		int x = fm.stringWidth(s);
		// Centers the digits vertically within one row and horizontally within the left 2/3 of the
		// menu.
		int offset = (rowHeight - h)/2;
    	g.setColor(textColor);
    	g.drawString(s, (w-x)/2, bottom-offset);
	}

	public boolean handleEvent(Event e){
		switch(e.id) {
		case Event.MOUSE_EXIT:
			// Sets y to 0, which lies above every row, so the fall-through clears the hover item.
			e.y = 0;
			if(pressedItem != 0)
				repaintBlank = true;
			pressedItem = 0;
			// fall through so the hover item gets cleared
		case Event.MOUSE_MOVE:
		case Event.MOUSE_DRAG: {
			int i, hover = 0;
			// The bounds are exclusive at the top and inclusive at the bottom, so a boundary pixel
			// belongs to the upper row.
			for(i = 1; i < rowTops.length; i++)
				if(e.y <= rowTops[i] && e.y > rowTops[i-1]
				&& e.x > 1 && e.x < menuWidth) {
					hover = i;
					break;
				}
			if(hover != hoverItem) {
				if(hoverItem != 0)
					repaintItem(hoverItem);
				hoverItem = hover;
				if(hoverItem != 0)
					repaintItem(hover);
			}
			break;
		}
		case Event.MOUSE_DOWN:
			applet.resetTimer();
			// lastClick records the pressed item. repaintItem(0) does nothing when the press lands
			// outside every row.
			lastClick = pressedItem = hoverItem;
			repaintBlank = true;
			repaintItem(pressedItem);
			break;
		case Event.MOUSE_UP: {
			if(pressedItem == 0)
				break;
			// The action is dropped while a puzzle loads, and the pressed state stays.
			if(!applet.loadFinished())
				break;
			pressedItem = 0;
			repaintBlank = true;
			repaintItem(hoverItem);
			switch(hoverItem) {
			// Items 1 and 2 both open the chooser. Item 7 has no action.
			case 1:
			case 2: // change photo
				showChooser();
				break;
			case 3:
				applet.arrangePieces(true);
				break;
			case 4: // start game
				// Holding shift while starting makes onPuzzleDone chain random puzzles
				// automatically.
				shiftHeld = e.shiftDown(); // for auto-advance
				startTimer();
				applet.pickPair(0);
				break;
			case 5: // reset game
				timerStopped = true;
				elapsed = 0;
				// Row 8 holds the timer, so repainting it shows the reset time.
				repaintItem(8);
				applet.openPuzzle(pictureFile, puzzleFile);
				break;
			case 6: // pick a random picture and puzzle
				timerStopped = true;
				elapsed = 0;
				repaintItem(8);
				selectPicture(0, -1);
				applet.openPuzzle(pictureFile, puzzleFile);
				break;
			case 8: // pause / resume
				// When the puzzle is solved, a press always calls startTimer, which does nothing
				// unless the timer is stopped.
				if(timerStopped || applet.isSolved())
					startTimer();
				else
					timerStopped = true;
			}
			break;
		}
		// Other events go to Panel. All events handled above report true.
		default: return super.handleEvent(e);
		}
		return true;
	}

	private final void repaintItem(int item) {
		if(item == 0) // not over any item
			return;
		// Item n spans rowTops[n-1] to rowTops[n], from x 1 across the menu width.
		repaint(1, rowTops[item-1], menuWidth, rowTops[item] - rowTops[item-1]);
	}

	/**
	 * Requests the script beside the page with the line as its query and returns the reply's first
	 * line, or null when the script can't be reached.
	 */
	public String puzMon(String script, String s) {
		try {
			// The line is URL-encoded as UTF-8, so commas and colons in it reach the script
			// escaped.
			BufferedReader in = new BufferedReader(new InputStreamReader(
				new URL(applet.getDocumentBase(), script + "?" + URLEncoder.encode(s, "UTF-8")).openStream()));
			String reply = in.readLine();
			in.close();
			return reply;
		} catch(Exception e) {
			return null;
		}
	}

	private int lastClick = -1;
	private MediaTracker tracker = new MediaTracker(this);
	private Dimension screenSize;
	private int pixelSize = 0;
	private boolean firstRun = true;

	public void logStart() {
		// The first report uses "I" and carries screen size and colour depth. Later reports use
		// "i". Demo mode starts auto-advance once, via pickPair(4000).
		if(firstRun) {
			puzMon("puzmon.pl", "I," + pictureFile + "," + puzzleFile +
				",V1," +
				screenSize.width + "x" + screenSize.height + "x" + pixelSize +
				"," + applet.checksum);
			firstRun = false;
		} else
			puzMon("puzmon.pl", "i,"+ pictureFile + "," + puzzleFile + "," + applet.checksum);
		if(demoMode) {
			demoMode = false;
			shiftHeld = true;
			applet.pickPair(4000);
		}
	}

	private boolean shiftHeld = false;

	/**
	 * After logging the finished game, auto-advance loads a random picture and puzzle and starts
	 * it after a delay.
	 */
	public void onPuzzleDone() {
		logState();
		if(shiftHeld) {
			selectPicture(0, -1);
			applet.openPuzzle(pictureFile, puzzleFile);
			applet.pickPair(4000);
		}
	}

	/**
	 * picture is 0-based here, but selectPicture expects it 1-based.
	 */
	public void applySelection(int picture, int puzzle) {
		selectPicture(picture+1, puzzle);
		applet.openPuzzle(pictureFile, puzzleFile);
	}

	/**
	 * The chooser is built once, centered on the screen, and reused. Each time it opens, its
	 * selection is reset to the current picture and puzzle.
	 */
	public void showChooser() {
		if(chooser == null) {
			chooser = new KiamaJigsawPugetsounderChooser(this);
			Dimension size = chooser.getPreferredSize();
			chooser.setLocation(
				(screenSize.width-size.width)/2, (screenSize.height-size.height)/2);
		}
		// currentPicture is 1-based, which is what select expects.
		chooser.select(currentPicture, puzzleFile);
		chooser.show();
	}

}
