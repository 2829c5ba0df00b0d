/**
 * Bends a heading in fixed point when a target comes within range. steer copies the given
 * direction and, if the target is closer than range, adds a push along the line between position
 * and target that grows linearly as the distance shrinks, then rescales the result to speed. With
 * reverse zero the push points away from the target, otherwise toward it. Time in range drains a
 * 2000 ms stamina, running out starts a 1000 ms cooldown with no steering, and out of range the
 * stamina recovers.
 */
public class Seeker {
   public Vec2 position;
   public int range;
   public int accel;
   public int reverse;
   public int stamina;
   public int cooldown;
   /**
    * Returned by steer and overwritten on every call, so callers must copy it to keep it.
    */
   Vec2 result;
   Vec2 scratch;

   Seeker() {
      this.position = new Vec2(0, 0);
      this.range = FixedPoint.intToFixed(1);
      this.accel = FixedPoint.intToFixed(1);
      this.reverse = 0;
      this.stamina = 2000;
      this.cooldown = 0;
      this.result = new Vec2();
      this.scratch = new Vec2();
   }

   Seeker(Vec2 position, int range, int accel, int reverse) {
      this.position = position;
      this.range = range;
      this.accel = accel;
      this.reverse = reverse;
      this.stamina = 2000;
      this.cooldown = 0;
      this.result = new Vec2();
      this.scratch = new Vec2();
   }

   public void reset(Vec2 position, int range, int accel, int reverse) {
      this.position = position;
      this.range = range;
      this.accel = accel;
      this.reverse = reverse;
      this.stamina = 2000;
      this.cooldown = 0;
      this.result.set(0, 0);
      this.scratch.set(0, 0);
   }

   public Vec2 steer(Vec2 target, Vec2 direction, int speed, int delta) {
      this.result.copyFrom(direction);
      if (this.cooldown <= 0) {
         Vec2 from;
         if (this.reverse == 0) {
            from = this.position;
         } else {
            from = target;
         }

         this.scratch.copyFrom(from);
         Vec2 to;
         if (this.reverse == 0) {
            to = target;
         } else {
            to = this.position;
         }

         this.scratch.subtract(to);
         int distance = this.scratch.length();
         // With zero separation there is no direction to push along, so the heading is returned
         // unchanged.
         if (distance == 0) {
            return this.result;
         }

         if (distance < this.range) {
            // E.g. range 10 and distance 5 give a closeness of 0.5, so strength is half of accel;
            // a 50 ms delta then makes the push 0.025 of accel.
            int closeness = FixedPoint.fixedDivide(this.range - distance, this.range);
            int strength = FixedPoint.fixedMultiply(closeness, this.accel);
            int seconds = FixedPoint.fixedDivide(FixedPoint.intToFixed(delta), FixedPoint.intToFixed(1000));
            int push = FixedPoint.fixedMultiply(seconds, strength);
            this.scratch.normalize();
            this.scratch.scale(push);
            this.result.add(this.scratch);
            this.result.normalize();
            this.result.scale(speed);
            this.stamina -= delta;
            if (this.stamina <= 0) {
               this.cooldown = 1000;
            }
         } else if (this.stamina < 2000) {
            this.stamina += delta;
         }
      } else {
         this.cooldown -= delta;
         if (this.cooldown <= 0) {
            this.stamina = 2000;
         }
      }

      return this.result;
   }
}
