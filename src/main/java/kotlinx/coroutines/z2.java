package kotlinx.coroutines;

/**
 * All instances hand the same shared Key to the superclass, so every z2 has the same key.
 */
public final class z2 extends kotlin.coroutines.AbstractCoroutineContextElement {
  public static final z2.a Key = new z2.a(null);
  /**
   * Mutable with no synchronization; starts false on each new instance.
   */
  public boolean dispatcherWasUnconfined;

  public static final class a implements kotlin.coroutines.CoroutineContext.Key<z2> {
    private a() {}

    /**
     * The marker argument is ignored. This constructor only forwards to the private one.
     */
    public a(kotlin.jvm.internal.DefaultConstructorMarker marker) {
      this();
    }
  }

  public z2() {
    super(Key);
  }
}
