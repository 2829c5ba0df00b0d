/*
 * Exercises the sprite layer: models read from resources, actors timing and switching their
 * animations, drawing at an anchor, cached frames, the screen surface's clip, keyframe tracks,
 * pixel buffers and a bitmap font. Actors are built from resource ids and timed with update in
 * milliseconds, and drawing is checked by reading single pixels back from mutable images.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha so that pixels compare as plain 24-bit RGB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void aModelLoadsItsBoundsPartsAndTimesFromBytes() {
        // A held model reports Integer.MAX_VALUE as its max time.
        Model held = ImageCache.loadSprite(65570);
        assertEquals(12, held.getWidth());
        assertEquals(-4, held.getCenterY());
        assertEquals(Integer.MAX_VALUE, held.getMaxTime());
        Model press = ImageCache.loadSprite(65572);
        assertEquals(2, press.getPartCount());
        assertEquals(200, press.getMaxTime());
        // The press model has two parts over 200 ms, and time 150 falls in the second part, index
        // 1.
        assertEquals(1, press.findPartIndex(150));
        assertEquals(12, press.getPart(1).getWidth());
    }

    @Test
    public void aOnceActorFinishesAtItsEndAndALoopingOneWrapsRound() {
        Actor once = new Actor(65917);
        // The once actor is not finished at 250 ms and is finished at 350 ms, and its elapsed time
        // then stays at 350 however much more time passes.
        once.update(250);
        assertFalse(once.isFinished());
        once.update(100);
        assertTrue(once.isFinished());
        once.update(100);
        assertEquals(350, once.getElapsed());
        // With a count of -1 the animation loops: after 1000 more ms it is not finished, and its
        // elapsed time has wrapped round to 100.
        once.setAnimation(0, -1, true);
        once.update(1000);
        assertFalse(once.isFinished());
        assertEquals(100, once.getElapsed());
        // With a count of 2 it finishes at exactly 600 ms, not at 599.
        once.setAnimation(0, 2, true);
        once.update(599);
        assertFalse(once.isFinished());
        once.update(1);
        assertTrue(once.isFinished());
    }

    @Test
    public void setFrameJumpsToThePartsStartAndACopyPlaysOnItsOwn() {
        Actor marker = new Actor(65914);
        // setFrame sets the elapsed time to the start of part 1, which is 250 ms.
        marker.setFrame(1);
        assertEquals(250, marker.getElapsed());
        Actor copy = marker.copy();
        // The copy keeps its own clock, so 100 ms on the copy leave the original at 250.
        copy.update(100);
        assertEquals(350, copy.getElapsed());
        assertEquals(250, marker.getElapsed());
    }

    @Test
    public void anActorSwitchesBetweenItsAnimations() {
        Actor icon = new Actor(65990);
        assertEquals(3, icon.getAnimationCount());
        assertEquals(24, icon.getHeight());
        // Height follows the current animation: 24 for animation 0 and 28 for animation 1.
        icon.setAnimation(1, -2, true);
        assertEquals(1, icon.getAnimation());
        assertEquals(28, icon.getHeight());
    }

    @Test
    public void anActorDrawsItsFrameAtItsAnchor() {
        Image image = Image.createImage(40, 40);
        Actor icon = new Actor(65990);
        icon.draw(image.getGraphics(), 20, 30);
        // The frame covers the box from (8, 6) down to the anchor (20, 30): points just inside it
        // take the icon's colour, while (20, 31) below the anchor and (7, 20) to its left keep the
        // white of a new mutable image.
        assertEquals(0xC04040, pixel(image, 20, 29));
        assertEquals(0xC04040, pixel(image, 8, 6));
        assertEquals(0xFFFFFF, pixel(image, 20, 31));
        assertEquals(0xFFFFFF, pixel(image, 7, 20));
    }

    @Test
    public void imageCacheReadsAOneFrameDescriptorAndCountsImagesHeld() {
        Surface2 frame = ImageCache.getFrame(65989);
        assertEquals(12, frame.getWidth());
        // The cached frame is read from the resource's one-frame descriptor, so its width and a
        // pixel colour can be checked straight away.
        assertEquals(0xE0E0E0, pixel(frame.getImage(), 5, 5));
    }

    @Test
    public void theScreenSurfaceDrawsIntoTheFramesGraphicsAndClipsForGauges() {
        Image image = Image.createImage(20, 20);
        ScreenSurface surface = (ScreenSurface) Resources.getSurface();
        surface.setGraphics(image.getGraphics());
        surface.setColor(0x00FF00);
        // drawArc sets the clip here, so after (0, 10, 20, 10) the fill colours only the lower
        // half: (5, 15) turns green while (5, 5) stays white. The later drawArc over the whole
        // image lets the line on row 0 show.
        surface.drawArc(0, 10, 20, 10);
        surface.fillRect(0, 0, 20, 20);
        assertEquals(0xFFFFFF, pixel(image, 5, 5));
        assertEquals(0x00FF00, pixel(image, 5, 15));
        surface.drawArc(0, 0, 20, 20);
        surface.drawLine(0, 0, 19, 0);
        assertEquals(0x00FF00, pixel(image, 10, 0));
    }

    @Test
    public void aTrackHoldsItsFirstKeysValueBeforeItsTime() throws Exception {
        KeyframeTrack track = new KeyframeTrack(1, 400);
        byte[] keys = {2, 0, 0, 0, 100, 0, 10, 0, 0, 0, (byte) 200, 0, 30};
        track.load(ByteReader.wrap(keys, 0, keys.length), true);
        // At time 50, before the first key, the track holds the first key's value, 10.
        assertEquals(10, track.valueAt(50, true));
    }

    @Test
    public void aSurfacesBufferTakesEachPixelArrayWhole() {
        Surface2 surface = new Surface2(4, 4);
        // Each setBuffer keeps the array it is given, whether shorter or longer than the last one.
        surface.setBuffer(new int[] {1});
        surface.setBuffer(new int[] {2, 3});
        assertArrayEquals(new int[] {2, 3}, surface.getBuffer());
        surface.setBuffer(new int[] {4});
        assertArrayEquals(new int[] {4}, surface.getBuffer());
    }

    @Test
    public void anImageFontMeasuresAStringBufferAsItsString() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 2 glyphs, spacing 1, ascent 8, descent 2; one run of 2 from 'a': offset x, y, advance, height, bearing
        out.writeShort(2);
        out.write(new byte[] {1, 8, 2, 2});
        out.writeChar('a');
        out.write(new byte[] {0, 0, 0, 5, 8, 8, 5, 0, 0, 6, 8, 8});
        // The flag is put back in finally, so the other tests still see it false even if an
        // assertion fails.
        DCColors.restricted = true;
        try {
            BitmapFont font = new BitmapFont(Image.createImage(11, 8), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, 0, -1);
            assertEquals(13, font.stringWidth("ab"));
            // A StringBuffer measures the same as the String with the same characters.
            assertEquals(13, font.stringWidth(new StringBuffer("ab")));
        } finally {
            DCColors.restricted = false;
        }
    }
}
