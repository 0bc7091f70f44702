import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Die ImageLoader-Klasse laedt Bilder aus den Ressourcen in die registrierten ImageHolder-Objekte.
 */
public final class ImageLoader
{
	/** Instanzstrukturen*/
	private ImageHolder[] imageHolders = new ImageHolder[ 50 ]; //Die zu befuellenden ImageHolder
	private String[] fileNames = new String[ 50 ];			     //Die zu ladenden Dateinamen
	int _imagesCount = 0;
	int _loadedImagesCount = 0;
	private boolean countLoaded = true;
	private boolean imageDone = false;
	
	public ImageLoader(){
		imageDone = false;
	}
	/** Registriert einen ImageHolder mit dem Dateinamen des zu ladenden Bildes */
	public final void add( ImageHolder imageHolder, String fileName )
	{
		// At most 50 images can be registered; the 51st throws.
		if( _imagesCount < 50 )
		{
			this.imageHolders[ _imagesCount ] = imageHolder;
			this.fileNames[ _imagesCount ] = fileName;
			
			_imagesCount++;
		} else {
			throw new RuntimeException( "Unable to add for loading " + fileName );
		} 
	}
	/** Sind unerledigte Bilder vorhanden; nach dem letzten Bild einmal zusaetzlich true */
	public final boolean hasPending()
	{	
		// After the last image it answers true once more, so a caller's loop gets one extra pass
		// before ending.
		if( _loadedImagesCount < _imagesCount ) {
			return true;
		} else {
			if (imageDone == false) {
				imageDone = true;
				return true;
			} else {
				return false;
			}
		}
	}



	/**
	 Laedt das naechste Bild und steuert dies mit dem Bool. 'countLoaded'
	 */
	public final void loadNext()
	{
		// Nur bei jedem zweiten Aufruf wird ein Bild geladen
		if( !countLoaded )
		{
			// Images load in registration order; loadNext alternates, so n images need about 2n
			// calls.
			if( _loadedImagesCount < _imagesCount )
			{
				// vor dem Laden den Garbage Collector anstossen
				System.gc();

				try{
					this.imageHolders[ _loadedImagesCount ].image = Image.createImage( fileNames[ _loadedImagesCount ] );
				}
				catch (IOException e) {
					// A failed load is only printed; the counter still advances and that holder
					// keeps a null image.
					e.printStackTrace();
				}

				_loadedImagesCount++;
				countLoaded = true;
				return ;

			}
		} else {
			countLoaded = false;
		}
	}
}
