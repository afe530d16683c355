/*
 * Drives the CheckPPML window the way a user would. Private components are read by reflection, the
 * Convert button is found by its label, and every click runs on the Swing event thread. Each test
 * gets a fresh window, disposed afterwards. Checks cover the files written for the input and the
 * text shown in the window.
 */
package net.dalvebex.gui.checkPPML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the real window (under Xvfb in CI): its Convert button starts manifest.jar from the install folder.
 */
public class CheckPPMLTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	CheckPPML window;
	JTextField input;
	JTextArea messages;
	JTabbedPane tabs;
	JButton convert;

	/**
	 * Reads a private field of the current window. It throws NoSuchFieldException if the field is
	 * renamed.
	 */
	Object field(String name) throws Exception {
		Field field = CheckPPML.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(window);
	}

	/**
	 * Searches depth first through nested containers and returns the first button whose text
	 * matches exactly, or null if none does.
	 */
	static JButton button(Container container, String text) {
		for (Component child : container.getComponents()) {
			JButton found = child instanceof JButton && text.equals(((JButton) child).getText()) ? (JButton) child
					: child instanceof Container ? button((Container) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Before
	public void openWindow() throws Exception {
		// Built on the event thread as Swing requires. invokeAndWait blocks until the constructor
		// has run, so window is set before the fields are read.
		SwingUtilities.invokeAndWait(() -> window = new CheckPPML());
		input = (JTextField) field("inputFileName");
		messages = (JTextArea) field("messages");
		tabs = (JTabbedPane) field("tabs");
		convert = button(window.getContentPane(), "Convert");
		JCheckBox viewer = (JCheckBox) field("showOutput");
		// Unticks the showOutput box on the event thread before any test clicks Convert.
		SwingUtilities.invokeAndWait(() -> viewer.setSelected(false));
	}

	@After
	public void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> window.dispose());
	}

	@Test
	public void convertWritesThePDFAndTheLogBesideTheInputAndShowsTheLog() throws Exception {
		File ppml = folder.newFile("job.ppml");
		// One page whose image points at a file that does not exist. A PDF must still be written,
		// with the missing file reported in the log.
		Files.write(ppml.toPath(), ("<PPML><PAGE_DESIGN TrimBox=\"0 0 400 300\"/><JOB><DOCUMENT><PAGE><MARK><OBJECT><SOURCE Format=\"image/jpeg\">"
				+ "<EXTERNAL_DATA Src=\"missing.jpg\"/></SOURCE></OBJECT></MARK></PAGE></DOCUMENT></JOB></PPML>").getBytes("UTF-8"));

		SwingUtilities.invokeAndWait(() -> {
			input.setText(ppml.getPath());
			// The assertions read the output files right after this block without waiting, so the
			// test relies on the conversion finishing before doClick returns.
			convert.doClick();
		});

		// Output names are the input's base name plus -output.pdf and -output.log, in the input's
		// folder.
		assertTrue(new File(folder.getRoot(), "job-output.pdf").length() > 0);
		String log = new String(Files.readAllBytes(new File(folder.getRoot(), "job-output.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("job.ppml:1:") && log.contains("File missing.jpg not found"));
		assertEquals(log, messages.getText());
		// The window also shows the log text and switches to the third tab, index 2.
		assertEquals(2, tabs.getSelectedIndex());
	}

	@Test
	public void convertTakesAFileNameWithoutAFolderFromTheWorkingFolder() throws Exception {
		File ppml = new File("bare-test.ppml").getAbsoluteFile(), pdf = new File("bare-test-output.pdf").getAbsoluteFile();
		Files.write(ppml.toPath(), "<PPML><PAGE_DESIGN TrimBox=\"0 0 400 300\"/><JOB><DOCUMENT><PAGE/></DOCUMENT></JOB></PPML>".getBytes("UTF-8"));
		try {
			SwingUtilities.invokeAndWait(() -> {
				// A bare name with no folder must resolve against the working folder.
				input.setText("bare-test.ppml");
				convert.doClick();
			});

			assertTrue(pdf.length() > 0);
		}
		finally {
			ppml.delete();
			pdf.delete();
			new File("bare-test-output.log").delete();
		}
	}

	@Test
	public void convertWithoutAFileNameDoesNothing() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			input.setText("");
			convert.doClick();
		});

		// With an empty name, no message is shown and the first tab stays selected.
		assertEquals("", messages.getText());
		assertEquals(0, tabs.getSelectedIndex());
	}
}
