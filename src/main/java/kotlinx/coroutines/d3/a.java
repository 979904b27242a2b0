package kotlinx.coroutines.d3;

import g.m0.d_2;
import g.p0.c.l;

/**
 * In this clause the block receives only the d_2 of R, with no value.
 */
public interface a {
  <R> void registerSelectClause0(c_2<? super R> selectInstance, l<? super d_2<? super R>, ? extends Object> block);
}
