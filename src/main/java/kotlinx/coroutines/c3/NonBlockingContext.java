/*
 * A stateless shared TaskContext that gives mode 0 and does nothing after a task, so one instance
 * serves every caller.
 */
package kotlinx.coroutines.c3;

/**
 * This is the context used by the no-argument Task constructor. Its mode is always 0.
 */
public final class NonBlockingContext implements TaskContext {
  public static final NonBlockingContext INSTANCE = new NonBlockingContext();
  private static final int taskMode = 0;

  private NonBlockingContext() {}

  @Override
  public int getTaskMode() {
    return taskMode;
  }

  @Override
  public void afterTask() {}
}
