/*
 * Models one jigsaw piece or merged cluster: its picture-space extents, its on-board position, and
 * a masked image built from the source pixels. Extents grow through extendMin and extendMax before
 * buildImage cuts out the pixels and darkens the outline. During play, hitTest and dragTo move a
 * piece, while snapToNeighbor and mergeWith join two pieces whose board offsets match into one new
 * piece that replaces them in the shared list. joinGroup, absorb and updateRoots keep flat groups
 * keyed by piece id, and placeTarget with stepTowardTarget animates pieces toward computed spots.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.util.Vector;

class KiamaJigsawPugetsounderPiece extends Canvas {
	public int id;
	/**
	 * Id of the group root, or -1 when this piece is itself a root.
	 */
	public int group;
	/**
	 * Ids of the pieces gathered under this root; only memberCount entries are valid.
	 */
	private int[] members;
	private int memberCount;
	public boolean fixed;
	private Image image;
	private int grabX;
	private int grabY;
	private KiamaJigsawPugetsounder owner;
	/**
	 * Picture-space extents; the sentinels 10000 and -1 let the first extend call set them.
	 */
	private int minX, maxX, minY, maxY;
	/**
	 * Row-major image pixels, bounds.width per row; zero means transparent.
	 */
	private int[] pixels;
	private Rectangle bounds;
	/**
	 * Colour of the top-left pixel, drawn as a single point because that pixel is cleared in the
	 * image.
	 */
	private Color tint;
	private int targetX;
	private int targetY;

	public KiamaJigsawPugetsounderPiece(KiamaJigsawPugetsounder pugetsounder, int index, int rgb) {
		this.group = -1;
		this.memberCount = 0;
		this.minX = 10000;
		this.maxX = -1;
		this.minY = 10000;
		this.maxY = -1;
		this.tint = null;
		this.owner = pugetsounder;
		this.id = index;
		// A piece is fixed only when none of the masked bits of rgb are set.
		this.fixed = (rgb & 0xF0F0F0) == 0;
		this.bounds = new Rectangle();
	}

	public void draw(Graphics graphics) {
		Rectangle view = this.owner.board;
		// Bounds are stored in board coordinates and shifted by the board origin for drawing.
		graphics.drawImage(this.image, this.bounds.x - view.x, this.bounds.y - view.y, this.owner);
		if (this.tint != null) {
			graphics.setColor(this.tint);
			graphics.drawLine(this.bounds.x - view.x, this.bounds.y - view.y, this.bounds.x - view.x, this.bounds.y - view.y);
		}
	}

	public void drawIfVisible(Graphics graphics, Rectangle clip) {
		if (this.bounds.intersects(clip)) {
			draw(graphics);
		}
	}

	public void scatter(Rectangle region) {
		// Places the piece at a random spot with at least 2 px of margin; with a region 500 wide
		// and a piece 60 wide, x falls in [region.x + 2, region.x + 438).
		this.bounds.x = (int) (Math.random() * (region.width - this.bounds.width - 4)) + region.x + 2;
		this.bounds.y = (int) (Math.random() * (region.height - this.bounds.height - 4) + region.y + 2);
	}

	public int area() {
		return this.bounds.width * this.bounds.height;
	}

	public boolean hitTest(int x, int y) {
		// Only opaque pixels count as hits, and the grab offset is kept so dragTo keeps the same
		// point under the pointer.
		if (this.bounds.inside(x, y) && this.pixels[x - this.bounds.x + (y - this.bounds.y) * this.bounds.width] != 0) {
			this.grabX = x - this.bounds.x;
			this.grabY = y - this.bounds.y;
			return true;
		}
		return false;
	}

	public final void repaintBounds() {
		this.owner.repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
	}

	public void moveTo(int x, int y) {
		Rectangle old = new Rectangle(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
		this.bounds.x = x;
		this.bounds.y = y;
		// Repainting the union clears the old spot and draws the new one in a single request.
		Rectangle dirty = this.bounds.union(old);
		this.owner.repaint(dirty.x, dirty.y, dirty.width, dirty.height);
	}

	public final void extendMin(int x, int y) {
		if (x < this.minX) this.minX = x;
		if (y < this.minY) this.minY = y;
	}

	public final void extendMax(int x, int y) {
		if (x > this.maxX) this.maxX = x;
		if (y > this.maxY) this.maxY = y;
	}

	public final void mergeExtents(KiamaJigsawPugetsounderPiece piece) {
		if (piece.minX < this.minX) this.minX = piece.minX;
		// Widens this piece's extents to also cover the given piece.
		if (piece.maxY > this.maxY) this.maxY = piece.maxY;
		if (piece.minY < this.minY) this.minY = piece.minY;
		if (piece.maxX > this.maxX) this.maxX = piece.maxX;
	}

	/**
	 * Expects the list to be indexed by piece id, because member ids are looked up as positions.
	 */
	public static void updateRoots(Vector vector) {
		// Group roots take on the extents of all their members
		for (int i = 0; i < vector.size(); i++) {
			KiamaJigsawPugetsounderPiece piece = (KiamaJigsawPugetsounderPiece) vector.elementAt(i);
			// Only roots hold members, so only they gather extents.
			if (piece.group == -1) {
				for (int j = 0; j < piece.memberCount; j++) {
					piece.mergeExtents((KiamaJigsawPugetsounderPiece) vector.elementAt(piece.members[j]));
				}
			}
		}
		// Only free group roots remain in the list
		for (int i = vector.size() - 1; i >= 0; i--) {
			KiamaJigsawPugetsounderPiece piece = (KiamaJigsawPugetsounderPiece) vector.elementAt(i);
			// Walking backwards keeps the remaining indexes valid while elements are removed.
			if (piece.group != -1 || piece.fixed) {
				vector.removeElementAt(i);
			}
		}
	}

	public final void dragTo(int x, int y) {
		Rectangle view = this.owner.board;
		int nx = x - this.grabX;
		// Clamps the piece inside the board with a 1 px margin; on a board at x 0 and 600 wide, a
		// piece 80 wide can go right to x 519.
		int maxNx = view.x + view.width - this.bounds.width - 1;
		if (nx < view.x) nx = view.x;
		if (nx > maxNx) nx = maxNx;
		int ny = y - this.grabY;
		int maxNy = view.y + view.height - this.bounds.height - 1;
		if (ny < view.y) ny = view.y;
		if (ny > maxNy) ny = maxNy;
		moveTo(nx, ny);
	}

	public void joinGroup(KiamaJigsawPugetsounderPiece piece, Vector vector) {
		// Nothing happens when the piece is this one or is already grouped under it.
		if (piece.group == this.id || piece.id == this.id) {
			return;
		}
		if (this.group != -1) {
			((KiamaJigsawPugetsounderPiece) vector.elementAt(this.group)).joinGroup(piece, vector);
			return;
		}
		if (this.members == null) {
			this.members = new int[50];
		}
		if (piece.group == -1) {
			absorb(piece, vector);
		} else {
			absorb((KiamaJigsawPugetsounderPiece) vector.elementAt(piece.group), vector);
		}
		// Also covers the case where the piece was grouped under another root, which absorb
		// repoints only through that root.
		piece.group = this.id;
	}

	private void absorb(KiamaJigsawPugetsounderPiece piece, Vector vector) {
		// Moves each of the absorbed root's members, last first, into this root's list and points
		// them at this id.
		while (piece.memberCount-- > 0) {
			int member = piece.members[piece.memberCount];
			this.members[this.memberCount++] = member;
			((KiamaJigsawPugetsounderPiece) vector.elementAt(member)).group = this.id;
		}
		this.members[this.memberCount++] = piece.id;
		piece.group = this.id;
	}

	private final boolean containsGroup(int groupId) {
		// True when the id is this piece or one of its members, so the mask selects every pixel of
		// the group.
		if (this.id == groupId) {
			return true;
		}
		for (int j = 0; j < this.memberCount; j++) {
			if (this.members[j] == groupId) {
				return true;
			}
		}
		return false;
	}

	private final boolean coversPoint(KiamaJigsawPugetsounderPiece piece, int x, int y) {
		// dx and dy place the given piece inside this piece's extents, and x and y are in this
		// piece's image coordinates.
		int dx = piece.minX - this.minX;
		int dy = piece.minY - this.minY;
		if (x >= dx && y >= dy && x < dx + piece.bounds.width && y < dy + piece.bounds.height) {
			// The top-left pixel was cleared when the tint was split off, so a tint marks it as
			// covered.
			if (x == dx && y == dy && piece.tint != null) {
				return true;
			}
			if (piece.pixels[x - dx + (y - dy) * piece.bounds.width] != 0) {
				return true;
			}
		}
		return false;
	}

	public final void buildImage(int[] source, int stride, int[] mask, KiamaJigsawPugetsounderPiece first, KiamaJigsawPugetsounderPiece second) {
		// Width and height include both extents, so minX 10 and maxX 49 give width 40.
		this.bounds.width = this.maxX - this.minX + 1;
		this.bounds.height = this.maxY - this.minY + 1;
		this.pixels = new int[this.bounds.width * this.bounds.height];
		int outIndex = 0;
		for (int row = 0; row < this.bounds.height; row++) {
			for (int col = 0; col < this.bounds.width; col++) {
				int srcIndex = (this.minY + row) * stride + (this.minX + col);
				if (mask != null) {
					// The top byte of the mask holds the owning piece id
					if (containsGroup(mask[srcIndex] >>> 24)) {
						this.pixels[col + outIndex] = source[srcIndex];
					} else {
						this.pixels[col + outIndex] = 0;
					}
				} else if (coversPoint(first, col, row) || coversPoint(second, col, row)) {
					this.pixels[col + outIndex] = source[srcIndex];
				} else {
					this.pixels[col + outIndex] = 0;
				}
			}
			outIndex += this.bounds.width;
		}
		// Darken the outline pixels of the piece
		int offset = 0;
		for (int y = 0; y < this.bounds.height; y++) {
			for (int x = 0; x < this.bounds.width; x++) {
				int idx = x + offset;
				// The edge tests come first, so the neighbour indexes read only when the pixel is
				// not on the border and stay in range.
				if (this.pixels[idx] != 0 && (y == 0 || x == 0 || y == this.bounds.height - 1 || x == this.bounds.width - 1
						|| this.pixels[idx - 1] == 0 || this.pixels[idx + 1] == 0
						|| this.pixels[idx - this.bounds.width] == 0 || this.pixels[idx + this.bounds.width] == 0)) {
					int c = this.pixels[idx];
					// Only builds with no second piece fold outline pixels into the owner's
					// checksum, and only where x and y share no set bits.
					if (second == null && (x & y) == 0) {
						this.owner.checksum ^= (long) (c << (c & 63));
					}
					int red = (c & 0xFF0000) >> 16;
					int green = (c & 0xFF00) >> 8;
					int blue = c & 0xFF;
					// Each channel drops by 102 and stops at 0; colour 0x8040C0 becomes red 26,
					// green 0, blue 90.
					red -= 102;
					if (red < 0) red = 0;
					green -= 102;
					if (green < 0) green = 0;
					blue -= 102;
					if (blue < 0) blue = 0;
					// The added constant sets the alpha byte to fully opaque.
					this.pixels[idx] = -16777216 + (red << 16) + (green << 8) + blue;
				}
			}
			offset += this.bounds.width;
		}
		// A set top-left pixel is drawn separately so the image stays transparent there
		if (this.pixels[0] != 0) {
			this.tint = new Color(this.pixels[0]);
			this.pixels[0] = 0;
		}
		// The scan width equals the image width, because pixels are packed without padding.
		this.image = this.owner.createImage(new MemoryImageSource(this.bounds.width, this.bounds.height, this.pixels, 0, this.bounds.width));
	}

	public boolean snapToNeighbor(Vector vector) {
		// Starts at index 1, so the first list element is never tried as a partner.
		for (int j = 1; j < vector.size(); j++) {
			KiamaJigsawPugetsounderPiece piece = (KiamaJigsawPugetsounderPiece) vector.elementAt(j);
			if (snapTo(piece)) {
				mergeWith(piece, vector);
				// True only when the merge leaves a single element in the list.
				return vector.size() == 1;
			}
		}
		return false;
	}

	private final boolean snapTo(KiamaJigsawPugetsounderPiece piece) {
		// Each offset is the difference between board and picture position; pieces that belong
		// together share it.
		int dx = this.bounds.x - this.minX;
		int otherDx = piece.bounds.x - piece.minX;
		// Offsets must agree within 3 px on each axis; with dx 100 and a partner offset of 102,
		// this piece moves 2 px right.
		if (otherDx >= dx + 4 || otherDx <= dx - 4) {
			return false;
		}
		int otherDy = piece.bounds.y - piece.minY;
		int dy = this.bounds.y - this.minY;
		if (otherDy >= dy + 4 || otherDy <= dy - 4) {
			return false;
		}
		// The partner must also lie within 2 px of this piece on the board.
		Rectangle near = new Rectangle(this.bounds.x - 2, this.bounds.y - 2, this.bounds.width + 4, this.bounds.height + 4);
		if (!piece.bounds.intersects(near)) {
			return false;
		}
		moveTo(this.bounds.x + otherDx - dx, this.bounds.y + otherDy - dy);
		return true;
	}

	public final KiamaJigsawPugetsounderPiece mergeWith(KiamaJigsawPugetsounderPiece piece, Vector vector) {
		// A new piece with id 0 holds the union of both extents and keeps this piece's board
		// offset.
		KiamaJigsawPugetsounderPiece merged = new KiamaJigsawPugetsounderPiece(this.owner, 0, 0);
		merged.minX = (this.minX < piece.minX ? this.minX : piece.minX);
		merged.maxX = (this.maxX > piece.maxX ? this.maxX : piece.maxX);
		merged.minY = (this.minY < piece.minY ? this.minY : piece.minY);
		merged.maxY = (this.maxY > piece.maxY ? this.maxY : piece.maxY);
		merged.bounds.x = this.bounds.x - (this.minX - merged.minX);
		merged.bounds.y = this.bounds.y - (this.minY - merged.minY);
		merged.buildImage(this.owner.pictureRgb, this.owner.puzzleWidth, null, this, piece);
		// The partner is removed before indexOf runs, so the merged piece takes this piece's
		// current position in the list.
		vector.removeElement(piece);
		vector.setElementAt(merged, vector.indexOf(this));
		this.owner.playSound();
		merged.repaintBounds();
		return merged;
	}

	public final KiamaJigsawPugetsounderPiece findOverlapping(Vector vector) {
		// Returns the candidate with the largest overlap, keeping the earlier one on ties, or null
		// when none overlaps.
		KiamaJigsawPugetsounderPiece best = null;
		int bestArea = 0;
		for (int i = 0; i < vector.size(); i++) {
			KiamaJigsawPugetsounderPiece candidate = (KiamaJigsawPugetsounderPiece) vector.elementAt(i);
			if (candidate != this) {
				int overlap = overlapArea(candidate);
				if (overlap > bestArea) {
					bestArea = overlap;
					best = candidate;
				}
			}
		}
		return best;
	}

	private final void copyTargetFrom(KiamaJigsawPugetsounderPiece piece) {
		// Gives this piece the same picture-to-board offset as the given piece.
		this.targetX = piece.targetX + this.minX - piece.minX;
		this.targetY = piece.targetY + this.minY - piece.minY;
	}

	public final void placeTarget(KiamaJigsawPugetsounderPiece piece) {
		Rectangle view = this.owner.board;
		// This piece targets its current spot, and the partner is placed beside it as in the
		// picture.
		this.targetX = this.bounds.x;
		this.targetY = this.bounds.y;
		piece.copyTargetFrom(this);
		// If the partner would end up outside the view, place both relative to their spot in the picture
		if (piece.targetX < view.x || piece.targetX + piece.bounds.width > view.x + view.width
				|| piece.targetY < view.y || piece.targetY + piece.bounds.height > view.y + view.height) {
			int halfW = this.bounds.width / 2;
			int halfH = this.bounds.height / 2;
			// Maps the piece's picture centre onto the board; with board 0, 0, 600 wide, puzzle
			// width 300, minX 100 and width 40, targetX is -20 + 120 * 600 / 300 = 220.
			this.targetX = view.x - halfW + (this.minX + halfW) * view.width / this.owner.puzzleWidth;
			this.targetY = view.y - halfH + (this.minY + halfH) * view.height / this.owner.puzzleHeight;
			piece.copyTargetFrom(this);
		}
	}

	private final int overlapArea(KiamaJigsawPugetsounderPiece piece) {
		// This piece's extents are padded by 2 px each side, so pieces that only touch still count
		// as overlapping.
		Rectangle r1 = new Rectangle(this.minX - 2, this.minY - 2, this.maxX - this.minX + 4, this.maxY - this.minY + 4);
		Rectangle r2 = new Rectangle(piece.minX, piece.minY, piece.maxX - piece.minX, piece.maxY - piece.minY);
		if (!r1.intersects(r2)) {
			return 0;
		}
		Rectangle inter = r1.intersection(r2);
		return inter.width * inter.height;
	}

	public final boolean stepTowardTarget() {
		// Returns true once the piece sits on its target.
		int dx = this.targetX - this.bounds.x;
		int dy = this.targetY - this.bounds.y;
		if (dx == 0 && dy == 0) {
			return true;
		}
		int dist = (int) Math.sqrt(dx * dx + dy * dy);
		if (dist < 5) {
			moveTo(this.targetX, this.targetY);
		} else {
			// The step grows with distance; dx 300 and dy 400 give distance 500, step 17, and a
			// move of 10 by 13 px.
			int step = 5 + dist / 40;
			int sx = dx * step / dist;
			int sy = dy * step / dist;
			moveTo(this.bounds.x + sx, this.bounds.y + sy);
		}
		return false;
	}
}
