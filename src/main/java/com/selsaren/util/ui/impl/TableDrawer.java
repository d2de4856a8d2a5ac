/*
 * Draws the rows collected by a TableBuilder into a StringBuilder as ASCII art. appendTable walks
 * the builder's lines in order: a null entry marks where a horizontal rule goes, and every other
 * entry is a row of cells written by appendCells between '|' characters. Rules are built by
 * appendLineBetweenCells one character at a time, with a new border builder for each position,
 * placing junctions where the cell edges of the rows above and below meet. When there are rows, a
 * rule is drawn before the first row and after the last.
 */
package com.selsaren.util.ui.impl;

import com.selsaren.util.ui.IBorderBuilder;
import com.selsaren.util.ui.ICell;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.List;

public class TableDrawer {

	// Style of the outer border of the table
	protected static final IBorderBuilder.Style TABLE_BORDER_STYLE = IBorderBuilder.Style.DOUBLE;
	/**
	 * Both separators come out as '|' with AsciiBorderBuilder, since top and bottom only set the
	 * vertical flag.
	 */
	protected static char CELL_SEPARATOR = TableDrawer.createBorderBuilder()
			.addBorder(IBorderBuilder.Direction.TOP, IBorderBuilder.Style.LIGHT)
			.addBorder(IBorderBuilder.Direction.BOTTOM, IBorderBuilder.Style.LIGHT).get();
	protected static char BORDER_CELL_SEPARATOR = TableDrawer.createBorderBuilder()
			.addBorder(IBorderBuilder.Direction.TOP, TableDrawer.TABLE_BORDER_STYLE)
			.addBorder(IBorderBuilder.Direction.BOTTOM, TableDrawer.TABLE_BORDER_STYLE).get();

	private TableDrawer() {

	}

	/**
	 * Each call gives a new builder, because addBorder accumulates flags and a shared builder
	 * would mix positions.
	 */
	protected static IBorderBuilder createBorderBuilder() {
		return new AsciiBorderBuilder();
	}

	/**
	 * Wraps the given stream in a PrintStream.
	 * @param underlying Stream to decorate.
	 * @return Stream that uses auto-flush.
	 */
	public static PrintStream createPrintStream(final OutputStream underlying) {
		return new PrintStream(underlying, true);
	}

	protected static void appendTable(StringBuilder sb, TableBuilder table) {
		List<? extends ICell> previousLine = TableBuilder.EMPTY_LINE;
		boolean drawLine = true;
		for (final List<? extends ICell> line : table.lines) {
			// The separator sentinel is null and is matched by reference; it only requests a rule
			// before the next row, so consecutive separators draw a single rule.
			if (line == TableBuilder.LINE_BETWEEN_CELLS) {
				drawLine = true;
				continue;
			}

			if (drawLine) {
				// Passing the previous row lets the rule carry junctions for both rows; before the
				// first row the previous one is the empty list, which gives the top border.
				appendLineBetweenCells(sb, true, previousLine, line);
				appendNewLine(sb);
			}
			drawLine = false;

			TableDrawer.appendCells(sb, true, line);
			appendNewLine(sb);

			previousLine = line;
		}
		// Bottom border: the last row drawn against an empty row.
		TableDrawer.appendLineBetweenCells(sb, true, previousLine, TableBuilder.EMPTY_LINE);
	}

	/**
	 * Write the content of a line of cells.
	 * @param sb Builder to write to.
	 * @param borders true if a vertical border is to be rendered
	 * @param cells Content to render.
	 */
	protected static void appendCells(final StringBuilder sb, final boolean borders, final Collection<? extends ICell> cells) {
		boolean first = true;
		for (final ICell cell : cells) {
			if (borders) {
				if (first) {
					sb.append(TableDrawer.BORDER_CELL_SEPARATOR);
				} else {
					sb.append(TableDrawer.CELL_SEPARATOR);
				}
			}
			first = false;

			// Padding comes from the cell, so left, right and centred cells share this loop.
			for (int i = 0 ; i < cell.paddingLeft() ; i++)
				sb.append(" ");

			String toAppend = cell.getContent();
			if (toAppend == null) {
				throw new NullPointerException("Cell content should not be null");
			}
			// Content that is too long keeps contentMaximalSize minus one characters: with a limit
			// of 5, an 8-character string prints its first 4.
			if (toAppend.length() > cell.contentMaximalSize()) {
				toAppend = toAppend.substring(0, cell.contentMaximalSize() - 1);
			}
			sb.append(toAppend);
			// Spaces fill from the end of the content up to size, so a cell takes exactly size
			// columns unless its padding plus content already exceed it.
			for (int i = cell.paddingLeft() + toAppend.length() ; i < cell.size() ; i++)
				sb.append(" ");
		}

		if (borders) {
			sb.append(TableDrawer.BORDER_CELL_SEPARATOR);
		}
	}

	/**
	 * Draw a line between cells, depending on the widths of the cells above and below.
	 */
	protected static void appendLineBetweenCells(
			final StringBuilder sb,
			final boolean border,
			final Collection<? extends ICell> above,
			final Collection<? extends ICell> below) {

		// Widths count one border column before the first cell and one after each cell, matching
		// appendCells: cells of sizes 3 and 5 give 1 + 4 + 6 = 11.
		final int borderWidth = border ? 1 : 0;
		int widthAbove = borderWidth;

		for (final ICell ca : above) {
			widthAbove += ca.size() + borderWidth;
		}

		int widthBelow = borderWidth;
		for (final ICell cb : below) {
			widthBelow += cb.size() + borderWidth;
		}

		// The wider row sets the rule length, so the edges of both rows fit.
		final int width = Math.max(widthAbove, widthBelow);
		final IBorderBuilder[] borders = new IBorderBuilder[width];

		for (int i = 0 ; i < width ; i++) {
			borders[i] = TableDrawer.createBorderBuilder();
		}

		final IBorderBuilder.Style style = (above.isEmpty() || below.isEmpty()) ? TableDrawer.TABLE_BORDER_STYLE : IBorderBuilder.Style.LIGHT;
		// Every position but the last gets RIGHT and every position but the first gets LEFT, so
		// with ASCII every position becomes a dash.
		for (int i = 1 ; i < width ; i++) {
			borders[i].addBorder(IBorderBuilder.Direction.LEFT, style);
			borders[width - i - 1].addBorder(IBorderBuilder.Direction.RIGHT, style);
		}

		if (border) {

			int currentPos = 0;
			// Junctions sit at each cell's left edge and, after the loop, at the row's right edge;
			// for sizes 3 and 5, positions 0, 4 and 10 become '+', giving "+---+-----+".
			for (final ICell ca : above) {
				borders[currentPos].addBorder(
						IBorderBuilder.Direction.TOP,
						currentPos == 0 ? TableDrawer.TABLE_BORDER_STYLE : IBorderBuilder.Style.LIGHT);
				currentPos += ca.size() + 1;
			}
			// An empty row adds no junctions, so the top and bottom borders follow only the
			// existing row.
			if (!above.isEmpty()) {
				borders[currentPos].addBorder(IBorderBuilder.Direction.TOP, TableDrawer.TABLE_BORDER_STYLE);
			}

			currentPos = 0;

			for (final ICell cb : below) {
				borders[currentPos].addBorder(
						IBorderBuilder.Direction.BOTTOM,
						currentPos == 0 ? TableDrawer.TABLE_BORDER_STYLE : IBorderBuilder.Style.LIGHT);
				currentPos += cb.size() + 1;
			}
			if (!below.isEmpty()) {
				borders[currentPos].addBorder(IBorderBuilder.Direction.BOTTOM, TableDrawer.TABLE_BORDER_STYLE);
			}
		}

		for (final IBorderBuilder b : borders) {
			sb.append(b.get());
		}
	}

	private static void appendNewLine(final StringBuilder sb) {
		sb.append(System.lineSeparator());
	}

}
