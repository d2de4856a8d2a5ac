package com.selsaren.util.ui.impl;

import com.selsaren.util.ui.ICell;
import com.selsaren.util.ui.ITableBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Lines are kept until drawn; a null entry marks a separator.
 */
@SuppressWarnings("javadoc")
public class TableBuilder implements ITableBuilder {

	// Sentinel line marking a separator, compared by reference
	protected static final List<ICell> LINE_BETWEEN_CELLS = null;
	/**
	 * Used as the empty neighbour when drawing the top and bottom edges.
	 */
	protected static final List<ICell> EMPTY_LINE = Collections.emptyList();

	protected static final int PADDING = 1;

	protected final List<List<? extends ICell>> lines = new LinkedList<>();
	protected int[] widths;
	protected int totalWidth;

	private String[] separators = new String[] {" "};
	private String cutSign = "-";

	@Override
	public void startTable(int[] widths) {
		if (widths == null || widths.length == 0) {
			throw new IllegalArgumentException("Trying to start table with no columns.");
		}
		lines.clear();

		this.widths = widths;
		// One separator column between each pair of columns, e.g. widths {5,7} give 13.
		this.totalWidth = widths.length - 1;
		for (final int w : widths)
			this.totalWidth += w;
	}

	@Override
	public void addCenteredCell(String content) {
		// Leaves one space each side of the centered text.
		final int maxSize = this.totalWidth - 2;
		if (content.length() > maxSize) {
			for (final String part : splitContent(content, maxSize)) {
				lines.add(Collections.singletonList(new CenteredCell(part, this.totalWidth)));
			}
		} else {
			lines.add(Collections.singletonList(new CenteredCell(content, this.totalWidth)));
		}
	}

	@Override
	public void addLineSeparator() {
		lines.add(LINE_BETWEEN_CELLS);
	}

	@Override
	public void addCells(Orientation orientation, Object... names) {
		if (names.length > widths.length)
			throw new IllegalArgumentException("names lengths (" + names.length + ") is too great (should be at most "
					+ widths.length + ").");

		// Local copy; the last kept column takes the rest, each swallowed column adding its width
		// plus one separator.
		final int[] widths = Arrays.copyOf(this.widths, names.length);
		for (int i = names.length;i < this.widths.length;i++) {
			widths[names.length - 1] += this.widths[i] + TableBuilder.PADDING;
		}

		int nbOfParts = 0;
		List<List<String>> namesParts = new ArrayList<>(names.length);

		for (int nameIndex = 0 ; nameIndex < names.length ; nameIndex++) {
			final String content = names[nameIndex] != null ? names[nameIndex].toString() : "null";
			// One PADDING on each side of the content.
			final int maxSize = widths[nameIndex] - 2 * TableBuilder.PADDING;
			List<String> parts;
			if (content.length() > maxSize) {
				parts = splitContent(content, maxSize);
			} else {
				parts = new ArrayList<>(1);
				parts.add(content);
			}
			namesParts.add(parts);
			nbOfParts += parts.size();
		}

		// Emits one row per round, up to the most parts of any name; exhausted columns get empty
		// cells.
		while (nbOfParts > 0) {
			List<ICell> line = new LinkedList<>();

			for (int nameIndex = 0 ; nameIndex < names.length ; nameIndex++) {
				final String content;
				if (namesParts.get(nameIndex).isEmpty()) {
					content = "";
				} else {
					content = namesParts.get(nameIndex).remove(0);
					nbOfParts--;
				}
				final int width = widths[nameIndex];
				ICell result;

				switch (orientation) {
				case LEFT:
					result = new LeftPaddedCell(content, TableBuilder.PADDING, width);
					break;
				case RIGHT:
					result = new RightPaddedCell(content, TableBuilder.PADDING, width);
					break;
				case CENTER:
				default:
					result = new CenteredCell(content, width);
					break;
				}

				line.add(result);
			}

			lines.add(line);
		}
	}

	@Override
	public void endTableAndAppend(StringBuilder sb) {
		sb.append(System.lineSeparator());
		TableDrawer.appendTable(sb, this);
	}

	@Override
	public void setWordSeparators(String... separators) {
		// Order only breaks ties: the separator nearest the window end wins.
		this.separators = Arrays.copyOf(separators, separators.length);
	}

	@Override
	public void setWordCut(String cutSign) throws IllegalArgumentException{
		if (cutSign == null)
			throw new IllegalArgumentException("Sign cannot be null");
		this.cutSign = cutSign;
	}

	/**
	 * Proper way to split text so that it fits in a designated size.
	 * The preference is to split based on {@link TableBuilder#separators separators}.
	 * Otherwise, any character could be used to split the content.
	 * <br>
	 * <br>Important thing: {@link TableBuilder#cutSign} is appended to any cut not made at a separator.
	 *
	 * @param content Content to split.
	 * @param cellSize Size to split content in.
	 * @return Split content as a list of strings.
	 */
	protected List<String> splitContent(final String content, final int cellSize) {
		final List<String> parts = new ArrayList<>(cellSize > 0 ? content.length() / cellSize + 1 : 1);
		// The cut sign must leave at least one content character, otherwise the window would not
		// advance.
		if (cellSize <= this.cutSign.length()) {
			// Adding a cutsign would make this split to never stop. Returning the content whole.
			parts.add(content);
			return parts;
		}

		int contentIndex, contentEndIndex;
		// Loops while the rest is longer than cellSize, so the last piece may fill it exactly.
		for (contentIndex = 0 ; contentIndex + cellSize < content.length() ; contentIndex = contentEndIndex) {
			int splitIndex = -1;
			String usedSeparator = null;

			for (final String separator : this.separators) {
				// Search starts at the last window character, so a part never exceeds cellSize.
				final int index = content.lastIndexOf(separator, contentIndex + cellSize - 1);
				if (index >= contentIndex && index > splitIndex) {
					splitIndex = index;
					usedSeparator = separator;
				}
			}
			if (splitIndex >= 0) {
				// The separator stays at the end of the part; the next part starts after it.
				contentEndIndex = splitIndex + usedSeparator.length();
				parts.add(content.substring(contentIndex, contentEndIndex));
			} else {
				// E.g. cellSize 10 with "-" takes 9 characters plus "-".
				contentEndIndex = contentIndex + cellSize - this.cutSign.length();
				parts.add(content.substring(contentIndex, contentEndIndex) + this.cutSign);
			}
		}

		if (contentIndex < content.length()) {
			// contentIndex corresponds to the previous EndIndex when splitting it.
			// Just add the remaining string.
			parts.add(content.substring(contentIndex));
		}
		return parts;
	}
}
