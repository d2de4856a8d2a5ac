/*
 * Checks that the immutable list, set and map types answer each update with a new instance while
 * the receiver keeps its contents. A list holding duplicates is turned into a set through toSet,
 * and a map is built from a mutable HashMap that is changed afterwards, to show the change does
 * not reach it. The second test covers the toArray contract and what the empty collections do when
 * there is no element or key.
 */
package com.ixdaro.collections.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.collections.ImmutableSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Immutable lists, sets and maps: updates give new instances and leave the old ones alone. */
public class ImmutableCollectionsTest {

	@Test
	public void updatesGiveNewCollectionsAndLeaveTheOldOnes() {
		final ImmutableList<String> list = ImmutableArrayList.of("b", "a");
		// add appends several elements in order, so adding "c" and "a" to b,a gives b,a,c,a, while
		// list itself stays b,a.
		final ImmutableList<String> longer = list.add("c", "a");
		assertEquals(List.of("b", "a"), list.toList());
		assertEquals(List.of("b", "a", "c", "a"), longer.toList());
		// Sorting keeps both copies of "a", so b,a,c,a becomes a,a,b,c rather than a,b,c.
		assertEquals(List.of("a", "a", "b", "c"), longer.sort(String::compareTo).toList());
		assertEquals("b,a,c,a", longer.join(","));

		// Through a set, the duplicates collapse.
		final ImmutableSet<String> set = longer.toSet();
		assertEquals(Set.of("a", "b", "c"), set.toSet());
		final ImmutableSet<String> bigger = set.add("d");
		assertFalse(set.contains("d"));
		assertTrue(bigger.contains("d"));
		assertEquals(Set.of("A", "B", "C", "D"), bigger.map(String::toUpperCase).toSet());
		assertEquals(Set.of("x"), Empty.<String>set().add("x").toSet());

		// The source is a mutable HashMap so that it can be changed after the immutable map is
		// built; the later put of "b" does not show up in map.toMap().
		final Map<String, Integer> source = new HashMap<>(Map.of("a", 1));
		final ImmutableMap<String, Integer> map = ImmutableHashMap.of(source);
		source.put("b", 2);
		// For a key present in both maps, putAll takes the argument's value: "a" goes from 1 to 3,
		// and "c", added by put, keeps 1.
		final ImmutableMap<String, Integer> other = map.put("c", 1).putAll(ImmutableHashMap.of(Map.of("a", 3)));
		assertEquals(Map.of("a", 1), map.toMap());
		assertEquals(Map.of("a", 3, "c", 1), other.toMap());
		assertEquals(Set.of("a", "c"), other.keys().toSet());
		assertEquals(Set.of(1, 3), other.values().toSet());
		// mapValues gets both key and value, so the entry "a" with value 3 becomes "a" + 3 = "a3".
		assertEquals(Map.of("a", "a3"), map.put("a", 3).mapValues((k, v) -> k + v).toMap());
	}

	@Test
	public void arraysAndEmptyCollectionsFollowTheirContract() {
		final ImmutableList<String> list = ImmutableArrayList.of("x", "y");
		final String[] large = {"1", "2", "3", "4"};
		// Given an array longer than the list, toArray fills its front, sets the slot right after
		// the last element to null and leaves the rest, as java.util.Collection.toArray requires:
		// {"1","2","3","4"} becomes {"x","y",null,"4"}.
		assertArrayEquals(new String[] {"x", "y", null, "4"}, list.toArray(large));
		assertArrayEquals(new String[] {"x", "y"}, list.toArray(String[]::new));

		// The empty list and set have no element to return, so last and first throw; the empty map
		// instead answers get with null and getOrDefault with the given default.
		assertThrows(NoSuchElementException.class, () -> Empty.<String>list().last());
		assertThrows(NoSuchElementException.class, () -> Empty.<String>set().first());
		assertNull(Empty.<String, String>map().get("a"));
		assertEquals("z", Empty.<String, String>map().getOrDefault("a", "z"));
	}
}
