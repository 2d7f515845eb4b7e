// Stand-in for the Kotlin runtime's lambda base class (obfuscated name): keeps the number of
// arguments the lambda takes.
package kotlin.i0.d;

public abstract class l {
	private final int arity;

	public l(int arity) {
		this.arity = arity;
	}
}
