/**
 * A mutable integer 2D vector whose operations change the receiver in place. Products, division
 * and length go through FixedPoint helpers. length takes the integer square root of the squared
 * magnitude after conversion out of fixed form, so it is whole-unit granular. normalize divides by
 * 1 when the length is zero. rotateQuarter maps (x,y) to (y,−x).
 */
public class Vec2 {
  public int x, y;

  Vec2() {
    x = 0;
    y = 0;
  }

  Vec2(Vec2 other) {
    x = other.x;
    y = other.y;
  }

  Vec2(int xP, int yP) {
    x = xP;
    y = yP;
  }

  public void copyFrom(Vec2 other) {
    x = other.x;
    y = other.y;
  }

  public void set(int xP, int yP) {
    x = xP;
    y = yP;
  }

  public void add(Vec2 other) {
    x += other.x;
    y += other.y;
  }

  public void add(int xP, int yP) {
    x += xP;
    y += yP;
  }

  public void subtract(Vec2 other) {
    x -= other.x;
    y -= other.y;
  }

  public void subtract(int xP, int yP) {
    x -= xP;
    y -= yP;
  }

  public void rotateQuarter() {
    int buffer = -x;
    x = y;
    y = buffer;
  }

  public void normalize() {
    // compute length
    int length = length();
    if (length == 0) {
      length = 1;
    }

    x = FixedPoint.fixedDivide(x, length);
    y = FixedPoint.fixedDivide(y, length);
  }

  public void scale(int s) {
    x = (FixedPoint.fixedMultiply(x, s));
    y = (FixedPoint.fixedMultiply(y, s));
  }

  public int dot(Vec2 other) {
    return (FixedPoint.fixedMultiply(x, other.x) + FixedPoint.fixedMultiply(y, other.y));
  }

  public int cross(Vec2 other) {
    return FixedPoint.fixedMultiply(x, other.y) - FixedPoint.fixedMultiply(y, other.x);
  }

  public int length() {
    return FixedPoint.intToFixed((int) Math.sqrt(FixedPoint.fixedToInt(FixedPoint.fixedMultiply(x, x)
        + FixedPoint.fixedMultiply(y, y))));

  }
}
