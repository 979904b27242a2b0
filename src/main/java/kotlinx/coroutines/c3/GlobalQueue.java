/*
 * Names a Task-typed LockFreeTaskQueue so callers can build one with a no-argument constructor.
 */
package kotlinx.coroutines.c3;

import kotlinx.coroutines.internal.LockFreeTaskQueue;

/**
 * The element type is fixed to Task, and every instance passes the same false flag to LockFreeTaskQueue.
 */
public final class GlobalQueue extends LockFreeTaskQueue<Task> {
  public GlobalQueue() {
    super(false);
  }
}
