package kotlinx.coroutines;

/**
 * All instances hand the same shared Key to the superclass, so every z2 has the same key.
 */
public final class z2 extends g.m0.a {
  public static final z2.a Key = new z2.a(null);
  /**
   * Mutable with no synchronization; starts false on each new instance.
   */
  public boolean dispatcherWasUnconfined;

  public static final class a implements g.m0.g_2.c_2<z2> {
    private a() {}

    /**
     * The marker argument is ignored. This constructor only forwards to the private one.
     */
    public a(g.p0.d.p marker) {
      this();
    }
  }

  public z2() {
    super(Key);
  }
}
