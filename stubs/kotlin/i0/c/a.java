// Stand-in for the Kotlin runtime's function type of no arguments (obfuscated name).
package kotlin.i0.c;

public interface a<R> {
	R invoke();
}
