/*
 * Robolectric tests that drive the App activity through its menu, board, result dialog, the Appi
 * registration form and the result upload, mostly by writing into and reading back the shared
 * static Stt.xx state. Every test starts from a fresh Stt and a newly set-up activity. Helpers
 * turn board cells into screen points through xb, yb and dd, lay boards out from strings, and
 * render the window so the board's drawing code runs. Tests start a test, call draw() once, and
 * only then touch cells. The upload tests bind HTTP servers on loopback port 80 and poll until the
 * background upload shows its dialog.
 */
package packname.u2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Colour expected at the centre of every empty cell; it is compared exactly with pixels read
     * from the drawn bitmap.
     */
    static final int GREY = Color.rgb(222, 222, 222);
    /**
     * Rows indexed rows[y].charAt(x), where digits are colours and '.' is empty. Four 1s sit at x
     * 0..3 of row 0, so moving the 1 at (5,1) to (4,0) makes five. The 3s at (7,6) and (6,7) close
     * off (7,7). The board holds 9 balls in all.
     */
    static final String[] LINE_READY = {
            "1111....",
            ".....1..",
            "22......",
            "........",
            "........",
            "........",
            ".......3",
            "......3."};

    /**
     * The six entry ids, in the order used by the typed arrays. The defaults check maps them to
     * kcb, rnd1, rnd2, sharov, dq and cbs.
     */
    static final int[] ENTRIES = {R.id.a, R.id.b, R.id.c, R.id.d, R.id.e, R.id.cb1};

    /**
     * Kept so tests can pause and resume the same activity, which saves state and reloads it.
     */
    ActivityController<App> controller;
    App app;

    @Before
    public void launch() {
        Stt.xx = new Stt(); // static state outlives the activity between tests
        controller = Robolectric.buildActivity(App.class).setup();
        app = controller.get();
    }

    /**
     * Runs every task posted to the main looper, so clicks, dialogs and view swaps have finished
     * before a test asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        app.findViewById(id).performClick();
        idle();
    }

    EditText entry(int id) {
        return (EditText) app.findViewById(id);
    }

    /** Draws the window as the screen shows it; this is what runs HeatView.onDraw. */
    Bitmap draw() {
        idle();
        View decor = app.getWindow().getDecorView();
        // ARGB_8888 keeps exact colours, so getPixel can be compared with Color.rgb values. The
        // decor must already be laid out, which setup() does.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        return shot;
    }

    void touch(int i, int j) {
        // Centre of cell (i,j). For example, with xb=10, dd=40 and i=2, x = 10 + 80 + 20 = 110.
        float x = Stt.xx.xb + i * Stt.xx.dd + Stt.xx.dd / 2f, y = Stt.xx.yb + j * Stt.xx.dd + Stt.xx.dd / 2f;
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point make one tap.
        app.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        app.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Lays out the board, rows[y].charAt(x), keeping the free cells first in xt/yt as NewRound does. */
    void board(String... rows) {
        // Pass 0 stores every '.' cell in xt/yt and pass 1 appends the occupied ones, so indices
        // 0..las are free and las+1..63 hold balls. For LINE_READY, 55 cells are free, so las=54.
        int k = 0;
        for (int pass = 0; pass < 2; pass++)
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x++)
                    if ((rows[y].charAt(x) == '.') == (pass == 0)) {
                        Stt.xx.xt[k] = (char) x;
                        Stt.xx.yt[k] = (char) y;
                        if (pass == 0) Stt.xx.las = k;
                        k++;
                        char c = rows[y].charAt(x);
                        // '.' becomes 0 and a digit d becomes colour d.
                        Stt.xx.Cells[x][y] = (char) (c == '.' ? 0 : c - '0');
                        Stt.xx.TmpCells[x][y] = 0;
                    }
        // Counts the occupied cells from las. For LINE_READY, 63 - 54 = 9.
        Stt.xx.kballs = 63 - Stt.xx.las;
        Stt.xx.FirstClick = false;
        Stt.xx.wh = 3;
        app.Nul();
    }

    /**
     * Counts cells per value, with index 0 counting empty cells. Every Cells value must be 0..7 or
     * the index fails.
     */
    static int[] colours() {
        int[] n = new int[8];
        for (char[] column : Stt.xx.Cells)
            for (char c : column) n[c]++;
        return n;
    }

    static int balls() {
        // For example, 42 balls leaves 22 empty cells.
        return 64 - colours()[0];
    }

    static char[][] cells() {
        char[][] copy = new char[8][];
        // Clones each column so later moves can't change the snapshot; assertArrayEquals then
        // compares the char[][] cell by cell.
        for (int i = 0; i < 8; i++) copy[i] = Stt.xx.Cells[i].clone();
        return copy;
    }

    /** Selects the ball at (5,1) and moves it to (4,0), completing the top line of LINE_READY. */
    void playLine() {
        // The path (5,1) → (5,0) → (4,0) is empty on this board, so the move is reachable.
        board(LINE_READY);
        touch(5, 1);
        touch(4, 0);
    }

    /** Plays a test of 1 round of 1 removal to its end. */
    AlertDialog finishTest() {
        // Going by the defaults mapping, entry b sets rnd1 and entry c sets rnd2, so this plays
        // one round with one removal.
        entry(R.id.b).setText("1");
        entry(R.id.c).setText("1");
        click(R.id.bu_new);
        draw();
        playLine();
        // The single removal ends the test, so the latest dialog is the result dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void menuShowsButtonsAndEntriesAndBringsSavedEntriesBack() {
        int[] buttons = {R.id.bu_new, R.id.bu_continue, R.id.bu_how, R.id.bu_exit};
        String[] labels = {"New", "Continue", "How", "Exit"};
        for (int i = 0; i < 4; i++)
            assertEquals(labels[i], ((Button) app.findViewById(buttons[i])).getText().toString());
        String[] typed = {"5", "3", "4", "30", "15", "3"};
        for (int i = 0; i < 6; i++) {
            // Every entry must show a hint while it is empty.
            assertTrue(entry(ENTRIES[i]).getHint().length() > 0);
            entry(ENTRIES[i]).setText(typed[i]);
        }
        click(R.id.bu_new);
        draw();
        // Pausing and resuming after a test has started must bring back the menu with each typed
        // value.
        controller.pause().resume();
        for (int i = 0; i < 6; i++) assertEquals(typed[i], entry(ENTRIES[i]).getText().toString());
    }

    @Test
    public void newTestDrawsDefaultBoardAndResetsOutOfRangeColours() {
        // 9 is outside the accepted colour count, so kcb falls back to 7.
        entry(R.id.a).setText("9");
        click(R.id.bu_new);
        Bitmap shot = draw();
        assertEquals(7, Stt.xx.kcb);
        assertEquals(42, balls());
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++) {
                assertTrue(Stt.xx.Cells[i][j] <= 7);
                int pixel = shot.getPixel(Stt.xx.xb + i * Stt.xx.dd + Stt.xx.dd / 2, Stt.xx.yb + j * Stt.xx.dd + Stt.xx.dd / 2);
                // A cell is empty exactly when its centre pixel is grey.
                assertEquals(Stt.xx.Cells[i][j] == 0, pixel == GREY);
            }
        assertEquals(5, Stt.xx.kk);
        for (int i = 0; i < 5; i++) {
            assertTrue(Stt.xx.n5[i] < 7);
            // The five previews are drawn right to left from xe, two cell heights above ye; none
            // may be grey.
            int x = Stt.xx.xe + (4 - i) * Stt.xx.dd, y = Stt.xx.ye - Stt.xx.dd * 2;
            assertNotEquals(GREY, shot.getPixel(x, y));
        }
        app.onBackPressed();
        idle();
        // Back returns to the menu, which shows the corrected value rather than the typed 9.
        assertEquals("7", entry(R.id.a).getText().toString());
    }

    @Test
    public void moveRemovesLineThrowsPreviewsAndShowsProgress() {
        click(R.id.bu_new);
        draw();
        board(LINE_READY);
        int[] previews = Stt.xx.n5.clone();
        touch(5, 1);
        // Nothing happens, and the ball at (5,1) stays selected.
        touch(7, 7); // enclosed by two balls: not reachable
        assertEquals(1, Stt.xx.Cells[5][1]);
        assertEquals(0, Stt.xx.Cells[7][7]);
        touch(5, 2); // a move that makes no line leaves nothing selected
        // With nothing selected, this touch moves nothing.
        touch(5, 3);
        assertEquals(1, Stt.xx.Cells[5][2]);
        assertEquals(0, Stt.xx.Cells[5][3]);
        touch(5, 2);
        touch(4, 0);
        // One removal (Dollar) in two moves (sha): the move to (5,2) and the move to (4,0).
        assertEquals(1, Stt.xx.Dollar);
        assertEquals(2, Stt.xx.sha);
        // The five 1s are gone and the two 2s and two 3s remain. Each preview p captured before
        // the moves adds one ball of colour p+1, so previews were thrown exactly once.
        int[] expected = {0, 0, 2, 2, 0, 0, 0, 0};
        for (int p : previews) expected[p + 1]++;
        int[] now = colours();
        for (int c = 1; c < 8; c++) assertEquals(expected[c], now[c]);
        Bitmap shot = draw();
        // Looks for the progress box in a dd-sized square five cells right of xe, placed dq pixels
        // above the preview row.
        int box = 0, x1 = Stt.xx.xe + Stt.xx.dd * 5, y1 = Stt.xx.ye - Stt.xx.dd * 2 - Stt.xx.dq;
        for (int x = x1; x < x1 + Stt.xx.dd; x++)
            for (int y = y1; y < y1 + Stt.xx.dd; y++)
                if (shot.getPixel(x, y) == Color.rgb(0, 111, 135)) box++;
        assertTrue(box > 0);
    }

    @Test
    public void lastRoundEndsWithResultDialogAndNoReturnsToMenu() {
        entry(R.id.b).setText("2");
        entry(R.id.c).setText("1");
        click(R.id.bu_new);
        draw();
        playLine();
        // After the first round's removal, rnd has advanced to 2, ann is back to 0 and a new board
        // of 42 balls is laid out.
        assertEquals(2, Stt.xx.rnd);
        assertEquals(0, Stt.xx.ann);
        assertEquals(42, balls());
        playLine();
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        // Two removals in two moves gives 2*1000/2 = 1000. The rounds entry is not the default, so
        // no IQ part is shown.
        assertEquals("Your result = 1000", shadowOf(result).getTitle().toString());
        assertEquals("Save it in Internet ?", shadowOf(result).getMessage().toString());
        // Answering no returns to the menu.
        result.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(app.findViewById(R.id.bu_new));
    }

    @Test
    public void continueRedrawsInterruptedTestAndStartsOneWhenNothingSaved() {
        // Nothing is saved yet, so Continue starts a new test with 42 balls.
        click(R.id.bu_continue);
        draw();
        assertEquals(42, balls());
        char[][] before = cells();
        // The pause saves the running test; after resume, Continue must restore the same cells.
        controller.pause().resume();
        click(R.id.bu_continue);
        draw();
        assertTrue(((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0) instanceof HeatView);
        assertArrayEquals(before, cells());
        app.onBackPressed();
        idle();
        click(R.id.bu_continue);
        draw();
        assertArrayEquals(before, cells());
        // a save that can't be read counts as none: no stream header, then a header and no object
        for (String unreadable : new String[] {"00ff", "aced0005"}) {
            controller.pause();
            // Written while paused, under the key the save uses, so the following resume reads
            // this value.
            app.getPreferences(Context.MODE_PRIVATE).edit().putString("BBB", unreadable).commit();
            controller.resume();
            click(R.id.bu_continue);
            draw();
            // An unreadable save starts a new test of 42 balls instead of failing.
            assertEquals(42, balls());
        }
    }

    @Test
    public void howShowsHelpWithLinks() {
        click(R.id.bu_how);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        TextView text = help.findViewById(android.R.id.message);
        assertTrue(text.getText().toString().contains("lines of 5"));
        // At least two link spans, and a LinkMovementMethod, so the links respond to taps.
        assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length >= 2);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void exitFinishes() {
        click(R.id.bu_exit);
        assertTrue(app.isFinishing());
    }

    @Test
    public void linesOfFiveThroughMovedBallAreRemovedInEachDirection() {
        click(R.id.bu_new);
        draw();
        String[][] boards = {
                {"........", "........", "........", ".22222..", "........", "........", "........", "........"},
                {"........", "....2...", "....2...", "....2...", "....2...", "....2...", "........", "........"},
                {"2.......", ".2......", "..2.....", "...2....", "....2...", "........", "........", "........"},
                {"........", "........", "........", "....2...", "...2....", "..2.....", ".2......", "2......."}};
        int[][] moved = {{3, 3}, {4, 3}, {2, 2}, {2, 5}};
        for (int b = 0; b < 4; b++) {
            board(boards[b]);
            Stt.xx.Iu = (char) moved[b][0];
            Stt.xx.Ju = (char) moved[b][1];
            assertTrue(app.DeleteBallLine());
            assertEquals(0, balls());
        }
        board(boards[0]);
        Stt.xx.Iu = 3;
        Stt.xx.Ju = 4; // not on the line
        assertFalse(app.DeleteBallLine());
        assertEquals(5, balls());
        board("........", "........", "........", "222222..", "........", "........", "........", "........");
        Stt.xx.Iu = 2;
        Stt.xx.Ju = 3;
        assertTrue(app.DeleteBallLine());
        assertEquals(1, balls()); // exactly five of a run of six
    }

    @Test
    public void resultRoundsHalfUpAndShowsIqOnlyOnDefaults() {
        click(R.id.bu_new);
        draw();
        Stt.xx.fin = 1;
        int[][] scores = {{2, 3}, {1, 3}};
        // 2 removals in 3 moves gives 2000/3 = 666.67, which rounds half up to 667. 1 in 3 gives
        // 333.33, which becomes 333.
        String[] titles = {"Your result = 667(~IQ=248)", "Your result = 333(~IQ=135)"};
        for (int i = 0; i < 2; i++) {
            Stt.xx.Dollar = scores[i][0];
            Stt.xx.sha = scores[i][1];
            app.viv();
            assertEquals(titles[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        // A colour count other than the default removes the IQ part.
        Stt.xx.kcb = 6;
        app.viv();
        assertEquals("Your result = 333", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void outOfRangeEntriesAreResetToDefaults() {
        // Each typed value is out of range, so each setting and its saved text go back to the
        // default shown below.
        String[] typed = {"0", "0", "100000", "60", "9", "8"};
        for (int i = 0; i < 6; i++) entry(ENTRIES[i]).setText(typed[i]);
        click(R.id.bu_new);
        assertArrayEquals(new int[] {7, 5, 12, 42, 999, 7},
                new int[] {Stt.xx.kcb, Stt.xx.rnd1, Stt.xx.rnd2, Stt.xx.sharov, Stt.xx.dq, Stt.xx.cbs});
        assertArrayEquals(new String[] {"7", "5", "12", "42", "999", "7"},
                new String[] {Stt.xx.mA, Stt.xx.mB, Stt.xx.mC, Stt.xx.mD, Stt.xx.mE, Stt.xx.mP});
    }

    /** Answers the form's yes-dialog and returns the intent that starts Appi. */
    Intent saveResult() {
        finishTest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive answer starts the Appi form for a result.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Appi.class.getName(), started.getComponent().getClassName());
        // Pauses App as it would be while the form covers it.
        controller.pause();
        return started;
    }

    static void fill(Appi form, String city, String captcha, boolean tick) {
        // Nick, country, city, year of birth, e-mail and captcha answer; the cbir box must be
        // ticked, and solvez submits.
        int[] ids = {R.id.nik, R.id.country, R.id.city, R.id.yearb, R.id.eme, R.id.capthi};
        String[] texts = {"Nick", "Land", city, "1990", "nick@mail.example", captcha};
        for (int i = 0; i < ids.length; i++) ((EditText) form.findViewById(ids[i])).setText(texts[i]);
        ((CheckBox) form.findViewById(R.id.cbir)).setChecked(tick);
        form.findViewById(R.id.solvez).performClick();
        idle();
    }

    /** Fills the form correctly and hands its result back to App, as Android does. */
    void register(Intent started) {
        Appi form = Robolectric.buildActivity(Appi.class, started).setup().get();
        // Stt.xx.capc holds the captcha answer the form accepts.
        fill(form, "Town", String.valueOf(Stt.xx.capc), true);
        // Hands the form's result code and intent back to App, as returning from a started
        // activity does.
        shadowOf(app).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
    }

    @Test
    public void registrationFormRejectsBadInputAndBuildsRegisterUrl() {
        Intent started = saveResult();
        Appi form = Robolectric.buildActivity(Appi.class, started).setup().get();
        assertNotNull(((BitmapDrawable) ((ImageView) form.findViewById(R.id.imageView1)).getDrawable()).getBitmap());
        String answer = String.valueOf(Stt.xx.capc);
        // Three bad inputs: a wrong captcha, a non-ASCII city, and the box left unticked. Each
        // must show "Error:" and keep the form open.
        String[][] bad = {{"Town", answer + "1", "tick"}, {"T\u00f6wn", answer, "tick"}, {"Town", answer, ""}};
        for (String[] input : bad) {
            fill(form, input[0], input[1], input[2].length() > 0);
            assertEquals("Error:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertFalse(form.isFinishing());
        }
        fill(form, "Town", answer, true);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // A correct submission builds the register URL, with its query, in sstr.
        assertTrue(Stt.xx.sstr.startsWith("http://registry.example/cgi-bin/register.pl?"));

        ActivityController<Appi> again = Robolectric.buildActivity(Appi.class, started).setup();
        ((EditText) again.get().findViewById(R.id.nik)).setText("Other");
        // Leaving by Back still keeps the edited nick: the next form shows "Other", plus the city
        // from the earlier correct submission.
        again.get().onBackPressed();
        shadowOf(app).receiveResult(started, shadowOf(again.get()).getResultCode(), shadowOf(again.get()).getResultIntent());
        controller.resume();
        assertNotNull(app.findViewById(R.id.bu_new));
        Appi next = Robolectric.buildActivity(Appi.class, started).setup().get();
        assertEquals("Other", ((EditText) next.findViewById(R.id.nik)).getText().toString());
        assertEquals("Town", ((EditText) next.findViewById(R.id.city)).getText().toString());
    }

    /** Runs the main looper until the upload's dialog shows: the upload waits on a thread of its own. */
    static void awaitInfo() throws InterruptedException {
        // Tries at most 400 times, 100 ms apart, which is about 40 s. On timeout it just returns,
        // and the caller's assertion fails.
        for (int i = 0; i < 400 && !App.infoDialog.isShowing(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /** Opens the form again from the menu (a finished test goes straight to it) and registers. */
    void registerAgain() throws InterruptedException {
        controller.resume();
        // A finished test makes Continue open the form directly instead of the board.
        click(R.id.bu_continue);
        Intent started = shadowOf(app).getNextStartedActivity();
        controller.pause();
        register(started);
        awaitInfo();
    }

    @Test
    public void uploadShowsLastResultsOrNoConnection() throws Exception {
        Intent started = saveResult();
        register(started); // the stand-in is not running yet
        assertFalse(App.infoDialog.isShowing()); // the wait holds up no UI thread
        awaitInfo();
        assertEquals("No connection to server", shadowOf(App.infoDialog).getTitle().toString());

        // Binds port 80 on loopback, where the upload connects. It serves a page with a single
        // result line.
        HttpServer shortPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        shortPage.createContext("/", exchange -> {
            byte[] page = "Last results<br>Nick, Land, Town, 1000<br>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        shortPage.start();
        try {
            registerAgain();
        } finally {
            // Stops at once so port 80 is free for the server process started next.
            shortPage.stop(0);
        }
        // The short page's one result line must appear followed by "\n" and then "\0".
        assertEquals("Nick, Land, Town, 1000\n\0", shadowOf(App.infoDialog).getMessage().toString());

        // Runs the results server source in a separate JVM, using the current runtime's java
        // launcher and sharing its console output.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/ResultsServer.java").inheritIO().start();
        try {
            // Polls up to 100 times, 200 ms apart, until port 80 accepts a connection;
            // try-with-resources closes each probe socket.
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 80)) {
                    break;
                } catch (java.io.IOException notYet) {
                    Thread.sleep(200);
                }
            }
            registerAgain();
            assertEquals("Last results:", shadowOf(App.infoDialog).getTitle().toString());
            // The server lists the newest result first, so the result just registered leads the
            // message.
            assertTrue(shadowOf(App.infoDialog).getMessage().toString().startsWith("Nick, Land, Town, 1000\n"));
        } finally {
            server.destroy();
            // Waits for the process to exit so port 80 is released before the test ends.
            server.waitFor();
        }
    }
}
