/*
 * Robolectric tests that drive banner and interstitial ads against a test server, recording every
 * AdListener call as a string in events. Background threads do the network work while the test
 * thread runs the main looper through await, so tasks posted by ThreadUtils.runOnMain execute on
 * the test thread. Assertions check both the order of listener calls and the requests the server
 * saw: ad loads, /report events and tracking hits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.jd.ad.sdk.core.AdLoader;
import com.jd.ad.sdk.listener.AdListener;
import com.jd.ad.sdk.loader.BannerAd;
import com.jd.ad.sdk.loader.BaseAd;
import com.jd.ad.sdk.loader.InterstitialAd;
import com.jd.ad.sdk.model.AdRequest;
import com.jd.ad.sdk.slot.AdSlot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * The last View passed to any listener call, which is the container for onRenderSuccess.
     */
    private View renderedView;
    private AdServer server;

    // Records each call as its name and, for the failures, the code
    private final AdListener listener = (AdListener) Proxy.newProxyInstance(AdListener.class.getClassLoader(), new Class<?>[]{AdListener.class},
            (proxy, method, args) -> {
                // Methods without parameters get null args. For example, onLoadFailed(400, msg) is
                // stored as "onLoadFailed 400" and onShown as "onShown".
                events.add(method.getName() + (args != null && args[0] instanceof Integer ? " " + args[0] : ""));
                if (args != null && args[0] instanceof View) {
                    renderedView = (View) args[0];
                }
                return null;
            });

    @Before
    public void setUp() throws Exception {
        server = AdServer.start(0);
        // Every load and report URL in the test is built from this address.
        AdLoader.serverUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bannerLoadsRendersShowsAndCloses() throws Throwable {
        BaseAd ad = load(new BannerAd(context, new AdSlot("banner-1", 320, 50), listener));
        await(() -> events.contains("onRenderSuccess"));
        // 320/50 = 6.4 matches the first banner size, 640 x 100, so the request carries the mapped
        // size instead of the slot's.
        assertTrue(server.requests.get(0).endsWith("&type=BANNER&w=640.0&h=100.0&loadType=0"));

        FrameLayout frame = new FrameLayout(context);
        ad.showAd(context, frame);
        assertEquals(renderedView, frame.getChildAt(0));
        ViewGroup container = (ViewGroup) renderedView;
        // The first child is the creative; clicking it must open the landing URL as an ACTION_VIEW
        // activity.
        container.getChildAt(0).performClick();
        Intent landing = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(server.url() + "/landing", landing.getDataString());

        closeButton(container).performClick();
        // Clicking the close button adds onClick and then onClosed, and leaves the frame empty.
        assertEquals(List.of("onLoadSuccess", "onRenderSuccess", "onShown", "onClick", "onClosed"), events);
        assertEquals(0, frame.getChildCount());
        awaitRequest("event=event&", "eventType=AD");
        awaitRequest("event=click&", "clickArea=1");
        awaitRequest("event=event&", "eventType=CLOSE");
        awaitRequest("/track?", "pid=banner-1");
    }

    @Test
    public void bannerRefreshesOnlyWithinTheExposureBounds() {
        AdSlot refreshed = new AdSlot("refresh-in", 640, 100);
        refreshed.setRefreshInterval(30000);
        AdSlot tooShort = new AdSlot("refresh-out", 640, 100);
        tooShort.setRefreshInterval(10000);
        load(new BannerAd(context, refreshed, listener));
        load(new BannerAd(context, tooShort, listener));
        await(() -> events.stream().filter("onRenderSuccess"::equals).count() == 2);

        // Advances the main looper's clock by half a second so that tasks posted with delays up to
        // then run. The assertions then expect a reload of refresh-in marked loadType=1 with a
        // third render, and only one request for refresh-out, whose interval is 10000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitRequest("/ad?pid=refresh-in&", "loadType=1");
        await(() -> events.stream().filter("onRenderSuccess"::equals).count() == 3);
        assertEquals(1, server.requests.stream().filter(r -> r.contains("/ad?pid=refresh-out&")).count());
    }

    @Test
    public void interstitialLoadsRendersShowsAndReportsClose() throws Throwable {
        BaseAd ad = load(new InterstitialAd(context, new AdSlot("inter-1", 300, 450), listener));
        await(() -> events.contains("onRenderSuccess"));
        // 300/450 is about 0.667, so the tolerance is about 0.067. 600 x 600 is off by 0.333 and
        // 600 x 800 by 0.083, so 600 x 900 is the size that matches.
        assertEquals("pid=inter-1&w=600.0&h=900.0&loadType=0", ad.getAdInfo().getExtra());

        FrameLayout frame = new FrameLayout(context);
        ad.showAd(context, frame);
        assertEquals(renderedView, frame.getChildAt(0));
        closeButton((ViewGroup) renderedView).performClick();
        assertEquals(List.of("onLoadSuccess", "onRenderSuccess", "onShown", "onClick", "onClosed"), events);
        awaitRequest("event=event&", "eventType=CLOSE");
        awaitRequest("/track?", "pid=inter-1");
    }

    @Test
    public void videoInterstitialPlaysInAVideoView() {
        load(new InterstitialAd(context, new AdSlot("inter-video", 600, 800), listener));
        await(() -> events.contains("onRenderSuccess"));
        // Expects the container's first child to be a VideoView rather than an image.
        assertTrue(((ViewGroup) renderedView).getChildAt(0) instanceof VideoView);
    }

    @Test
    public void loadErrorsReachTheListener() throws Exception {
        // A side of 0, and a ratio that maps to no banner size, fail before any request
        load(new InterstitialAd(context, new AdSlot("zero", 0, 450), listener));
        load(new BannerAd(context, new AdSlot("square", 100, 100), listener));
        // Both fail synchronously, with no await. 0/450 gives ratio 0 and tolerance 0, and 100/100
        // = 1 is far from 6.4, 4 and 2.
        assertEquals(List.of("onLoadFailed -700", "onLoadFailed -700"), events);
        awaitRequest("event=sizeError&", "pid=square");
        // Neither failure reached the /ad endpoint.
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("/ad?")));

        // With an empty placement id, the server's 400 status becomes the error code.
        load(new BannerAd(context, new AdSlot("", 640, 100), listener));
        await(() -> events.contains("onLoadFailed 400"));

        // Nothing listens on a port that was free a moment ago
        try (ServerSocket socket = new ServerSocket(0)) {
            AdLoader.serverUrl = "http://localhost:" + socket.getLocalPort();
        }
        // The refused connection throws inside AdLoader, which reports -1.
        load(new BannerAd(context, new AdSlot("banner-1", 640, 100), listener));
        await(() -> events.contains("onLoadFailed -1"));
    }

    @Test
    public void imageThatCannotBeFetchedFailsTheRender() {
        load(new BannerAd(context, new AdSlot("banner-1", 640, 100), listener));
        // The answer waits on the main looper while the server goes away
        long end = System.currentTimeMillis() + 5000;
        // Spins until the main looper holds a task, namely AdLoader's posted success. The image
        // fetch that follows then fails against the stopped server, giving 20040.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        server.stop();
        await(() -> events.contains("onRenderFailed 20040"));
        // No onRenderSuccess comes before the failure.
        assertEquals(List.of("onLoadSuccess", "onRenderFailed 20040"), events);
    }

    @Test
    public void destroyedAdGetsNoListenerCall() {
        AdSlot slot = new AdSlot("banner-1", 640, 100);
        slot.setRefreshInterval(30000);
        // Destroyed as soon as loadAd returns, before any answer runs on the main thread; the test
        // expects an error report with code 20041 and no listener call at all.
        load(new BannerAd(context, slot, listener)).destroy();
        awaitRequest("event=error&", "code=20041");
        // Also runs main-looper tasks due within the next half second, so a refresh or a late
        // answer would show up in events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of(), events);
    }

    /**
     * The request starts from the slot's own dp width and height.
     */
    private BaseAd load(BaseAd ad) {
        ad.loadAd(context, new AdRequest(ad.adSlot));
        return ad;
    }

    private static Button closeButton(ViewGroup container) {
        // Expects the close button to be the container's last child, as setContainer appends it.
        return (Button) container.getChildAt(container.getChildCount() - 1);
    }

    private void awaitRequest(String part, String otherPart) {
        await(() -> server.requests.stream().anyMatch(r -> r.contains(part) && r.contains(otherPart)));
    }

    // Waits up to five seconds for background work, running what it hands to the main thread
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.yield();
            // Runs the tasks that ThreadUtils posted to the main looper, which would otherwise
            // stay pending.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
