import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling background made of a tile map and depth-sorted sprites. The
 * visible area is drawn into an off-screen {@link #buffer} image that wraps
 * around at its edges; only newly exposed rows and columns are redrawn when the
 * offset changes, and the buffer is composited to the screen in up to four parts.
 */
public final class TiledBackground
{
    // --- configuration ---
    private final boolean  buffered;      // true = render to off-screen buffer
    private final int      viewWidth;     // buffer width (viewport width)
    private final int      viewHeight;    // buffer height (viewport height)
    private final boolean  hasAlpha;      // buffer has an alpha layer to clear
    private final boolean  dropImage;     // true = do not retain source image / slice cache

    // --- scroll position in base layer display pixels ---
    private int            offsetX;
    private int            offsetY;

    // --- off-screen render buffer ---
    private Image          buffer;
    private Graphics       bufferGraphics;

    // --- scroll tracking ---
    private int            lastOffsetX;
    private int            lastOffsetY;
    private boolean        dirty;

    // --- tile map ---
    private int            mapWidth;      // map size in cells
    private int            mapHeight;
    /**
     * Stored flat in row-major order: cell (x, y) is at y * mapWidth + x.
     */
    private short[]        tileIndices;   // [mapHeight][mapWidth] 1..n tile ids, 0=empty
    private char[]         tileNames;     // unused
    private Image          tilesetImage;
    /**
     * Char storage limits tileset source coordinates to 0..65535.
     */
    private char[]         tileSourceX;   // source x of each tile in the tileset
    private char[]         tileSourceY;   // source y of each tile in the tileset
    private int            cellWidth;     // tile size in display pixels
    private int            cellHeight;
    private boolean[]      visibleFlags;  // unused

    // --- sprites ---
    private int            spriteCount;
    private BaseLayer[]    sprites;       // Renderable instance per sprite
    private short[]        spriteOffsetX; // offset added to the supplied position
    private short[]        spriteOffsetY;
    private short[]        spriteWidth;
    private short[]        spriteHeight;
    private short[]        spriteX;       // position including the offset
    private short[]        spriteY;
    private byte[]         spriteTransform; // draw transforms

    // --- encoded depth sort cache: (depth << 16) | spriteIndex, sorted ---
    private int[]          sortKeys;
    /**
     * A sprite whose depth is more than maxExtent before a region's leading edge cannot reach into
     * that region.
     */
    private int            maxExtent;     // max sprite depth-axis size, for culling start
    private boolean        sortNeeded;
    private boolean        sortByY;

    // --- scratch array for the visible-sprite subset ---
    private int[]          visibleIndices;

    private boolean        hidden;

    /** Pixel-backed (buffered) background that renders into its own off-screen image. */
    public static TiledBackground create(int width, int height)
    {
        return new TiledBackground(true, false, false, width, height);
    }

    /** @param width buffer/viewport width in display pixels  */
    private TiledBackground(boolean buffered, boolean dropImage, boolean alpha, int width, int height)
    {
        this.buffered = buffered;
        this.dropImage = dropImage;

        // allocate the viewport-sized render buffer
        viewWidth = width;
        viewHeight = height;
        if (buffered && buffer == null)
        {
            buffer = GameCanvas.instance.createImage(width, height, alpha, 0);
            bufferGraphics = buffer.getGraphics();
        }

        // Alpha clearing applies only when a buffer exists.
        hasAlpha = buffered && alpha;
    }

    /** Sets the background scroll position in base layer display pixels. */
    public void setView(int x, int y)
    {
        // Only stores the position; the buffer is updated on the next paint.
        offsetX = x;
        offsetY = y;
    }

    /** Renders the background into the supplied graphics context. */
    public void paint(Graphics graphics)
    {
        // only the buffered mode is supported
        if (buffered)
            paintTiled(graphics);
    }

    /** Renders the tiled background into the off-screen buffer and composites it. */
    private void paintTiled(Graphics graphics)
    {
        // scroll only the buffer the amount the offset has changed
        updateScroll();

        // composite the buffer to the screen, wrapping at the buffer edges
        drawWrapped(graphics);
    }

    // split the buffer along the wrap boundary (ox%tile x oy%tile) and redraw
    // in the correct order, producing a seamless tiled background
    private void drawWrapped(Graphics graphics)
    {
        // World point x sits at buffer column x % viewWidth. Example: width 240 and offsetX 300
        // give wrapX 60, so buffer columns 60..239 go to screen 0..179 and columns 0..59 go to
        // screen 180..239.
        int wrapX = offsetX % viewWidth;
        int wrapY = offsetY % viewHeight;
        if (wrapX == 0)
        {
            if (wrapY == 0)
            {
                // no wrap; draw the whole buffer
                GameCanvas.drawImageRegion(buffer, 0, 0, viewWidth, viewHeight, graphics, 0, 0);
            }
            else
            {
                // wrap in the y axis only
                int count = viewHeight - wrapY;
                GameCanvas.drawImageRegion(buffer, 0, wrapY, viewWidth, count, graphics, 0, 0);
                GameCanvas.drawImageRegion(buffer, 0, 0, viewWidth, wrapY, graphics, 0, count);
            }
        }
        else
        {
            if (wrapY == 0) // wrap in the x axis only
            {
                int count = viewWidth - wrapX;
                GameCanvas.drawImageRegion(buffer, wrapX, 0, count, viewHeight, graphics, 0, 0);
                GameCanvas.drawImageRegion(buffer, 0, 0, wrapX, viewHeight, graphics, count, 0);
            }
            else // wrap in the x and y axes
            {
                int endY = viewHeight - wrapY, endX = viewWidth - wrapX;
                GameCanvas.drawImageRegion(buffer, wrapX, wrapY, endX, endY, graphics, 0, 0);
                GameCanvas.drawImageRegion(buffer, 0, wrapY, wrapX, endY, graphics, endX, 0);
                GameCanvas.drawImageRegion(buffer, wrapX, 0, endX, wrapY, graphics, 0, endY);
                GameCanvas.drawImageRegion(buffer, 0, 0, wrapX, wrapY, graphics, endX, endY);
            }
        }
    }

    // scroll the buffer to follow the background position
    private void updateScroll()
    {
        if (dirty)
        {
            // full repaint requested - stamp the whole buffer
            dirty = false;
            // Placing the last position a full view back makes both deltas reach the view size,
            // which forces the whole-buffer branch.
            lastOffsetX = offsetX - viewWidth;
            lastOffsetY = offsetY - viewHeight;
        }
        if ((lastOffsetX == offsetX) && (lastOffsetY == offsetY))
            return; // no need to clear and redraw

        int colX = offsetX;
        // This is the width of the newly exposed column strip, capped at the view. Example: going
        // from 100 to 108 with width 240 gives colWidth 8 and colX 340, so world columns 340..347
        // at the right edge are repainted.
        int colWidth = Math.min(viewWidth, Math.abs(lastOffsetX - offsetX));
        if (lastOffsetX < offsetX)
            colX += viewWidth - colWidth; // scrolling forward, right edge clipped

        lastOffsetX = offsetX;

        int rowY = offsetY;
        int rowHeight = Math.min(viewHeight, Math.abs(lastOffsetY - offsetY));
        if (lastOffsetY < offsetY)
            rowY += viewHeight - rowHeight; // scrolling forward, bottom edge clipped

        lastOffsetY = offsetY;

        // Otherwise the column and row strips are painted separately, and their corner overlap is
        // painted twice.
        if ((colWidth == viewWidth) && (rowHeight == viewHeight))
        {
            // clipped in both axes - stamp the whole buffer
            paintRegion(offsetX, offsetY, colWidth, rowHeight);
        }
        else
        {
            // new clipped columns and rows
            if (colWidth > 0)
                paintRegion(colX, offsetY, colWidth, viewHeight);
            if (rowHeight > 0)
                paintRegion(offsetX, rowY, viewWidth, rowHeight);
        }
    }

    // clip-paint a buffer region, wrapping around the buffer edges as needed
    private void paintRegion(int ox, int oy, int w, int h)
    {
        // The callers cap w and h at the view size, so a region wraps at most once per axis.
        int wrapX = ox % viewWidth;
        int wrapY = oy % viewHeight;
        // overX is how far the region runs past the buffer's right edge. Example: width 240, ox
        // 470 and w 20 give wrapX 230 and overX 10, so 10 pixels go at buffer x 230 and 10 at
        // buffer x 0 for world x 480.
        int overX = wrapX + w - viewWidth, overY = wrapY + h - viewHeight;

        if (overX <= 0)
        {
            if (overY <= 0)
            {
                // no wrap in either axis
                paintClipped(bufferGraphics, ox, oy, wrapX, wrapY, w, h);
            }
            else
            {
                // wrap in the y axis only
                int count = h - overY;
                paintClipped(bufferGraphics, ox, oy, wrapX, wrapY, w, count);
                paintClipped(bufferGraphics, ox, oy + count, wrapX, 0, w, overY);
            }
        }
        else
        {
            int count = w - overX;
            if (overY <= 0) // wrap in the x axis only
            {
                paintClipped(bufferGraphics, ox, oy, wrapX, wrapY, count, h);
                paintClipped(bufferGraphics, ox + count, oy, 0, wrapY, overX, h);
            }
            else // wrap in the x and y axis
            {
                int ty = h - overY;
                paintClipped(bufferGraphics, ox, oy, wrapX, wrapY, count, ty);
                paintClipped(bufferGraphics, ox, oy + ty, wrapX, 0, count, overY);
                paintClipped(bufferGraphics, ox + count, oy + ty, 0, 0, overX, overY);
                paintClipped(bufferGraphics, ox + count, oy, 0, wrapY, overX, ty);
            }
        }
    }

    // draw all layers clipped to a buffer region
    private void paintClipped(Graphics graphics, int ox, int oy, int dx, int dy, int dw, int dh)
    {
        // The clip stays set on the buffer graphics after this returns. Layers are drawn tiles
        // first, then sprites over them.
        graphics.setClip(dx, dy, dw, dh);
        if (hidden)
            return;
        if (hasAlpha)
            paintAlpha(graphics, dx, dy, dw, dh);
        if (tileIndices != null)
            paintTiles(graphics, ox, oy, dx, dy, dw, dh);
        if (spriteCount > 0)
            paintSprites(ox, oy, dx, dy, dw, dh, graphics);
    }

    // clear the alpha layer of the buffer - currently unused
    private void paintAlpha(Graphics graphics, int dx, int dy, int dw, int dh)
    {
        // not currently used
    }

    // render the tiles which intersect a buffer region
    private void paintTiles(Graphics graphics, int ox, int oy, int dx, int dy, int dw, int dh)
    {
        // tiles are drawn from the bottom-right tile backwards
        int lastCol = (ox + dw - 1) / cellWidth;   // right-most tile column
        int colSpan = lastCol - (ox / cellWidth);  // index range from the left
        int lastRow = (oy + dh - 1) / cellHeight;  // bottom-most tile row
        int i = lastCol + (lastRow * mapWidth);    // index of first tile
        int rowSpan = lastRow - (oy / cellHeight); // index range from the top
        int sx = ox % cellWidth, sy = oy % cellHeight;
        int overRight = -(sx + dw) % cellWidth;    // overdraw of the right-most column
        if (overRight < 0)
            overRight += cellWidth;
        int overBottom = -(sy + dh) % cellHeight;  // overdraw of the bottom-most row
        if (overBottom < 0)
            overBottom += cellHeight;
        // Moves dx to the left edge of the right-most tile. In the example above, dx 0 becomes 24,
        // the buffer x of world 64.
        dx -= sx - (cellWidth * colSpan);
        dy -= sy - (cellHeight * rowSpan);

        for (int row = rowSpan; row >= 0; --row)
        {
            for (int col = colSpan; col >= 0; --col)
            {
                // The upper 4 bits of a map entry are ignored for drawing.
                int tile = tileIndices[i--] & 0x0FFF; // low 12 bits are the tile id
                if (tile > 0)
                {
                    // tile ids are stored one-based
                    tile -= 1;
                    int tileX = 0, tileY = 0, cutRight = 0, cutBottom = 0;
                    if (col == 0)       tileX = sx;
                    if (col == colSpan) cutRight = overRight;
                    if (row == 0)       tileY = sy;
                    if (row == rowSpan) cutBottom = overBottom;
                    // With dropImage the cells are still walked, but nothing is drawn.
                    if (!dropImage) // draw the visible part of the tile
                    {
                        graphics.drawRegion(tilesetImage, tileSourceX[tile] + tileX, tileSourceY[tile] + tileY,
                                cellWidth - tileX - cutRight, cellHeight - tileY - cutBottom,
                                0, dx + tileX, dy + tileY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                dx -= cellWidth;
            }
            // The inner loop moved i back by colSpan + 1, so this lands on the right-most column
            // of the row above.
            i += colSpan - mapWidth + 1;
            // Returns dx to the right-most column for the next row.
            dx += cellWidth * (colSpan + 1);
            dy -= cellHeight;
        }
    }

    /** Initialises the tile map with a uniform grid of tiles from the supplied tileset image. */
    public void init(int columns, int rows, Image source, int tileWidth, int tileHeight)
    {
        int w = source.getWidth();
        int h = source.getHeight();

        // Drops the previous map and tileset before the new sizes are set.
        clearTiles();

        // initialise the map's tile indices and name array
        mapWidth = columns;
        mapHeight = rows;
        // Every cell starts at 0, which means empty.
        tileIndices = new short[columns * rows];
        tileNames = new char[0];

        // store the tile size
        cellWidth = tileWidth;
        cellHeight = tileHeight;

        // calculate the number of tiles of this size that will fit the image
        int tiles = (w / cellWidth) * (h / cellHeight);

        // calculate the maximum x and y extents where tiles will fit in the image
        int maxTileExtentX = w - cellWidth;
        int maxTileExtentY = h - cellHeight;

        // we should only bother with source images if the image is going to be retained
        if (!dropImage)
        {
            // initialise the tileset image provider
            tilesetImage = source;
            tileSourceX = new char[tiles];
            tileSourceY = new char[tiles];

            // populate the master source lists
            int i = 0;
            for (int srcY = 0; srcY <= maxTileExtentY; srcY += cellHeight)
            {
                for (int srcX = 0; srcX <= maxTileExtentX; srcX += cellWidth)
                {
                    // Tiles are numbered row-major from the top-left of the image; map id n uses
                    // entry n - 1.
                    tileSourceX[i] = (char) srcX;
                    tileSourceY[i] = (char) srcY;
                    i += 1;
                }
            }
        }

        visibleFlags = new boolean[0];
    }

    /** Clears the tile map and any cached tile source data. */
    public void clearTiles()
    {
        tileIndices = null;
        if (!dropImage)
        {
            tilesetImage = null;
            tileSourceX = null;
            tileSourceY = null;
        }
        visibleFlags = null;
    }

    /** Sets a tile in the map at the supplied grid position to the given tile index (0 = empty). */
    public void setTile(int x, int y, int tile)
    {
        // set the tile
        tileIndices[(y * mapWidth) + x] = (short) tile;
        // ask for repaint
        dirty = true;
    }

    /** Allocates a sprite list ready for sprites to be added. */
    public void allocateEntities(int count, boolean useYOrdering)
    {
        // free any existing sprites
        spriteCount = 0;
        sprites = null;
        spriteOffsetX = null;
        spriteOffsetY = null;
        spriteWidth = null;
        spriteHeight = null;
        spriteX = null;
        spriteY = null;
        spriteTransform = null;
        sortKeys = null;
        maxExtent = 0;
        sortNeeded = true;
        visibleIndices = null;
        dirty = true;

        // allocate new memory for the sprites if required
        if (count > 0)
        {
            // The ordering axis changes only when new storage is allocated.
            sortByY = useYOrdering;
            sprites = new BaseLayer[count];
            spriteOffsetX = new short[count];
            spriteOffsetY = new short[count];
            spriteWidth = new short[count];
            spriteHeight = new short[count];
            spriteX = new short[count];
            spriteY = new short[count];
            spriteTransform = new byte[count];
            // addEntity may be called at most count times before the arrays overflow.
            sortKeys = new int[count];
            visibleIndices = new int[count];
        }
    }

    /** Adds a sprite to the list at the supplied position. */
    public void addEntity(BaseLayer sprite, int x, int y, int transform)
    {
        // get the sprite rendering info
        int oxx = sprite.columnOffset(transform);
        int oxy = sprite.rowOffset(transform);
        int ow = sprite.columnSpan(transform);
        int oh = sprite.rowSpan(transform);

        // translate to the correct absolute position
        x += oxx;
        y += oxy;

        // add the sprite to the list at the correct index
        sprites[spriteCount] = sprite;
        // Stored so that paintSprites can subtract it and recover the position passed in.
        spriteOffsetX[spriteCount] = (short) oxx;
        spriteOffsetY[spriteCount] = (short) oxy;
        spriteWidth[spriteCount] = (short) ow;
        spriteHeight[spriteCount] = (short) oh;
        spriteX[spriteCount] = (short) x;
        spriteY[spriteCount] = (short) y;
        // Only the low 2 bits of the transform are kept.
        spriteTransform[spriteCount] = (byte) (transform & 3);
        // encode the sprite index in the same int as the position
        sortKeys[spriteCount] = ((sortByY ? y : x) << 16) | spriteCount;

        // track the largest extent along the sort axis
        maxExtent = Math.max(maxExtent, sortByY ? oh : ow);
        spriteCount += 1;
        // sort the keys again and repaint, as the sprite may come after a paint
        sortNeeded = true;
        dirty = true;
    }

    // -----------------------------------------------------------------------
    // sprite rendering
    // -----------------------------------------------------------------------

    // render the sprites which intersect a buffer region in depth order
    private void paintSprites(int ox, int oy, int dx, int dy, int dw, int dh, Graphics graphics)
    {
        // number of visible sprites found
        int visibleCount = 0;

        // sort the keys once, then start the search maxExtent before the region
        // so that sprites overlapping its leading edge are found
        if (sortNeeded)
        {
            // Sorting happens once after additions, not on every region paint.
            GameCanvas.sortRange(sortKeys, spriteCount);
            sortNeeded = false;
        }
        int right = ox + dw, bottom = oy + dh;
        int finalPos = sortByY ? bottom : right;
        // The low 16 bits are zero, so this key sorts before any sprite at that depth. Example: oy
        // 100 and maxExtent 32 give 68 << 16.
        int key = ((sortByY ? oy : ox) - maxExtent) << 16;
        for (int si = GameCanvas.findSlot(sortKeys, spriteCount - 1, key); si < spriteCount; ++si)
        {
            // The keys are sorted, so the first depth at or past the far edge ends the scan.
            if ((key = sortKeys[si]) >> 16 >= finalPos)
                break;
            // The low 16 bits hold the sprite index.
            int c = key & 0x0FFFF;
            int sx = spriteX[c];
            int sy = spriteY[c];

            // skip sprites lying off the right/bottom edge
            if ( (sx >= right) || (sy >= bottom) )
            {
                continue;
            }

            // Tests the remaining two edges for overlap with the region.
            if ((ox < (sx + spriteWidth[c])) && (oy < (sy + spriteHeight[c])))
            {
                visibleIndices[visibleCount++] = c;
            }
        }

        // Sorting the indices makes visible sprites draw in the order they were added, not in
        // depth order.
        GameCanvas.sortRange(visibleIndices, visibleCount);

        // adjust buffer offsets for screen drawing
        ox -= dx;
        oy -= dy;

        // draw in sprite list order
        for (int i = 0; i < visibleCount; ++i)
        {
            int c = visibleIndices[i];
            // Subtracting the stored offset passes drawLayer the position originally given to
            // addEntity.
            sprites[c].drawLayer(graphics,
                    spriteX[c] - spriteOffsetX[c] - ox,
                    spriteY[c] - spriteOffsetY[c] - oy,
                    spriteTransform[c]);
        }
    }
}
