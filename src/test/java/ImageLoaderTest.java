/*
 * Checks ImageLoader's step-by-step loading on the emulator's device. startHost boots the game
 * once for the whole class so images can be created from the suite's resources. Each test builds
 * its own loader and ImageHolder targets, registers paths with add and drives loadNext by hand.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** ImageLoader on the emulator's device, which creates the images from the suite's resources. */
public class ImageLoaderTest {
    /**
     * Runs once for the class, so every test shares one emulator.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        GameTest.start(240, 320);
    }

    @Test
    public void loadsOneImageOnEverySecondCall() {
        ImageLoader loader = new ImageLoader();
        ImageHolder first = new ImageHolder();
        ImageHolder second = new ImageHolder();
        loader.add(first, "/img/car_1.png");
        loader.add(second, "/img/car_2.png");
        // Each image takes two calls: the first leaves the holder null and the second fills it.
        loader.loadNext();
        assertNull(first.image);
        loader.loadNext();
        assertNotNull(first.image);
        loader.loadNext();
        assertNull(second.image);
        loader.loadNext();
        assertNotNull(second.image);
    }

    @Test
    public void pendingOnceMoreAfterTheLastImage() {
        ImageLoader loader = new ImageLoader();
        loader.add(new ImageHolder(), "/img/jail.png");
        loader.loadNext();
        assertTrue(loader.hasPending());
        loader.loadNext();
        // hasPending changes state itself: with no loadNext in between, it answers true once more
        // and then false.
        assertTrue(loader.hasPending());
        assertFalse(loader.hasPending());
    }

    @Test(expected = RuntimeException.class)
    public void refusesThe51stImage() {
        ImageLoader loader = new ImageLoader();
        for (int i = 0; i < 50; i++) {
            loader.add(new ImageHolder(), "/img/jail.png");
        }
        // Fifty adds are accepted; the next one must throw a RuntimeException.
        loader.add(new ImageHolder(), "/img/jail.png");
    }

    @Test
    public void failedLoadLeavesNullAndGoesOn() {
        ImageLoader loader = new ImageLoader();
        ImageHolder missing = new ImageHolder();
        ImageHolder next = new ImageHolder();
        loader.add(missing, "/img/missing.png");
        loader.add(next, "/img/jail.png");
        // The loop ends because hasPending turns false. A path that fails to load leaves its
        // holder null without stopping the next load.
        while (loader.hasPending()) {
            loader.loadNext();
        }
        assertNull(missing.image);
        assertNotNull(next.image);
    }
}
