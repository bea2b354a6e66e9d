import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite
{
    private Image image;
    public short  x, y;
    public short  width, height;
    public short  srcX, srcY;
    public short  pivotX, pivotY;
    // Bounds:
    public short  boundsLeft, boundsTop;

    public ImageSprite(final Image image) { this.image = image; }

    public final void setFields(short[] data)
    {
        x = data[0]; y = data[1];
        srcX = data[2]; srcY = data[3];
        width = data[4]; height = data[5];
        pivotX = data[6]; pivotY = data[7];
        boundsLeft = data[8]; boundsTop = data[9];
    }

    public final void draw(final Graphics g, final int x, final int y, final int transform)
    {
        // transform bit 2 mirrors horizontally, bit 1 vertically
        int x1 = x + ((transform & 2) == 0 ? this.x : -(this.x + width)), y1, w, h,
                x2 = srcX, y2 = srcY;
        y1 = y + ((transform & 1) == 0 ? this.y : -(this.y + height));
        w = width; h = height;

        // A negative source origin is clipped by moving the destination past the clipped part (on
        // a mirrored axis that part lies at the far end, so it stays) and shrinking the size by the
        // same amount.
        if (x2 < 0)
        {
            x1 -= (transform & 2) == 0 ? x2 : 0; w += x2; x2 = 0;
        }

        if (y2 < 0)
        {
            y1 -= (transform & 1) == 0 ? y2 : 0; h += y2; y2 = 0;
        }
        // Trims the region so it never reads past the right or bottom edge of the image.
        if ((x2 + w - image.getWidth())  > 0) w -= ((x2 + w) - image.getWidth());
        if ((y2 + h - image.getHeight()) > 0) h -= ((y2 + h) - image.getHeight());
        // Fully clipped regions are skipped because drawRegion rejects a zero or negative size.
        if (w > 0 && h > 0)
        {
            if (DownloadTask.useViewOffset)
            {
                g.drawRegion(image, x2, y2, w, h, transform, x1 + 25 - 25, y1 + 25 + (DownloadTask.viewOffsetY - 35), Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawRegion(image, x2, y2, w, h, transform, x1, y1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
