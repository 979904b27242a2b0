package kotlinx.coroutines.c3;

/**
 * This is the context used by the no-argument i_2 constructor. Its mode is always 0.
 */
public final class h_2 implements j_2 {
  public static final h_2 INSTANCE = new h_2();
  private static final int taskMode = 0;

  private h_2() {}

  @Override
  public int getTaskMode() {
    return taskMode;
  }

  @Override
  public void afterTask() {}
}
