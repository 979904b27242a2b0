package kotlinx.coroutines.c3;

public final class g_2 extends kotlinx.coroutines.scheduling.SchedulerTimeSource {
  /**
   * Single shared instance; the private constructor prevents any other.
   */
  public static final g_2 INSTANCE = new g_2();

  private g_2() {}

  @Override
  public long nanoTime() {
    return System.nanoTime();
  }
}
