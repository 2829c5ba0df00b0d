/*
 * Scrolls a string left in a loop: update holds it unshifted for endTime ms, slides it, pauses,
 * then resets the time; draw renders it moved left by the offset.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollingText {
   private int offset;
   private int time;
   private int maxOffset;
   private int endTime;
   private String text;

   public ScrollingText(String text) {
      this.text = text;
   }

   public void setTiming(int maxOffset, int endTime) {
      this.maxOffset = maxOffset;
      this.endTime = endTime;
   }

   public void update(int delta) {
      if (this.time < this.endTime) {
         this.time += delta;
         this.offset = 0;
      } else if (this.offset < this.maxOffset) {
         // Offset grows one pixel per update up to maxOffset, then waits 500 ms and restarts.
         ++this.offset;
      } else if (this.time < this.endTime + 500) {
         this.time += delta;
      } else {
         // With time back at zero, the next update re-enters the first branch and snaps the offset
         // back to zero.
         this.time = 0;
      }

   }

   public void draw(BitmapFont font, Graphics g, int x, int y) {
      font.drawString(g, this.text, x - this.offset, y, 0);
   }
}
