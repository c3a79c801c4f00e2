/*
 * Builds modal AWT dialogs on a GridBagLayout whose one shared constraints object each add method
 * adjusts before placing a component, so the order of calls shapes the layout. Text goes in as
 * centered full-width label rows, and buttons go in side by side in one row. Button presses,
 * Return and window closing are caught in handleEvent, which disposes the dialog and passes button
 * events on to the parent frame with the button label as their argument. showCentered sizes the
 * dialog, places it over its parent and shows it.
 */
package com.melrolin;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;

//
// dialog class to ease coding by exposing the gridded layout
//
public class ImDialog extends Dialog
{
    Frame parent;
    GridBagLayout layout;
    GridBagConstraints constraints;


    // add text component, broken into lines at newlines or after 40 characters
    void addText(String text)
    {
	Label l;
	String s = text;
	int i;

	constraints.anchor = GridBagConstraints.CENTER;

	do
	{
	    i = s.indexOf('\n');
	    if (i == -1)
		i = s.indexOf(' ', 40);
	    if (i == -1)
		l = new Label(s);
	    else
	    {
		l = new Label(s.substring(0, i));
		s = s.substring(i+1);
	    }

	    layout.setConstraints(l, constraints);
	    add(l);
	}
	while (i != -1);
    }

    void addComponent(Component component)
    {
	layout.setConstraints(component, constraints);
	add(component);
    }

    void addButton(String label)
    {
	if (label.length() <= 3)
	    constraints.ipadx = 16;	// force minimum width for short labels

	constraints.insets.left = 20;
	constraints.insets.right = 20;
	constraints.insets.bottom = 20;
	constraints.insets.top = 8;
	constraints.gridwidth = 1;
	constraints.anchor = GridBagConstraints.CENTER;
	addComponent(new Button(label));

	// Only ipadx is reset, so the insets and gridwidth of 1 stay on the constraints and shape
	// anything added after a button.
	constraints.ipadx = 0;
    }

    void addCancel()
    {
	addButton("Cancel");
    }

    void addOk()
    {
	addButton("OK");
    }

    void addOkCancel()
    {
	addOk();
	addCancel();
    }


    public ImDialog(Frame frame, String caption)
    {
	super(frame, caption, true);

	parent = frame;
	setBackground(Color.lightGray);

	layout = new GridBagLayout();
	setLayout(layout);
	constraints = new GridBagConstraints();
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.insets = new Insets(16, 2, 8, 2);
	constraints.weightx = 1.0;
    }


    //
    // intercept any events, dispose on return
    //
    public boolean handleEvent(Event evt)
    {
	if (evt.id == Event.KEY_PRESS && evt.key == '\n')	// [Return]
	{
	    // Return in a text field counts as pressing OK, so the parent gets "OK" as the event
	    // argument.
	    if (evt.target instanceof TextField)
		evt.target = new Button("OK");
	    if (evt.target instanceof Button)
	    {
		evt.arg = ((Button)evt.target).getLabel();
		dispose();
		parent.postEvent(evt);
	    }
	}
	else if (evt.id == Event.WINDOW_DESTROY)
	{
	    dispose();
	    return true;
	}
	else if (evt.target instanceof Button && evt.arg != null && evt.arg instanceof String)
	{
	    parent.postEvent(evt);
	    dispose();
	    return true;
	}

	return false;
    }


    //
    // show dialog centered in parent
    //
    void showCentered()
    {
	pack();

	Rectangle pb = parent.bounds();
	Rectangle tb = bounds();

	int x = (pb.width - tb.width) / 2;
	// Clamping keeps a dialog wider or taller than its parent at the parent's corner instead of
	// above or left of it; a 500-wide dialog over a 400-wide parent gives -50, then 0.
	if (x < 0)
	    x = 0;
	int y = (pb.height - tb.height) / 2;
	if (y < 0)
	    y = 0;

	move(pb.x + x, pb.y + y);
	show(true);
    }
}
