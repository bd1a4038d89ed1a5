/*
 * Shows a fixed-size panel that lists either pictures or puzzles as a grid of thumbnail-and-name
 * cells and tracks one selected entry. The constructor reads applet parameters and calls addEntry
 * for each entry, filling three parallel vectors of names, thumbnails and keys. Painting and mouse
 * hits both use cellBounds to find each cell. A single click moves the highlight, and a double
 * click passes the current selection on through the listener's accept. As thumbnails finish
 * loading, imageUpdate repaints only their cells.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Vector;

public class KiamaJigsawPugetsounderList extends Panel {
	private KiamaJigsawPugetsounderMenu controls;
	private KiamaJigsawPugetsounder applet;
	private KiamaJigsawPugetsounderChooser listener;
	/**
	 * names, images and keys are parallel: one index refers to the same entry in all three.
	 */
	private Vector names;
	/**
	 * An element is null when the thumbnail URL could not be built or the image reported an error.
	 */
	private Vector images;
	private Vector keys;
	private boolean pictureMode;
	/**
	 * Index into the parallel vectors; it can be -1 after selectBefore(0), and then no row is
	 * highlighted.
	 */
	private int selected;
	private Color highlight;
	/**
	 * Filled lazily by the first drawList call, because metrics need a Graphics.
	 */
	private FontMetrics metrics;
	private Font font;

	public KiamaJigsawPugetsounderList(KiamaJigsawPugetsounderMenu controls, KiamaJigsawPugetsounderChooser listener, boolean pictureMode) {
		this.names = new Vector();
		this.images = new Vector();
		this.keys = new Vector();
		this.selected = 0;
		this.highlight = new Color(60, 60, 120);
		this.metrics = null;
		this.font = new Font("Helv", Font.PLAIN, 12);
		this.controls = controls;
		this.applet = this.controls.applet;
		this.pictureMode = pictureMode;
		this.listener = listener;
		// The folder is also the prefix of every entry key; the index folder falls back to it when
		// its parameter is empty.
		String folder = controls.folderParam(pictureMode ? "PICTUREFOLDER" : "PUZZLEFOLDER");
		String indexFolder;
		if ((indexFolder = controls.folderParam(pictureMode ? "PICTUREINDEXFOLDER" : "PUZZLEINDEXFOLDER")).length() == 0) {
			indexFolder = folder;
		}
		String indexName;
		// The default suffix used to derive a thumbnail name when INDEXNAME is absent.
		if ((indexName = applet.getParameter("INDEXNAME")) == null) {
			indexName = "_index.gif";
		}
		if (pictureMode) {
			int index = 0;
			// Reads picture1, picture2, ... in turn and stops at the first number for which
			// tokenize yields no entries; the first token is the file and an INDEX value overrides
			// the derived thumbnail.
			while (true) {
				Vector entries = controls.tokenize("picture" + (index + 1), ";=", true, true);
				if (entries.size() == 0) {
					break;
				}
				addEntry((String) entries.elementAt(0), controls.findParam(entries, "INDEX"), indexName, indexFolder, folder);
				++index;
			}
		} else {
			String puzzleList;
			if ((puzzleList = applet.getParameter("PUZZLE")) != null) {
				// Each name in the PUZZLE list becomes one entry whose thumbnail is always derived
				// from its name.
				Vector entries = controls.tokenize(puzzleList, "|;", false, false);
				for (int i = 0; i < entries.size(); ++i) {
					addEntry((String) entries.elementAt(i), null, indexName, indexFolder, folder);
				}
			}
		}
		repaint();
	}

	public final int getSelected() {
		return this.selected;
	}

	/**
	 * Selects the entry just before index i, so a caller can pass a one-based position.
	 */
	public final void selectBefore(int i) {
		this.selected = i - 1;
	}

	/**
	 * Picks the first entry whose key is a suffix of s; with no match the selection stays as it
	 * was.
	 */
	public final void selectByKey(String s) {
		for (int i = 0; i < this.keys.size(); ++i) {
			if (s.endsWith((String) this.keys.elementAt(i))) {
				this.selected = i;
				break;
			}
		}
	}

	/**
	 * Appends to all three vectors together, so every index stays aligned even when the image
	 * fails.
	 */
	private final void addEntry(String entry, String indexFile, String indexSuffix, String indexFolder, String keyPrefix) {
		this.names.addElement(this.controls.displayName(entry));
		this.keys.addElement(keyPrefix + entry);
		// Without an explicit index image, derive it from the entry's base name
		if (indexFile == null) {
			// Replaces the extension with the suffix, e.g. "cat.jpg" becomes "cat_index.gif"; an
			// entry with no extension gets the suffix added, e.g. "cat" becomes "cat_index.gif".
			indexFile = (entry.lastIndexOf('.') > entry.lastIndexOf('/') ? entry.substring(0, entry.lastIndexOf('.')) : entry) + indexSuffix;
		}
		try {
			URL url = new URL(this.applet.getDocumentBase(), indexFolder + indexFile);
			this.images.addElement(this.applet.getImage(url));
		} catch (Exception e) {
			this.images.addElement(null);
			System.err.println("KiamaJigsaw can't load image " + indexFolder + indexFile);
		}
	}

	public Dimension minimumSize() {
		return new Dimension(500, 180);
	}

	public Dimension preferredSize() {
		return new Dimension(500, 180);
	}

	/**
	 * Returns false once the image is complete or has failed, which stops further AWT
	 * notifications for it.
	 */
	public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
		if ((flags & (ALLBITS | ERROR)) != 0) {
			for (int index = 0; index < this.names.size(); ++index) {
				if (image == this.images.elementAt(index)) {
					if ((flags & ERROR) != 0) {
						this.images.setElementAt(null, index);
					}
					Rectangle cell = cellBounds(index);
					repaint(cell.x, cell.y, cell.width, cell.height);
				}
			}
		}
		return (flags & (ALLBITS | ERROR)) == 0;
	}

	public void paint(Graphics graphics) {
		drawList(graphics);
	}

	public final void update(Graphics graphics) {
		// Overridden so the panel is not cleared first; drawList paints only the clip area itself.
		drawList(graphics);
	}

	public final void drawList(Graphics graphics) {
		Rectangle clipRect = graphics.getClipRect();
		graphics.setColor(Color.white);
		graphics.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
		graphics.setColor(Color.gray);
		// The border is drawn on every paint, even when only one cell is dirty.
		graphics.drawRect(0, 0, size().width - 1, size().height - 1);
		graphics.setFont(this.font);
		if (this.metrics == null) {
			this.metrics = graphics.getFontMetrics();
		}
		for (int i = 0; i < this.names.size(); ++i) {
			Rectangle cell = cellBounds(i);
			// Skips cells outside the clip, so a partial repaint redraws only the affected
			// entries.
			if (cell.intersects(clipRect)) {
				String s = (String) this.names.elementAt(i);
				int lineHeight = this.metrics.getHeight();
				if (i == this.selected) {
					graphics.setColor(this.highlight);
					// The highlight starts 43 px in, right of the 40 px thumbnail, and is centred
					// vertically; with cell height 34 and line height 15 the text box starts 9 px
					// down, minus 1.
					graphics.fillRect(cell.x + 43, cell.y + (cell.height - lineHeight) / 2 - 1, this.metrics.stringWidth(s) + 4, lineHeight + 2);
					graphics.setColor(Color.white);
				} else {
					graphics.setColor(Color.black);
				}
				graphics.drawString(s, cell.x + 45, cell.y + (cell.height - lineHeight) / 2 + this.metrics.getAscent());
				Image image = (Image) this.images.elementAt(i);
				if (image != null) {
					graphics.drawImage(image, cell.x, cell.y + 1, this);
				} else {
					graphics.setColor(Color.gray);
					graphics.fillRect(cell.x, cell.y, 40, 30);
				}
			}
		}
	}

	// Entries are laid out in columns of five
	private final Rectangle cellBounds(int i) {
		// For example, entry 7 lands in row 2, column 1, at x 176 and y 73.
		int row = i % 5;
		int column = i / 5;
		return new Rectangle(10 + column * 166, 5 + row * 34, 166, 34);
	}

	public boolean handleEvent(Event event) {
		// A double click opens the current selection without rechecking
		// which cell was hit.
		if (event.id == Event.MOUSE_DOWN) {
			if (event.clickCount == 2) {
				this.listener.accept();
				return true;
			}
			// Finds the clicked cell and repaints only the text areas of the old and new
			// selections, leaving the 41 px thumbnail strip alone.
			for (int i = 0; i < this.names.size(); ++i) {
				Rectangle cell = cellBounds(i);
				if (cell.inside(event.x, event.y)) {
					if (this.selected != i) {
						Rectangle previous = cellBounds(this.selected);
						this.selected = i;
						repaint(previous.x + 41, previous.y, previous.width - 42, previous.height);
						repaint(cell.x + 41, cell.y, cell.width - 42, cell.height);
					}
					return true;
				}
			}
		}
		// Every event is reported as handled, including clicks that miss all cells.
		return true;
	}
}
