/*
 * Holds only declarations. SelectClause0 and SelectClause1 hand an instance, typed
 * SelectInstance<? super R>, to each registration. What the boolean and Object results of the try
 * methods mean is left to implementations.
 */
package kotlinx.coroutines.d3;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.internal.LockFreeLinkedListNode;

/**
 * A single R ties the blocks of registered clauses to the type returned by getCompletion.
 */
public interface SelectInstance<R> {
  void disposeOnSelect(DisposableHandle handle);

  Continuation<R> getCompletion();

  boolean isSelected();

  Object performAtomicTrySelect(kotlinx.coroutines.internal.AtomicDesc desc);

  void resumeSelectWithException(Throwable exception);

  boolean trySelect();

  Object trySelectOther(LockFreeLinkedListNode.PrepareOp otherOp);
}
