package kotlinx.coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.c3.e_2;
import kotlinx.coroutines.c3.g_2;
import kotlinx.coroutines.c3.i_2;
import kotlinx.coroutines.c3.j_2;
import kotlinx.coroutines.c3.k;

import org.junit.Test;

public class KotlinxPiecesTest {

    private static j_2 recordingContext(List<String> calls) {
        return new j_2() {
            @Override public void afterTask() { calls.add("afterTask"); }
            @Override public int getTaskMode() { return 1; }
            @Override public String toString() { return "ctx"; }
        };
    }

    @Test
    public void taskRunsItsBlockThenAfterTaskEvenWhenTheBlockThrows() {
        List<String> calls = new ArrayList<>();
        k task = new k(() -> calls.add("block"), 42L, recordingContext(calls));
        task.run();
        assertEquals(List.of("block", "afterTask"), calls);
        assertEquals(1, task.getMode());
        assertTrue(task.toString().endsWith(", 42, ctx]"));

        calls.clear();
        k failing = new k(() -> { throw new IllegalStateException("boom"); }, 0L, recordingContext(calls));
        try {
            failing.run();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(List.of("afterTask"), calls);
        }
    }

    @Test
    public void globalQueueIsFirstInFirstOut() {
        e_2 queue = new e_2();
        i_2 first = new k(() -> { }, 1L, recordingContext(new ArrayList<>()));
        i_2 second = new k(() -> { }, 2L, recordingContext(new ArrayList<>()));
        assertTrue(queue.addLast(first));
        assertTrue(queue.addLast(second));
        assertEquals(2, queue.getSize());
        assertSame(first, queue.removeFirstOrNull());
        assertSame(second, queue.removeFirstOrNull());
        assertNull(queue.removeFirstOrNull());
    }

    @Test
    public void timeSourceFollowsSystemNanoTime() {
        long before = System.nanoTime();
        long now = g_2.INSTANCE.nanoTime();
        assertTrue(now >= before && now <= System.nanoTime());
    }

    @Test
    public void yieldContextIsFoundUnderItsSharedKey() {
        z2 yieldContext = new z2();
        assertSame(z2.Key, yieldContext.getKey());
        CoroutineContext context = EmptyCoroutineContext.INSTANCE.plus(yieldContext);
        assertSame(yieldContext, context.get(z2.Key));
        assertSame(EmptyCoroutineContext.INSTANCE, context.minusKey(z2.Key));
    }
}
