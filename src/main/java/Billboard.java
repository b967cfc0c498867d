/*
 * Draws scaled sprites into the shared 240-pixel-wide MainCanvas.pixelBuffer, either as upright
 * boxes (render) or stretched between two projections (drawSlanted). Images live in one static
 * cache shared by all instances. Constructors register a resource tag and keep its cache index,
 * loadImages later fetches and decodes every registered tag into ARGB pixels, and clearImages
 * empties the cache. Billboards therefore need to exist before loadImages runs, and the indexes
 * they hold no longer match entries after clearImages. An instance with index -1, or whose pixels
 * never loaded, is drawn as a solid fillColor block.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Billboard implements Screen {
	public int layer;

	/**
	 * Index into imageCache, or -1 for a plain fill with no image.
	 */
	private int imageIndex;
	// place from the strip's road centre and base line, scaled by the zoom when drawn
	private int posX, posY;
	/**
	 * Sprite size at zoom 1024; both draw paths scale it by zoom/1024, so a 40-wide board at zoom
	 * 512 covers 20 pixels.
	 */
	private int baseWidth, baseHeight;

	public final int flags;

	/**
	 * ARGB value written when there are no pixels; the tag constructor leaves it 0.
	 */
	private int fillColor;

	/**
	 * Each entry is {{width, height, tag}, pixels}; pixels stays null until loadImages decodes the
	 * tag.
	 */
	private static Vector imageCache = new Vector();

	public static void loadImages() {
		try {
			// Every cached tag is requested between two flush calls, and the pixel data is read
			// only after the second flush.
			ResourceManager.flush();
			int i = imageCache.size();
			while(i-- > 0) {
				int[][] image = (int[][])imageCache.elementAt(i);
				ResourceManager.request(image[0][2], 1);
			}
			ResourceManager.flush();
			i = imageCache.size();
			while(i-- > 0) {
				try {
					int[][] image = (int[][])imageCache.elementAt(i);
					// A tag that fails here is skipped by the inner catch, so its pixels stay null
					// and both draw paths fill it with fillColor.
					Image anImage = Image.createImage(ResourceManager.getData(image[0][2]), 0, ResourceManager.getData(image[0][2]).length);

					int w, h;

					image[0][0] = w = anImage.getWidth();
					image[0][1] = h = anImage.getHeight();
					image[1] = new int[w*h];

					// Pixels are stored row-major, w per row, which the draw methods index as
					// row*width + column.
					anImage.getRGB(image[1], 0, w, 0, 0, w, h);

					ResourceManager.release(image[0][2], 3);
				} catch(Exception ex) {
				}
			}
		} catch(Exception ex) {
		}
	}

	/**
	 * Searches the cache by tag, so repeated tags share one entry and one decode; a new tag is
	 * appended with zero size and null pixels.
	 */
	private static int registerImage(int imageTag) {
		for(int i = imageCache.size(); i-- > 0;)
			if(((int[][])imageCache.elementAt(i))[0][2] == imageTag)
				return i;

		int[][] image = {{0, 0, imageTag}, null};

		imageCache.addElement(image);

		return imageCache.size() - 1;
	}

	public static void clearImages() {
		imageCache.removeAllElements();
	}

	public Billboard(int layer, int imageTag, int posX, int posY, int width, int height, int flags) {
		this.layer = layer;
		this.imageIndex = registerImage(imageTag);
		this.posX = posX;
		this.posY = posY;
		this.baseWidth = width;
		this.baseHeight = height;
		this.flags = flags;
		fillColor = 0;
	}

	/**
	 * Takes a cache index directly rather than a tag; -1 gives a fillColor block.
	 */
	public Billboard(int layer, int imageIndex, int posX, int posY, int width, int height, int flags, int fillColor) {
		this.layer = layer;
		this.imageIndex = imageIndex;
		this.posX = posX;
		this.posY = posY;
		this.baseWidth = width;
		this.baseHeight = height;
		this.flags = flags;
		this.fillColor = fillColor;
	}

	/**
	 * Projects the anchor with zoom in 10-bit fixed point (1024 = 1.0) and treats it as the
	 * sprite's bottom centre. It clips to the 240-pixel width and to rows up to heightLimit, then
	 * scales the image by nearest neighbour. Example: zoom 512, posX 100 and offsetX 60 give
	 * cursorX 60 + 50 = 110.
	 */
	public final void render(int zoom, int offsetX, int offsetY, int heightLimit) {
		int cursorX, cursorY;

		int[] screenBuffer = MainCanvas.pixelBuffer;

		cursorX = offsetX + ((zoom*posX) >> 10);
		cursorY = offsetY + ((zoom*posY) >> 10);

		int[][] image = imageIndex != -1 ? (int[][])imageCache.elementAt(imageIndex) : null;
		int imageWidth = imageIndex != -1 ? image[0][0] : 0;
		int imageHeight = imageIndex != -1 ? image[0][1] : 0;
		int[] imageBuffer = imageIndex != -1 ? image[1] : null;
		int baseWidth = (this.baseWidth*zoom) >> 10;
		int baseHeight = (this.baseHeight*zoom) >> 10;

		// if outside render height limits or screen, or width == 0, or height == 0, bail out
		if(cursorY < 0 || cursorY - baseHeight > heightLimit || 
			cursorX - baseWidth/2 > 240 || cursorX + baseWidth/2 < 0 ||
			baseHeight == 0 || baseWidth == 0)
			return;
		
		// clipLeft and clipTop count hidden pixels on the left and top, while clipRight and
		// clipBottom end up as the visible width and height. Example: cursorX 10 with baseWidth 40
		// puts the left edge at -10, so clipLeft is 10 and clipRight is 30.
		int clipLeft = 0, clipRight = 0, clipTop = 0, clipBottom = 0;

		if(cursorX - baseWidth/2 < 0) {
			clipLeft = -(cursorX - baseWidth/2);
		}

		clipRight = baseWidth - clipLeft;

		if(cursorX + baseWidth/2 > 240) {
			clipRight -= (cursorX + baseWidth/2 - 240);
		}

		if(cursorY - baseHeight < 0) {
			clipTop = -(cursorY - baseHeight);
		}

		clipBottom = baseHeight - clipTop;

		if(cursorY > heightLimit) {
			clipBottom -= (cursorY - heightLimit);
		}

		if(clipRight*clipBottom > screenBuffer.length) return;

		// Moves the cursor from the bottom-centre anchor to the first visible top-left pixel.
		cursorX -= baseWidth/2;
		cursorY -= baseHeight;

		cursorX += clipLeft;
		cursorY += clipTop;

		int offset = cursorX + (cursorY*240);

		if(imageBuffer == null) { // plain-fill
			while(clipBottom-- > 0) {
				int runOffset = offset;
				
				for (int i = 0; i < clipRight; i++) {
					screenBuffer[runOffset++] = fillColor;
				}
				
				offset += 240;
			}
			return;
		}

		// Source pixels per screen pixel in 10-bit fixed point: a 64-wide image drawn 20 wide
		// gives 65536/20 = 3276, about 3.2 texels per pixel.
		int stepX = ((imageWidth)<<10)/baseWidth;
		int stepY = ((imageHeight)<<10)/baseHeight;

		// Starts sampling past the clipped rows and columns, so the visible part shows the same
		// texels an unclipped draw would.
		int cdY = clipTop*stepY;
		int cdX = clipLeft*stepX;

		while(clipBottom-- > 0) {
			// fixed-point source position (10 fraction bits): row start plus column
			int dX = ((cdY & ~0x3ff)*imageWidth) + cdX;

			cdY += stepY;

			int localOffset = offset;

			for(int i = 0; i < clipRight; i++) {
				int index = (dX>>10);
				int pixel = imageBuffer[index];

				// Only pixels whose alpha has its top bit set (negative as an int) are copied;
				// alpha below 128 counts as transparent and nothing is blended.
				if(pixel < 0) {
					screenBuffer[localOffset] = pixel;
				}
				
				localOffset++;
				dX += stepX;
			}

			offset += 240;
		}
	}

	// Draws the sprite stretched between its projections at (zoomA, camXA, camYA) and (zoomB, camXB, camYB)
	public final void drawSlanted(int zoomA, int camXA, int camYA, int zoomB, int camXB, int camYB, int heightLimit) {
		int[] screenBuffer = MainCanvas.pixelBuffer;

		// Each end is projected as in render, giving bottom points (x1, y1) and (x2, y2) with
		// heights baseHeight1 and baseHeight2. The area between them is filled one screen column
		// at a time, with its bottom and top edges interpolated linearly.
		int x1 = 0, x2 = 0, y1 = 0, y2 = 0;
		int baseWidth1 = (this.baseWidth*zoomA) >> 10;
		int baseHeight1 = (this.baseHeight*zoomA) >> 10;

		x1 = camXA + ((zoomA*posX) >> 10);
		y1 = camYA + ((zoomA*posY) >> 10);

		int baseHeight2 = (this.baseHeight*zoomB) >> 10;		
		
		x2 = camXB + ((zoomB*posX) >> 10);		
		y2 = camYB + ((zoomB*posY) >> 10);		

		// bail out if both ends are off the same screen edge, or width == 0, or height == 0
		final int limit = heightLimit;
		if(x1 < 0 && x2 < 0 || x1 > 240 && x2 > 240 ||
			y1 < 0 && y2 < 0 || 
			y1 - baseHeight1 > limit && y2 - baseHeight2 > limit)
			return;
		// Only end A's scaled size is tested for zero.
		if(baseHeight1 == 0 || baseWidth1 == 0) return;
		
		int[][] image = imageIndex != -1 ? (int[][])imageCache.elementAt(imageIndex) : null;
		int imageWidth = imageIndex != -1 ? image[0][0] : 0;
		int imageHeight = imageIndex != -1 ? image[0][1] : 0;
		int[] imageBuffer = imageIndex != -1 ? image[1] : null;

		// topmost edge of both ends
		int top = y2 - baseHeight2;
		if(y1 - baseHeight1 < top) top = y1 - baseHeight1;

		// dH spans from the higher top to the lower bottom. Example: y1 100, height1 20, y2 120,
		// height2 40 give top 80 and dH 40.
		int dH = (y1 > y2 ? y1 : y2) - top;

		if(dH == 0) return;

		int dX, sX1, bottomDelta, topDelta;

		// Columns always run left to right from sX1; bottomDelta and topDelta are how far the
		// bottom and top edges fall from the left end to the right end.
		if(x1 > x2) {
			dX = x1 - x2;
			sX1 = x2;
			bottomDelta = y1 - y2;
			topDelta = y1 - baseHeight1 - (y2 - baseHeight2);
		} else {
			dX = x2 - x1;
			sX1 = x1;
			bottomDelta = y2 - y1;
			topDelta = y2 - baseHeight2 - (y1 - baseHeight1);
		}
		
		if(dX == 0) return;

		if(dX*dH > screenBuffer.length) return;

		// slopes of the bottom and top edges
		int stepX = (bottomDelta<<10)/dX;
		int stepY = (topDelta<<10)/dX;

		// In the x1 > x2 branch end B is the left end, so the bottom edge starts at y2, kept
		// relative to top.
		int startBottom = y2 - top;
		// Pixels are written only at offsets above 0 and up to limit*240, and a column stops once
		// it passes that bound.
		int bufferEnd = limit*240;

		if(x1 > x2) {
			if(imageBuffer == null) {
					for(int x = 0; x < dX && sX1 + x < 240; x++) {
						if(sX1 + x < 0) continue;

						int bottom = startBottom + ((x*stepX)>>10);
						int columnTop = y2 - baseHeight2 + ((x*stepY)>>10) - top;
						int h1 = bottom - columnTop;
						int localOffset = sX1 + x + (top + columnTop)*240;

						for(int y = 0; y < h1; y++) {
							if(localOffset > 0 && localOffset <= bufferEnd) {
								screenBuffer[localOffset] = fillColor;
							}
							localOffset += 240;
							if(localOffset > bufferEnd) break;
						}
					}
					
					return;
			}
			
			for(int x = 0; x < dX && sX1 + x < 240; x++) {
				if(sX1 + x < 0) continue;

				int bottom = startBottom + ((x*stepX)>>10);
				int columnTop = y2 - baseHeight2 + ((x*stepY)>>10) - top;
				int h1 = bottom - columnTop;
				if(h1 <= 0) continue;
				// Source column grows with x, so image column 0 sits at end B on the left.
				int w = x*imageWidth/dX;
				// Each column rescales the full image height to its own h1, so taller columns
				// stretch the image more.
				int stepV = (imageHeight<<10)/(h1);
				int localOffset = sX1 + x + (top + columnTop)*240;

				for(int y = 0; y < h1; y++) {
					int line = (y*stepV)>>10;

					int pixel = imageBuffer[w + (line)*imageWidth];

					if(localOffset > 0 && localOffset <= bufferEnd && pixel < 0) {
						screenBuffer[localOffset] = pixel;
					}

					localOffset += 240;
					if(localOffset > bufferEnd) break;
				}
			}
			return;
		}

		if(imageBuffer == null) {
				for(int x = 0; x < dX && sX1 + x < 240; x++) {
					if(sX1 + x < 0) continue;

					// Example with the numbers above and x1 50, x2 150: dX 100, bottomDelta 20,
					// stepX 204. Column 50 then has bottom 100 + 9 - 80 = 29 and columnTop 0, a
					// 29-pixel run.
					int bottom = y1 + ((x*stepX)>>10) - top;
					int columnTop = y1 - baseHeight1 + ((x*stepY)>>10) - top;
					int h1 = bottom - columnTop;
					int localOffset = sX1 + x + (top + columnTop)*240;

					for(int y = 0; y < h1; y++) {
						if(localOffset > 0 && localOffset <= bufferEnd) {
							screenBuffer[localOffset] = fillColor;
						}
						localOffset += 240;
						if(localOffset > bufferEnd) break;
					}
				}
				return;
		}
		
		for(int x = 0; x < dX && sX1 + x < 240; x++) {
			if(sX1 + x < 0) continue;

			int bottom = y1 + ((x*stepX)>>10) - top;
			int columnTop = y1 - baseHeight1 + ((x*stepY)>>10) - top;
			int h1 = bottom - columnTop;
			if(h1 <= 0) continue;
			// Image column 0 still lands at end B, which here is on the right, so the source
			// column counts down as x grows.
			int w = (dX - x - 1)*imageWidth/dX;
			int stepV = (imageHeight<<10)/(h1);
			int localOffset = sX1 + x + (top + columnTop)*240;

			for(int y = 0; y < h1; y++) {
				int line = (y*stepV)>>10;

				int pixel = imageBuffer[w + (line)*imageWidth];

				if(localOffset > 0 && localOffset <= bufferEnd && pixel < 0) {
					screenBuffer[localOffset] = pixel;
				}

				localOffset += 240;
				if(localOffset > bufferEnd) break;
			}
		}
	}
}
