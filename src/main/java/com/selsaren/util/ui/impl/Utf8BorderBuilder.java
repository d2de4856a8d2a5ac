/*
 * Maps a set of per-direction line styles to one box-drawing character. Callers record a style for
 * each side with addBorder, then call get. get adds one base-4 digit per recorded side and uses
 * the sum to index a static table. The table is filled once, at class load, by the static block
 * and the two mix helpers it calls.
 */
package com.selsaren.util.ui.impl;

import com.selsaren.util.ui.IBorderBuilder;

import java.util.HashMap;
import java.util.Map;

public class Utf8BorderBuilder implements IBorderBuilder {

	/**
	 * Base of the index encoding: each direction's digit holds a style ordinal, so style ordinals
	 * are read as base-4 digits.
	 */
	private static final int STYLE_CARDINALITY = 4;
	/**
	 * Only used to size the table.
	 */
	private static final int DIRECTION_CARDINALITY = 4;

	/**
	 * Holds one style per direction: calling addBorder again for the same direction replaces the
	 * earlier style instead of adding a second arm.
	 */
	Map<Direction, Style> borders;

	/**
	 * A new builder has no sides, so get() before any addBorder reads chars[0].
	 */
	public Utf8BorderBuilder() {
		borders = new HashMap<>();
	}

	/**
	 * Math.pow returns a double, but small powers of 4 are exact, so the cast loses nothing. For
	 * example, direction ordinal 2 with style ordinal 3 gives 4^2 * 3 = 48. Distinct directions
	 * occupy distinct digits, so sums of masks over different directions never collide.
	 */
	private static int mask(Direction d, Style s) {
		// Each direction is a base-4 digit whose value is the style ordinal
		return (int) Math.pow(STYLE_CARDINALITY, d.ordinal()) * s.ordinal();
	}

	/**
	 * Returns this so calls chain. For example, addBorder(LEFT, LIGHT).addBorder(RIGHT,
	 * LIGHT).get() yields '─', the entry written for that pair in the static block.
	 */
	@Override
	public IBorderBuilder addBorder(Direction d, Style s) {
		borders.put(d, s);
		return this;
	}

	@Override
	public char get() {
		// Directions never added contribute nothing to the sum. This matches the table entries,
		// which simply leave absent arms out.
		int o = 0;
		for (Map.Entry<Direction, Style> e : borders.entrySet()) {
			o += mask(e.getKey(), e.getValue());
		}
		return chars[o];
	}

	/**
	 * Holds 4^(4+1) = 1024 slots. This declaration must stay above the static block, because
	 * static initializers run in textual order and the block and both helpers write into this
	 * array.
	 */
	protected final static char[] chars = new char[(int) Math.pow(STYLE_CARDINALITY, DIRECTION_CARDINALITY + 1)];

	static {

		/*
		  Abbreviations:
		  l = LEFT
		  r = RIGHT
		  t = TOP
		  b = BOTTOM
		  i = LIGHT
		  h = HEAVY
		  n = NONE
		  d = DOUBLE
		 */

		final Direction l = Direction.LEFT;
		final Direction r = Direction.RIGHT;
		final Direction t = Direction.TOP;
		final Direction b = Direction.BOTTOM;
		final Style i = Style.LIGHT;
		final Style h = Style.HEAVY;
		final Style n = Style.NONE;

		//All 0: none, none, none,none
		chars[mask(l, n) + mask(r, n) + mask(t, n) + mask(b, n)] = ' ';

		{
			chars[mask(l, i) + mask(r, i)] = '─';
		}

		chars[mask(l, h) + mask(r, h)] = '━';
		chars[mask(t, i) + mask(b, i)] = '│';
		chars[mask(t, h) + mask(b, h)] = '┃';
		mixSingleHeavy();
		final Style d = Style.DOUBLE;
		chars[mask(l, d) + mask(r, d)] = '═';
		chars[mask(t, d) + mask(b, d)] = '║';
		mixSingleDouble();

		// Single-arm half lines: only one direction takes part in each index.
		chars[mask(l, i)] = '╴';
		chars[mask(t, i)] = '╵';
		chars[mask(r, i)] = '╶';
		chars[mask(b, i)] = '╷';
		chars[mask(l, h)] = '╸';
		chars[mask(t, h)] = '╹';
		chars[mask(r, h)] = '╺';
		chars[mask(b, h)] = '╻';
		// Two opposite arms in different weights, light on one side and heavy on the other.
		chars[mask(l, i) + mask(r, h)] = '╼';
		chars[mask(t, i) + mask(b, h)] = '╽';
		chars[mask(r, i) + mask(l, h)] = '╾';
		chars[mask(b, i) + mask(t, h)] = '╿';
	}

	/**
	 * Here s stands for HEAVY. Writes every corner (two adjacent arms), tee (three arms) and cross
	 * (four arms) whose arms are each LIGHT or HEAVY, giving 16 corners, 32 tees and 16 crosses.
	 */
	static void mixSingleHeavy() {
		final Direction r = Direction.RIGHT;
		final Direction b = Direction.BOTTOM;
		final Style i = Style.LIGHT;
		final Style s = Style.HEAVY;	
		chars[mask(r, i) + mask(b, i)] = '┌';
		chars[mask(r, s) + mask(b, i)] = '┍';
		chars[mask(r, i) + mask(b, s)] = '┎';
		chars[mask(r, s) + mask(b, s)] = '┏';

		final Direction l = Direction.LEFT;
		chars[mask(l, i) + mask(b, i)] = '┐'; 
		chars[mask(l, s) + mask(b, i)] = '┑'; 
		chars[mask(l, i) + mask(b, s)] = '┒';
		chars[mask(l, s) + mask(b, s)] = '┓';
		
		final Direction t = Direction.TOP;
		chars[mask(r, i) + mask(t, i)] = '└';
		chars[mask(r, s) + mask(t, i)] = '┕';
		chars[mask(r, i) + mask(t, s)] = '┖';
		chars[mask(r, s) + mask(t, s)] = '┗';
		
		chars[mask(l, i) + mask(t, i)] = '┘';
		chars[mask(l, s) + mask(t, i)] = '┙';
		chars[mask(l, i) + mask(t, s)] = '┚';
		chars[mask(l, s) + mask(t, s)] = '┛';
		
		//├
		chars[mask(r, i) + mask(t, i) + mask(b, i)] = '├';
		// In each tee group the light-only entry comes first, then single-heavy arms, then pairs,
		// then all heavy.
		chars[mask(r, s) + mask(t, i) + mask(b, i)] = '┝';
		chars[mask(r, i) + mask(t, s) + mask(b, i)] = '┞';
		chars[mask(r, i) + mask(t, i) + mask(b, s)] = '┟';
		chars[mask(r, i) + mask(t, s) + mask(b, s)] = '┠';
		chars[mask(r, s) + mask(t, s) + mask(b, i)] = '┡';
		//┢
		chars[mask(r, s) + mask(t, i) + mask(b, s)] = '┢';
		//┣
		chars[mask(r, s) + mask(t, s) + mask(b, s)] = '┣';

		//┤
		chars[mask(l, i) + mask(t, i) + mask(b, i)] = '┤';
		//┥
		chars[mask(l, s) + mask(t, i) + mask(b, i)] = '┥';
		//┦
		chars[mask(l, i) + mask(t, s) + mask(b, i)] = '┦';
		chars[mask(l, i) + mask(t, i) + mask(b, s)] = '┧';
		//┨
		chars[mask(l, i) + mask(t, s) + mask(b, s)] = '┨';
		//┩
		chars[mask(l, s) + mask(t, s) + mask(b, i)] = '┩';
		//┪
		chars[mask(l, s) + mask(t, i) + mask(b, s)] = '┪';
		//┫
		chars[mask(l, s) + mask(t, s) + mask(b, s)] = '┫';

		//┬
		chars[mask(l, i) + mask(r, i) + mask(b, i)] = '┬';
		//┭
		chars[mask(l, s) + mask(r, i) + mask(b, i)] = '┭';
		//┮
		chars[mask(l, i) + mask(r, s) + mask(b, i)] = '┮';
		//┯
		chars[mask(l, s) + mask(r, s) + mask(b, i)] = '┯';
		//┰
		chars[mask(l, i) + mask(r, i) + mask(b, s)] = '┰';
		//┱
		chars[mask(l, s) + mask(r, i) + mask(b, s)] = '┱';
		//┲
		chars[mask(l, i) + mask(r, s) + mask(b, s)] = '┲';
		//┳
		chars[mask(l, s) + mask(r, s) + mask(b, s)] = '┳';

		//┴
		chars[mask(l, i) + mask(r, i) + mask(t, i)] = '┴';
		//┵
		chars[mask(l, s) + mask(r, i) + mask(t, i)] = '┵';
		//┶
		chars[mask(l, i) + mask(r, s) + mask(t, i)] = '┶';
		//┷
		chars[mask(l, s) + mask(r, s) + mask(t, i)] = '┷';
		//┸
		chars[mask(l, i) + mask(r, i) + mask(t, s)] = '┸';
		//┹
		chars[mask(l, s) + mask(r, i) + mask(t, s)] = '┹';
		//┺
		chars[mask(l, i) + mask(r, s) + mask(t, s)] = '┺';
		//┻
		chars[mask(l, s) + mask(r, s) + mask(t, s)] = '┻';

		//┼
		chars[mask(l, i) + mask(r, i) + mask(t, i) + mask(b, i)] = '┼';

		//┽
		chars[mask(l, s) + mask(r, i) + mask(t, i) + mask(b, i)] = '┽';
		//┾
		chars[mask(l, i) + mask(r, s) + mask(t, i) + mask(b, i)] = '┾';
		//┿
		chars[mask(l, s) + mask(r, s) + mask(t, i) + mask(b, i)] = '┿';

		//╀
		chars[mask(l, i) + mask(r, i) + mask(t, s) + mask(b, i)] = '╀';
		//╁
		chars[mask(l, i) + mask(r, i) + mask(t, i) + mask(b, s)] = '╁';
		//╂
		chars[mask(l, i) + mask(r, i) + mask(t, s) + mask(b, s)] = '╂';
		// Remaining crosses with two heavy arms on adjacent sides, followed by three-heavy and
		// all-heavy crosses.
		chars[mask(l, s) + mask(r, i) + mask(t, s) + mask(b, i)] = '╃';
		chars[mask(l, i) + mask(r, s) + mask(t, s) + mask(b, i)] = '╄';
		chars[mask(l, s) + mask(r, i) + mask(t, i) + mask(b, s)] = '╅';
		chars[mask(l, i) + mask(r, s) + mask(t, i) + mask(b, s)] = '╆';
		chars[mask(l, s) + mask(r, s) + mask(t, s) + mask(b, i)] = '╇';
		chars[mask(l, s) + mask(r, s) + mask(t, i) + mask(b, s)] = '╈';
		chars[mask(l, s) + mask(r, i) + mask(t, s) + mask(b, s)] = '╉';
		chars[mask(l, i) + mask(r, s) + mask(t, s) + mask(b, s)] = '╊';
		chars[mask(l, s) + mask(r, s) + mask(t, s) + mask(b, s)] = '╋';
	}
	
	static void mixSingleDouble() {
		final Direction r = Direction.RIGHT;
		final Direction b = Direction.BOTTOM;
		final Style i = Style.LIGHT;
		final Style d = Style.DOUBLE;
		
		chars[mask(r, d) + mask(b, i)] = '╒';
		chars[mask(r, i) + mask(b, d)] = '╓';
		chars[mask(r, d) + mask(b, d)] = '╔';
		final Direction l = Direction.LEFT;
		
		chars[mask(l, d) + mask(b, i)] = '╕';
		chars[mask(l, i) + mask(b, d)] = '╖';
		chars[mask(l, d) + mask(b, d)] = '╗';
		final Direction t = Direction.TOP;
		
		chars[mask(r, d) + mask(t, i)] = '╘';
		chars[mask(r, i) + mask(t, d)] = '╙';
		chars[mask(r, d) + mask(t, d)] = '╚';
		chars[mask(l, d) + mask(t, i)] = '╛';
		chars[mask(l, i) + mask(t, d)] = '╜';
		chars[mask(l, d) + mask(t, d)] = '╝';

		//╞
		chars[mask(r, d) + mask(t, i) + mask(b, i)] = '╞';
		//╟
		chars[mask(r, i) + mask(t, d) + mask(b, d)] = '╟';
		//╠
		chars[mask(r, d) + mask(t, d) + mask(b, d)] = '╠';
		
		chars[mask(l, d) + mask(t, i) + mask(b, i)] = '╡';		
		chars[mask(l, i) + mask(t, d) + mask(b, d)] = '╢';
		chars[mask(l, d) + mask(t, d) + mask(b, d)] = '╣';
		// Tees and crosses follow the same rule: a horizontal pair and a vertical pair, each in a
		// single style.
		chars[mask(l, d) + mask(r, d) + mask(b, i)] = '╤';
		//╥
		chars[mask(l, i) + mask(r, i) + mask(b, d)] = '╥';
		//╦
		chars[mask(l, d) + mask(r, d) + mask(b, d)] = '╦';
		//╧
		chars[mask(l, d) + mask(r, d) + mask(t, i)] = '╧';
		//╨
		chars[mask(l, i) + mask(r, i) + mask(t, d)] = '╨';
		//╩
		chars[mask(l, d) + mask(r, d) + mask(t, d)] = '╩';
		//╪
		chars[mask(l, d) + mask(r, d) + mask(t, i) + mask(b, i)] = '╪';
		//╫
		chars[mask(l, i) + mask(r, i) + mask(t, d) + mask(b, d)] = '╫';
		//╬
		chars[mask(l, d) + mask(r, d) + mask(t, d) + mask(b, d)] = '╬';
			
	}

}
