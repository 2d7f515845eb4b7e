// Stand-in for the Kotlin runtime's object reference holder (obfuscated name): a mutable box that
// lambdas share.
package kotlin.i0.d;

public final class t {
	public Object f;

	public t() {
	}
}
