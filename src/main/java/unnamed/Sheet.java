package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A sheet of images; a frame's first byte picks its image.
 */
final class Sheet
{
    Image[] images;

    Sheet(int count)
    {
        this.images = new Image[count];
    }
}
