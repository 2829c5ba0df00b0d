/**
 * Moves and animates an Actor along a straight line from a base point for a set duration. tick
 * advances the timer and switches the camera off once the duration is reached, which also resets
 * the timer. While active, draw derives the distance travelled from speed, acceleration and
 * elapsed time, adds a per-axis drift, picks the frame from the elapsed fraction and draws the
 * target relative to the given origin.
 */
public class Camera {
   private Actor target;
   private int timer;
   private int duration;
   private boolean active;
   private int baseX;
   private int baseY;
   private int speed;
   private int minSpeed;
   private int maxSpeed;
   private int accel;
   private int offsetX;
   private int offsetY;
   private int dirX;
   private int dirY;

   public void setDuration(int duration) {
      this.duration = duration;
   }

   public void setTarget(Actor target) {
      this.target = target;
   }

   public void setBase(int x, int y) {
      this.baseX = x;
      this.baseY = y;
   }

   public void setActive(boolean active) {
      this.active = active;
      if (!active) {
         this.timer = 0;
      }

   }

   public void setSpeed(int speed) {
      // Clamps into the range from setSpeedRange, so that range must be set first; with both
      // limits still zero the speed becomes zero.
      this.speed = Math.min(this.maxSpeed, Math.max(this.minSpeed, speed));
   }

   public void setAccel(int accel) {
      this.accel = accel;
   }

   public void setAngle(int degrees) {
      // Maps a full turn to 65536 units, e.g. 90 degrees gives 16384; y is negated because screen
      // y grows downward.
      int angle = degrees * 65536 / 360;
      this.dirX = FixedTrig.cos(angle);
      this.dirY = -FixedTrig.sin(angle);
   }

   public void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   public void setSpeedRange(int min, int max) {
      this.minSpeed = min;
      this.maxSpeed = max;
   }

   public void tick(int delta) {
      this.timer += delta;
      if (this.timer >= this.duration) {
         this.setActive(false);
      }

   }

   public void draw(int originX, int originY) {
      if (this.active) {
         int timeSquared = this.timer * this.timer >> 10;
         int rampTime = 0;
         int targetSpeed = 0;
         // time until the speed reaches its limit
         if (this.accel != 0) {
            if (this.accel > 0) {
               targetSpeed = this.maxSpeed;
            } else if (this.accel < 0) {
               targetSpeed = this.minSpeed;
            }

            // Time for the speed to reach its limit is (limit - speed) * 1024 / accel, e.g. limit
            // 100, speed 40 and accel 30 give 2048.
            rampTime = targetSpeed - this.speed << 10;
            rampTime /= this.accel;
         }

         int distance;
         if (rampTime == 0) {
            distance = this.speed * this.timer >> 10;
         } else if (this.timer < rampTime) {
            // Distance is speed * T plus accel * T² / 2, with T = timer / 1024.
            distance = (this.timer * this.speed >> 10) + (this.accel * timeSquared >> 11);
         } else {
            int cruiseTime = this.timer - rampTime;
            int rampDistance = rampTime * this.speed >> 10;
            int accelDistance = rampTime * rampTime >> 10;
            accelDistance = this.accel * accelDistance >> 11;
            int cruiseDistance = cruiseTime * targetSpeed >> 10;
            distance = rampDistance + accelDistance + cruiseDistance;
         }

         int x = this.baseX + (this.dirX * distance >> 15);
         int y = this.baseY + (this.dirY * distance >> 15);
         // The offset adds its own constant-acceleration drift per axis, offset * T² / 2,
         // independent of the direction.
         x += this.offsetX * timeSquared >> 11;
         y += this.offsetY * timeSquared >> 11;
         // The frame index is proportional to elapsed time, e.g. timer 500 of 1000 with 8 frames
         // gives frame 4.
         this.target.setFrame(this.timer * this.target.getFrameCount() / this.duration);
         this.target.draw(x + originX, y + originY);
      }
   }

   public boolean isActive() {
      return this.active;
   }
}
