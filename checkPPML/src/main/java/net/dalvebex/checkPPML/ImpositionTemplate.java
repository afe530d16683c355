/*
 * Builds a sheet layout of cells and marks, combines layouts by repeating, placing and merging
 * them, and then renders a set's documents onto PDF sheets. Each composition method returns a new
 * template filled with the results of each object's copy call, so a layout can be built step by
 * step from small templates. The copy counts and the ganged mode are set on the final template,
 * and generate then picks a rendering path. For every sheet, both paths start two pages: first the
 * objects on the up face, then the rest.
 */
package net.dalvebex.checkPPML;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class ImpositionTemplate {
	/**
	 * Sheet size, stack depth (repeatCount) and how many documents one pass of the layout uses
	 * (documentsPerGroup). Every composition method derives these for its result.
	 */
	private float width = 0.0f, height = 0.0f;
	private int documentsPerGroup = 1;
	private int pagesPerSheet;
	private int repeatCount = 1;
	private Vector impositionObjects = new Vector();
	/**
	 * Counts Cell objects only and sizes the per-cell arrays in the rendering code; addCell and
	 * the composition methods keep it in step with the cells in impositionObjects.
	 */
	private int nrOfCells = 0;
	private int setCopies, docCopies, sheetCopies;
	private boolean gangDocuments;

	/**
	 * Collation modes for setCopies: each mode decides which of the three copy counters receives
	 * the copy count.
	 */
	public final static int COLLATE_NO = 0, COLLATE_DOCUMENT = 1, COLLATE_DOCSET = 2;

	/**
	 * The composition methods create their results here, so copy counts and ganging start at their
	 * defaults and must be set on the final template.
	 */
	public ImpositionTemplate() {
		pagesPerSheet = 0;
		setCopies = docCopies = sheetCopies = 1;
		gangDocuments = false;
	}

	/**
	 * Every counter is reset to 1 before one of them gets the count, so only the last call counts.
	 * For example, (3, COLLATE_DOCUMENT) gives docCopies 3 with the others at 1. An unknown
	 * collate value leaves all three at 1.
	 */
	public void setCopies(int copies, int collate) {
		setCopies = docCopies = sheetCopies = 1;

		switch (collate) {
			case COLLATE_NO:
				sheetCopies = copies;
				break;

			case COLLATE_DOCUMENT:
				docCopies = copies;
				break;

			case COLLATE_DOCSET:
				setCopies = copies;
				break;
		}
	}

	/**
	 * Must be positive before generate: the sheet count divides by it, and integer division by
	 * zero throws ArithmeticException.
	 */
	public void setPagesPerSheet(int pages) {
		pagesPerSheet = pages;
	}

	public void gangDocumentsPerSet() {
		gangDocuments = true;
	}

	public int getNrOfCells() {
		return nrOfCells;
	}

	/**
	 * Stacks times copies of the layout, each shifted down by h times the height parameter. The
	 * parameter shadows the field, so it alone sets the row pitch and the new height. Unless
	 * perSet is true, each row's cells get n/times and a constant document offset so that rows
	 * show different documents of one group. With documentsPerGroup 1 and times 3, ascending
	 * offsets are 0, 1, 2 and descending offsets are 2, 1, 0. Returns null if parsing fails.
	 */
	public ImpositionTemplate repeatVertically(float height, int times, boolean perSet, boolean ascending) {
		ImpositionTemplate m = new ImpositionTemplate();
		ImpositionObject o;
		Iterator it;
		OrderExpression x;
		OrderExpression docRelOffset;

		m.width = width;
		m.height = times * height;
		m.repeatCount = repeatCount;
		if (perSet) {
			m.documentsPerGroup = documentsPerGroup;
		} else {
			m.documentsPerGroup = documentsPerGroup * times;
		}
		m.pagesPerSheet = pagesPerSheet;
		m.nrOfCells = nrOfCells * times;

		try {
			x = OrderExpression.parse("n/" + times);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		for (int h = 0; h < times; h++) {
			docRelOffset = OrderExpression.constant(ascending ? (documentsPerGroup * h)
					: (documentsPerGroup * (times - h - 1)));

			it = impositionObjects.iterator();
			while (it.hasNext()) {
				o = (ImpositionObject) it.next();
				if (perSet || !(o instanceof Cell)) {
					m.impositionObjects.add(o.copy(0, h * height));
				} else {
					Cell c = (Cell) o;

					m.impositionObjects.add(c.copy(0, h * height, x, null, docRelOffset));
				}
			}
		}

		return m;
	}

	/**
	 * Horizontal twin of repeatVertically: each column is shifted by w times the width parameter,
	 * and the same offsets are applied per column.
	 */
	public ImpositionTemplate repeatHorizontally(float width, int times, boolean perSet, boolean ascending) {
		ImpositionTemplate m = new ImpositionTemplate();
		ImpositionObject o;
		Iterator it;
		OrderExpression x;
		OrderExpression docRelOffset;

		m.width = times * width;
		m.height = height;
		m.repeatCount = repeatCount;
		m.pagesPerSheet = pagesPerSheet;
		m.nrOfCells = nrOfCells * times;
		if (perSet) {
			m.documentsPerGroup = documentsPerGroup;
		} else {
			m.documentsPerGroup = documentsPerGroup * times;
		}

		try {
			x = OrderExpression.parse("n/" + times);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		for (int w = 0; w < times; w++) {
			docRelOffset = OrderExpression.constant(ascending ? (documentsPerGroup * w)
					: (documentsPerGroup * (times - w - 1)));

			it = impositionObjects.iterator();
			while (it.hasNext()) {
				o = (ImpositionObject) it.next();
				if (perSet || !(o instanceof Cell)) {
					m.impositionObjects.add(o.copy(w * width, 0));
				} else {
					Cell c = (Cell) o;

					m.impositionObjects.add(c.copy(w * width, 0, x, null, docRelOffset));
				}
			}
		}

		return m;
	}

	/**
	 * Repeats in place rather than in space: repeatCount is multiplied and the cell count stays
	 * the same. Cells get s%repeatCount and a repeat-dependent offset built from the old
	 * repeatCount. For example, repeatCount 2 and times 3 give "s/2" ascending or "3-s/2-1"
	 * descending.
	 */
	public ImpositionTemplate repeatStacked(int times, boolean perSet, boolean ascending) {
		ImpositionTemplate m = new ImpositionTemplate();
		ImpositionObject o;
		Iterator it;
		OrderExpression x, s;
		OrderExpression docRelOffset;

		m.width = width;
		m.height = height;
		m.repeatCount = repeatCount * times;
		m.pagesPerSheet = pagesPerSheet;
		m.nrOfCells = nrOfCells;
		if (perSet) {
			m.documentsPerGroup = documentsPerGroup;
		} else {
			m.documentsPerGroup = documentsPerGroup * times;
		}

		try {
			x = OrderExpression.parse("n/" + times);
			s = OrderExpression.parse("s%" + repeatCount);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			docRelOffset = ascending ? OrderExpression.parse("s/" + repeatCount) : OrderExpression.parse(times + "-s/"
					+ repeatCount + "-1");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		it = impositionObjects.iterator();
		while (it.hasNext()) {
			o = (ImpositionObject) it.next();
			if (perSet || !(o instanceof Cell)) {
				m.impositionObjects.add(o.copy(0, 0));
			} else {
				Cell c = (Cell) o;

				m.impositionObjects.add(c.copy(0, 0, x, s, docRelOffset));
			}
		}

		return m;
	}

	/**
	 * Re-sizes the sheet to the given width and height and passes every object through t. The
	 * counters carry over unchanged.
	 */
	public ImpositionTemplate place(float width, float height, AffineTransform t) {
		ImpositionTemplate m = new ImpositionTemplate();
		ImpositionObject o;
		Iterator it;

		m.width = width;
		m.height = height;
		m.repeatCount = repeatCount;
		m.documentsPerGroup = documentsPerGroup;
		m.pagesPerSheet = pagesPerSheet;
		m.nrOfCells = nrOfCells;

		it = impositionObjects.iterator();
		while (it.hasNext()) {
			o = (ImpositionObject) it.next();
			m.impositionObjects.add(o.copy(t));
		}

		return m;
	}

	/**
	 * Takes the larger of each size and counter but adds the cell counts. This template's objects
	 * come first, and rendering indexes its per-cell arrays in that same iteration order.
	 */
	public ImpositionTemplate merge(ImpositionTemplate m) {
		ImpositionTemplate r = new ImpositionTemplate();
		ImpositionObject o;
		Iterator it;

		if (width > m.width) {
			r.width = width;
		} else {
			r.width = m.width;
		}

		if (height > m.height) {
			r.height = height;
		} else {
			r.height = m.height;
		}

		if (repeatCount > m.repeatCount) {
			r.repeatCount = repeatCount;
		} else {
			r.repeatCount = m.repeatCount;
		}

		if (documentsPerGroup > m.documentsPerGroup) {
			r.documentsPerGroup = documentsPerGroup;
		} else {
			r.documentsPerGroup = m.documentsPerGroup;
		}

		if (pagesPerSheet > m.pagesPerSheet) {
			r.pagesPerSheet = pagesPerSheet;
		} else {
			r.pagesPerSheet = m.pagesPerSheet;
		}

		r.nrOfCells = nrOfCells + m.nrOfCells;

		it = impositionObjects.iterator();
		while (it.hasNext()) {
			o = (ImpositionObject) it.next();
			r.impositionObjects.add(o.copy());
		}

		it = m.impositionObjects.iterator();
		while (it.hasNext()) {
			o = (ImpositionObject) it.next();
			r.impositionObjects.add(o.copy());
		}

		return r;
	}

	public void addCell(Cell c) {
		impositionObjects.add(c);
		nrOfCells += 1;
	}

	/**
	 * Unlike addCell, leaves nrOfCells alone, so marks never take a per-cell slot.
	 */
	public void addMark(SheetMark o) {
		impositionObjects.add(o);
	}

	public int getNrOfObjects() {
		return impositionObjects.size();
	}

	public ImpositionObject getObject(int i) {
		return (ImpositionObject) impositionObjects.get(i);
	}

	public void generate(PDFOutput stream, Parser parser, int setNr) throws IOException {
		if (gangDocuments)
			generateGangedSet(stream, parser, setNr);
		else
			generateSet(stream, parser, setNr);
	}

	/**
	 * Walks the set's documents in steps of documentsPerGroup, rendering each group once per
	 * repeat index. With 5 documents and groups of 2, passes start at documents 1, 3 and 5. The
	 * document count is read again for every set copy.
	 */
	private void generateSet(PDFOutput stream, Parser parser, int setNr) throws IOException {
		for (int setCopy = 1; setCopy <= setCopies; setCopy++) {
			int nrOfDocs = parser.getDocCount(setNr);

			for (int docNr = 1; docNr <= nrOfDocs; docNr += documentsPerGroup) {
				for (int repeatIndex = 1; repeatIndex <= repeatCount; repeatIndex++) {
					generate(stream, parser, setNr, docNr, repeatIndex, docCopies, sheetCopies);
				}
			}
		}
	}

	/**
	 * Treats all documents of the set as one run of pages. pageIndex holds prefix sums of the page
	 * counts: with documents of 3 and 4 pages it is {0, 3, 7} and maxPages is 7. Only cells whose
	 * getDocNr(1,1) is 1 get pages; the others stay blank. Document and set copies are folded into
	 * one loop.
	 */
	private void generateGangedSet(PDFOutput stream, Parser parser, int setNr) throws IOException {
		int nrOfDocs = parser.getDocCount(setNr);
		int[] pageIndex = new int[nrOfDocs + 1];
		int maxPages = 0;

		for (int docNr = 0; docNr < nrOfDocs; ++docNr) {
			pageIndex[docNr] = maxPages;

			int nrOfPages = parser.getPageCount(setNr, docNr + 1);
			maxPages += nrOfPages;
		}
		pageIndex[nrOfDocs] = maxPages;

		int[] docNrs = new int[nrOfCells];
		int[] pageCounts = new int[nrOfCells];

		{
			int cellNr = 0;
			Iterator it;
			Cell c;
			ImpositionObject o;

			it = impositionObjects.iterator();
			while (it.hasNext()) {
				o = (ImpositionObject) it.next();
				if (o instanceof Cell) {
					c = (Cell) o;

					int docNr = c.getDocNr(1, 1);
					if (docNr == 1) {
						docNrs[cellNr] = docNr;
						pageCounts[cellNr++] = maxPages;
					} else {
						pageCounts[cellNr] = 0;
						docNrs[cellNr++] = -1;
					}
				}
			}
		}

		// Rounds up: 7 pages at 4 per sheet give 2 sheets.
		int nrOfSheets = (maxPages + pagesPerSheet - 1) / pagesPerSheet;

		{
			int docCopy, cellNr, sheetNr, sheetCopy;
			for (docCopy = 1; docCopy <= docCopies * setCopies; docCopy++) {
				for (sheetNr = 1; sheetNr <= nrOfSheets; ++sheetNr) {
					for (sheetCopy = 1; sheetCopy <= sheetCopies; ++sheetCopy) {
						Iterator it;
						Cell c;
						SheetMark m;
						ImpositionObject o;

						stream.startPage(width, height);

						cellNr = 0;
						it = impositionObjects.iterator();
						while (it.hasNext()) {
							o = (ImpositionObject) it.next();
							if (o instanceof Cell) {
								if (o.onUpFace()) {
									c = (Cell) o;

									int pageNr = c.getPageNr(sheetNr, maxPages);
									if (pageNr >= 1 && pageNr <= maxPages && docNrs[cellNr] == 1) {
										c.displayPage(stream, parser, lookupPage(parser, setNr, pageIndex, pageNr));
									}
								}
								cellNr++;
							} else if (o.onUpFace()) {
								m = (SheetMark) o;
								m.display(stream, parser);
							}
						}

						// The second face is started for every sheet, even if no object lies on
						// it.
						stream.startPage(width, height);

						cellNr = 0;
						it = impositionObjects.iterator();
						while (it.hasNext()) {
							o = (ImpositionObject) it.next();
							if (o instanceof Cell) {
								if (!o.onUpFace()) {
									c = (Cell) o;

									int pageNr = c.getPageNr(sheetNr, maxPages);
									if (pageNr >= 1 && pageNr <= maxPages && docNrs[cellNr] == 1) {
										c.displayPage(stream, parser, lookupPage(parser, setNr, pageIndex, pageNr));
									}
								}
								cellNr++;
							} else if (!o.onUpFace()) {
								m = (SheetMark) o;
								m.display(stream, parser);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Binary search keeping pageIndex[lb] < pageNr <= pageIndex[ub]. With {0, 3, 7} and page 5: lb
	 * 0, ub 2; i 1 gives 3 < 5, so lb becomes 1 and the loop stops. That is document 2, page 2.
	 */
	private Scope lookupPage(Parser parser, int setNr, int[] pageIndex, int pageNr) {
		int lb = 0, ub = pageIndex.length - 1, i;

		while (ub > lb + 1) {
			i = (ub + lb) / 2;
			if (pageIndex[i] < pageNr)
				lb = i;
			else
				ub = i;
		}

		// pageIndex[lb] < pageNr <= pageIndex[ub]: the page is in document lb (counted from 0 here, from 1 by the parser)
		return parser.getPage(setNr, lb + 1, pageNr - pageIndex[lb]);
	}

	/**
	 * Renders one group. The first pass maps each cell to an absolute document, docIndex + docNr -
	 * 1, and blanks cells (-1 and 0 pages) whose number falls outside the group or past the last
	 * document. The longest mapped document sets the sheet count. For example, docIndex 3 with
	 * cell docNr 2 gives document 4.
	 */
	private void generate(PDFOutput stream, Parser parser, int setNr, int docIndex, int repeatIndex, int docCopies,
			int sheetCopies) throws IOException {
		int maxPages = 0;
		int[] docNrs = new int[nrOfCells];
		int[] pageCounts = new int[nrOfCells];

		{
			int cellNr = 0;
			Iterator it;
			Cell c;
			ImpositionObject o;

			it = impositionObjects.iterator();
			while (it.hasNext()) {
				o = (ImpositionObject) it.next();
				if (o instanceof Cell) {
					c = (Cell) o;

					// The modulo results are passed as the cell's group and repeat position; with
					// documentsPerGroup 1 the first argument is always 0.
					int docNr = c.getDocNr(docIndex % documentsPerGroup, repeatIndex % repeatCount);
					if (docNr >= 1 && docNr <= documentsPerGroup && docIndex + docNr - 1 <= parser.getDocCount(setNr)) {
						int pageCount = parser.getPageCount(setNr, docIndex + docNr - 1);
						if (pageCount > maxPages) {
							maxPages = pageCount;
						}
						docNrs[cellNr] = docIndex + docNr - 1;
						pageCounts[cellNr++] = pageCount;
					} else {
						pageCounts[cellNr] = 0;
						docNrs[cellNr++] = -1;
					}
				}
			}
		}

		int nrOfSheets = (maxPages + pagesPerSheet - 1) / pagesPerSheet;

		{
			int docCopy, cellNr, sheetNr, sheetCopy;
			for (docCopy = 1; docCopy <= docCopies; docCopy++) {
				for (sheetNr = 1; sheetNr <= nrOfSheets; ++sheetNr) {
					for (sheetCopy = 1; sheetCopy <= sheetCopies; ++sheetCopy) {
						Iterator it;
						Cell c;
						SheetMark m;
						ImpositionObject o;

						stream.startPage(width, height);

						cellNr = 0;
						it = impositionObjects.iterator();
						while (it.hasNext()) {
							o = (ImpositionObject) it.next();
							if (o instanceof Cell) {
								if (o.onUpFace()) {
									c = (Cell) o;

									// Each cell pages through its own document, so a shorter
									// document leaves its cell empty on later sheets.
									int pageNr = c.getPageNr(sheetNr, pageCounts[cellNr]);
									if (pageNr >= 1 && pageNr <= pageCounts[cellNr] && docNrs[cellNr] > 0) {
										c.displayPage(stream, parser, parser.getPage(setNr, docNrs[cellNr],
												pageNr));
									}
								}
								cellNr++;
							} else if (o.onUpFace()) {
								m = (SheetMark) o;
								m.display(stream, parser);
							}
						}

						stream.startPage(width, height);

						cellNr = 0;
						it = impositionObjects.iterator();
						while (it.hasNext()) {
							o = (ImpositionObject) it.next();
							if (o instanceof Cell) {
								if (!o.onUpFace()) {
									c = (Cell) o;

									int pageNr = c.getPageNr(sheetNr, pageCounts[cellNr]);
									if (pageNr >= 1 && pageNr <= pageCounts[cellNr] && docNrs[cellNr] > 0) {
										c.displayPage(stream, parser, parser.getPage(setNr, docNrs[cellNr],
												pageNr));
									}
								}
								cellNr++;
							} else if (!o.onUpFace()) {
								m = (SheetMark) o;
								m.display(stream, parser);
							}
						}
					}
				}
			}
		}
	}

}
