/*
 * Immutable holder of two values. Equality needs both parts to be equal, with two nulls counting
 * as equal, and the hash code is consistent with that, so pairs can be used as map keys.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;

public class Pair<F, S> {
	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	private boolean equal(Object a, Object b) {
		return  a == b || (a != null && a.equals(b));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair)) return false;

		Pair p = (Pair)o;
		return equal(p.first, first) && equal(p.second, second);
	}

	@Override
	public int hashCode() {
		// The hashes are combined with XOR, so Pair(x, y) and Pair(y, x) share a hash code.
		return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
	}

	@Override
	@NonNull
	public String toString() {
		return "Pair{" + first + " " + second + "}";
	}
}
