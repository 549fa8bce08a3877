/*
 * Checks the Futures and HandlerPromise chain machinery on the main looper. Every continuation is
 * posted to a MedHandler on the main Looper, so nothing runs until the test idles the Robolectric
 * shadow looper. capture ends a chain by storing either the mapped value or the recovered
 * exception in one AtomicReference, so each test can assert on whichever arrives. The tests cover
 * value chaining, recovery matched by exception type, thrown errors and missing results, deep
 * tailRec chains, finishing a promise twice and the five-second unhandled-failure check.
 */
package by.pellevan.med.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The promise chains the SDK's calls rest on: delivery through the handler, failure paths, tail
 * recursion and the double-finish and unhandled-failure errors.
 */
@RunWith(RobolectricTestRunner.class)
public class PromiseTest {
    /**
     * Every future in these tests posts to this handler, and the handler runs only when the main
     * looper idles.
     */
    private final MedHandler _handler = new MedHandler(Looper.getMainLooper());

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Handles both outcomes, so a test can find out whether the chain ended with a value or with
     * an exception.
     */
    private static <E> Mapping<E, Void> capture(final AtomicReference<Object> out) {
        return new Mapping<E, Void>() {
            @Override public Result<Void> map(E value) { out.set(value); return result(); }
            @Override public Result<Void> recover(Exception e) { out.set(e); return result(); }
        };
    }

    @Test
    public void mappingsRunLaterInOrderAndChainValues() {
        AtomicReference<Object> out = new AtomicReference<>();
        // 2 is mapped to 6, and the next link returns a future of 7 that the chain unwraps, so
        // capture receives 7 rather than a Future.
        Futures.result(2, _handler).then(new Mapping<Integer, Integer>() {
            @Override public Result<Integer> map(Integer x) { return result(x * 3); }
        }).then(new Mapping<Integer, Integer>() {
            @Override public Result<Integer> map(Integer x) { return result(Futures.result(x + 1, _handler)); }
        }).then(capture(out));
        // Nothing has run yet, because mappings are posted to the handler and not run at the call.
        assertEquals(null, out.get());
        idle();
        assertEquals(7, out.get());
    }

    @Test
    public void failureSkipsMapsUntilAMatchingRecovery() {
        final IOException io = new IOException("down");
        AtomicReference<Object> out = new AtomicReference<>();
        AtomicReference<Object> mapped = new AtomicReference<>();
        // The IOException skips the map and the IllegalStateException recovery and reaches capture
        // as the same object, as assertSame checks.
        Futures.<String>reject(io, _handler)
                .then(new Mapping<String, String>() {
                    @Override public Result<String> map(String s) { mapped.set(s); return result(s); }
                })
                .recover(new Recovering<IllegalStateException, String>(IllegalStateException.class) {
                    @Override public Result<String> recover(IllegalStateException e) { return result("wrong"); }
                })
                .then(capture(out));
        idle();
        assertSame(io, out.get());
        assertEquals(null, mapped.get());

        // A recovery for the matching type turns the failure into the value "cached".
        Futures.<String>reject(io, _handler)
                .recover(new Recovering<IOException, String>(IOException.class) {
                    @Override public Result<String> recover(IOException e) { return result("cached"); }
                })
                .then(capture(out));
        idle();
        assertEquals("cached", out.get());
    }

    @Test
    public void exceptionsAndMissingResultsRejectTheNextLink() {
        AtomicReference<Object> out = new AtomicReference<>();
        // A mapping that returns null rejects the next link with NoResultException.
        Futures.result(1, _handler).then(new Mapping<Integer, Integer>() {
            @Override public Result<Integer> map(Integer x) { return null; }
        }).then(capture(out));
        idle();
        assertTrue(out.get() instanceof NoResultException);

        final IllegalArgumentException thrown = new IllegalArgumentException();
        // A thrown exception is passed on as is, not wrapped.
        Futures.result(1, _handler).then(new Mapping<Integer, Integer>() {
            @Override public Result<Integer> map(Integer x) { throw thrown; }
        }).then(capture(out));
        idle();
        assertSame(thrown, out.get());
    }

    /**
     * The retry loops of ServerFacade recurse through tailRec; a long loop must neither grow the
     * stack nor lose the final value.
     */
    @Test
    public void tailRecursionDeliversTheLastValue() {
        AtomicReference<Object> out = new AtomicReference<>();
        // A chain 2000 levels deep, each level behind a 0 ms delay, joined through tailRec; only
        // the innermost "done" should reach capture.
        countDown(2000).then(capture(out));
        idle();
        assertEquals("done", out.get());
    }

    private Future<String> countDown(final int n) {
        return Futures.delay(0, _handler).then(new Mapping<Void, String>() {
            @Override public Result<String> map(Void v) {
                return n == 0 ? result("done") : tailRec(countDown(n - 1));
            }
        });
    }

    @Test
    public void aPromiseFinishesOnce() throws Exception {
        // After resolve, both resolve and reject throw AlreadyResolvedExeption; after reject,
        // resolve throws AlreadyRejectedException.
        HandlerPromise<String> resolved = new HandlerPromise<>(_handler);
        resolved.resolve("a");
        assertThrows(AlreadyResolvedExeption.class, () -> resolved.resolve("b"));
        assertThrows(AlreadyResolvedExeption.class, () -> resolved.reject(new IOException()));

        HandlerPromise<String> rejected = new HandlerPromise<>(_handler);
        rejected.reject(new IOException());
        assertThrows(AlreadyRejectedException.class, () -> rejected.resolve("b"));
    }

    @Test
    public void anUnhandledFailureThrowsOnTheHandlerAfterFiveSeconds() {
        // A rejection with no continuation. 4900 ms pass quietly, and the next 200 ms cross five
        // seconds, so the handler throws.
        Futures.reject(new IOException("lost"), _handler);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)));
        // The error comes out of idleFor possibly wrapped, so the cause chain is walked to find
        // it.
        Throwable t = e;
        while (t != null && !(t instanceof UnhandledFutureFailureException)) {
            t = t.getCause();
        }
        assertTrue(t instanceof UnhandledFutureFailureException);

        Futures.reject(new IOException("handled"), _handler).then(capture(new AtomicReference<>()));
        // A failure with a continuation throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));

        // Nor does a failure handed on, already set, as a mapping's tail.
        final Future<String> failed = Futures.reject(new IOException("tail"), _handler);
        // Idling first makes the failure already set before tailRec hands it on; its message must
        // still reach capture, and no unhandled-failure error is thrown.
        idle();
        AtomicReference<Object> out = new AtomicReference<>();
        Futures.result(1, _handler).then(new Mapping<Integer, String>() {
            @Override public Result<String> map(Integer x) { return tailRec(failed); }
        }).then(capture(out));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals("tail", ((Exception) out.get()).getMessage());
    }
}
