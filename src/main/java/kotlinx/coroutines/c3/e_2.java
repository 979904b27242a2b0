package kotlinx.coroutines.c3;

import kotlinx.coroutines.internal.LockFreeTaskQueue;

/**
 * The element type is fixed to i_2, and every instance passes the same false flag to o.
 */
public final class e_2 extends LockFreeTaskQueue<i_2> {
  public e_2() {
    super(false);
  }
}
