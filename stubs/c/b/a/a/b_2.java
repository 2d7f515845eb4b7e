// Stand-in for an obfuscated time library's instant type: a point in time, handed on to
// java.time.Instant. b_2.h.c() is now.
package c.b.a.a;

import java.time.Instant;

public final class b_2 implements Comparable<b_2> {
	public static final Now h = new Now();

	public final Instant instant;

	public b_2(Instant instant) {
		this.instant = instant;
	}

	public b_2 plus(c_2 duration) {
		return new b_2(instant.plus(duration.duration));
	}

	@Override
	public int compareTo(b_2 other) {
		return instant.compareTo(other.instant);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof b_2 && instant.equals(((b_2) other).instant);
	}

	@Override
	public int hashCode() {
		return instant.hashCode();
	}

	@Override
	public String toString() {
		return instant.toString();
	}

	public static final class Now {
		public b_2 c() {
			return new b_2(Instant.now());
		}
	}
}
