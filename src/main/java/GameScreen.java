/*
 * A J2ME game canvas whose paint method runs the whole game as a state machine. The state number
 * lives in Midlet, and so do the pressed key, the frame time and the layout values shared with the
 * screens. Each screen method draws once when its Init flag is false, loading its images through
 * an ImageLoader and dropping them after drawing. On later frames it only checks elapsed time or
 * keys, then sets the next state. Play loops through a level intro, car screens, showing a random
 * code and typing it back. A wrong code leads to jail and a restart, and five levels lead to the
 * final congrats screen.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas {
    /**
     * Counts frames; it is reset to 0 when loading ends, so the first frame of state 2 sees 1.
     */
    private int frameCount;
    /**
     * Queue used by states 1 to 3; state 1 advances it one image per frame, and state 3 drains it
     * in a loop.
     */
    private ImageLoader loader;
    /**
     * Per-screen queue, replaced by resetLoader and drained at once by finishLoading.
     */
    private ImageLoader pendingLoader;
    private ImageHolder splashImage;
    private ImageHolder startImage;
    private ImageHolder backgroundImage;
    private ImageHolder hoodImage;
    private ImageHolder[] digitImages;
    private ImageHolder generateCodeImage;
    private ImageHolder enterCodeImage;
    private ImageHolder instructionsImage;
    private ImageHolder levelImage;
    private ImageHolder carImage;
    private ImageHolder jailImage;
    private ImageHolder yearsInJailImage;
    private ImageHolder levelCongratsBackground;
    private ImageHolder levelCongratsImage;
    private ImageHolder congratsImage;
    /**
     * 0 before the instructions screen; showing level image N raises it to N + 1, so level - 2 is
     * the zero-based index of the level being played, used with codeLengths and jailYears.
     */
    private int level;
    /**
     * Counts car screens, three per level; paintCar requires carStep / 3 to equal level - 2, and
     * car image carStep + 1 is shown.
     */
    private int carStep;
    /**
     * Timers stay -1 until their screen first draws and stamps System.currentTimeMillis().
     */
    private long startTime;
    private long carTime;
    private long codeTime;
    private long jailTime;
    private long congratsTime;
    private long levelTime;
    private boolean startScreenInit;
    private boolean carInit;
    private boolean codeInit;
    private boolean jailInit;
    private boolean levelCongratsInit;
    private boolean levelInit;
    private boolean instructionsInit;
    private boolean endInit;
    /**
     * Each of the three Vectors holds Integer digits 0 to 9, used as indexes into digitImages.
     */
    private Vector generatedCode;
    private Vector enteredCode;
    private Vector correctCode;
    /**
     * Index of the last entered digit, -1 when none, so it stays equal to enteredCode.size() - 1.
     */
    private int inputLength;
    private final Midlet midlet;

    GameScreen(Midlet m) {
        // false keeps key events delivered to keyPressed instead of suppressing them.
        super(false);
        this.midlet = m;
        this.frameCount = 0;
        this.splashImage = new ImageHolder();
        this.startImage = new ImageHolder();
        this.backgroundImage = null;
        this.hoodImage = null;
        this.digitImages = null;
        this.generateCodeImage = null;
        this.enterCodeImage = null;
        this.instructionsImage = null;
        this.levelImage = null;
        this.carImage = null;
        this.jailImage = null;
        this.yearsInJailImage = null;
        this.levelCongratsBackground = null;
        this.levelCongratsImage = null;
        this.congratsImage = null;
        this.level = 0;
        this.carStep = 0;
        this.startTime = -1;
        this.carTime = -1;
        this.codeTime = -1;
        this.jailTime = -1;
        this.congratsTime = -1;
        this.levelTime = -1;
        this.startScreenInit = false;
        this.carInit = false;
        this.codeInit = false;
        this.jailInit = false;
        this.levelCongratsInit = false;
        this.levelInit = false;
        this.instructionsInit = false;
        this.endInit = false;
        this.generatedCode = new Vector();
        this.enteredCode = new Vector();
        this.correctCode = new Vector();
        this.inputLength = -1;
        setFullScreenMode(true);
        this.loader = new ImageLoader();
        this.loader.add(this.splashImage, "/img/splash_screen.png");
        // State 1 shows the loading bar while the splash image loads.
        Midlet.setState(m, 1);
    }

    protected final void hideNotify() {
    }

    protected final void keyPressed(int keyCode) {
        // The key code is only stored; paint reads it on the next frame and clears it, so a second
        // press before that frame replaces the first.
        Midlet.setPressedKey(this.midlet, keyCode);
    }

    protected final void showNotify() {
    }

    private static void drawSprite(Graphics g, Image img, int x, int y, int anchor) {
        // A missing image is skipped instead of drawn.
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    /**
     * The clip is reset to the full screen, using the size stored in Midlet.screenWidth and
     * Midlet.screenHeight, so that earlier clip changes do not limit the fill.
     */
    private static void fillBackground(Graphics g, int colour) {
        g.setColor(colour);
        g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
        g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
    }

    /**
     * Holders are indexed by digit value, as drawCode expects; they are only queued here, and the
     * caller must drain loader before drawing.
     */
    private void loadDigitImages() {
        this.digitImages = new ImageHolder[10];
        int i = 0;
        while (i < 10) {
            this.digitImages[i] = new ImageHolder();
            if (this.loader != null) {
                this.loader.add(this.digitImages[i], new StringBuffer().append("/img/digit_").append(Integer.toString(i)).append(".png").toString());
            }
            i++;
        }
    }

    private void paintLevel(Graphics g) {
        // The loader is replaced and the level_<level> image is loaded on every call, before any
        // state check.
        resetLoader();
        if (this.level - 1 >= 0) {
            this.levelImage = new ImageHolder();
            if (this.pendingLoader != null) {
                this.pendingLoader.add(this.levelImage, new StringBuffer().append("/img/level_").append(this.level).append(".png").toString());
            }
        }
        while (this.pendingLoader.hasPending()) {
            this.pendingLoader.loadNext();
        }
        this.finishLoading();
        // Level 0 means the instructions have not been passed yet.
        if (this.level == 0) {
            Midlet.setState(this.midlet, 4);
            return;
        }
        // The intro draws hoodImage, which state 3 loads before moving to state 5.
        if (!this.levelInit) {
            // After level image 5, level is 6, so five levels are played before state 11.
            if (this.level - 1 == 5) {
                Midlet.setState(this.midlet, 11);
                return;
            }
            fillBackground(g, 0);
            drawSprite(g, this.hoodImage.image, 0, 0, 20);
            // The image top sits at 133/320 of the height, e.g. y = 133 on a 320 pixel screen.
            drawSprite(g, this.levelImage.image, 0, (Midlet.screenHeight * 133) / 320, 20);
            this.levelImage = null;
            this.level++;
            this.levelInit = true;
            // Clearing the key here means the 9 check below ignores keys from the drawing frame.
            Midlet.setPressedKey(this.midlet, 0);
            SoundPlayer.playTrack(3);
            this.levelTime = System.currentTimeMillis();
        }
        if (Midlet.getPressedKey(this.midlet) == Canvas.KEY_NUM9) {
            Midlet.quit(this.midlet);
            return;
        }
        // After 2000 ms the intro gives way to the first car screen of the level.
        if (Midlet.getLastFrameTime(this.midlet) - this.levelTime > 2000) {
            this.levelInit = false;
            Midlet.setState(this.midlet, 6);
            return;
        }
        Midlet.setState(this.midlet, 5);
    }

    private void paintInstructions(Graphics g) {
        if (!this.instructionsInit) {
            resetLoader();
            this.instructionsImage = new ImageHolder();
            this.pendingLoader.add(this.instructionsImage, "/img/instructions.png");
            this.finishLoading();
            fillBackground(g, 0);
            drawSprite(g, this.hoodImage.image, 0, 0, 20);
            drawSprite(g, this.instructionsImage.image, 0, 0, 20);
            this.instructionsImage = null;
            this.instructionsInit = true;
        }
        // The 1 key starts level 1. The 9 key quits from here and from several other screens.
        if (Midlet.getPressedKey(this.midlet) == Canvas.KEY_NUM1) {
            this.instructionsInit = false;
            this.level++;
            paintLevel(g);
        } else if (Midlet.getPressedKey(this.midlet) == Canvas.KEY_NUM9) {
            Midlet.forceQuit(this.midlet);
        }
    }

    private void paintCar(Graphics g) {
        // A mismatch means all three car steps of this level are done, e.g. carStep 3 with level
        // 2, so the level congrats screen follows.
        if (this.level - 2 != this.carStep / 3) {
            Midlet.setState(this.midlet, 9);
            return;
        }
        if (!this.carInit) {
            resetLoader();
            this.carImage = new ImageHolder();
            this.pendingLoader.add(this.carImage, new StringBuffer().append("/img/car_").append(this.carStep + 1).append(".png").toString());
            this.finishLoading();
            fillBackground(g, 6513560);
            drawSprite(g, this.carImage.image, 0, 0, 20);
            // Only the second and third car screens of a level play track 7.
            if (this.carStep % 3 != 0) {
                SoundPlayer.playTrack(7);
            }
            this.carImage = null;
            this.carTime = System.currentTimeMillis();
            this.carInit = true;
        }
        // The first car of a level waits a fixed 2500 ms; the others wait Midlet.currentDuration.
        // In both cases key code -5 skips ahead, stopping sound, and the next code is shown in
        // state 7.
        if (this.carStep % 3 == 0) {
            if (Midlet.getLastFrameTime(this.midlet) - this.carTime > 2500 || Midlet.getPressedKey(this.midlet) == -5) {
                if (Midlet.getPressedKey(this.midlet) == -5 && Midlet.isSoundPlaying()) {
                    SoundPlayer.stopTrack();
                }
                Midlet.setPressedKey(this.midlet, 0);
                Midlet.setState(this.midlet, 7);
                // carStep advances only when leaving, so the image for this step is loaded once.
                this.carStep++;
                this.carInit = false;
                return;
            }
            Midlet.setState(this.midlet, 6);
            return;
        }
        if (Midlet.getLastFrameTime(this.midlet) - this.carTime > Midlet.currentDuration || Midlet.getPressedKey(this.midlet) == -5) {
            if (Midlet.getPressedKey(this.midlet) == -5 && Midlet.isSoundPlaying()) {
                SoundPlayer.stopTrack();
            }
            Midlet.setPressedKey(this.midlet, 0);
            Midlet.setState(this.midlet, 7);
            this.carStep++;
            this.carInit = false;
            return;
        }
        Midlet.setState(this.midlet, 6);
    }

    private void paintInput(Graphics g) {
        fillBackground(g, 16777215);
        drawSprite(g, this.hoodImage.image, 0, 0, 20);
        drawSprite(g, this.backgroundImage.image, 0, 0, 20);
        drawSprite(g, this.enterCodeImage.image, 0, 0, 20);
        // The entered digits are centred in the input box, e.g. x = (22 + 220) / 2 = 121 at width
        // 240.
        this.drawCode(g, this.enteredCode, (Midlet.inputLeft + Midlet.inputRight) / 2, (Midlet.inputTop + Midlet.inputBottom) / 2);
        int digit = -1;
        switch (Midlet.getPressedKey(this.midlet)) {
            case -8:
            case -3:
                // The guard stops removeElementAt(-1) on an empty code, which would throw.
                if (this.inputLength >= 0) {
                    this.inputLength--;
                    this.enteredCode.removeElementAt(this.enteredCode.size() - 1);
                    break;
                }
                break;
            case -5:
                Midlet.setPressedKey(this.midlet, 0);
                // The entered code is checked first against correctCode, then against
                // generatedCode; a length or digit mismatch goes to paintJail, and a match goes to
                // paintCar, which sets the next state.
                check: {
                    // the fixed correct code is always accepted
                    if (this.enteredCode.size() == this.correctCode.size()) {
                        int correctCount = 0;
                        for (int i = 0; i < this.enteredCode.size(); i++) {
                            if (((Integer) this.enteredCode.elementAt(i)).intValue() == ((Integer) this.correctCode.elementAt(i)).intValue()) {
                                correctCount++;
                            }
                        }
                        if (correctCount == this.correctCode.size()) {
                            this.enteredCode.removeAllElements();
                            this.paintCar(g);
                            break check;
                        }
                    }
                    if (this.generatedCode.size() != this.enteredCode.size()) {
                        this.enteredCode.removeAllElements();
                        this.paintJail(g);
                    } else {
                        for (int i = 0; i < this.generatedCode.size(); i++) {
                            if (((Integer) this.enteredCode.elementAt(i)).intValue() != ((Integer) this.generatedCode.elementAt(i)).intValue()) {
                                this.enteredCode.removeAllElements();
                                this.paintJail(g);
                                break check;
                            }
                        }
                        this.enteredCode.removeAllElements();
                        this.paintCar(g);
                    }
                }
                // enteredCode was cleared on every path, so inputLength returns to -1 to match it.
                this.inputLength = -1;
                break;
            case Canvas.KEY_NUM0:
                digit = 0;
                break;
            case Canvas.KEY_NUM1:
                digit = 1;
                break;
            case Canvas.KEY_NUM2:
                digit = 2;
                break;
            case Canvas.KEY_NUM3:
                digit = 3;
                break;
            case Canvas.KEY_NUM4:
                digit = 4;
                break;
            case Canvas.KEY_NUM5:
                digit = 5;
                break;
            case Canvas.KEY_NUM6:
                digit = 6;
                break;
            case Canvas.KEY_NUM7:
                digit = 7;
                break;
            case Canvas.KEY_NUM8:
                digit = 8;
                break;
            case Canvas.KEY_NUM9:
                digit = 9;
                break;
        }
        if (digit != -1) {
            // Input stops at codeLengths[level - 2] digits, the same count that case 7 generates
            // for this level. Further digit keys are ignored.
            if (this.inputLength + 1 < Midlet.codeLengths[this.level - 2]) {
                this.inputLength++;
                this.enteredCode.addElement(new Integer(digit));
            }
        }
    }

    private void drawCode(Graphics g, Vector code, int centreX, int centreY) {
        // An empty code draws nothing, which also avoids dividing by code.size() below.
        for (int digitIndex = 0; digitIndex < code.size(); digitIndex++) {
            Image image = this.digitImages[((Integer) code.elementAt(digitIndex)).intValue()].image;
            // The digit size shares Midlet.codeRowWidth across all digits and is capped at
            // Midlet.maxDigitSize. For example, on a 240 by 320 screen codeRowWidth is 180 and
            // maxDigitSize is 30, so seven digits get 180 / 7 = 25 pixels each, and four digits are
            // capped at 30.
            int digitZoomSize = Midlet.codeRowWidth / code.size();
            if (digitZoomSize > Midlet.maxDigitSize) {
                digitZoomSize = Midlet.maxDigitSize;
            }
            // The row is centred on centreX: at centre 121, seven digits of 25 pixels start at
            // (242 - 175) / 2 = 33.
            int digitX = ((centreX * 2) - (code.size() * digitZoomSize)) / 2;
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            // stretch column by column with 16.16 fixed-point steps
            Image xZoomedImage = Image.createImage(digitZoomSize, imageHeight);
            Graphics xGraphics = xZoomedImage.getGraphics();
            // Each step is the source width per output column in 16.16 form; starting at half a
            // step samples column centres. For a 20 pixel wide digit scaled to 25, xStep is 52428,
            // and columns 0 to 3 read source columns 0, 1, 1 and 2.
            int xStep = (imageWidth << 16) / digitZoomSize;
            int xTotal = xStep / 2;
            for (int i = 0; i < digitZoomSize; i++) {
                xGraphics.setClip(i, 0, 1, imageHeight);
                // With a one pixel clip, shifting the image left by the source column places
                // exactly that column at i.
                xGraphics.drawImage(image, i - (xTotal >> 16), 0, 20);
                xTotal += xStep;
            }
            // then row by row
            Image yZoomedImage = Image.createImage(digitZoomSize, digitZoomSize);
            Graphics yGraphics = yZoomedImage.getGraphics();
            int yStep = (imageHeight << 16) / digitZoomSize;
            int yTotal = yStep / 2;
            for (int i = 0; i < digitZoomSize; i++) {
                yGraphics.setClip(0, i, digitZoomSize, 1);
                yGraphics.drawImage(xZoomedImage, 0, i - (yTotal >> 16), 20);
                yTotal += yStep;
            }
            // Each scaled digit is placed vertically centred on centreY.
            drawSprite(g, yZoomedImage, digitX + (digitIndex * digitZoomSize), centreY - (digitZoomSize / 2), 20);
        }
    }

    private void resetLoader() {
        // Dropping the old loader before System.gc() lets its memory be reclaimed before the new
        // one is built.
        if (this.pendingLoader != null) {
            this.pendingLoader = null;
            System.gc();
            this.pendingLoader = new ImageLoader();
            return;
        }
        this.pendingLoader = new ImageLoader();
    }

    private void finishLoading() {
        // Images load synchronously, so holders are filled before the caller draws them.
        while (this.pendingLoader.hasPending()) {
            this.pendingLoader.loadNext();
        }
    }

    private void paintJail(Graphics g) {
        if (!this.jailInit) {
            resetLoader();
            this.jailImage = new ImageHolder();
            this.pendingLoader.add(this.jailImage, "/img/jail.png");
            this.yearsInJailImage = new ImageHolder();
            // The sentence image depends on the level being played: jailYears[level - 2].
            this.pendingLoader.add(this.yearsInJailImage, new StringBuffer().append("/img/").append(Midlet.jailYears[this.level - 2]).append("_years_in_jail.png").toString());
            this.finishLoading();
            // The track choice depends on SoundPlayer.trackExists().
            if (SoundPlayer.trackExists()) {
                SoundPlayer.playTrack(6);
            } else {
                SoundPlayer.playTrack(0);
            }
            fillBackground(g, 6513560);
            drawSprite(g, this.jailImage.image, 0, 0, 20);
            // The sentence image is drawn at 240/320 of the height.
            drawSprite(g, this.yearsInJailImage.image, 0, (Midlet.screenHeight * 240) / 320, 20);
            this.jailImage = null;
            this.yearsInJailImage = null;
            this.jailTime = System.currentTimeMillis();
            this.jailInit = true;
        }
        // After policeDuration the game restarts from the start screen. correctCode is cleared
        // too, because state 3 appends its seven digits again and would otherwise make it 14 long.
        if (Midlet.getLastFrameTime(this.midlet) - this.jailTime > Midlet.policeDuration) {
            this.jailInit = false;
            this.carStep = 0;
            this.level = 0;
            this.enteredCode.removeAllElements();
            this.generatedCode.removeAllElements();
            this.correctCode.removeAllElements();
            Midlet.setState(this.midlet, 3);
            return;
        }
        Midlet.setState(this.midlet, 10);
    }

    private void paintCongrats(Graphics g) {
        // The end screen draws once and then waits only for the 9 key.
        if (!this.endInit) {
            resetLoader();
            this.congratsImage = new ImageHolder();
            this.pendingLoader.add(this.congratsImage, "/img/congrats.png");
            this.finishLoading();
            fillBackground(g, 6513560);
            drawSprite(g, this.congratsImage.image, 0, 0, 20);
            this.congratsImage = null;
            this.endInit = true;
        }
        if (Midlet.getPressedKey(this.midlet) == Canvas.KEY_NUM9) {
            Midlet.quit(this.midlet);
        }
    }

    /**
     * The paint call drives the state machine. Each state draws once when its Init flag is false,
     * then sets a timer, and later frames only check time or keys and choose the next state.
     */
    public final void paint(Graphics g) {
        // Timer checks in this frame compare their stamps with this single time.
        Midlet.setLastFrameTime(this.midlet, System.currentTimeMillis());
        if (Midlet.isQuitting(this.midlet)) {
            // notifyDestroyed is called on every frame while quitting.
            this.midlet.notifyDestroyed();
            if (Midlet.getPressedKey(this.midlet) == Canvas.KEY_NUM9) {
                Midlet.quit(this.midlet);
            }
        } else {
            // All layout values are recomputed every frame from the canvas size. They are scaled
            // from a 240 pixel wide design. At width 240, inputLeft is 22, inputRight 220, codeLeft
            // 24, codeRight 221 and codeRowWidth 180.
            Midlet.screenWidth = getWidth();
            Midlet.screenHeight = getHeight();
            Midlet.inputLeft = (int) (Midlet.screenWidth * 22.0f / 240.0f);
            Midlet.inputRight = (int) (Midlet.screenWidth * 220.0f / 240.0f);
            Midlet.codeLeft = (int) (Midlet.screenWidth * 24.0f / 240.0f);
            Midlet.codeRight = (int) (Midlet.screenWidth * 221.0f / 240.0f);
            Midlet.codeRowWidth = (int) (Midlet.screenWidth / 240.0f * 180.0f);
            // Rows for the input and code boxes are fixed per screen height, and unlisted heights
            // use the 320 values.
            switch (Midlet.screenHeight) {
                case 160:
                    Midlet.inputTop = 19;
                    Midlet.inputBottom = 36;
                    Midlet.codeTop = 116;
                    Midlet.codeBottom = 133;
                    break;
                case 220:
                    Midlet.inputTop = 26;
                    Midlet.inputBottom = 50;
                    Midlet.codeTop = 159;
                    Midlet.codeBottom = 183;
                    break;
                case 320:
                    Midlet.inputTop = 46;
                    Midlet.inputBottom = 81;
                    Midlet.codeTop = 237;
                    Midlet.codeBottom = 271;
                    break;
                case 400:
                    Midlet.inputTop = 47;
                    Midlet.inputBottom = 80;
                    Midlet.codeTop = 252;
                    Midlet.codeBottom = 286;
                    break;
                case 640:
                    Midlet.inputTop = 92;
                    Midlet.inputBottom = 143;
                    Midlet.codeTop = 421;
                    Midlet.codeBottom = 471;
                    break;
                default:
                    Midlet.inputTop = 46;
                    Midlet.inputBottom = 81;
                    Midlet.codeTop = 237;
                    Midlet.codeBottom = 271;
                    break;
            }
            // The digit cap is six sevenths of the input box height: at height 320, (81 - 46) / 7
            // * 6 = 30, and at 160, (36 - 19) / 7 * 6 gives 14.
            Midlet.maxDigitSize = (int) ((Midlet.inputBottom - Midlet.inputTop) / 7.0f * 6.0f);
            this.frameCount++;
            try {
                // States: 1 loading bar, 2 splash, 3 start, 4 instructions, 5 level intro, 6 car,
                // 7 showing code, 8 input, 9 level congrats, 10 jail, 11 final congrats.
                switch (Midlet.getState(this.midlet)) {
                    case 1:
                        fillBackground(g, 6513560);
                        int progress = this.loader._loadedImagesCount;
                        int total = this.loader._imagesCount;
                        int y = Midlet.screenHeight / 2;
                        // At width 240 the bar is 100 pixels starting at x 70; with 3 of 12 images
                        // loaded it fills 99 * 3 / 12 = 24 pixels.
                        int barSize = (int) (Midlet.screenWidth / 2.4);
                        int x = Midlet.screenWidth / 2 - barSize / 2;
                        g.setColor(14342874);
                        // Clamping keeps the fill within the bar.
                        if (progress > total) {
                            progress = total;
                        }
                        g.fillRect(x + 1, y + 1, ((barSize - 1) * progress) / total, 1);
                        this.loader.loadNext();
                        this.repaint();
                        // When the splash finishes loading, start.png is queued on a new loader
                        // for state 2 to load.
                        if (!this.loader.hasPending()) {
                            this.loader = null;
                            System.gc();
                            Midlet.setState(this.midlet, 2);
                            this.frameCount = 0;
                            this.loader = new ImageLoader();
                            this.loader.add(this.startImage, "/img/start.png");
                        }
                        break;
                    case 2:
                        int centreX = Midlet.screenWidth / 2;
                        int centreY = Midlet.screenHeight / 2;
                        // Frame 1 shows the splash and releases its image, frame 2 only collects
                        // garbage, and later frames load start.png. The state moves on once
                        // loading and sound have both finished.
                        if (this.frameCount == 1) {
                            SoundPlayer.playTrack(0);
                            fillBackground(g, 6513560);
                            drawSprite(g, this.splashImage.image, centreX, centreY, 3);
                            this.splashImage.image = null;
                        } else if (this.frameCount == 2) {
                            System.gc();
                        } else {
                            this.loader.loadNext();
                            this.repaint();
                            if (!this.loader.hasPending() && !Midlet.isSoundPlaying()) {
                                Midlet.setState(this.midlet, 3);
                            }
                        }
                        break;
                    case 3:
                        // The start screen loads its own image again through pendingLoader and
                        // waits 2000 ms.
                        if (!this.startScreenInit) {
                            fillBackground(g, 6513560);
                            this.resetLoader();
                            this.startImage = new ImageHolder();
                            this.pendingLoader.add(this.startImage, "/img/start.png");
                            while (this.pendingLoader.hasPending()) {
                                this.pendingLoader.loadNext();
                            }
                            this.finishLoading();
                            drawSprite(g, this.startImage.image, Midlet.screenWidth / 2, Midlet.screenHeight / 2, 3);
                            this.startImage = null;
                            this.startTime = System.currentTimeMillis();
                            this.startScreenInit = true;
                        }
                        if (Midlet.getPressedKey(this.midlet) == Canvas.KEY_NUM9) {
                            this.startScreenInit = false;
                            Midlet.quit(this.midlet);
                        } else if (Midlet.getLastFrameTime(this.midlet) - this.startTime > 2000) {
                            this.startScreenInit = false;
                            Midlet.setState(this.midlet, 5);
                            this.loader = new ImageLoader();
                            System.gc();
                            // Seven fixed digits form correctCode, the first code compared on
                            // input.
                            this.correctCode.addElement(new Integer(1));
                            this.correctCode.addElement(new Integer(0));
                            this.correctCode.addElement(new Integer(4));
                            this.correctCode.addElement(new Integer(8));
                            this.correctCode.addElement(new Integer(2));
                            this.correctCode.addElement(new Integer(7));
                            this.correctCode.addElement(new Integer(9));
                            this.loadDigitImages();
                            this.hoodImage = new ImageHolder();
                            this.loader.add(this.hoodImage, "/img/hood.png");
                            this.backgroundImage = new ImageHolder();
                            this.loader.add(this.backgroundImage, "/img/bkg_1.png");
                            this.generateCodeImage = new ImageHolder();
                            this.loader.add(this.generateCodeImage, "/img/generate_code.png");
                            this.enterCodeImage = new ImageHolder();
                            this.loader.add(this.enterCodeImage, "/img/enter_code.png");
                            // All images used by later states are loaded here before the level
                            // intro.
                            while (this.loader.hasPending()) {
                                this.loader.loadNext();
                            }
                            Midlet.setAnimating(this.midlet, false);
                        } else {
                            Midlet.setState(this.midlet, 3);
                        }
                        break;
                    case 4:
                        paintInstructions(g);
                        break;
                    case 5:
                        paintLevel(g);
                        break;
                    case 6:
                        paintCar(g);
                        break;
                    case 7:
                        Midlet.setAnimating(this.midlet, true);
                        // Each code is drawn once, with a new digit sequence, when this state is
                        // entered.
                        if (!this.codeInit) {
                            // The code length for this level comes from codeLengths[level - 2].
                            int codeLength = Midlet.codeLengths[this.level - 2];
                            fillBackground(g, 16777215);
                            this.generatedCode.removeAllElements();
                            drawSprite(g, this.hoodImage.image, 0, 0, 20);
                            drawSprite(g, this.generateCodeImage.image, 0, 0, 20);
                            // Each digit is (int)(9.0 * nextDouble()), so it lies in 0 to 8, since
                            // nextDouble is below 1.0.
                            Random random = new Random(System.currentTimeMillis());
                            for (int i = 0; i < codeLength; i++) {
                                this.generatedCode.addElement(new Integer((int) (9.0 * random.nextDouble())));
                            }
                            this.drawCode(g, this.generatedCode, (Midlet.codeLeft + Midlet.codeRight) / 2, (Midlet.codeTop + Midlet.codeBottom) / 2);
                            this.codeTime = System.currentTimeMillis();
                            this.codeInit = true;
                        }
                        // The code stays on screen for 4000 ms, then input begins.
                        if (Midlet.getLastFrameTime(this.midlet) - this.codeTime > 4000) {
                            Midlet.setState(this.midlet, 8);
                            this.codeInit = false;
                            break;
                        }
                        Midlet.setState(this.midlet, 7);
                        break;
                    case 8:
                        paintInput(g);
                        break;
                    case 9:
                        if (!this.levelCongratsInit) {
                            resetLoader();
                            this.levelCongratsBackground = new ImageHolder();
                            this.pendingLoader.add(this.levelCongratsBackground, "/img/level_congrats_bkg.png");
                            this.levelCongratsImage = new ImageHolder();
                            // The message alternates with level: level 2 uses image 1 and level 3
                            // uses image 2.
                            this.pendingLoader.add(this.levelCongratsImage, new StringBuffer().append("/img/level_congrats_").append((this.level % 2) + 1).append(".png").toString());
                            this.finishLoading();
                            fillBackground(g, 6513560);
                            drawSprite(g, this.levelCongratsBackground.image, 0, 0, 20);
                            drawSprite(g, this.levelCongratsImage.image, 0, 0, 20);
                            SoundPlayer.playTrack(7);
                            this.levelCongratsBackground = null;
                            this.levelCongratsImage = null;
                            this.congratsTime = System.currentTimeMillis();
                            this.levelCongratsInit = true;
                        }
                        // The screen stays while elapsed time is within winDuration and key code
                        // -5 is not pressed; leaving stops the sound and shows the next level
                        // intro.
                        if (Midlet.getLastFrameTime(this.midlet) - this.congratsTime <= Midlet.winDuration && Midlet.getPressedKey(this.midlet) != -5) {
                            Midlet.setState(this.midlet, 9);
                            break;
                        }
                        Midlet.setPressedKey(this.midlet, 0);
                        if (Midlet.isSoundPlaying()) {
                            SoundPlayer.stopTrack();
                        }
                        this.levelCongratsInit = false;
                        Midlet.setState(this.midlet, 5);
                        break;
                    case 10:
                        paintJail(g);
                        break;
                    case 11:
                        paintCongrats(g);
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
                // a failing frame is skipped
            }
            // Volume handling runs after the state logic, which may already have cleared the
            // pressed key.
            Midlet.applyVolumeKey(this.midlet);
        }
        // The pressed key is cleared on every frame, so each key press is seen by one frame only.
        Midlet.setPressedKey(this.midlet, 0);
    }
}
