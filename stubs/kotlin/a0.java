// Stand-in for the Kotlin runtime's Unit value (obfuscated name): the single value returned by
// functions that produce nothing.
package kotlin;

public final class a0 {
	public static final a0 a = new a0();

	private a0() {
	}

	@Override
	public String toString() {
		return "kotlin.Unit";
	}
}
