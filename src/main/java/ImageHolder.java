import javax.microedition.lcdui.Image;

/** Container for a loaded image.*/
public final class ImageHolder
{
	/**
	 * Filled by ImageLoader.loadNext; stays null until then or if loading failed.
	 */
	Image image;
}
