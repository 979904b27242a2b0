package kotlinx.coroutines.d3;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * In this clause the block receives only the Continuation of R, with no value.
 */
public interface SelectClause0 {
  <R> void registerSelectClause0(SelectInstance<? super R> selectInstance, Function1<? super Continuation<? super R>, ? extends Object> block);
}
