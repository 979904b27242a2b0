/*
 * Coroutine context element stored under the shared Key, so a context holds at most one; its
 * mutable flag dispatcherWasUnconfined starts false.
 */
package kotlinx.coroutines;

public final class z2 extends kotlin.coroutines.AbstractCoroutineContextElement {
  public static final z2.Key Key = new z2.Key(null);
  public boolean dispatcherWasUnconfined;

  public static final class Key implements kotlin.coroutines.CoroutineContext.Key<z2> {
    private Key() {}

    public Key(kotlin.jvm.internal.DefaultConstructorMarker marker) {
      this();
    }
  }

  public z2() {
    super(Key);
  }
}
