// Stand-in for an obfuscated time library's duration type, handed on to java.time.Duration.
// c_2.i_3.a(from, to) is the time between two instants; the text is minutes and seconds.
package c.b.a.a;

import java.time.Duration;

public final class c_2 implements Comparable<c_2> {
	public static final Between i_3 = new Between();

	public final Duration duration;

	public c_2(long seconds) {
		this(Duration.ofSeconds(seconds));
	}

	public c_2(Duration duration) {
		this.duration = duration;
	}

	public long getSeconds() {
		return duration.getSeconds();
	}

	@Override
	public int compareTo(c_2 other) {
		return duration.compareTo(other.duration);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof c_2 && duration.equals(((c_2) other).duration);
	}

	@Override
	public int hashCode() {
		return duration.hashCode();
	}

	@Override
	public String toString() {
		long seconds = duration.getSeconds();
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	public static final class Between {
		public c_2 a(b_2 from, b_2 to) {
			return new c_2(Duration.between(from.instant, to.instant));
		}
	}
}
