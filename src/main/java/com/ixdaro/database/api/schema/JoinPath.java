package com.ixdaro.database.api.schema;

import com.syvirel.fwk.util.impl.QfsCollections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * Encloses a relative path from a {@link IDataTable DataTable} to another reachable one. <br>
 * <ul>
 *    <li>The relative path is defined by the join's names.</li>
 * </ul>
 * <p>
 * This path is immutable and will be used in multiple use-cases, such as building queries or reasoning on schema's join graph,
 * or to define the <i>scope</i> of a field.
 *
 * <b>Unstable Api</b>
 * @see IDatabaseSchema
 */
@EqualsAndHashCode
@ToString
public final class JoinPath implements Iterable<String>, Serializable{
	private static final long serialVersionUID = 60000L;


	/**
	 * The list of join names.
	 */
	private final List<String> joinNames;

	/**
	 * Creates a JoinPath.
	 * This path contains a list of join names, ordered by scope expansions.
	 * @param joinsOrderedByScopeExpansion the list of join name.
	 */
	private JoinPath(List<String> joinsOrderedByScopeExpansion) {
		// Rejects null join names up front so later equality checks and appends never meet a null.
		if(joinsOrderedByScopeExpansion.stream().anyMatch(Objects::isNull)){
			throw new IllegalArgumentException("A join cannot be null: " + joinsOrderedByScopeExpansion);
		}
		// The list is stored without copying; every factory below passes an unmodifiable list so
		// the path stays immutable.
		this.joinNames = joinsOrderedByScopeExpansion;
	}

	/**
	 * Creates a JoinPath from joins that are defined in the variadic parameter.
	 * @param joinPath the join names to compose the path
	 * @return a new JoinPath instance
	 */
	public static JoinPath of(String... joinPath){
		// List.of already throws on a null element, before the constructor check runs.
		return new JoinPath(List.of(joinPath));
	}

	public static JoinPath of(List<String> joins){
		// Copied first so later changes to the caller's list cannot alter this path.
		return new JoinPath(Collections.unmodifiableList(new ArrayList<>(joins)));
	}

	/**
	 * Creates an empty JoinPath. Can be use to represent the root table.
	 * @return a new JoinPath instance, with no join.
	 */
	public static JoinPath empty(){
		return new JoinPath(List.of());
	}

	/**
	 * Returns all join names, in order of scope expansion.
	 */
	public List<String> asList() {
		// The returned list is the internal unmodifiable one, so callers cannot change the path
		// through it.
		return this.joinNames;
	}

	public boolean isEmpty(){
		return this.joinNames.isEmpty();
	}

	/**
	 * Creates a new {@link JoinPath} from this one, with an added join name.
	 * @param join the join name to append
	 * @return new expanded {@link JoinPath} created.
	 */
	public JoinPath append(@NonNull String join){
		// Sized for one extra element; the original path is left unchanged.
		final List<String> joins = new ArrayList<>(this.joinNames.size() + 1);
		joins.addAll(this.joinNames);
		joins.add(join);
		return new JoinPath(Collections.unmodifiableList(joins));
	}

	/**
	 * @return The {@link JoinPath} of the parent table.
	 */
	public JoinPath getParent(){
		if (joinNames.isEmpty()) {
			// An empty path denotes the base table itself, which has no parent.
			throw new IllegalStateException("No parent in an empty path");
		}
		// Drops the last join: [j1, j2, j3] gives [j1, j2]. The sublist is a view of the
		// unmodifiable list.
		return new JoinPath(this.joinNames.subList(0, this.joinNames.size() - 1));
	}

	/**
	 * @param other other JoinPath to compare
	 * @return true if this JoinPath starts with the other specified JoinPath
	 */
	public boolean startsWith(JoinPath other){
		// An empty other path is a prefix of every path, and a path starts with itself.
		return QfsCollections.startsWith(joinNames, other.joinNames);
	}

	/**
	 * Data structure are {@link Iterable} and this can be used with lambdas and for-each loops
	 * @return an iterator over the ordered join names enclosed in this {@link JoinPath}
	 */
	@Override
	public Iterator<String> iterator() {
		return joinNames.iterator();
	}
}
