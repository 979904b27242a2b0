/*
 * A SchedulerTimeSource backed by System.nanoTime, whose origin is arbitrary, so its values only
 * measure elapsed time.
 */
package kotlinx.coroutines.c3;

public final class NanoTimeSource extends kotlinx.coroutines.scheduling.SchedulerTimeSource {
  /**
   * Single shared instance; the private constructor prevents any other.
   */
  public static final NanoTimeSource INSTANCE = new NanoTimeSource();

  private NanoTimeSource() {}

  @Override
  public long nanoTime() {
    return System.nanoTime();
  }
}
