/*
 * Plays the game end to end inside a headless MicroEmulator and checks states, timings, sounds and
 * layout. start boots a fresh emulator at a given canvas size and stores the MIDlet and its canvas
 * in static fields that every helper then reads. Helpers poll the state number, deliver keys on
 * the display's event thread and read private GameScreen and SoundPlayer fields by reflection.
 * toInstructions, toCodeShown, toCodeEntry and passCode build on each other through states 4, 6, 7
 * and 8, so each test starts from a known point. Each test calls start again, which replaces both
 * statics.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.*;

/**
 * The jobs of shared/JOBS.md, each played in MicroEmulator in-process: the emulator creates
 * Midlet, the frame loop runs, and keys reach GameScreen on the display's event thread.
 */
public class GameTest {
    /**
     * Raw negative key codes passed straight to keyPressed. The tests rely on the game treating
     * them as fire, left, up, down and clear; for example, one LEFT drops the last typed digit.
     */
    static final int FIRE = -5, LEFT = -3, UP = -1, DOWN = -2, CLEAR = -8;
    /**
     * Typed at level 3 after a jail in place of the shown code; the five-level test expects it to
     * be accepted.
     */
    static final int[] FIXED_CODE = {1, 0, 4, 8, 2, 7, 9};

    /**
     * A full five-level run waits several seconds at every car step, so the limit is generous.
     */
    @Rule
    public final Timeout perTest = Timeout.seconds(180);

    /**
     * Set by start and replaced on every call; ImageLoaderTest reuses them through GameTest.start.
     */
    static Midlet midlet;
    static GameScreen screen;

    /**
     * The last argument names the MIDlet class to launch. The wait covers the gap before the
     * MIDlet sets its first displayable, and the cast fails if that displayable is not a
     * GameScreen.
     */
    static void start(int width, int height) throws Exception {
        Main.main(new String[] {"--headless", "--usesystemclassloader", "--resizableDevice",
                Integer.toString(width), Integer.toString(height), "Midlet"});
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        await(() -> Display.getDisplay(midlet).getCurrent() != null, 2000);
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    /**
     * The condition is checked before any sleep, so one that already holds returns at once.
     * Otherwise it is polled every 5 ms and the test fails with "timed out" once the deadline
     * passes.
     */
    static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * The tests use 4 for instructions, 5 for the level banner, 6 for a car step, 7 for the shown
     * code, 8 for code entry, 9 for a cleared level, 10 for jail and 11 for the end.
     */
    static int currentState() {
        return Midlet.getState(midlet);
    }

    /** Waits for the state and answers how long that took. */
    static long awaitState(int state, long millis) throws InterruptedException {
        // The time counts from this call, so it is a lower bound on the state's length only when
        // called right as the previous state began.
        long begin = System.currentTimeMillis();
        await(() -> currentState() == state, millis);
        return System.currentTimeMillis() - begin;
    }

    /** A key press between two frames, as the host delivers it; waits until a frame has read it. */
    static void press(int key) throws InterruptedException {
        // keyPressed and repaint run on the event thread that also paints, so the key lands
        // between two frames. The latch confirms the call ran, and the assertion fails if it did
        // not within 2 seconds.
        CountDownLatch delivered = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            screen.keyPressed(key);
            screen.repaint();
            delivered.countDown();
        });
        assertTrue(delivered.await(2, TimeUnit.SECONDS));
        screen.serviceRepaints();
    }

    /** A key that ends the MIDlet: its display takes no more calls after it. */
    static void quitWith(int key) throws InterruptedException {
        // Uses no latch or serviceRepaints, because the display stops answering once the MIDlet
        // ends. Success is seen as the bridge no longer reporting this MIDlet.
        Display.getDisplay(midlet).callSerially(() -> screen.keyPressed(key));
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet, 2000);
    }

    static void type(int[] digits) throws InterruptedException {
        for (int digit : digits) {
            // A digit d becomes KEY_NUM0 + d; for example, 7 becomes KEY_NUM7.
            press(Canvas.KEY_NUM0 + digit);
        }
    }

    static Object state(String name) {
        return field(GameScreen.class, name, screen);
    }

    static Object sound(String name) {
        return field(SoundPlayer.class, name, null);
    }

    /**
     * A null instance reads a static field. A missing field fails the test through an
     * AssertionError.
     */
    static Object field(Class owner, String name, Object instance) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int[] digits(Vector code) {
        int[] digits = new int[code.size()];
        for (int i = 0; i < digits.length; i++) {
            // Every element must be an Integer, otherwise the cast throws.
            digits[i] = ((Integer) code.elementAt(i)).intValue();
        }
        return digits;
    }

    static Vector entered() {
        return (Vector) state("enteredCode");
    }

    static int[] shownCode() {
        return digits((Vector) state("generatedCode"));
    }

    static void toInstructions() throws Exception {
        start(240, 320);
        // Leaves up to 15 seconds for loading, the splash and the start screen to pass on their
        // own.
        awaitState(4, 15000);
    }

    /** From the instructions: level 1, its first car step skipped with FIRE, to the code shown. */
    static void toCodeShown() throws Exception {
        toInstructions();
        // KEY_NUM1 on the instructions opens the level banner, which gives way to the first car
        // step after about two seconds.
        press(Canvas.KEY_NUM1);
        awaitState(6, 3000);
        press(FIRE);
        // codeInit turning true means the code has been generated, so shownCode reads the code for
        // this step.
        await(() -> (Boolean) state("codeInit"), 1000);
    }

    static void toCodeEntry() throws Exception {
        toCodeShown();
        // The code stays on screen for about four seconds before entry opens.
        awaitState(8, 6000);
    }

    /** From the code entry: types the shown code and confirms it. */
    static void passCode() throws Exception {
        type(shownCode());
        press(FIRE);
    }

    @Test
    public void startShowsLoadingSplashStartScreenThenInstructions() throws Exception {
        start(240, 320);
        // start returns as soon as a displayable exists, which is still the loading state.
        assertEquals(1, currentState());
        awaitState(2, 3000);
        // Track 0 belongs to the splash state.
        await(() -> sound("currentTrack").equals(0), 1000);
        assertTrue(Midlet.isSoundPlaying());
        awaitState(3, 8000);
        // The start screen lasts at least about two seconds; 1900 leaves room for timer
        // granularity.
        assertTrue(awaitState(4, 4000) >= 1900);
    }

    @Test
    public void pauseHoldsTheLoopTillResumeAndNineQuitsFromInstructionsAndFromLevelBanner() throws Exception {
        toInstructions();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // The 300 ms pause lets any frame already running finish before the frame time is sampled.
        // It must then stay unchanged for 500 ms.
        Thread.sleep(300);
        long pausedFrame = Midlet.getLastFrameTime(midlet);
        Thread.sleep(500);
        assertEquals(pausedFrame, Midlet.getLastFrameTime(midlet));
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        MIDletBridge.getMIDletAccess(midlet).startApp();
        await(() -> Midlet.getLastFrameTime(midlet) != pausedFrame, 1000);
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
        assertEquals(4, currentState());
        quitWith(Canvas.KEY_NUM9);
        assertTrue(Midlet.isQuitting(midlet));

        // A second emulator checks that KEY_NUM9 also quits from the banner; the frozen frame time
        // shows the loop stopped.
        toInstructions();
        press(Canvas.KEY_NUM1);
        assertEquals(5, currentState());
        quitWith(Canvas.KEY_NUM9);
        long lastFrame = Midlet.getLastFrameTime(midlet);
        Thread.sleep(500);
        assertEquals(lastFrame, Midlet.getLastFrameTime(midlet));
    }

    @Test
    public void oneOnInstructionsShowsLevelBannerWithItsTrackForTwoSeconds() throws Exception {
        toInstructions();
        press(Canvas.KEY_NUM1);
        assertEquals(5, currentState());
        // The level field already reads 2 on the first banner.
        assertEquals(2, state("level"));
        assertEquals(3, sound("currentTrack"));
        assertTrue(awaitState(6, 3000) >= 1900);
    }

    @Test
    public void carStepsWaitSilentlyFirstThenOnTheWinTrackUnlessFireSkips() throws Exception {
        toInstructions();
        press(Canvas.KEY_NUM1);
        awaitState(6, 3000);
        // The first car step waits silently for at least about 2.5 seconds before the code is
        // shown, still on the banner's track 3.
        assertTrue(awaitState(7, 4000) >= 2400);
        assertEquals(3, sound("currentTrack"));
        awaitState(8, 6000);
        passCode();
        assertEquals(6, currentState());
        assertEquals(1, state("carStep"));
        // After a passed code the next car step plays track 7, and FIRE skips to the shown code
        // with sound stopped.
        assertEquals(7, sound("currentTrack"));
        press(FIRE);
        assertEquals(7, currentState());
        assertFalse(Midlet.isSoundPlaying());
    }

    @Test
    public void codeIsShownWithScaledDigitsForFourSeconds() throws Exception {
        toCodeShown();
        int[] code = shownCode();
        assertEquals(4, code.length);
        for (int digit : code) {
            assertTrue(digit >= 0 && digit <= 9);
        }
        // four 30 pixel digits (the 240x320 cap) in a row centred on x 122, y 254
        BufferedImage frame = (BufferedImage) ((J2SEMutableImage)
                DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // 0xffffffff is opaque white in ARGB. Four digits capped at 30 pixels give 4 × 30 = 120,
        // so exactly that many pixels on row 254 must be non-white.
        int row = 0;
        for (int x = 0; x < 240; x++) {
            if (frame.getRGB(x, 254) != 0xffffffff) {
                row++;
            }
        }
        assertEquals(120, row);
        // At least 3.5 of the code's four seconds remain after the pixel check.
        assertTrue(awaitState(8, 5000) >= 3500);
    }

    @Test
    public void typedCodeIsEditedAndTheShownCodeGoesOn() throws Exception {
        toCodeEntry();
        int[] code = shownCode();
        type(code);
        // LEFT drops the last of the four digits; retyping code[3] restores the full code, and an
        // accepted code clears the entry.
        press(LEFT);
        assertEquals(3, entered().size());
        press(Canvas.KEY_NUM0 + code[3]);
        assertArrayEquals(code, digits(entered()));
        press(FIRE);
        assertEquals(6, currentState());
        assertEquals(0, entered().size());
    }

    @Test
    public void thirdCarStepClearsTheLevelAndFireShowsTheNextBanner() throws Exception {
        toCodeEntry();
        // Each pass is followed by FIRE to skip the next car step's wait; the third pass clears
        // the level.
        for (int step = 0; step < 2; step++) {
            passCode();
            press(FIRE);
            awaitState(8, 6000);
        }
        passCode();
        assertEquals(9, currentState());
        await(() -> (Boolean) state("levelCongratsInit"), 1000);
        assertEquals(7, sound("currentTrack"));
        press(FIRE);
        assertEquals(5, currentState());
        // The next banner shows the level field at 3.
        await(() -> state("level").equals(3), 1000);
    }

    @Test
    public void wrongCodeGoesToJailThenBackToTheStartScreen() throws Exception {
        toCodeEntry();
        int[] code = shownCode();
        // Adding 1 modulo 10 always changes the digit, so 9 becomes 0 and the code is wrong.
        code[0] = (code[0] + 1) % 10;
        type(code);
        press(FIRE);
        assertEquals(10, currentState());
        assertEquals(6, sound("currentTrack"));
        // Jail lasts at least about 5.5 seconds on track 6 and then resets level, carStep and the
        // generated code.
        assertTrue(awaitState(3, 8000) >= 5500);
        assertEquals(0, state("level"));
        assertEquals(0, state("carStep"));
        assertEquals(0, ((Vector) state("generatedCode")).size());
    }

    /** After a jail, the fixed code still passes at level 3, and five levels end on the congratulations. */
    @Test
    public void fiveLevelsAfterAJailWinTheGameAndNineQuits() throws Exception {
        toCodeEntry();
        // FIRE on an empty entry counts as a wrong code and jails, which starts the run from the
        // start screen.
        press(FIRE);
        awaitState(3, 8000);
        awaitState(4, 4000);
        press(Canvas.KEY_NUM1);
        for (int level = 1; level <= 5; level++) {
            awaitState(6, 3000);
            for (int step = 0; step < 3; step++) {
                press(FIRE);
                awaitState(8, 6000);
                if (level == 3 && step == 0) {
                    type(FIXED_CODE);
                    press(FIRE);
                } else {
                    passCode();
                }
                // The first two steps of a level return to a car step; the third clears the level.
                // FIRE then opens the next banner, and after level 5 the end state.
                assertEquals(step < 2 ? 6 : 9, currentState());
            }
            press(FIRE);
        }
        awaitState(11, 1000);
        quitWith(Canvas.KEY_NUM9);
    }

    @Test
    public void tracksPlayForTheirListedLengthAndUpDownStepTheVolume() throws Exception {
        toInstructions();
        assertFalse(Midlet.isSoundPlaying());
        press(DOWN);
        // Volume moves in steps of 10, so UP then DOWN returns exactly to the lowered value.
        int lowered = Midlet.volume;
        press(UP);
        assertEquals(lowered + 10, Midlet.volume);
        press(DOWN);
        assertEquals(lowered, Midlet.volume);
        press(Canvas.KEY_NUM1);
        // The banner's track must still be playing right after the press and stop between 3 and 4
        // seconds later.
        long begin = System.currentTimeMillis();
        assertTrue(Midlet.isSoundPlaying());
        await(() -> !Midlet.isSoundPlaying(), 4000);
        assertTrue(System.currentTimeMillis() - begin >= 3000);
    }

    @Test
    public void layoutScalesFromTheCanvasSize() throws Exception {
        assertArrayEquals(new int[] {480, 44, 440, 48, 442, 360, 92, 143, 421, 471, 43}, layout(480, 640));
    }

    /** The layout values of a frame painted on a new screen of this size. */
    static int[] layout(int width, int height) throws Exception {
        start(width, height);
        // The statics may still hold the last test's sizes, so this waits until screenHeight
        // matches. It then waits for one more frame so every value comes from a frame painted at
        // this size.
        await(() -> Midlet.screenHeight == height, 2000);
        long frame = Midlet.getLastFrameTime(midlet);
        await(() -> Midlet.getLastFrameTime(midlet) != frame, 2000);
        return new int[] {Midlet.screenWidth, Midlet.inputLeft, Midlet.inputRight, Midlet.codeLeft, Midlet.codeRight,
                Midlet.codeRowWidth, Midlet.inputTop, Midlet.inputBottom, Midlet.codeTop, Midlet.codeBottom, Midlet.maxDigitSize};
    }

    // the rules the jobs rest on

    @Test
    public void unknownScreenHeightTakesThe320Rows() throws Exception {
        // A height of 300 has no layout of its own, so the values are those of a 240x320 screen,
        // including the 30-pixel digit cap.
        assertArrayEquals(new int[] {240, 22, 220, 24, 221, 180, 46, 81, 237, 271, 30}, layout(240, 300));
    }

    @Test
    public void volumeStaysWithin0And100() throws Exception {
        toInstructions();
        // Eleven steps of 10 cover the whole 0 to 100 range from any start, with at least one
        // press at the limit.
        for (int i = 0; i < 11; i++) {
            press(UP);
        }
        assertEquals(100, Midlet.volume);
        for (int i = 0; i < 11; i++) {
            press(DOWN);
        }
        assertEquals(0, Midlet.volume);
    }

    @Test
    public void entryStopsAtTheLevelLengthDeletesNothingWhenEmptyAndJailsAShortCode() throws Exception {
        toCodeEntry();
        int[] tooLong = {1, 2, 3, 4, 5};
        // The fifth digit is ignored at level 1's length of four. Five LEFT presses on four digits
        // show that deleting from an empty entry does nothing, and FIRE on a cleared entry jails.
        type(tooLong);
        assertEquals(4, entered().size());
        for (int i = 0; i < 5; i++) {
            press(LEFT);
        }
        press(CLEAR);
        type(tooLong);
        assertEquals(4, entered().size());
        press(CLEAR);
        press(FIRE);
        assertEquals(10, currentState());
    }
}
