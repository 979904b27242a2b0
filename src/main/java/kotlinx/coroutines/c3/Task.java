/*
 * Base for runnable scheduler work: each task carries its submission time and a context, and
 * getMode asks that context for the mode instead of storing it. TaskImpl wraps a plain Runnable
 * this way.
 */
package kotlinx.coroutines.c3;

/**
 * Both fields are public and mutable. getMode reads taskContext on every call, so taskContext must
 * be non-null.
 */
public abstract class Task implements Runnable {
  public long submissionTime;
  public TaskContext taskContext;

  public Task(long submissionTime, TaskContext taskContext) {
    this.submissionTime = submissionTime;
    this.taskContext = taskContext;
  }

  public final int getMode() {
    return this.taskContext.getTaskMode();
  }

  /**
   * Defaults to submission time 0 and the shared NonBlockingContext, which gives mode 0.
   */
  public Task() {
    this(0L, NonBlockingContext.INSTANCE);
  }
}
