/*
 * Loads a set of cubic Bezier paths and guide points from a resource, resamples each path into
 * points spaced one whole unit of arc length apart, then rotates them all about a pivot as time
 * passes. load must run first: it reads the stream, measures each curve through a temporary
 * arc-length table, fills the start points, links paths whose end meets another path's start, ties
 * those to the nearest flagged guide and gives each leaf path its own voice. advance and rewind
 * turn the current points and guides by an angle that grows with dt and play sound at every 128th
 * point, and updateAnimation draws the visible points, guides and leaf voices.
 */
import java.io.DataInputStream;
import java.io.IOException;

//the animation meant for NodeTree lines.
//each animation has at least one line, but possibly several that connect together.

public class Animation
{
	private int	segmentCount;
	/**
	 * Wraps at 512 steps through the mask 0x1FF.
	 */
	private int	angle;				//angle
	/**
	 * The same turn in fixed point, never wrapped.
	 */
	private int	angleOffset;		//angle offset
	/**
	 * Screen point the paths rotate about, set from a percentage of the screen size.
	 */
	private int	pivotX;				//X
	private int	pivotY;				//Y
	/**
	 * Data-space point that transformX and transformY move onto the pivot.
	 */
	private int	originX;			//origin X
	private int	originY;			//origin Y
	private int	baseX;
	private int	baseY;
	private int	duration;
	private int	ballCount;			//ball count
	private int	holeLimit;			//balls the hole may take
	private Actor	actor;
	private UnitGroup		guides;
	private UnitGroup		localGroup;
	private NodeTree[]	segments;
	/**
	 * Running length after each sample of every curve of the path being loaded; it exists only
	 * during load.
	 */
	private int[][]	arcTable;
	private int	type;
	private int	voiceId;
	private boolean	active;
	/**
	 * Static, so the most recently loaded animation sets it for all of them.
	 */
	public static int		typeGroup;
	private static final int[] UNSET = {
		-1, -1, -1, -1
	};
	/**
	 * Indexed by type in load to give ballCount.
	 */
	public static final int[] BALL_COUNTS = {
		30, 80, 90, 60, 90, 75, 70, -1, 90, 95, 
		100, 60, 100, 65, 110, -1, 108, 120, 145, 60, 
		92, 125, 130, -1
	};
	int counter;

	public Animation(UnitGroup dU, int howCreated)
	{
		type = howCreated;
		guides = dU;
		active = true;
		localGroup = new UnitGroup();
	}

	public void deactivate()
	{
		active = false;
	}

	public int getBallCount()
	{
		return ballCount;
	}

	public int getHoleLimit()
	{
		return holeLimit;
	}

	/**
	 * The limit changes only when apply is true.
	 */
	public void setHoleLimit(boolean apply, int limit)
	{
		if (apply)
			holeLimit = limit;
	}

	/**
	 * Releases the actor, clears the local group, guides and every segment, and drops the
	 * references that advance and updateAnimation read.
	 */
	public void dispose()
	{
		if (actor != null)
		{
			actor.release();
			actor = null;
		}
		localGroup.clear();
		localGroup = null;
		if (guides != null)
		{
			guides.clear();
			guides = null;
		}
		if (segments != null)
		{
			for (int i = 0; i < segments.length; i++)
				if (segments[i] != null)
					segments[i]
							.clear();
			segments = null;
		}
	}

	/**
	 * Puts each segment's cursor and the angle back to 0, then advance(0) recomputes the current
	 * points from the start points at that angle.
	 */
	public void reset()
	{
		if (segments != null)
		{
			for (int i = 0; i < segments.length; i++)
			{
				NodeTree li = segments[i];
				li.setCursor(0);
			}
		}
		angleOffset = 0;
		angle = 0;
		advance(0);
	}

	/**
	 * Moves a data-space value so originX lands on pivotX; for example pivotX 120, originX 30 and
	 * n 40 give 130.
	 */
	private int transformX(int n)
	{
		return pivotX + (n - originX);
	}

	private int transformY(int n)
	{
		return pivotY + (n - originY);
	}

	public void load(int resourceID)
	{
		MathUtil.buildSinTable(14, true);
		voiceId = VoicePool.getInstance()
				.startVoice(65952,
						0, 0);
		System.out.println("ANIM pIOt...." + voiceId);
		VoicePool.getInstance()
				.setFlags(voiceId,
						2);
		DataInputStream dataInputStream = null;
		try
		{
			dataInputStream = Resources.openStream(resourceID);
			// Every product with this scale is shifted right by 12, so it works as a multiplier
			// over 4096; for example 2048 halves a value.
			int animationScale = MathUtil.getScale();
			ballCount = BALL_COUNTS[type];
			holeLimit = 1;
			originX = (dataInputStream.readShort() * animationScale) >> 12;
			originY = (dataInputStream.readShort() * animationScale) >> 12;
			// The pivot bytes are percentages of the screen, so 50 on a 240-wide screen gives 120.
			pivotX = (Resources.getScreenWidth() * dataInputStream.readByte()) / 100;
			pivotY = (Resources.getScreenHeight() * dataInputStream.readByte()) / 100;
			duration = dataInputStream.readInt();
			if (type == 6 || type == 7 || type == -1)
			{
				baseX = pivotX - 0;
			} else
			{
				baseX = pivotX;
			}
			baseY = pivotY;
			segmentCount = dataInputStream.readByte();

			segments = new NodeTree[segmentCount];
			for (int shapeIndex = 0; shapeIndex < segmentCount; shapeIndex++)
			{
				segments[shapeIndex] = new NodeTree(shapeIndex, this);
				// Each path starts with its curve count, and each curve with one short followed by
				// four x,y control points.
				byte numSegments = dataInputStream.readByte();

				int numAttributes = numSegments * 4;
				int attributePointer = 0;

				segments[shapeIndex]
						.allocateValues(numSegments);

				for (int i = 0; i < numAttributes; i++)
				{
					// The short read at the start of each curve is overwritten below by that
					// curve's measured length.
					if (i % 4 == 0)
					{
						segments[shapeIndex]
								.getSlotFlags()[attributePointer] = dataInputStream
								.readShort();
						attributePointer++;
					}
					// Points are moved to the pivot first and scaled after, so the scale also
					// applies to the pivot offset.
					segments[shapeIndex]
							.getSlotKeys()[i] =
							transformX(dataInputStream.readShort());
					segments[shapeIndex]
							.getSlotValues()[i] =
							transformY(dataInputStream.readShort());

					segments[shapeIndex]
							.getSlotKeys()[i] =
							(segments[shapeIndex].getSlotKeys()[i] * animationScale) >> 12;
					segments[shapeIndex]
							.getSlotValues()[i] =
							(segments[shapeIndex].getSlotValues()[i] * animationScale) >> 12;
				}

				// One row per sample of t from 4 to 4092 in steps of 4 and one column per curve;
				// evaluateSegment fills it and initPoints reads it, so it must last until
				// initPoints has run for this path.
				arcTable = new int[1024][numSegments];
				int totalLength = 0;
				for (int i = 0; i < segments[shapeIndex].getValueCount(); i++)
				{
					segments[shapeIndex]
							.getSlotFlags()[i] = computeArcLength(segments[shapeIndex],
							i);
					totalLength += segments[shapeIndex]
							.getSlotFlags()[i];
				}
				// Clearing the low 12 bits rounds the total down to a whole unit, for example
				// 0x5A80 to 0x5000, which sets how many point slots the path gets.
				totalLength &= 0xfffff000;
				segments[shapeIndex]
						.setPathLength(totalLength);
				segments[shapeIndex]
						.allocate((FixedPoint
								.fixedToIntShift(totalLength) + 1));
				initPoints(segments[shapeIndex]);
				arcTable = null;
			}

			// Guide data gives a total count, then a byte whose half is the number of connected
			// pairs; each pair reads four shorts and every remaining guide reads x, y and a flag
			// byte.
			byte numGuides = dataInputStream.readByte();

			guides.allocate(numGuides);
			int guidePairs = dataInputStream.readByte() >> 1;

			for (int i = 0; i < guidePairs;
				 i++) //scale each guide by multiplying the starts and end by animation scale  
			{
				int startAngle = (transformX(dataInputStream.readShort())
						* animationScale) >> 12;
				int endAngle = (transformY(dataInputStream.readShort())
						* animationScale) >> 12;
				int x2 = (transformX(dataInputStream.readShort())
						* animationScale) >> 12;
				int y2 = (transformY(dataInputStream.readShort())
						* animationScale) >> 12;
				guides.connect(startAngle, endAngle, x2, y2,
						262145, -1);
			}

			//adds the remaining single guide points
			guidePairs = guides.getCount()
					- (guidePairs << 1);
			//scale each guide by multiplying the starts and end by animation scale  

			for (int i = 0; i < guidePairs; i++)
			{
				int x = (transformX(dataInputStream.readShort())
						* animationScale) >> 12;
				int y = (transformY(dataInputStream.readShort())
						* animationScale) >> 12;
				byte b = dataInputStream.readByte();
				guides.add(x, y, 0x40000 | b, -1);
			}

			//link segments whose last point meets another segment's first point
			//and attach them to the nearest guide point
			typeGroup = type / ItemMenu.patternLength;
			for (int shapeIndex = 0; shapeIndex < segmentCount; shapeIndex++)
			{
				// Index of the last curve's final control point, which is the path's end; 3 curves
				// give 8 + 3 = 11.
				int lastAnchorPoint =
						(segments[shapeIndex].getValueCount() -
								1) * 4;

				int pELastPointX = segments[shapeIndex]
						.getSlotKeys()[lastAnchorPoint + 3];
				int pELastPointY = segments[shapeIndex]
						.getSlotValues()[lastAnchorPoint + 3];

				boolean hit = false;

				// Only the first point of each other path is compared, and only exact equality
				// counts as a join.
				int arbPointIndex = 0;
				{
					for (int sC = 0; sC < segmentCount; sC++)
					{
						if (sC != shapeIndex)
						{
							int arbx = segments[sC]
									.getSlotKeys()[arbPointIndex];
							int arby = segments[sC]
									.getSlotValues()[arbPointIndex];
							if ((pELastPointX == arbx) &&
									(pELastPointY == arby))
							{
								// The joined path records the follower with addItem and the
								// follower records its anchor; a path may gain several followers.
								segments[shapeIndex]
										.addItem(sC);
								segments[sC]
										.setAnchor(shapeIndex);
								hit = true;
							}

						}
					}
				}
				if (hit) // hit between the PE and another PE
				{
					// The end point was transformed and scaled as it was read, as the guide
					// coordinates were, so it is measured against them as it is.
					int pELastPointXMod = pELastPointX;
					int pELastPointYMod = pELastPointY;

					// -1 marks that no guide was found yet; only guides flagged 1048576 take part,
					// and the nearest gets shapeIndex shifted left by 8 added as a flag.
					int minC2CD = -1;
					int minCI = -1;

					for (int i = 0; i < guides
							.getCount(); i++)
					{

						if (guides.hasFlag(1048576, i))
						{

							int compX = FixedPoint
									.fixedToIntShift(guides.getStartX()[i]);
							int compY = FixedPoint
									.fixedToIntShift(guides.getStartY()[i]);
							int dX = pELastPointXMod - compX;
							int dY = pELastPointYMod - compY;
							// Squared distance keeps the comparison free of a square root; dX 3
							// and dY 4 give 25.
							int currCD = (dX * dX) + (dY * dY);

							if (currCD < minC2CD || minC2CD == -1)
							{
								minC2CD = currCD;
								minCI = i;
							}
						}
					}
					guides.addFlag(shapeIndex << 8, minCI);
				}
			}

			//for the leaf pieces add VPVoices here
			for (int shapeIndex = 0; shapeIndex < segmentCount; shapeIndex++)
			{
				// Paths whose getUsed() is 0 each get a clone of the shared voice, set to flag 2
				// and resumed; releaseSegment pauses it.
				if (segments[shapeIndex].getUsed() == 0)
				{
					segments[shapeIndex]
							.holeVoice =
							VoicePool.getInstance()
									.cloneVoice(voiceId,
											0, 0);
					VoicePool.getInstance()
							.setFlags(segments[shapeIndex].holeVoice,
									2);
					VoicePool.getInstance()
							.resumeVoice(segments[shapeIndex].holeVoice);
				}
			}
		} catch (IOException localIOException)
		{
		} finally
		{
			dataInputStream = null;
		}

	}

	public int getDuration()
	{
		return duration;
	}

	public int getBaseX()
	{
		return baseX;
	}

	public int getBaseY()
	{
		return baseY;
	}

	public int getSegmentCount()
	{
		return segmentCount;
	}

	public NodeTree getNode(int index)
	{
		return segments[index];
	}

	public void onStep(int dt)
	{
	}

	/**
	 * Mirror of advance that turns the other way.
	 */
	public void rewind(int dt)
	{
		this.angleOffset = this.angleOffset - FixedPoint
				.intToFixed((128 * dt) >> 10);
		this.angle = this.angle - ((128 * dt) >> 10);
		this.angle = this.angle & 0x01FF;
		for (int shapeIndex = 0; shapeIndex < segmentCount; shapeIndex++)
		{
			rotatePoints(segments[shapeIndex], this.angle);
			for (int n = 0; n <
					segments[shapeIndex].getCount();
				 n += 128)
			{
				SoundEffects.getInstance()
						.playWithVolume(
								FixedPoint
										.fixedToIntShift(segments[shapeIndex].getCurX()[n]),
								FixedPoint
										.fixedToIntShift(segments[shapeIndex].getCurY()[n]),
								0,
								dt, 3);
			}
		}
		rotatePoints(guides, this.angle);
	}

	public void advance(int dt)
	{
		// Each call adds (128 * dt) >> 10 steps, for example 2 for dt 16 and 12 for dt 100, and
		// the angle then wraps into 0 to 511.
		this.angleOffset = this.angleOffset + FixedPoint
				.intToFixed((128 * dt) >> 10);
		this.angle = this.angle + ((128 * dt) >> 10);
		this.angle = this.angle & 0x01FF;

		// Returning here after the angle update lets reset run before load has built any segments.
		if (this.segments == null)
		{
			return;
		}
		for (int shapeIndex = 0; shapeIndex < segmentCount; shapeIndex++)
		{
			rotatePoints(segments[shapeIndex], this.angle);
			// Sound plays at every 128th point of each path, at that point's integer position.
			for (int n = 0; n <
					segments[shapeIndex].getCount();
				 n += 128)
			{
				SoundEffects.getInstance()
						.playWithVolume(
								FixedPoint
										.fixedToIntShift(segments[shapeIndex].getCurX()[n]),
								FixedPoint
										.fixedToIntShift(segments[shapeIndex].getCurY()[n]),
								0,
								dt, 3);
			}
		}
		rotatePoints(guides, this.angle);
	}

	/**
	 * Always rotates from the start points, so the angle is absolute and rounding does not build
	 * up between frames; the products are taken in long before the shift.
	 */
	private void rotatePoints(NodeArrays li, int angle)
	{
		angle = angle & 0x01FF;
		int lAngle = angle;
		// rAngle is 128 steps, a quarter of the 512-step range, ahead of lAngle and takes the
		// cosine place of a standard rotation: x = dx*T[r] - dy*T[l] and y = dx*T[l] + dy*T[r],
		// each shifted right by 14.
		int rAngle = (lAngle + 128) & 0x01FF;
		for (int i = 0; i < li.getCount(); i++)
		{
			long dx = li.getStartX()[i] -
					FixedPoint.intToFixed(this.pivotX);
			long dy = li.getStartY()[i] -
					FixedPoint.intToFixed(this.pivotY);
			int ax = (int) ((dx *
					MathUtil.sinTable[rAngle]) -
					(dy * MathUtil.sinTable[lAngle])
					>>
					14);
			int ay = (int) ((dx *
					MathUtil.sinTable[lAngle]) +
					(dy * MathUtil.sinTable[rAngle])
					>>
					14);
			li.getCurX()[i] =
					ax + FixedPoint.intToFixed(this.pivotX);
			li.getCurY()[i] =
					ay + FixedPoint.intToFixed(this.pivotY);
		}
	}

	/**
	 * Places point i at arc distance i whole units along the path through solveSegmentPoint and
	 * copies it into both the start and the current arrays.
	 */
	private void initPoints(NodeTree li)
	{
		int[] xy = new int[2];
		li.getStartX()[0] = li.getSlotKeys()[0];
		li.getStartY()[0] = li.getSlotValues()[0];
		for (int i = 1; i < li.getCount(); i++)
		{
			li.getStartX()[i] = -1;
			li.getStartY()[i] = -1;
		}
		for (int i = 0; i < li.getStartX().length; i++)
		{
			solveSegmentPoint(li, FixedPoint.intToFixed(i),
					xy);
			li.getStartX()[i] = xy[0];
			li.getStartY()[i] = xy[1];
			li.getCurX()[i] =
					li.getStartX()[i];
			li.getCurY()[i] = li.getStartY()[i];
		}
	}

	/**
	 * Walks t from 4 to 4092 in steps of 4, summing approxHypot between successive Bezier points
	 * and storing each running total in arcTable. With xy given it stops at the first sample at or
	 * past det and returns that point; with null it returns the whole curve's length.
	 */
	private int evaluateSegment(NodeTree li, int segment,
								int det, int[] xy)
	{
		int index = segment * 4;
		int p0x = li.getSlotKeys()[index];
		int p0y = li.getSlotValues()[index++];
		int p1x = li.getSlotKeys()[index];
		int p1y = li.getSlotValues()[index++];
		int p2x = li.getSlotKeys()[index];
		int p2y = li.getSlotValues()[index++];
		int p3x = li.getSlotKeys()[index];
		int p3y = li.getSlotValues()[index++];
		int sumLen = 0;
		int ox = bezierPoint(p0x, p1x, p2x, p3x, 0);

		int oy = bezierPoint(p0y, p1y, p2y, p3y, 0);
		int sample = 4;
		int currSegSample = 0;
		while (sample < 4096)
		{
			int nx = bezierPoint(p0x, p1x, p2x, p3x, sample);

			int ny = bezierPoint(p0y, p1y, p2y, p3y, sample);
			sumLen += MathUtil.approxHypot(nx - ox,
					ny - oy);
			arcTable[currSegSample][segment] =
					sumLen;
			ox = nx;
			oy = ny;
			if (xy != null)
			{
				if (sample >= det)
				{
					xy[0] = ox;
					xy[1] = oy;
					return sumLen;
				}
			}
			sample += 4;
			currSegSample++;
		}

		return sumLen;
	}

	/**
	 * Returns the first curve whose running total of lengths reaches det; lengths 10 and 20 with
	 * det 25 give 1, and a det past the total gives 0.
	 */
	private int findSegmentIndex(NodeTree li, int det)
	{
		if (det < li.getSlotFlags()[0])
		{
			return 0;
		}
		int sum = 0;
		for (int i = 0; i < li.getValueCount();
			 i++)
		{
			sum += li.getSlotFlags()[i];
			if (sum >= det)
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Adds the lengths of the curves before the start one, then scans arcTable from there for the
	 * first sample whose running length plus that offset reaches det and writes the Bezier point
	 * at that t; if none does, xy keeps its previous values.
	 */
	private void solveSegmentPoint(NodeTree li, int det,
								   int[] xy)
	{
		int sum = 0;
		int startIndex = findSegmentIndex(li, det);
		for (int i = 0; i < startIndex; i++)
		{
			sum += li.getSlotFlags()[i];
		}
		for (int segment = startIndex; segment <
				li.getValueCount(); segment++)
		{
			int index = segment * 4;

			int p0x = li.getSlotKeys()[index];
			int p0y = li.getSlotValues()[index++];
			int p1x = li.getSlotKeys()[index];
			int p1y = li.getSlotValues()[index++];
			int p2x = li.getSlotKeys()[index];
			int p2y = li.getSlotValues()[index++];
			int p3x = li.getSlotKeys()[index];
			int p3y = li.getSlotValues()[index++];
			int sample = 4;
			int currSegSample = 0;

			while (sample < 4096)
			{
				if (xy != null)
				{
					if ((arcTable[currSegSample][segment] + sum) >= det)
					{
						xy[0] = bezierPoint(p0x, p1x, p2x, p3x, sample);
						xy[1] = bezierPoint(p0y, p1y, p2y, p3y, sample);
						return;
					}
				}
				sample += 4;
				currSegSample++;
			}
		}
	}

	private int computeArcLength(NodeTree li, int segment)
	{
		return evaluateSegment(li, segment, 0, null);
	}

	/**
	 * Cubic Bezier with t from 0 to 4096; the four weights sum to 4096 cubed, so the shift by 24
	 * leaves the result in units of 1/4096. With p3 8, the others 0 and t 2048: 2048 cubed times
	 * 8, shifted by 24, gives 4096, one whole unit, since the end weight at the midpoint is one
	 * eighth.
	 */
	private int bezierPoint(int p0, int p1, int p2, int p3,
							int t)
	{
		int bt_recip = 4096 - t;
		long bt_sq = (bt_recip * bt_recip);
		long bt_cb = (bt_sq * bt_recip);
		long t_sq = t * t;
		return (int) ((bt_cb * p0) + (3 * (long) (t) * bt_sq * p1) +
				(3 * t_sq * (long) (bt_recip) * p2) + (t_sq * (long) (t) * p3)
				>> 24);
	}

	public void updateAnimation()
	{
		Surface g = Resources.getSurface();

		if (counter <= 500)
		{
		}

		if (counter > 1000)
		{
			counter = 0;
		}

		// Only every jumpDistance-th point is drawn, every 24th at a scale of 4096.
		int jumpDistance = MathUtil.getScale() * 24;
		jumpDistance >>= 12;
		int v1 = 0;
		int v2 = 0;
		for (int i = 0; i < segmentCount; i++)
		{
			int local_n = segments[i].getCount();
			for (int j = 0; j < local_n; j++)
			{
				v1 = FixedPoint.fixedToIntShift(segments[i]
						.getCurX()[j]);
				v2 = FixedPoint.fixedToIntShift(segments[i]
						.getCurY()[j]);
				if (j % jumpDistance == 0)
				{
					if (MathUtil
							.inRectCentered(
									v1,
									v2,
									2))
					{
						// A point is drawn when its path is open or is the follower its anchor
						// currently selects; otherwise the point moves a sound voice instead.
						if (segments[i]
								.isOpen()
								||
								(getNode(segments[i].getAnchor())
										.getCurrent() ==
										segments[i].getIndex()))
						{
							// Brightness fades from 255 at the path's start toward 0 at its end
							// and fills all three colour bytes; point 50 of 100 gives 128, colour
							// 0x808080.
							int current = (255 - ((j * 255) / (local_n)));
							current = (current << 16) |
									(current << 8) |
									(current);
							g.setColor(current);
							g.fillRect(v1 - 2, v2 - 2, 4,
									4);
						} else
						{
							SoundEffects.getInstance()
									.setVoicePosition(v1, v2, 0, 3);
						}
					}
				}
			}
			if (this.active)
			{
				// The last point of each segment is published as the pathEnd globals and moves the
				// segment's voice.
				v1 = FixedPoint.fixedToIntShift(segments[i]
						.getCurX()[local_n
						- 1]);
				v2 = FixedPoint.fixedToIntShift(segments[i]
						.getCurY()[local_n - 1]);

				// Each path overwrites these, so after the loop they hold the last path's end.
				GameWorld.pathEndX = v1;
				GameWorld.pathEndY = v2;
				// The shared voice's width is the margin for the on-screen test of a leaf path's
				// end.
				int radius = VoicePool.getInstance()
						.getVoice(this.voiceId).getWidth();
				if (segments[i].getUsed() == 0)
				{
					if (MathUtil.inRectCentered(v1, v2,
							radius))
					{
						if (GameWorld.phase < 0)
						{
						}
						VoicePool.getInstance()
								.getVoice(
										segments[i].holeVoice)
								.draw(v1, v2);
					}
				}
			}
		}
		guides.drawAll(g);
	}

	/**
	 * Pauses the voice that load cloned for a leaf path.
	 */
	public void releaseSegment(int seg)
	{
		VoicePool.getInstance()
				.pauseVoice(segments[seg].holeVoice);
	}
}
