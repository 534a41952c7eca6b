/*
 * Prints a block of radio inputs, each running the script from its Href when clicked, framed by
 * optional text before and after. add appends buttons in display order, and each button's checked
 * state comes only from the flag given to add.
 */
package com.hp.amgr.ui.sim2.components;

import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.PrintWriter;
import java.util.Vector;

public class RadioRow extends Component {

	static class Button {

		String title;
		Href href;
		boolean isChecked;

		Button(String newTitle, Href newHref, boolean newIsChecked) {
			title = newTitle;
			href = newHref;
			isChecked = newIsChecked;
		}

		void print(PrintWriter out) {
			out.print("   <input type=radio");
			// The Href's toString() output is placed directly into the onclick attribute.
			out.print(" onclick=\""+this.href.toString()+"\"");
			if (this.isChecked) out.print(" checked");
			out.print(">");
			out.println("<span class=rrText>"+this.title+"</span>");
		}
	}

	String name;
	String front, rear;
	@SuppressWarnings("unchecked")
	Vector buttons;

	@SuppressWarnings("unchecked")
	public RadioRow(PrintWriter out, Parms parmsIn, Parms newOut, String name) {
		super(out, parmsIn, newOut);

		this.name = name;
		this.buttons = new Vector();
		front = rear = null;
	}

	/**
	 * Each call replaces the earlier front text; only one is kept, and the same holds for addRear.
	 */
	public void addFront(String s) {
		front = s;
	}

	public void addRear(String s) {
		rear = s;
	}

	@SuppressWarnings("unchecked")
	public void add(String title, Href href, boolean isChecked) {
		buttons.add(new Button(title, href, isChecked));
	}

	public void print() {
		out.println("<div class=rrBlock>");
		if (front != null)
			out.println("<span class=rrText>"+this.front+"</span>");
		for (int i = 0; i < buttons.size(); i++) {
			Button b = (Button)buttons.get(i);
			b.print(out);
		}
		if (rear != null)
			out.println("<span class=rrText>"+this.rear+"</span>");
		out.println("</div> <!-- class=rrBlock -->");
	}
} // end of class RadioRow
