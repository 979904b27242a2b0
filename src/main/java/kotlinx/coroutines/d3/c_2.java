package kotlinx.coroutines.d3;

import g.m0.d_2;

import kotlinx.coroutines.a1;
import kotlinx.coroutines.internal.m;

/**
 * A single R ties the blocks of registered clauses to the type returned by getCompletion.
 */
public interface c_2<R> {
  void disposeOnSelect(a1 handle);

  d_2<R> getCompletion();

  boolean isSelected();

  Object performAtomicTrySelect(kotlinx.coroutines.internal.b_2 desc);

  void resumeSelectWithException(Throwable exception);

  boolean trySelect();

  Object trySelectOther(m.d_2 otherOp);
}
