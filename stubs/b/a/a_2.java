/*
 * Stand-in for the permission helper library's request callback (b.a.a_2, not served).
 * a() goes on with the permission request that a rationale held back.
 */
package b.a;

public interface a_2 {
    void a();
}
