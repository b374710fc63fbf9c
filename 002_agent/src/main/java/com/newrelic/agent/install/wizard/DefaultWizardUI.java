/*
 * Swing frame that hosts wizard pages keyed by T and drives their lifecycle. Each page's component
 * goes into one CardLayout panel under its key's toString. setPage switches cards while calling
 * leave on the old page, then beforeEnter and afterEnter on the new one. Pages decide where Next
 * and Back lead by calling setPage themselves. The Next and Finish actions share one button,
 * swapped by setLastPage. Escape and the close box report cancellation, and Finish reports
 * completion, to the registered listeners; the frame does not close itself.
 */
package com.newrelic.agent.install.wizard;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class DefaultWizardUI<T> extends JFrame implements WizardUI<T>, WindowListener {
	
	private static final long serialVersionUID = 1L;
	
	// buttons to control the wizard page
	private final Action NEXT_ACTION = new NextAction();
	/**
	 * Next and Finish both drive nextButton; setLastPage decides which one is attached.
	 */
	private final Action FINISH_ACTION = new FinishAction();
	private final Action PREV_ACTION = new PrevAction();
	private final JButton nextButton;
	private final JButton prevButton;
	
	// maps the unique keys for each page to their pages
	private final HashMap<T, WizardPage<T>> pages;
	
	// the currently showing page
	private WizardPage<T> page;
	
	// the panel that we wrap the page in ...
	private JPanel contentPanel;
	
	// a card layout for the content panel to manage which page is showing.
	private final CardLayout cardLayout;
	
	// the install model
	private final WizardInstallModel model;
	
	// a list of the wizard event listeners
	private final ArrayList<WizardEventListener> wizardEventListeners;
	
	public DefaultWizardUI(Map<T, WizardPage<T>> pages, T defaultPageKey, WizardInstallModel model)
	{
		// controls to manage the wizard page
		nextButton = new JButton(NEXT_ACTION);
		prevButton = new JButton(PREV_ACTION);
		
		// collect data
		this.model = model;
		// A copy, so later changes to the caller's map do not affect lookup; the card panel below
		// is filled from the caller's map once, here.
		this.pages = new HashMap<T, WizardPage<T>>(pages);
		
		// setup for collecting listeners
		this.wizardEventListeners = new ArrayList<WizardEventListener>();
		
		// setup ui stuff for tracking the wizard page
		 cardLayout = new CardLayout();
		contentPanel = new JPanel();
		contentPanel.setLayout(cardLayout);

		// add all of the pages to the card layout
		for (Map.Entry<T, WizardPage<T>> entry : pages.entrySet()) {
			// setPage shows cards by the same toString value, so keys need distinct toString
			// results.
			contentPanel.add(entry.getValue().getComponent(), entry.getKey().toString());
		}
		
		// add the wizard contents and control to the frame
		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(contentPanel, getContentConstraints());
		
		// show the default page
		if (defaultPageKey != null) {
			// The initial page gets beforeEnter here, but its afterEnter waits for windowOpened,
			// when the frame is showing.
			page = pages.get(defaultPageKey);
			if (page != null) {
				page.beforeEnter(this, model);
				cardLayout.show(contentPanel, defaultPageKey.toString());
			}
		}
		
		// controls to control the wizard flow
		GridBagConstraints c = getContentConstraints();
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		
		buttonPanel.add(Box.createHorizontalGlue());
		
		buttonPanel.add(prevButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonPanel.add(nextButton);
		
		// Reuses the content constraints one row lower with weighty 0, so the button row keeps its
		// height and the page area takes all extra vertical space.
		++c.gridy;
		c.gridwidth = 1;
		c.weighty = 0f;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2,20,2,20);
		c.ipadx = 0;
		c.ipady = 0;
		getContentPane().add(buttonPanel, c);
		
		nextButton.setDefaultCapable(true);
		// Enter then triggers whichever of Next or Finish is attached at the time.
		getRootPane().setDefaultButton(nextButton);	
		
		addWindowListener(this);
		// The close box only reaches windowClosing, which reports a cancel; the frame stays open
		// unless something else closes it.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		pack();
	}

	/**
	 * Extended to add ability to hit escape to cancel the wizard
	 */
	@Override
	protected JRootPane createRootPane() {
		JRootPane rootPane = new JRootPane();
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW makes Escape cancel whichever child has focus.
		rootPane.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				notifyWizardCancelled();
			}
		}, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}
	
	@Override
	public void setNextAllowed(boolean nextAllowed) {
		nextButton.setEnabled(nextAllowed);
	}

	@Override
	public void setPrevAllowed(boolean prevAllowed) {
		prevButton.setEnabled(prevAllowed);
	}
	
	@Override
	public void setLastPage(boolean lastPage) {
		if (lastPage) {
			// setAction also takes the label and the enabled state from the new action, so a
			// setNextAllowed(false) made before this call is undone; pages call this last.
			nextButton.setAction(FINISH_ACTION);
		} else {
			nextButton.setAction(NEXT_ACTION);
		}
	}
	
	@Override
	public void setPage(T key)
	{
		// notify the current page we are leaving it
		if (page != null) {
			// leave runs before the key is checked, so setPage(null) leaves the current page yet
			// keeps it current and shows no other card.
			page.leave(this, model);
		}
		
		if (key != null) {
			
			// notify the page we are about to enter it
			WizardPage<T> page = pages.get(key);
			// A key with no page makes the current page null, after which Next and Back do
			// nothing.
			this.page = page;
			if (this.page != null) {
				this.page.beforeEnter(this, model);
			}
			
			// show the page
			cardLayout.show(contentPanel, key.toString());
			
			// notify the page we have entered it
			if (this.page != null) {
				this.page.afterEnter(this, model);
			}
		}
	}
	
	@Override
	public boolean hasPage(T key) {
		return pages.containsKey(key);
	}

	@Override
	public void showError(String format, Object... args) {
		// The message goes through String.format, so a literal % needs to be written %% even with
		// no args. The dialog is modal and blocks until dismissed.
		JOptionPane.showMessageDialog(this, String.format(format, args), getTitle(), JOptionPane.ERROR_MESSAGE);
	}
	
	@Override
	public void showWarning(String format, Object... args) {
		JOptionPane.showMessageDialog(this, String.format(format, args), getTitle(), JOptionPane.WARNING_MESSAGE);
	}
	
	@Override
	public void addWizardEventListener(WizardEventListener wizardEventListener) {
		// Guarded by the list's own monitor; the notify methods iterate over a copy, so a listener
		// may add or remove listeners while being notified.
		synchronized (wizardEventListeners) {
			wizardEventListeners.add(wizardEventListener);
		}
	}
	
	@Override
	public void removeWizardEventListener(WizardEventListener wizardEventListener) {
		synchronized (wizardEventListeners) {
			wizardEventListeners.remove(wizardEventListener);
		}
	}
	
	protected void notifyWizardCancelled() {
		ArrayList<WizardEventListener> listeners;
		synchronized (wizardEventListeners) {
			listeners = new ArrayList<WizardEventListener>(wizardEventListeners);
		}
		
		// Cancel events carry a null model; only finish events carry it.
		WizardEvent event = new WizardEvent(this, null);
		for (WizardEventListener listener : listeners) {
			listener.wizardCancelled(event);
		}
	}
	
	protected void notifyWizardFinished(WizardInstallModel model) {
		ArrayList<WizardEventListener> listeners;
		synchronized (wizardEventListeners) {
			listeners = new ArrayList<WizardEventListener>(wizardEventListeners);
		}
		
		WizardEvent event = new WizardEvent(this, model);
		for (WizardEventListener listener : listeners) {
			listener.wizardFinished(event);
		}
	}
	
	private final GridBagConstraints getContentConstraints() {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.ipadx = 2;
		c.ipady = 2;
		c.insets = new Insets(20,20,2,20);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		return c;
	}

	
	private final class NextAction extends AbstractAction {
			    
		private static final long serialVersionUID = 1L;

		public NextAction() {
			super("Next");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// With no current page Next does nothing. Otherwise next runs only after validate
			// passes, and next is where the page picks the following key.
			if (page == null || page.validate(DefaultWizardUI.this, model)) {
				if (page != null) {
					page.next(DefaultWizardUI.this, model, false);
				}
			}
		}
	}
	
	private final class FinishAction extends AbstractAction {
	    
		private static final long serialVersionUID = 1L;

		public FinishAction() {
			super("Finish");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (page != null) {
				// A failed validation stops before next, leave and the listeners. Otherwise the
				// order is next with finish true, then leave on whatever page is current at that
				// point, then listeners receive the model.
				if (!page.validate(DefaultWizardUI.this, model)) {
					return;
				}
				page.next(DefaultWizardUI.this, model, true);
				page.leave(DefaultWizardUI.this, model);
			}
			notifyWizardFinished(model);
		}
	}
	
	private final class PrevAction extends AbstractAction {
		    
		private static final long serialVersionUID = 1L;

		public PrevAction() {
			super("Back");
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			if (page != null) {
				page.prev(DefaultWizardUI.this, model);
			}
		}
	}

	@Override
	public void windowActivated(WindowEvent e) {
		// no-op		
	}

	@Override
	public void windowClosed(WindowEvent e) {
		// no-op
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Reports a cancel only; DO_NOTHING_ON_CLOSE leaves the window open.
		notifyWizardCancelled();
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
		// no-op		
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
		// no-op		
	}

	@Override
	public void windowIconified(WindowEvent e) {
		// no-op		
	}

	@Override
	public void windowOpened(WindowEvent e) {
		// Gives the initial page its deferred afterEnter, e.g. requestFocus, which needs the
		// window to be showing.
		if (page != null) {
			page.afterEnter(this, model);
		}
	}
}
