/*
 * Plain JUnit checks, with no Robolectric runner, of a few kotlinx.coroutines internals from
 * package c3 and of z2, which is used unimported because the test sits in its package. A task runs
 * its block and then its context's afterTask, even when the block throws. The global queue hands
 * tasks out in the order they were added. The time source reads System.nanoTime. A z2 instance is
 * stored in and removed from a CoroutineContext under z2.Key.
 */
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
import kotlinx.coroutines.c3.GlobalQueue;
import kotlinx.coroutines.c3.NanoTimeSource;
import kotlinx.coroutines.c3.Task;
import kotlinx.coroutines.c3.TaskContext;
import kotlinx.coroutines.c3.TaskImpl;

import org.junit.Test;

public class KotlinxPiecesTest {

    /**
     * Logs each afterTask call into the given list, so the order of block and cleanup can be read
     * back; the mode 1 it reports is what getMode is checked against.
     */
    private static TaskContext recordingContext(List<String> calls) {
        return new TaskContext() {
            @Override public void afterTask() { calls.add("afterTask"); }
            @Override public int getTaskMode() { return 1; }
            @Override public String toString() { return "ctx"; }
        };
    }

    @Test
    public void taskRunsItsBlockThenAfterTaskEvenWhenTheBlockThrows() {
        List<String> calls = new ArrayList<>();
        TaskImpl task = new TaskImpl(() -> calls.add("block"), 42L, recordingContext(calls));
        task.run();
        assertEquals(List.of("block", "afterTask"), calls);
        // getMode comes from the context's getTaskMode, 1 here.
        assertEquals(1, task.getMode());
        // toString ends with the constructor's long, 42, and the context's toString, "ctx".
        assertTrue(task.toString().endsWith(", 42, ctx]"));

        calls.clear();
        // The block throws, yet afterTask must still run and the exception must still reach the
        // caller.
        TaskImpl failing = new TaskImpl(() -> { throw new IllegalStateException("boom"); }, 0L, recordingContext(calls));
        try {
            failing.run();
            fail();
        } catch (IllegalStateException expected) {
            // Only afterTask is logged, since the block threw before it could add anything.
            assertEquals(List.of("afterTask"), calls);
        }
    }

    @Test
    public void globalQueueIsFirstInFirstOut() {
        GlobalQueue queue = new GlobalQueue();
        Task first = new TaskImpl(() -> { }, 1L, recordingContext(new ArrayList<>()));
        Task second = new TaskImpl(() -> { }, 2L, recordingContext(new ArrayList<>()));
        // addLast returns true for each task it accepts, and both are counted before any removal.
        assertTrue(queue.addLast(first));
        assertTrue(queue.addLast(second));
        assertEquals(2, queue.getSize());
        assertSame(first, queue.removeFirstOrNull());
        assertSame(second, queue.removeFirstOrNull());
        // An empty queue gives null rather than throwing.
        assertNull(queue.removeFirstOrNull());
    }

    @Test
    public void timeSourceFollowsSystemNanoTime() {
        long before = System.nanoTime();
        long now = NanoTimeSource.INSTANCE.nanoTime();
        // Bracketing the call between two System.nanoTime reads accepts any value from the same
        // clock without requiring equality.
        assertTrue(now >= before && now <= System.nanoTime());
    }

    @Test
    public void yieldContextIsFoundUnderItsSharedKey() {
        z2 yieldContext = new z2();
        // getKey returns the shared z2.Key object itself, so lookups by that key find any z2
        // instance.
        assertSame(z2.Key, yieldContext.getKey());
        CoroutineContext context = EmptyCoroutineContext.INSTANCE.plus(yieldContext);
        assertSame(yieldContext, context.get(z2.Key));
        // Removing that key leaves exactly the empty context, so plus added nothing besides the
        // element.
        assertSame(EmptyCoroutineContext.INSTANCE, context.minusKey(z2.Key));
    }
}
