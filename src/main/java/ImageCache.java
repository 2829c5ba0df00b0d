import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageCache
{
	// images
	private static Vector images = new Vector(0x34C, 0x34c);
	private static short[] imageRefs = new short[0x34C];
	private static int[] imageIds = new int[0x34C];
	private static byte[] imageFlags = new byte[0x34C];
	private static short[] imageKeys = new short[0x34C];
	
	// queue
	private static int[] queue;
	private static int queueSource;
	public static int queueTarget;
	
	
	// textures
	private static int[][] palettes;
	private static byte[] paletteBytes;
	
	/**
	 * Loads palettes from resources.
	 */
	public static void loadPalettes()
	{
		// read palette list
		Reader reader = Resources.openReader(1966174);
		// The palette list is a run of 4-byte resource ids, so trailing bytes beyond a multiple of
		// four are ignored.
		int amt = reader.size() >> 2; // 4 bytes per entry
		
		palettes = new int[amt][];
		
		for (int i = 0; i < amt; ++i)
		{
			// read palette
			try
			{
				Reader reader2 = Resources.openReader(reader.readInt());
				// Palettes are packed RGB triples; a size not divisible by three drops the
				// leftover bytes.
				int colorCount = reader2.size() / 3; // bytes / 3
				
				palettes[i] = new int[colorCount];
				
				for (int c = 0; c < colorCount; ++c)
				{
					int r = reader2.readUnsignedByte();
					int g = reader2.readUnsignedByte();
					int b = reader2.readUnsignedByte();
					
					// Every decoded color is fully opaque until index 0 is cleared below.
					palettes[i][c] = 0xFF000000 | (r << 16) | (g << 8) | b;
				}
				
				// because transparency
				palettes[i][0] = 0;
			}
			catch (IOException ex) { }
		}
	}

	
	/**
	 * Resets the queue cursor to the start.
	 */
	public static void resetCursor()
	{
		queueTarget = 0;
	}
	
	public static Model loadSprite(int sprite, boolean bLinked)
	{
		// Linked loads keep the current queue position; an unlinked load rewinds it first.
		if (!bLinked) resetCursor();
		
		Model model = null;
		
		try
		{
			model = new Model(sprite, bLinked);
			// Each load holds its images once; Model.releaseParts hands them back.
			addReferences(model, 1);
		}
		catch (IOException ex)
		{
		}
		
		// Null when the model cannot be read; callers such as getFrame dereference it without a
		// check.
		return model;
	}
	
	public static Model loadSprite(int id)
	{
		return loadSprite(id, false);
	}
	
	public static Model[] loadSprites(int[] sprites, boolean bLinked)
	{
		Model[] models = new Model[sprites.length];
		
		for (int i = 0; i < sprites.length; ++i)
		{
			models[i] = loadSprite(sprites[i], bLinked);
		}
		
		return models;
	}
	
	public static Model[] loadSprites(int[] sprites)
	{
		return loadSprites(sprites, false);
	}
	
	public static Image getImage(int sprite)
	{
		return getFrame(sprite).getImage();
	}
	
	public static Surface2 getFrame(int sprite)
	{
		Surface2 frame = null;
		
		if (sprite != -1)
		{
			Reader reader = Resources.openReader(sprite);
			
			// a 6-byte resource describes a single frame directly
			if (reader.size() == 6)
			{
				try
				{
					int scale = (reader.readUnsignedByte() >> 4) + 1;
					
					frame = createFrame(reader.readInt(), reader.readUnsignedByte(), 0, (scale << 10), -1);
				}
				catch (IOException ex)
				{
				}
			}
			else
			{
				// load a frame's sprite through the model for convenience
				Model model = loadSprite(sprite, true); // prevent unnecessary list resets
				Surface2[] frameList = new Surface2[1];
				
				model.getPart(0).loadInto(frameList);
				frame = frameList[0];
				
				// we can free the parts now because we're done with it
				model.releaseParts();
			}
		}
		
		return frame;
	}
	
	public static Image getImage(int sprite, int frame, int scale)
	{
		return getFrameAt(sprite, frame, scale).getImage();
	}
	
	public static Surface2 getFrameAt(int sprite, int frame, int scale)
	{
		// frame and scale are ignored
		return getFrame(sprite);
	}
	
	private static void enqueue(int slot, int sprite, int format, int mode, int scale)
	{
		// Entries are five ints each, starting at 0x107C ints and doubling whenever the next slot
		// would start past the end.
		if (queue == null)
		{
			queue = new int[0x107C];
		}
		
		int loc = queueSource * 5;
		
		if (loc == queue.length)
		{
			int[] temp = new int[queue.length << 1];
			
			System.arraycopy(queue, 0, temp, 0, loc);
			
			queue = temp;
		}
		
		queue[loc] = slot;
		queue[loc + 1] = sprite;
		queue[loc + 2] = format;
		queue[loc + 3] = mode;
		queue[loc + 4] = scale;
		
		++queueSource;
		
		// Insertion step: the new entry sinks while its second field is smaller than the one
		// before, keeping entries ordered by that field.
		for (; loc > 0; loc -= 5)
		{
			if (queue[loc + 1] < queue[loc + 1 - 5])
			{
				swapRanges(queue, loc, loc - 5, 5);
				continue;
			}
			
			break;
		}
	}
	
	public static void checkCacheImage(int sprite, int frame, int key, int infoKey, boolean now, int[] oval)
	{
		int scale = infoKey;
		int mode = 0;
		
		oval[1] = 0;
		
		// The lookup key packs scale minus one in the upper bits with the mode in the low byte;
		// scale 1 with mode 0 gives key 0.
		infoKey = (infoKey - 1 << 8) | mode;
		
		// check if the image already exists
		int id = findCacheEntry(sprite, frame, infoKey);
		
		// if it does, return its id
		if (id != -1)
		{
			sprite = id;
			oval[0] = sprite;
			
			if (true) oval[1] = key;
			
			return;
		}
		else
		{
			// find an unused cache entry
			id = findCacheEntry(-1, 0, 0);
			
			// if there are no unused entries, we'll create one
			if (id == -1)
			{
				id = images.size();
				
				// resize lists if needed
				if (id == imageIds.length)
				{
					int newLength = id << 1;
					
					int[] tempInts1 = new int[newLength];
					byte[] tempBytes = new byte[newLength];
					short[] tempShorts = new short[newLength];
					short[] tempShorts2 = new short[newLength];
					
					System.arraycopy(imageIds, 0, tempInts1, 0, id);
					System.arraycopy(imageFlags, 0, tempBytes, 0, id);
					System.arraycopy(imageRefs, 0, tempShorts, 0, id);
					System.arraycopy(imageKeys, 0, tempShorts2, 0, id);

					imageIds = tempInts1;
					imageFlags = tempBytes;
					imageRefs = tempShorts;
					imageKeys = tempShorts2;
				}
				
				imageRefs[id] = 0;
			}
			
			// add the entry values
			imageIds[id] = sprite;
			imageFlags[id] = (byte) frame;
			imageKeys[id] = (short) infoKey; // scale and mode
			
			// The image vector holds one element per slot, so a brand-new slot needs a placeholder
			// before setElementAt.
			if (id == images.size())
			{
				images.addElement(null);
			}
			
			if (now)
			{
				Surface2 lp = createFrame(sprite, frame, mode, (scale << 10), -1);
				images.setElementAt(lp, id);
			}
			else
			{
				enqueue(id, sprite, frame, mode, scale);
			}
			
			oval[0] = id;
			
			if (true) oval[1] = key;
		}
	}
	
	public static int queueSize()
	{
		return queueSource;
	}
	
	public static void updateQueue()
	{
		// Works on the entry at the cursor; the slot id is the first of its five ints.
		int loc = queueTarget * 5;
		int id = queue[loc++];
		
		Surface2 lp = getCachedFrame(id);
		
		if (lp != null) { }
		else
		{
			lp = createFrame(queue[loc++], queue[loc++], queue[loc++], (queue[loc] << 10), -1);
			images.setElementAt(lp, id);
		}
		
		++queueTarget;
		
		// Once the cursor reaches the number queued, the queue is dropped and both counters return
		// to zero.
		if (queueTarget == queueSource) queueFinish();
	}
	
	private static void queueFinish()
	{
		queue = null;
		queueTarget = 0;
		queueSource = 0;
	}
	
	/**
	 * Swaps two equal-length runs element by element; order within each run is
	 * kept.
	 */
	public static void swapRanges(int[] values, int offset1, int offset2, int length)
	{
		while (--length >= 0)
		{
			int temp = values[offset1];
			
			values[offset1] = values[offset2];
			values[offset2] = temp;
			
			++offset1; ++offset2;
		}
	}
	
	private static Surface2 createFrame(int sprite, int frame, int mode, int scale, int replacePalette)
	{
		// 253 = surface built straight from the resource
		if (frame == 253)
		{
			if (replacePalette == -1)
			{
				return new Surface2(sprite);
			}
			else
			{
				return new Surface2(sprite, paletteBytes[replacePalette]);
			}
		}
		else
		{
			byte[] data = Resources.readBytes(sprite);
			
			// get tile size
			int tileSize = (data[0] << 8) | ((data[1] & 0xff));
			
			// 254 = rgb, 255 = rgba, anything else is a palette index
			int[] palette = null;
			int tileCount = -1;
			
			if (frame == MODE_RGB || frame == MODE_RGBA)
			{
				tileCount = frame;
				
				// size bytes
				int dataOffset = 2;
				
				// Raw data starts after the 2 size bytes; row count is bytes over width, divided
				// by 3 for RGB or by 4 for RGBA.
				int count = (data.length - dataOffset) / tileSize;
				
				if (tileCount == MODE_RGB) count /= 3;
				else count >>= 2; // 4 bytes per pixel
				
				return createImage(palette, data, tileSize, count, tileCount, dataOffset, mode, scale);
			}
			else
			{
				// header bytes before the palette indices
				int dataOffset = 10;
				
				// Indexed data skips a 10-byte header and uses one byte per pixel.
				int count = (data.length - dataOffset) / tileSize;
				palette = palettes[frame];
				
				return createImage(palette, data, tileSize, count, tileCount, dataOffset, mode, scale);
			}
		}
	}
	
	private static int scaleDimension(int size, int factor)
	{
		// Scale is fixed point with 1024 as 1.0; 50 at 512 gives 25, and any result under 1 is
		// clamped to 1.
		int r = (size * factor) >> 10;
		
		return (r > 0) ? r : 1;
	}
	
	private static int[] decodePixels(int[] colorList, byte[] pixelData, int tileSize, int tilesAmt, int format, int offset, int mode, int scale)
	{
		// colors are packed into individual ints
		int[] imageData = new int[tileSize * tilesAmt];
		
		// keeps track of data in imagedata array
		int targetOffset = 0;
		
		// keeps track of data in pixeldata array and also the
		// starting position index where the tiles data is
		int sourceOffset = offset;
		
		for (int i = tilesAmt; --i >= 0;)
		{
			// palette decode
			if (format == -1)
			{
				for (int j = tileSize; --j >= 0;)
				{
					// A format of -1 means palette lookup, one byte per pixel.
					imageData[targetOffset++] = colorList[pixelData[sourceOffset++] & 0xFF];
				}
			}
			// rgb / rgba decode
			else
			{
				for (int j = tileSize; --j >= 0;)
				{
					int r = (pixelData[sourceOffset++] & 0xFF) << 16;
					int g = (pixelData[sourceOffset++] & 0xFF) << 8;
					int b = pixelData[sourceOffset++] & 0xFF;
					int a = 0xFF000000;
					
					// rgba data carries an extra alpha byte
					if (format == MODE_RGBA)
					{
						a = (pixelData[sourceOffset++] & 0xFF) << 24;
					}
					
					imageData[targetOffset++] = a | r | g | b;
				}
			}
		}
		
		// 0x400 is unscaled, so resizing is skipped.
		if (scale != 0x400)
		{
			imageData = resizePixels(imageData, tileSize, tilesAmt, scale);
			tileSize = scaleDimension(tileSize, scale);
			tilesAmt = scaleDimension(tilesAmt, scale);
		}
		
		flipPixels(imageData, tileSize, tilesAmt, mode);
		
		return imageData;
	}
	
	private static final int MODE_RGB = 254;
	private static final int MODE_RGBA = 255;
	
	private static int[] resizePixels(int[] pixels, int width, int height, int scale)
	{
		int newWidth = scaleDimension(width, scale);
		int newHeight = scaleDimension(height, scale);
		
		int[] newPixels = new int[newWidth * newHeight];
		
		int tempOffset = 0;
		
		for (int y = 0; y < newHeight; ++y)
		{
			// Nearest-neighbour sampling: each target row and column maps back to the source by
			// integer proportion.
			int soff1 = width * ((y * height / newHeight));
			
			for (int x = 0; x < newWidth; ++x)
			{
				newPixels[tempOffset++] = pixels[soff1 + (width * x / newWidth)];
			}
		}
		
		return newPixels;
	}
	
	/**
	 * Decodes pixel data into a surface.
	 * 
	 * @param colorList palette for indexed data, or null.
	 * @param pixelData the data being interpreted.
	 * @param tileSize width of the image in pixels.
	 * @param tilesAmt height of the image in pixels.
	 * @param format -1 for palette indices, 254 for rgb, 255 for rgba.
	 * @param offset offset index in pixelData where the tile data starts
	 * @param mode flip mode.
	 * @param scale scale factor, 0x400 being unscaled.
	 * @return the decoded surface.
	 */
	public static Surface2 createImage(int[] colorList, byte[] pixelData, int tileSize, int tilesAmt, int format, int offset, int mode, int scale)
	{
		int[] imageData = decodePixels(colorList, pixelData, tileSize, tilesAmt, format, offset, mode, scale);
		
		// Dimensions are scaled again here to match the buffer decodePixels returned.
		tileSize = scaleDimension(tileSize, scale);
		tilesAmt = scaleDimension(tilesAmt, scale);
		
		// Alpha is only processed when the source is not plain RGB.
		return new Surface2(Image.createRGBImage(imageData, tileSize, tilesAmt, (format != MODE_RGB)));
	}
	
	/**
	 * Flips pixels in place. Both low bits set turns the image around,
	 * bit 0 alone mirrors each row, any other non-zero mode mirrors the rows.
	 * 
	 * @param pixels
	 * @param size
	 * @param height
	 * @param mode
	 */
	public static void flipPixels(int[] pixels, int size, int height, int mode)
	{
		// no flipping needed?
		if (mode == 0)
		{
			return;
		}
		
		// flip both ways: reverse the whole buffer
		if ((mode & 0x3) == 3)
		{
			int off1 = 0;
			int length = size * height;
			int off2 = length - 1;
			// Swapping from both ends until they meet turns the buffer around, which flips both
			// ways at once.
			int middle = length >> 1; // /2
			
			// iterate halfway, reverse each other
			int temp;
			while (off2 >= middle)
			{
				temp = pixels[off2];
				pixels[off2--] = pixels[off1];
				pixels[off1++] = temp;
			}
		}
		// horizontal flip
		else if ((mode & 0x1) != 0)
		{
			// pixel index
			int offset1 = 0;
			int offset2;
			int temp;
			int middle = size >> 1; // /2
			
			// iterate halfway
			for (int i = height; --i >= 0;)
			{
				offset2 = size + offset1 - 1;
				
				for (int j = offset1 + middle; offset1 < j;)
				{
					temp = pixels[offset1];
					pixels[offset1++] = pixels[offset2];
					pixels[offset2--] = temp;
				}
				
				// Moves past the untouched right half to the start of the next row; for odd widths
				// the middle pixel stays.
				offset1 += size - middle; // middle never goes to size
			}
		}
		// vertical flip
		else
		{
			int offset2 = size * (height - 1);
			// Stops after half the rows, so with an odd height the middle row is left in place.
			int middle = (height >> 1) * size; // /2
			
			// swap each column's top half with its bottom half
			for (int i = size; --i >= 0;)
			{
				int i2 = i;
				int i3 = offset2 + i2;
				int temp;
				
				for (int i4 = i2 + middle; i2 < i4; i2 += size)
				{
					temp = pixels[i2];
					pixels[i2] = pixels[i3];
					pixels[i3] = temp;
					
					i3 -= size;
				}
			}
		}
	}
	
	private static short[] actorRefs;
	private static int[] actorIds;
	private static Vector actors;

	public static void addReferences(Model model, int delta)
	{
		if (model != null)
		{
			for (int i = model.getPartCount(); --i >= 0;)
			{
				if (model.isPartLinked(i))
				{
					continue;
				}
				
				int[][] commands = model.getPart(i).getCommands();
				
				for (int j = commands.length; --j >= 0;)
				{
					int[] currCommand = commands[j];
					
					int opcode = currCommand[0];
					
					if (opcode == 1)
					{
						int index = currCommand[3];
						// The count stays non-negative, and its short storage wraps values beyond
						// 32767.
						int valWithDelta = imageRefs[index] + delta;
						
						if (valWithDelta < 0) valWithDelta = 0;
						
						imageRefs[index] = (short) valWithDelta;
					}
					else if (opcode == 9)
					{
						addActorReference(currCommand[4], delta);
					}
					else if (opcode == 10)
					{
						int totalActors = currCommand[2];
						int actorIndex = 0;
						
						for (int k = 0; k < totalActors; ++k)
						{
							actorIndex = currCommand[3 + k];
							
							addActorReference(actorIndex, delta);
						}
					}
				}
			}
		}
	}
	
	private static void addActorReference(int actorIndex, int delta)
	{
		actorRefs[actorIndex] += delta;
		
		// A value at or below zero is pinned to zero and the actor in that slot is released,
		// freeing the slot for reuse.
		if (actorRefs[actorIndex] <= 0)
		{
			actorRefs[actorIndex] = 0;
			
			Actor actor = getActor(actorIndex);
			
			if (actor != null)
			{
				actor.release();
				
				actors.setElementAt(null, actorIndex);
			}
		}
	}
	
	private static int findCacheEntry(int sprite, int frame, int key)
	{
		for (int i = images.size(); --i >= 0;)
		{
			// A sprite of -1 matches any free slot; otherwise frame and key must match too.
			if (imageIds[i] == sprite && (sprite == -1 || (frame == (imageFlags[i] & 0xFF) && key == imageKeys[i])))
			{
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Removes cache entries whose reference counts are 0.
	 */
	public static void removeUnusedEntries() // garbage collector
	{
		for (int i = images.size(); --i >= 0;)
		{
			// Only slots whose count is zero and still hold an image are cleared.
			if (imageRefs[i] == 0 && getCachedFrame(i) != null)
			{
				images.setElementAt(null, i);
				
				imageIds[i] = -1;
			}
		}
	}

	public static final int sin(int theta)
	{
		return FixedTrig.sin(theta);
	}
	
	public static final int cos(int theta)
	{
		return FixedTrig.cos(theta);
	}

	public static int acquireActor(int sprite, boolean bLinked)
	{
		if (actorIds == null)
		{
			int defaultLength = 844;
			
			actorIds = new int[defaultLength];
			actorRefs = new short[defaultLength];
			actors = new Vector(defaultLength);
		}
		
		int actorsTotal = actors.size();
		Actor actor = null;
		
		for (int i = 0; i < actorsTotal; ++i)
		{
			// An existing actor for the same sprite lends its model, so the sprite is not loaded
			// twice.
			if ((sprite == actorIds[i]) &&
				(actors.elementAt(i) != null) &&
					(actors.elementAt(i) instanceof Actor))
			{
				Actor currActor = getActor(i);
				
				Model model = currActor.getModel();
				
				actor = new Actor(model);
				
				break;
			}
		}
		
		int index;
		
		for (index = 0; index < actorsTotal; ++index)
		{
			if (actors.elementAt(index) == null)
			{
				break;
			}
		}
		
		// Arrays double once the free index reaches their length, so ids and health stay indexable
		// by slot.
		if (index >= actorIds.length)
		{
			int length = actorIds.length;
			int resizeTotal = length << 1;
			
			short[] tempShorts = new short[resizeTotal];
			int[] tempInts = new int[resizeTotal];
			
			System.arraycopy(actorRefs, 0, tempShorts, 0, length);
			System.arraycopy(actorIds, 0, tempInts, 0, length);
			
			actorRefs = tempShorts;
			actorIds = tempInts;
		}
		
		if (index == actorsTotal)
		{
			actors.addElement(null);
		}
		
		if (placeholder == null)
		{
			placeholder = new Object();
		}
		
		if (actor == null)
		{
			// The slot is marked taken while the sprite loads, so a nested acquire will not pick
			// it.
			actors.setElementAt(placeholder, index);
			
			Model model = loadSprite(sprite, bLinked);
			actor = new Actor(model);
		}
		
		actor.setAnimation(0, -2, false);
		
		actors.setElementAt(actor, index);
		
		actorIds[index] = sprite;
		
		return index;
	}
	
	private static Object placeholder;

	public static Surface2 getCachedFrame(int id)
	{
		return ((Surface2) images.elementAt(id));
	}

	public static Actor getActor(int id)
	{
		return ((Actor) actors.elementAt(id));
	}

	public static int lerpColor(int input, int desired, int frameAmountCurrent, int frameAmountFinal)
	{
		// Channels are read with the top byte first and the third kept unshifted at bits 8 to 15,
		// so it is masked back into place after blending.
		int r1 = input >>> 24;
		int g1 = (input >> 16) & 0xFF;
		int b1 = (input & 0xFF00);
		int a1 = input & 0xFF;
		
		int r2 = desired >>> 24;
		int g2 = (desired >> 16) & 0xFF;
		int b2 = desired & 0xFF00;
		int a2 = desired & 0xFF;
		
		int r = lerpChannel(r1, r2, frameAmountCurrent, frameAmountFinal);
		int g = lerpChannel(g1, g2, frameAmountCurrent, frameAmountFinal);
		int b = lerpChannel(b1, b2, frameAmountCurrent, frameAmountFinal) & 0x0000FF00;
		int a = lerpChannel(a1, a2, frameAmountCurrent, frameAmountFinal);
		
		return (r << 24) | (g << 16) | b | a;
	}
	
	public static int lerpChannel(int input, int desired, int frameAmountCurrent, int frameAmountFinal)
	{
		// Integer division rounds toward zero; frameAmountFinal must not be zero.
		return input + (((desired - input) * frameAmountCurrent) / frameAmountFinal);
	}

	public static final int cosFixed(int theta)
	{
		return FixedPoint.fixedRatio(cos(theta), 32768);
	}
	
	public static final int sinFixed(int theta)
	{
		return FixedPoint.fixedRatio(sin(theta), 32768);
	}
}
