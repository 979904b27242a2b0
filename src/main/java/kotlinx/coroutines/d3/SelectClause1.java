package kotlinx.coroutines.d3;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * In this clause the block receives a value of type Q together with the Continuation of R.
 */
public interface SelectClause1<Q> {
  <R> void registerSelectClause1(SelectInstance<? super R> selectInstance, Function2<? super Q, ? super Continuation<? super R>, ? extends Object> block);
}
