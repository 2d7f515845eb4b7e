// Stand-in for the Kotlin runtime's function type of one argument (obfuscated name).
package kotlin.i0.c;

public interface l<P, R> {
	R m(P p);
}
