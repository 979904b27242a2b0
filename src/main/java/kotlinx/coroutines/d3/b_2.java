package kotlinx.coroutines.d3;

import g.m0.d_2;
import g.p0.c.p;

/**
 * In this clause the block receives a value of type Q together with the d_2 of R.
 */
public interface b_2<Q> {
  <R> void registerSelectClause1(c_2<? super R> selectInstance, p<? super Q, ? super d_2<? super R>, ? extends Object> block);
}
