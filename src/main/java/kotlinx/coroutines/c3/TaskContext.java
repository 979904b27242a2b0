/*
 * Supplies a task's mode and a hook run after the task, as NonBlockingContext does.
 */
package kotlinx.coroutines.c3;

public interface TaskContext {

  /**
   * TaskImpl.run calls this once after each run of its block, even when the block throws.
   */
  void afterTask();

  /**
   * Task.getMode reads this on every call rather than caching it.
   */
  int getTaskMode();
}
