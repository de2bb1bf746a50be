/*
 * HostTest is the base for the screen tests. Before each test it starts AppServerStub and
 * LivePlatformStub, sets DirectCaptureTester's static addresses and installs HostStandIns. After
 * each test it tears the activity down and stops both servers. Lookups search what is visible:
 * root prefers a showing dialog over the activity window, views flattens that tree, and text,
 * field, click and screenText search the result. Because waitFor both idles the paused main looper
 * and sleeps in wall time, it covers posted UI tasks as well as replies that finish on other
 * threads.
 */
package com.mineto.androidmvp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mineto.androidmvp.stubs.AppServerStub;
import com.mineto.androidmvp.stubs.HostStandIns;
import com.mineto.androidmvp.stubs.LivePlatformStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the stand-ins on loopback, points the app at them through its settings, and drives
 * MainActivity the way an anchor does: by the texts and hints on screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected AppServerStub server;
    protected LivePlatformStub platform;
    /**
     * Stays null until launch is called, which is why teardown checks it before driving the
     * lifecycle.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startStandIns() throws Exception {
        server = new AppServerStub();
        server.start();
        platform = new LivePlatformStub();
        platform.start();
        // Both addresses are static and are set before any activity is built, so capture code
        // started in the test reads the platform stub's address.
        DirectCaptureTester.liveBaseUrl = platform.url();
        DirectCaptureTester.pushBaseUrl = platform.url();
        HostStandIns.install();
    }

    @After
    public void stopStandIns() throws Exception {
        // Only tests that launched have a controller; the activity is paused, stopped and
        // destroyed in that order before the servers go away.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        platform.stop();
    }

    /** The seeded account's state on the app-server stand-in. */
    protected AppServerStub.Account account() {
        return server.account(AppServerStub.SEED_USERNAME);
    }

    protected MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so the first
        // screen is laid out when launch returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches, logs in with the seeded account against the stand-in and waits for the home. */
    protected MainActivity loggedIn() {
        launch();
        type("服务器地址", server.url());
        type("账号", AppServerStub.SEED_USERNAME);
        type("密码", AppServerStub.SEED_PASSWORD);
        click("登录");
        // Both the access points and the billing overview have arrived.
        waitFor(() -> screenText().contains("新品直播间") && !screenText().contains("账户状态\n-"));
        return activity;
    }

    /**
     * Polls for up to 15 seconds of wall time. Each round runs main-looper tasks due within one
     * more millisecond of the paused clock, checks the condition, then sleeps 5 ms so other
     * threads can deliver. On timeout the failure message carries the whole screen text and the
     * latest toast.
     */
    protected void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupted sleep becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out; screen shows: " + screenText() + " · toast: " + toast());
    }

    protected void waitForText(String text) {
        waitFor(() -> screenText().contains(text));
    }

    protected void waitForToast(String text) {
        waitFor(() -> toast().contains(text));
    }

    protected void waitForSheetClosed() {
        // Passes when no dialog was ever shown or when the latest one is no longer showing.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Moves the UI thread's clock on, running what falls due. */
    protected void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected String toast() {
        // Null means no toast has been shown yet; returning an empty string lets callers use
        // contains and equals without a null check.
        String text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text;
    }

    protected View root() {
        // Only the most recent dialog counts; while it is showing, every lookup searches it
        // instead of the activity behind it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    protected String screenText() {
        StringBuilder builder = new StringBuilder();
        // Only shown TextViews count, each followed by a newline, so tests can match across line
        // ends such as the billing line followed by "-".
        for (View view : views(root())) {
            if (view instanceof TextView && view.isShown()) builder.append(((TextView) view).getText()).append('\n');
        }
        return builder.toString();
    }

    /**
     * Collects depth-first with each parent before its children, so lookups meet views in layout
     * order.
     */
    protected List<View> views(View view) {
        List<View> found = new ArrayList<>();
        found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) found.addAll(views(group.getChildAt(index)));
        }
        return found;
    }

    /** The first shown view whose text is exactly text, else the first whose text contains it. */
    protected TextView text(String text) {
        // An exact match returns at once; otherwise the first partial match in tree order is kept,
        // so a short label such as "开播" picks its own view over a longer text containing it.
        TextView partial = null;
        for (View view : views(root())) {
            if (!(view instanceof TextView) || !view.isShown()) continue;
            String value = ((TextView) view).getText().toString();
            if (value.equals(text)) return (TextView) view;
            if (partial == null && value.contains(text)) partial = (TextView) view;
        }
        assertNotNull("no view shows " + text + " on: " + screenText(), partial);
        return partial;
    }

    protected EditText field(String hint) {
        for (View view : views(root())) {
            // Fields are matched by hint rather than contents, so a field is found whatever it
            // already holds.
            if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        }
        throw new AssertionError("no field " + hint + " on: " + screenText());
    }

    protected void type(String hint, String value) {
        field(hint).setText(value);
    }

    /** Clicks the view showing text, or the nearest clickable view around it. */
    protected void click(String text) {
        // The loop below climbs parents until one is clickable, so a label inside a clickable row
        // clicks the row; if none is clickable, the topmost view reached gets the click.
        View view = text(text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // idle() runs every task the click posted without moving the clock, so delayed work still
        // needs advance or waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
