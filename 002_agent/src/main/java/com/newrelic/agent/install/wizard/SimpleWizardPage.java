package com.newrelic.agent.install.wizard;

import com.newrelic.agent.util.Streams;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The base of the wizard pages: a panel that shows the page's text resource above the component
 * the page gives it. The panel itself is the page's component.
 */
public abstract class SimpleWizardPage<T> extends JPanel implements WizardPage<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Lays out the page: the text of the classpath resource at the top, as its lines are written,
	 * and the component below it.
	 */
	protected void initComponent(String textResource, Component component) {
		JTextArea text = new JTextArea(readText(textResource));
		text.setEditable(false);
		text.setFocusable(false);
		text.setOpaque(false);
		text.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		setLayout(new BorderLayout());
		add(text, BorderLayout.NORTH);
		add(component, BorderLayout.CENTER);
	}

	@Override
	public Component getComponent() {
		return this;
	}

	private static String readText(String resource) {
		try (InputStream in = SimpleWizardPage.class.getResourceAsStream(resource)) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			Streams.copy(in, buf);
			return buf.toString(StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
