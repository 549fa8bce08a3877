/*
 * Tests the pay flow by pointing PayRequest at loopback HTTP servers through the system property
 * PayRequest.URL_PROPERTY. The server is either a PayServer or a JDK HttpServer that answers each
 * request with the next code from a queue. Game-side calls go into a list through SDKBridge.game,
 * the outcome reaches a Recorder installed as PayManager.payListener, and lines under the LogUtil
 * and MobclickAgent tags show attempts and tracked events. The Recorder's latch lets the test
 * thread wait for the outcome from whichever thread reports it. Smaller tests cover
 * PayRequestContinuation, the pay-icon timer, DateUtil.daysBetween and ThreadPools.
 */
package ybad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.yb.adsdk.polybridge.SDKBridge;
import com.yb.pay.PayServer;
import com.yb.pay.listener.PayListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * A CopyOnWriteArrayList, since game calls may be added from pay threads while the test reads.
     */
    private final List<String> game = new CopyOnWriteArrayList<>();
    private final Recorder recorder = new Recorder();
    private HttpServer testServer;
    private PayServer payServer;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.setUnityActivity(activity);
        // Each call the pay code makes to the game is recorded as its plain string, such as
        // "enableVip".
        SDKBridge.game = game::add;
        PayManager.payListener = recorder;
    }

    @After
    public void tearDown() {
        // The property is shared by every test in the JVM, so it is cleared along with both
        // servers.
        System.clearProperty(PayRequest.URL_PROPERTY);
        if (testServer != null) {
            testServer.stop(0);
        }
        if (payServer != null) {
            payServer.stop();
        }
    }

    @Test
    public void orderEndsUnpaidAgainstTheStandInAfterItsRetries() throws Exception {
        payServer = new PayServer();
        System.setProperty(PayRequest.URL_PROPERTY, payServer.start());
        // Three attempts are logged as num:0 to num:2 before the order is reported unpaid, and no
        // game call is made.
        PayManager.pay(order("vip"));
        recorder.await();
        assertEquals(Arrays.asList("failure order vip is not paid"), recorder.calls);
        assertEquals(Arrays.asList("num:0", "num:1", "num:2"), logs("LogUtil", "num:"));
        assertEquals(Arrays.asList("onEvent: trackPayStart vip", "onEvent: trackPayFinish vip",
                "onEvent: trackPayFail vip"), logs("MobclickAgent", "onEvent"));
        assertEquals(Collections.emptyList(), game);
    }

    @Test
    public void orderFailsWhenTheServerIsDown() throws Exception {
        payServer = new PayServer();
        // Starting and then stopping the server gives a URL on which nothing listens, so the
        // request fails with ConnectException.
        String url = payServer.start();
        payServer.stop();
        payServer = null;
        System.setProperty(PayRequest.URL_PROPERTY, url);
        PayManager.pay(order("coins"));
        recorder.await();
        assertTrue(recorder.calls.get(0).startsWith("failure pay server: java.net.ConnectException"));
        // The loop sleeps and idles the main looper, up to 100 times, until the toast appears.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("pay server: "));
    }

    @Test
    public void paidOrderEnablesVipAndActivatesPayUser() throws Exception {
        serve("0");
        PayManager.pay(order("gb_vip"));
        recorder.await();
        assertEquals(Arrays.asList("success gb_vip"), recorder.calls);
        // gb_vip enables VIP before activating the pay user; the coins order below only activates
        // the pay user.
        assertEquals(Arrays.asList("enableVip", "activatePayUser"), game);
        // The third tracked event, after start and finish, is the success.
        assertEquals("onEvent: trackPaySuccess gb_vip", logs("MobclickAgent", "onEvent").get(2));

        // serve replaces the server on a new port and resets the property, so the second order
        // gets a fresh answer queue.
        serve("0");
        game.clear();
        recorder.reset();
        PayManager.pay(order("coins"));
        recorder.await();
        assertEquals(Arrays.asList("activatePayUser"), game);
    }

    @Test
    public void codesOneAndTwoRetryWithoutLimit() throws Exception {
        serve("1", "2", "1", "2", "0");
        // retryPay is called directly, not through PayManager, so only request and outcome reach
        // the recorder.
        PayChannel.retryPay(new PayChannel(), order("coins"), recorder, 0);
        recorder.await();
        assertEquals(Arrays.asList("request", "success coins"), recorder.calls);
        // Codes 1 and 2 are retried four times in a row, and the fifth request gets 0, so five
        // num: lines are logged.
        assertEquals(5, logs("LogUtil", "num:").size());
    }

    @Test
    public void codeThreeRetriesTwiceThenFailsWithServerMessage() throws Exception {
        serve("3", "3", "3", "0");
        PayChannel.retryPay(new PayChannel(), order("coins"), recorder, 0);
        recorder.await();
        assertEquals(Arrays.asList("request", "failure message 3"), recorder.calls);
        // Two retries after the first code 3 make three requests, and the queued 0 is never
        // reached.
        assertEquals(3, logs("LogUtil", "num:").size());

        // a code-3 reply after code-1 retries fails at once
        serve("1", "1", "1", "3", "0");
        recorder.reset();
        PayChannel.retryPay(new PayChannel(), order("coins"), recorder, 0);
        recorder.await();
        assertEquals(Arrays.asList("request", "failure message 3"), recorder.calls);
    }

    @Test
    public void otherCodeFailsAtOnce() throws Exception {
        serve("7", "0");
        PayChannel.retryPay(new PayChannel(), order("coins"), recorder, 0);
        recorder.await();
        // Code 7 ends the order after one request, carrying the server's message.
        assertEquals(Arrays.asList("request", "failure message 7"), recorder.calls);
    }

    @Test
    public void continuationHandsEachTaskOutcomeToItsCallback() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        PayRequest request = new PayRequest(order("coins"), 0);
        request.callback = new ResponseListener() {
            public void notifyRequest() {
                calls.add("request");
            }

            public void notifyFailure(Response response) {
                calls.add("failure " + response.message);
            }

            public void handleResponse(Response response) {
                calls.add("response " + ((SuccessResponse) response).body);
            }
        };
        // then() is handed finished tasks directly, so no network or threads are involved.
        PayRequestContinuation continuation = new PayRequestContinuation(request);
        Task<Response> faulted = new Task<>();
        // A faulted task goes to notifyFailure with its error's message; an answered one goes to
        // handleResponse with its result.
        faulted.setError(new Response("down"));
        Task<Response> answered = new Task<>();
        answered.setResult(new SuccessResponse("{}"));
        continuation.then(faulted);
        continuation.then(answered);
        assertEquals(Arrays.asList("failure down", "response {}"), calls);
    }

    @Test
    public void payIconTimerEndsByHidingTheIcon() {
        PayManager.startPayIconTimer(3000);
        // After 2000 of the 3000 ms nothing has happened; the last 1000 ms fires hidePayIcon once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(Collections.emptyList(), game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("hidePayIcon"), game);
    }

    @Test
    public void daysBetweenAndThreadPoolsAsTheirCallersUseThem() throws Exception {
        // 129600000 ms is 36 hours, a day and a half. daysBetween counts one whole day, and minus
        // one when the arguments are swapped.
        assertEquals(1, DateUtil.daysBetween(0, 129600000L));
        assertEquals(-1, DateUtil.daysBetween(129600000L, 0));

        AtomicReference<Thread> worker = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ThreadPools.getWorkerPool().execute(() -> {
            worker.set(Thread.currentThread());
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The worker pool runs the task on a thread other than the caller's.
        assertNotEquals(Thread.currentThread(), worker.get());

        List<Thread> threads = new CopyOnWriteArrayList<>();
        CountDownLatch deep = new CountDownLatch(1);
        nest(16, threads, deep);
        assertTrue(deep.await(5, TimeUnit.SECONDS));
        // Each task submits the next from inside itself. Index 14 running on the test thread
        // therefore means the first fifteen tasks all ran inline there, each nested in the one
        // before; the sixteenth is the first moved to another thread.
        assertEquals(Thread.currentThread(), threads.get(14));
        assertNotEquals(Thread.currentThread(), threads.get(15));
    }

    private static void nest(int depth, List<Thread> threads, CountDownLatch deep) {
        ThreadPools.getBoundedExecutor().execute(() -> {
            threads.add(Thread.currentThread());
            // Depth counts down from 16, so the chain submits sixteen tasks, each appending its
            // thread in order.
            if (depth > 1) {
                nest(depth - 1, threads, deep);
            } else {
                deep.countDown();
            }
        });
    }

    private void serve(String... codes) throws IOException {
        if (testServer != null) {
            testServer.stop(0);
        }
        Deque<String> answers = new ArrayDeque<>(Arrays.asList(codes));
        // Port 0 on the loopback address gives a free port, and a backlog of 0 leaves the system
        // default.
        testServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        testServer.createContext("/", exchange -> {
            // Each request takes the next queued code; once the queue is empty, poll returns null
            // and the reply carries code "null".
            String code = answers.poll();
            byte[] body = ("{\"code\":\"" + code + "\",\"message\":\"message " + code + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // The length is sent with the headers, so the client reads a fixed-length JSON body
            // such as {"code":"3","message":"message 3"}.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        testServer.start();
        // The property gets this server's port, which is how PayRequest reaches it.
        System.setProperty(PayRequest.URL_PROPERTY, "http://127.0.0.1:" + testServer.getAddress().getPort() + "/");
    }

    private static PayParams order(String product) {
        PayParams order = new PayParams();
        // The product name goes in amount; the recorder's success entry and the game calls both
        // depend on it.
        order.amount = product;
        order.notifyUrl = "test://notify";
        return order;
    }

    private static List<String> logs(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(prefix)).map(msg -> msg.split("\n")[0]).collect(Collectors.toList());
    }

    static class Recorder implements PayListener {
        final List<String> calls = new CopyOnWriteArrayList<>();
        private CountDownLatch ended = new CountDownLatch(1);

        void reset() {
            calls.clear();
            ended = new CountDownLatch(1);
        }

        void await() throws InterruptedException {
            assertTrue(ended.await(10, TimeUnit.SECONDS));
        }

        public void onPayStart(PayParams order) {
            calls.add("start");
        }

        public void onPayRequest(PayParams order) {
            calls.add("request");
        }

        public void onPaySuccess(PayParams order) {
            calls.add("success " + order.amount);
            // Success and failure both end the order and release await; start and request do not.
            ended.countDown();
        }

        public void onPayFailure(PayParams order, String message) {
            calls.add("failure " + message);
            ended.countDown();
        }
    }
}
