package kotlinx.coroutines.c3;

public interface j_2 {

  /**
   * k.run calls this once after each run of its block, even when the block throws.
   */
  void afterTask();

  /**
   * i_2.getMode reads this on every call rather than caching it.
   */
  int getTaskMode();
}
