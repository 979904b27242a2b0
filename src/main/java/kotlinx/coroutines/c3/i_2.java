package kotlinx.coroutines.c3;

/**
 * Both fields are public and mutable. getMode reads taskContext on every call, so taskContext must
 * be non-null.
 */
public abstract class i_2 implements Runnable {
  public long submissionTime;
  public j_2 taskContext;

  public i_2(long submissionTime, j_2 taskContext) {
    this.submissionTime = submissionTime;
    this.taskContext = taskContext;
  }

  public final int getMode() {
    return this.taskContext.getTaskMode();
  }

  /**
   * Defaults to submission time 0 and the shared h_2 context, which gives mode 0.
   */
  public i_2() {
    this(0L, h_2.INSTANCE);
  }
}
