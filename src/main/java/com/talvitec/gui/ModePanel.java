/*
 * Holds two components side by side in a split pane, with a button above the left one that moves
 * it into its own frame. While detached, the right component fills the panel alone. Closing that
 * frame puts both back into the split pane. Components are placed through add with the string
 * constraints LEFT, RIGHT or MAIN, which addImpl routes to the left panel, the right panel or the
 * panel's centre.
 */
package com.talvitec.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.WindowConstants;

/**
 * The class ModePanel represents a simple GUI component with a split pane
 * containing two panels (one left and one right). The left component can be
 * dragged out into a separate frame and reattached when that frame is closed.
 */
public class ModePanel extends JPanel {
	private static ResourceBundle messages = ResourceBundle.getBundle("locale.Main");
	
	private Component leftComponent;
	private Component rightComponent;
	private JPanel leftPanel;
	private JPanel rightPanel;
	private JButton dragOutButton = new JButton(messages.getString("mp_dragOut"));
	private JFrame detachedFrame;
	private String caption;
	private JSplitPane splitPane;

	public static final String LEFT  = "LEFT";
	public static final String RIGHT = "RIGHT";
	public static final String MAIN  = "MAIN";

	/**
	 * Default constructor.
	 */
	public ModePanel() {
		super(new BorderLayout());

		dragOutButton.setToolTipText(messages.getString("mp_dragOut_tt"));
		// The button sits in the left panel, so it is hidden along with the split pane while the
		// panel is detached.
		dragOutButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				detachPanel(ModePanel.this);
			}
		});
		leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(dragOutButton, BorderLayout.NORTH);

		rightPanel = new JPanel(new BorderLayout());

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setOneTouchExpandable(true);
		splitPane.setLeftComponent(leftPanel);
		splitPane.setRightComponent(rightPanel);
		splitPane.setBorder(null);

		// Goes through the overridden addImpl, which maps MAIN to BorderLayout.CENTER.
		add(splitPane, MAIN);
	}

	public void setCaption(String newcaption) {
		caption = newcaption;
	}

	/**
	 * A null argument only clears the left side. Anything else goes through addImpl with LEFT,
	 * which replaces the current left component.
	 */
	public void setLeftComponent(Component newcomponent) {
		if (newcomponent == null) {
			if (leftComponent != null) {
				leftPanel.remove(leftComponent);
				leftComponent = null;
			}
		} else {
			add(newcomponent, LEFT);
		}
	}

	public void setRightComponent(Component newcomponent) {
		if (newcomponent == null) {
			if (rightComponent != null) {
				rightPanel.remove(rightComponent);
				rightComponent = null;
			}
		} else {
			add(newcomponent, RIGHT);
		}
	}

	public void resetToPreferredSizes() {
		splitPane.resetToPreferredSizes();
	}

	/**
	 * Always returns true; it only closes the detached frame if one exists.
	 */
	public boolean closing() {
		if (detachedFrame != null) {
			detachedFrame.dispose();
		}
		return true;
	}

	/**
	 * Takes both components out of the split pane and removes the pane. The right component then
	 * fills the centre, and the left one moves into the frame.
	 */
	private void detach() {
		leftPanel.remove(leftComponent);
		rightPanel.remove(rightComponent);
		remove(splitPane);
		
		add(rightComponent, MAIN);

		// The frame is built and packed only on the first detach; later detaches reuse it and keep
		// its size.
		if (detachedFrame == null) {
			detachedFrame = new JFrame(caption);
			// Closing the window does not hide it; instead the listener below reattaches the left
			// component.
			detachedFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

			detachedFrame.addWindowListener(new WindowAdapter() {
				@Override
				public final void windowClosing(WindowEvent e) {
					reattachPanel(ModePanel.this);
				}
			});
			detachedFrame.getContentPane().setLayout(new BorderLayout());
			detachedFrame.getContentPane().add(leftComponent, BorderLayout.CENTER);

			detachedFrame.pack();
		} else {
			detachedFrame.getContentPane().add(leftComponent, BorderLayout.CENTER);
		}
		detachedFrame.setVisible(true);
	}

	/**
	 * Undoes detach. With no constraint, BorderLayout puts both components back in the centre of
	 * their side panels.
	 */
	private void attach() {
		detachedFrame.dispose();
		detachedFrame.remove(leftComponent);
		remove(rightComponent);
		
		leftPanel.add(leftComponent);
		rightPanel.add(rightComponent);
		
		add(splitPane, MAIN);
	}

	@Override
	public void addImpl(Component comp, Object constraints, int index) {
		if (constraints != null && !(constraints instanceof String)) {
			throw new IllegalArgumentException("cannot add to layout: constraint must be a string (or null)");
		}
		// Without a constraint, fill the first free side
		if (constraints == null) {
			if (leftComponent == null) {
				constraints = LEFT;
			} else if (rightComponent == null) {
				constraints = RIGHT;
			}
		}
		if (constraints != null && constraints.equals(LEFT)) {
			if (leftComponent != null) {
				leftPanel.remove(leftComponent);
			}
			leftComponent = comp;
			leftPanel.add(leftComponent);
		} else if (constraints != null && constraints.equals(RIGHT)) {
			if (rightComponent != null) {
				rightPanel.remove(rightComponent);
			}
			rightComponent = comp;
			rightPanel.add(rightComponent);
		} else if (constraints != null && constraints.equals(MAIN)) {
			// A string other than LEFT, RIGHT or MAIN also adds nothing, but the panel is still
			// revalidated.
			super.addImpl(comp, BorderLayout.CENTER, index);
		}
		revalidate();
		repaint();
	}

	public static void detachPanel(ModePanel panel) {
		panel.detach();
	}

	public static void reattachPanel(ModePanel panel) {
		panel.attach();
	}
}
