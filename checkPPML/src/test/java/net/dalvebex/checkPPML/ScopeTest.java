/*
 * Checks how scopes are chained from inner to outer levels. Occurrences are registered from an
 * inner scope under a named level and found again by name and environment. Page boxes set at outer
 * levels are read through a page scope built below them.
 */
package net.dalvebex.checkPPML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ScopeTest {
	/**
	 * Passes only when the action throws a RuntimeException with exactly this message; the
	 * AssertionError from fail is an Error, not a RuntimeException, so an action that returns
	 * normally escapes the catch and fails the test.
	 */
	static void assertRefused(Runnable action, String message) {
		try {
			action.run();
			fail(message);
		}
		catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void occurrencesAreFoundFromInnerScopesAndNotRedefined() {
		GlobalScope global = new GlobalScope();
		Scope job = new Scope(global, "JOB", "Job", "J");
		Scope document = new Scope(job, "DOCUMENT", "Document", null);
		Occurrence logo = new Occurrence(null, null);
		Occurrence shared = new Occurrence(null, null);

		document.addOccurrence("logo", null, "Job", logo);
		document.addOccurrence("shared", "env", "Global", shared);

		assertSame(logo, document.findOccurrence("logo", null));
		assertSame(shared, document.findOccurrence("shared", "env"));
		// The environment is part of the key, so the same name under another environment finds
		// nothing.
		assertNull(document.findOccurrence("shared", "other"));
		assertEquals("1", document.label);
		// Adding the same name at the same level a second time is refused.
		assertRefused(() -> document.addOccurrence("logo", null, "Job", logo), "Redefinition of logo in scope Job specified");
		assertRefused(() -> document.addOccurrence("x", null, "Page", logo), "Unknown scope Page specified");
		// Registering at the Global level needs a non-null environment, even from a scope other
		// than the document.
		assertRefused(() -> job.addOccurrence("x", null, "Global", logo), "Environment must be specified when defining a global object");
	}

	@Test
	public void pageBoxesAreInheritedFromEnclosingLevels() {
		GlobalScope global = new GlobalScope();
		global.setTrimBox(new double[] { 0, 0, 595, 842 });
		Scope job = new Scope(global, "JOB", "Job", null);
		job.setBleedBox(new double[] { -9, -9, 604, 851 });
		PageScope page = new PageScope(job, null, null, false);

		// The trim box comes from the global scope and the bleed box from the job, two levels up;
		// index 0 is the first and index 2 the third of the four box coordinates.
		assertEquals(595, page.getTrimBox()[2], 0);
		assertEquals(-9, page.getBleedBox()[0], 0);
	}
}
