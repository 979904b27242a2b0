/*
 * Adapts a plain Runnable into a Task. run delegates to block and then always signals the context
 * through afterTask. toString names the block, its submission time and its context for debugging.
 */
package kotlinx.coroutines.c3;

import kotlinx.coroutines.DebugStringsKt;

public final class TaskImpl extends Task {
  /**
   * This field is final, but submissionTime and taskContext inherited from Task stay mutable, so
   * run and toString use whatever context is set when they are called.
   */
  public final Runnable block;

  /**
   * block is stored as given. A null block fails only when run, and afterTask still runs in that
   * case.
   */
  public TaskImpl(Runnable block, long submissionTime, TaskContext taskContext) {
    super(submissionTime, taskContext);
    this.block = block;
  }

  @Override
  public void run() {
    // The finally block runs afterTask exactly once per run, whether block returns or throws. A
    // thrown exception still propagates afterwards, but an exception from afterTask replaces it.
    try {
      this.block.run();
    } finally {
      this.taskContext.afterTask();
    }
  }

  @Override
  public String toString() {
    String classSimpleName = DebugStringsKt.getClassSimpleName(this.block);
    String hexAddress = DebugStringsKt.getHexAddress(this.block);
    // A block submitted at time 42 with context C gives "Task[<name>@<hex>, 42, C]", where the
    // name and hex text come from DebugStringsKt.
    return "Task[" + classSimpleName + "@" + hexAddress + ", " + submissionTime + ", " + taskContext + "]";
  }
}
