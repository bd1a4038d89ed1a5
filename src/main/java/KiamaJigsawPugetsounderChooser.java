/*
 * A window for picking a picture and a puzzle shape, built around two lists tied to the menu: the
 * first list is created with true, the second with false. select presets both lists from the
 * menu's current choice. OK hides the window and passes both selections to the menu's
 * applySelection, which loads that puzzle. Cancel and closing only hide the frame, so the menu can
 * show the same instance again.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;

// a window for choosing a picture and a puzzle shape

class KiamaJigsawPugetsounderChooser extends Frame {
	private KiamaJigsawPugetsounderMenu owner;
	private Button okButton = new Button("OK"),
		cancelButton = new Button("Cancel");
	private KiamaJigsawPugetsounderList pictureList, puzzleList;

	KiamaJigsawPugetsounderChooser(KiamaJigsawPugetsounderMenu o) {
		super("Choose your Picture and Puzzle shape.");
		owner = o;
		pictureList = new KiamaJigsawPugetsounderList(o, this, true);
		puzzleList = new KiamaJigsawPugetsounderList(o, this, false);
		setBackground(Color.lightGray);
		setLayout(new FlowLayout(FlowLayout.CENTER, 8,8));
		Container p, q, r;
		p = new Panel();
		p.setLayout(new BorderLayout(0, 4));
		add(p);
		r = new Panel();
		r.setLayout(new GridLayout(2, 1, 8, 8));
		r.add(pictureList);
		r.add(puzzleList);
		p.add("North", r);
		q = new Panel();
		q.setLayout(new BorderLayout());
		p.add("South", q);
		r = new Panel();
		r.setLayout(new GridLayout(1, 2, 8, 8));
		r.add(cancelButton);
		r.add(okButton);
		q.add("East", r);
		pack();
	}

	public void select(int pictureIndex, String puzzleFile) {
		// The menu's picture index counts from 1, and applySelection adds one back to the chosen
		// picture.
		pictureList.selectBefore(pictureIndex);
		puzzleList.selectByKey(puzzleFile);
	}

	public void accept() {
		hide();
		owner.applySelection(pictureList.getSelected(), puzzleList.getSelected());
	}

	/**
	 * Returning false for other targets leaves the event unhandled, so AWT can pass it on.
	 */
	public boolean action(Event e, Object s) {
		if(e.target.equals(okButton))
			accept();
		else if(e.target.equals(cancelButton))
			hide();
		else
			return false;
		return true;
	}

	public boolean handleEvent(Event e) {
		// Closing only hides the window, so it can be shown again, and the event still reaches the
		// superclass.
		if(e.id == Event.WINDOW_DESTROY)
			hide();
		return super.handleEvent(e);
	}

}
