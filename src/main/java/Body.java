/**
 * A moving circle with position and velocity, with collision resolution
 * against circles, polygons, rectangles and anchored bodies.
 */
public class Body {
  /**
   * For circles and anchored bodies pos is the centre, since every bounds test uses pos plus or
   * minus radius; for rectangles it is the corner that size extends from, and for polygons it is
   * the origin the outline vertices are offset from.
   */
  public Vec2 pos;
  /**
   * Holds the position from before the last moving advance call; the rectangle corner test divides
   * overlap by the distance between pos and prevPos.
   */
  public Vec2 prevPos;
  public Vec2 velocity;
  public boolean bounces;
  /**
   * Set from the velocity length when a constructor or setup method runs; advance and bounce never
   * update it.
   */
  public int speed;
  /**
   * Shape codes used throughout: 0 circle, 1 polygon described by outline, 2 axis-aligned
   * rectangle, 3 anchored body; resolveCollision picks its test from the other body's code.
   */
  public int shape;
  public int radius;
  /**
   * Vertex offsets from pos, taken in order with the last vertex joined back to the first.
   */
  public Vec2[] outline;
  /**
   * Width and height for rectangles; for anchored bodies the full extent centred on pos, which is
   * why the tests use size >> 1.
   */
  public Vec2 size;

  /**
   * Direction written by the collision and bounds tests and read by bounce; a zero vector makes
   * bounce do nothing, and its length does not matter.
   */
  public Vec2 impulse;

  /**
   * Two points per outline vertex, relative to pos; stays null until buildEdges runs.
   */
  private Vec2 edges[];

  /**
   * Reused temporaries so collision tests allocate nothing; their values only mean something
   * within a single call.
   */
  private Vec2 scratchA, scratchB;
  private Vec2 scratchC;
  private Vec2 scratchD;
  private Vec2 scratchE;
  private Vec2 scratchF;
  private Vec2 scratchG;

  void allocScratch() {
    impulse = new Vec2();
    scratchA = new Vec2();
    scratchB = new Vec2();
    scratchC = new Vec2();
    scratchD = new Vec2();
    scratchE = new Vec2();
    scratchF = new Vec2();
    scratchG = new Vec2();
  }

  /**
   * Clears impulse as well, so a reused body does not reflect off a direction left over from its
   * previous setup.
   */
  void resetScratch() {
    impulse.set(0, 0);
    scratchA.set(0, 0);
    scratchB.set(0, 0);
    scratchC.set(0, 0);
    scratchD.set(0, 0);
    scratchE.set(0, 0);
    scratchF.set(0, 0);
    scratchG.set(0, 0);
  }

  /**
   * Default body is a circle of radius one whole unit; size and outline stay null, so only circle
   * setup is usable without assigning them.
   */
  Body() {
    pos = new Vec2(0, 0);
    prevPos = new Vec2(0, 0);
    velocity = new Vec2(0, 0);
    shape = 0;
    radius = FixedPoint.intToFixed(1);
    this.bounces = false;

    allocScratch();
  }

  /**
   * Stores the caller's pos, velocity and size objects themselves, so later changes through either
   * reference affect both; only prevPos is a fresh copy.
   */
  Body(Vec2 pos, Vec2 velocity, Vec2 size) {
    this.shape = 2;
    this.pos = pos;
    this.prevPos = new Vec2(pos);
    this.velocity = velocity;
    this.speed = velocity.length();
    this.size = size;
    bounces = false;

    allocScratch();
  }

  /**
   * Overwrites the existing vectors in place rather than allocating new ones.
   */
  public void setupCircle(int x, int y, int vX, int vY, int radius) {
    shape = 0;
    this.pos.set(x, y);
    this.prevPos.set(x, y);
    this.velocity.set(vX, vY);
    this.speed = velocity.length();
    this.radius = radius;
    this.bounces = false;

    resetScratch();
  }

  /**
   * Writes the anchor extents into size with set, so size must already exist, which only the
   * three-argument constructor provides.
   */
  public void setupAnchored(int x, int y, int vX, int vY, int anchX, int anchY, int radius) {
    shape = 3;
    this.pos.set(x, y);
    this.prevPos.set(x, y);
    this.velocity.set(vX, vY);
    this.speed = velocity.length();
    this.size.set(anchX, anchY);
    this.radius = radius;

    resetScratch();
  }

  /**
   * For vertex i the side runs to vertex i+1 (wrapping); its direction is rotated a quarter turn,
   * normalized and scaled by this body's radius, and both endpoints are pushed out by it. Example:
   * side (0,0)→(10,0) gives direction (10,0), rotated (0,-10), unit (0,-1), so edges hold (0,-r)
   * and (10,-r).
   */
  private void buildEdges() {
    edges = new Vec2[outline.length * 2];

    Vec2 edge = new Vec2();
    Vec2 edgeNormal = new Vec2();

    // generate an edge normal for each outline vertex
    for (int counter0 = 0; counter0 < outline.length; ++counter0) {
      edge.set(outline[counter0].x, outline[counter0].y);
      edgeNormal.set(outline[counter0 == outline.length - 1 ? 0 : counter0 + 1].x, outline[counter0 == outline.length - 1
          ? 0
          : counter0 + 1].y);

      edgeNormal.subtract(edge);
      edgeNormal.rotateQuarter();
      edgeNormal.normalize();
      edgeNormal.scale(radius);

      // make edges start and end at outline's vertices plus a normal * radius
      edges[counter0 * 2] = new Vec2(outline[counter0]);
      edges[counter0 * 2].add(edgeNormal);

      edges[counter0 * 2 + 1] = new Vec2(outline[counter0 == outline.length - 1 ? 0 : counter0 + 1]);
      edges[counter0 * 2 + 1].add(edgeNormal);
    }
  }

  /**
   * Velocity is per 1000 time units with truncating division: velocity.x 2000 over step 16 moves
   * 32, but 50 over 16 moves 0. A body with zero velocity keeps its old prevPos.
   */
  public void advance(int timeStep) {
    if (velocity.x != 0 || velocity.y != 0) {
      prevPos.set(pos.x, pos.y);
      pos.add((velocity.x * timeStep) / 1000, (velocity.y * timeStep) / 1000);

      // polygons rebuild their edges after moving
      if (shape == 1) {
        // Edge positions depend on radius and outline; a polygon that never moved gets them at
        // its first collision test.
        buildEdges();
      }
    }
  }

  /**
   * Returns 0 for no hit, then 1 left, 2 right, 3 top, 4 bottom; a side only counts while moving
   * toward it, so a body already heading back is not hit again.
   */
  public int checkBounds(int left, int top, int right, int bottom) {
    // rectangles only report the side they cross, without bouncing
    if ((shape == 2)) {
      if (pos.x < left && velocity.x < 0) {
        return 1;
      }
      if (pos.x + size.x > right && velocity.x > 0) {
        return 2;
      }
      if (pos.y < top && velocity.y < 0) {
        return 3;
      }
      if (pos.y + size.y > bottom && velocity.y > 0) {
        return 4;
      }
      return 0;
    }

    int side = 0;

    // Only the first matching side in this order is handled per call, so a corner crossing
    // reflects one axis now and the other on a later call.
    if (pos.x - radius < left && velocity.x < 0) {
      impulse.set(FixedPoint.intToFixed(-1), 0);
      bounce();
      side = 1;
    } else if (pos.x + radius > right && velocity.x > 0) {
      impulse.set(FixedPoint.intToFixed(1), 0);
      bounce();
      side = 2;
    } else if (pos.y - radius < top && velocity.y < 0) {
      impulse.set(0, FixedPoint.intToFixed(-1));
      bounce();
      side = 3;
    } else if (pos.y + radius > bottom && velocity.y > 0) {
      impulse.set(0, FixedPoint.intToFixed(1));
      bounce();
      side = 4;
    }

    // keep a minimum vertical speed after a wall hit
    if (side != 0 && shape == 0) {
      // Applies to circles only; a vertical speed of exactly zero is left alone.
      if (velocity.y < 0 && velocity.y > -25) {
        velocity.y = -25;
      } else if (velocity.y > 0 && velocity.y < 25) {
        velocity.y = 25;
      }
    }

    return side;
  }

  /**
   * Treats this body as a circle of radius around pos and tests it against body by body's shape
   * code. A true result normally leaves a direction in impulse for bounce; the anchored redirect
   * cases rewrite velocity directly instead.
   */
  public boolean resolveCollision(Body body) {
    if (body.shape == 0) {
      // circle to circle collision - bounding box test
      if (pos.x + radius <= body.pos.x - body.radius || pos.x - radius >= body.pos.x + body.radius
          || pos.y + radius <= body.pos.y - body.radius || pos.y - radius >= body.pos.y + body.radius) {
        return false;
      }

      // squared distance test, only while approaching
      scratchA.copyFrom(pos);
      // scratchA is the offset from the other centre to this one; a positive dot with velocity
      // means the bodies are separating, so no hit.
      scratchA.subtract(body.pos);
      if (scratchA.dot(scratchA) >= FixedPoint.fixedMultiply(radius + body.radius, radius + body.radius) ||
          scratchA.dot(velocity) > 0) {
        return false;
      }

      // The impulse lies along the line between the centres, and bounce reflects velocity about
      // it.
      impulse.copyFrom(scratchA);
      return true;

    } else if (body.shape == 2) {
      // circle to rect collision - bounding box test
      if (pos.x + radius <= body.pos.x || pos.x - radius >= body.pos.x + body.size.x
          || pos.y + radius <= body.pos.y || pos.y - radius >= body.pos.y + body.size.y) {
        return false;
      }

      // test each corner of the rectangle against the circle
      Vec2 overlap = scratchF;

      // Corners are tried in order, and the first one that lies inside the circle's bounding
      // square while being approached decides the result.
      for (int corner = 0; corner < 4; ++corner) {
        scratchA.copyFrom(pos);

        // pick the corner
        if (corner == 0) {
          scratchG.set(body.pos.x, body.pos.y + body.size.y);
        } else if (corner == 1) {
          scratchG.set(body.pos.x + body.size.x, body.pos.y + body.size.y);
        } else if (corner == 2) {
          scratchG.set(body.pos.x, body.pos.y);
        } else {
          scratchG.set(body.pos.x + body.size.x, body.pos.y);
        }

        scratchA.subtract(scratchG);

        if (pos.x - radius < scratchG.x && pos.x + radius > scratchG.x &&
            pos.y - radius < scratchG.y && pos.y + radius > scratchG.y) {
          computeOverlap(body, overlap);

          // Ratios start at MAX_VALUE so an axis with no movement this step never wins. Both
          // ratios are scaled by 13 alike, so only their order matters. Example: overlap (4,2)
          // after moving (2,2) gives ratios proportional to 2 and 1, so the vertical axis is
          // chosen; ties also go vertical.
          int overlapXRatio = Integer.MAX_VALUE, overlapYRatio = Integer.MAX_VALUE;

          if (Math.abs(pos.x - prevPos.x) != 0) {
            overlapXRatio = FixedPoint.fixedDivide(FixedPoint.fixedMultiply(overlap.x, 13),
                Math.abs(pos.x - prevPos.x));
          }

          if (Math.abs(pos.y - prevPos.y) != 0) {
            overlapYRatio = FixedPoint.fixedDivide(FixedPoint.fixedMultiply(overlap.y, 13),
                Math.abs(pos.y - prevPos.y));
          }

          // If velocity is zero on the chosen axis, impulse keeps its previous value while true is
          // still returned.
          if (scratchA.dot(velocity) <= 0) {
            if (overlapYRatio <= overlapXRatio) {
              if (velocity.y > 0) {
                impulse.set(0, FixedPoint.intToFixed(-1));
              } else if (velocity.y < 0) {
                impulse.set(0, FixedPoint.intToFixed(1));
              }
            } else {
              if (velocity.x > 0) {
                impulse.set(FixedPoint.intToFixed(-1), 0);
              } else if (velocity.x < 0) {
                impulse.set(FixedPoint.intToFixed(1), 0);
              }
            }

            return true;
          }
        }
      }

      //
      // sides of the rect are treated like planes - only the half of the rect
      // facing the direction of motion is tested for each side.
      //
      if (velocity.x > 0 && pos.y > body.pos.y && pos.y < body.pos.y + body.size.y &&
          pos.x - radius < body.pos.x + (body.size.x >> 1) && pos.x + radius > body.pos.x) {
        impulse.set(FixedPoint.intToFixed(1), 0);
        return true;
      }

      if (velocity.y > 0 && pos.x > body.pos.x && pos.x < body.pos.x + body.size.x &&
          pos.y - radius < body.pos.y + (body.size.y >> 1) && pos.y + radius > body.pos.y) {
        impulse.set(0, FixedPoint.intToFixed(1));
        return true;
      }

      if (velocity.x < 0 && pos.y > body.pos.y && pos.y < body.pos.y + body.size.y &&
          pos.x - radius < body.pos.x + body.size.x && pos.x + radius > body.pos.x + (body.size.x >> 1)) {
        impulse.set(FixedPoint.intToFixed(-1), 0);
        return true;
      }

      if (velocity.y < 0 && pos.x > body.pos.x && pos.x < body.pos.x + body.size.x &&
          pos.y - radius < body.pos.y + body.size.y && pos.y + radius > body.pos.y + (body.size.y >> 1)) {
        impulse.set(0, FixedPoint.intToFixed(-1));
        return true;
      }

    } else if (body.shape == 1) {
      // bounding box test
      int left, right, top, bottom;
      // The bounding box starts from the first vertex, so outline must have at least one entry.
      left = body.pos.x + body.outline[0].x;
      right = body.pos.x + body.outline[0].x;
      top = body.pos.y + body.outline[0].y;
      bottom = body.pos.y + body.outline[0].y;

      for (int counter0 = 1; counter0 < body.outline.length; ++counter0) {
        int x = body.pos.x + body.outline[counter0].x;
        int y = body.pos.y + body.outline[counter0].y;
        if (x < left) {
          left = x;
        }
        if (x > right) {
          right = x;
        }
        if (y < top) {
          top = y;
        }
        if (y > bottom) {
          bottom = y;
        }
      }

      if (pos.x + radius <= left || pos.x - radius >= right
          || pos.y + radius <= top || pos.y - radius >= bottom) {
        return false;
      }

      // vertex inside the circle
      for (int counter0 = 0; counter0 < body.outline.length; ++counter0) {
        scratchA.copyFrom(pos);
        scratchA.subtract(body.pos.x + body.outline[counter0].x, body.pos.y + body.outline[counter0].y);

        // A vertex counts when it lies strictly inside the circle and is being approached; the
        // impulse then points from that vertex to this centre.
        if (scratchA.dot(scratchA) < FixedPoint.fixedMultiply(radius, radius) &&
            scratchA.dot(velocity) <= 0) {
          impulse.copyFrom(scratchA);
          return true;
        }
      }

      // treat edges like planes - the edges are relative to body.pos
      if (body.edges == null) {
        // Built from the other body's outline and that body's radius, then kept for later tests.
        body.buildEdges();
      }
      // Consecutive edge points include both the pushed-out sides and the joins between them at
      // corners. A negative cross product puts the centre outside that segment. Example: segment
      // (0,0)→(10,0) and centre (5,5) give 10·5 − 0·5 = 50, which is inside.
      for (int counter0 = 0; counter0 < body.edges.length; ++counter0) {
        scratchB.copyFrom(body.edges[counter0]);
        scratchB.add(body.pos);
        scratchC.copyFrom(body.edges[counter0 == body.edges.length - 1 ? 0 : counter0 + 1]);
        scratchC.add(body.pos);
        scratchC.subtract(scratchB);
        scratchD.copyFrom(pos);
        scratchD.subtract(scratchB);

        if (scratchC.cross(scratchD) < 0) {
          return false;
        }

        // last iteration, figure out impulse vector from last edge.
        if (counter0 == body.edges.length - 1) {
          scratchE.copyFrom(body.pos);
          scratchE.subtract(pos);
          // Only after every segment passes is this reached; it requires motion toward the
          // polygon's origin, and the impulse points from this centre to that origin.
          if (scratchE.dot(velocity) >= 0) {
            impulse.copyFrom(scratchE);
          } else {
            return false;
          }
        }
      }

      return true;

    } else if (body.shape == 3) {
      // bounding box test
      if (pos.x + radius <= body.pos.x - (body.size.x >> 1) || pos.x - radius >= body.pos.x + (body.size.x >> 1) ||
          pos.y + radius <= body.pos.y - (body.size.y >> 1) || pos.y - radius >= body.pos.y + (body.size.y >> 1)) {
        return false;
      }

      //
      // case 1: the circle's center lies within the anchor's width - redirect the
      // velocity by the horizontal offset of the hit.
      //
      if ((velocity.x == 0 && velocity.y > 0) ||
          (velocity.y > 0 && pos.x > body.pos.x - (body.size.x >> 1) &&
              pos.x < body.pos.x + (body.size.x >> 1) && pos.y < body.pos.y + (body.size.y >> 1) &&
              pos.y + radius > body.pos.y - (body.size.y >> 1))) {

        // angle from the horizontal offset of the hit
        int deltaX = FixedPoint.fixedToInt(FixedPoint.fixedMultiply(
            FixedPoint.fixedDivide(body.pos.x - pos.x, body.size.x >> 1), body.radius));

        // point the velocity along that angle, keeping its length
        scratchE.set(-ImageCache.sinFixed(deltaX << 8), -ImageCache.cosFixed(deltaX << 8));

        scratchE.scale(velocity.length());

        velocity.copyFrom(scratchE);
        return true;
      }

      //
      // case 2: the circle overlaps the anchor's width by part of its radius - same
      // redirection, with the angle capped.
      //
      if ((velocity.x == 0 && velocity.y > 0) ||
          (velocity.y > 0 && pos.x + FixedPoint.fixedMultiply(FixedPoint.fixedDivide(FixedPoint.intToFixed(80),
              FixedPoint.intToFixed(100)), radius) > body.pos.x - (body.size.x >> 1) &&
              pos.x - FixedPoint.fixedMultiply(FixedPoint.fixedDivide(FixedPoint.intToFixed(80),
                  FixedPoint.intToFixed(100)), radius) < body.pos.x + (body.size.x >> 1) &&
              pos.y < body.pos.y + (body.size.y >> 1) &&
              pos.y + radius > body.pos.y - (body.size.y >> 1))) {

        // angle from the horizontal offset of the hit
        int deltaX = FixedPoint.fixedToInt(FixedPoint.fixedMultiply(
            FixedPoint.fixedDivide(body.pos.x - pos.x, body.size.x >> 1), body.radius));
        
        // Within ±52 the angle is kept; from 53 to 64 it becomes ±52 and beyond that ±96, with the
        // sign kept. Example: 60 becomes 52, and -70 becomes -96.
        if(deltaX > 52 || deltaX < -52) {
          if(deltaX <= 64 && deltaX >= -64) {  // cap at 52
            deltaX = (deltaX / Math.abs(deltaX)) * 52;
          }
          else {   // cap at 96
            deltaX = (deltaX / Math.abs(deltaX)) * 96;
          }
        }

        // point the velocity along that angle, keeping its length
        scratchE.set(-ImageCache.sinFixed(deltaX << 8), -ImageCache.cosFixed(deltaX << 8));

        scratchE.scale(velocity.length());
        velocity.copyFrom(scratchE);

        return true;
      }

      // These side hits report true but change neither velocity nor impulse; there is no separate
      // test for rising motion.
      if (velocity.x > 0 && pos.y > body.pos.y - (body.size.y >> 1) && pos.y < body.pos.y + (body.size.y >> 1) &&
          pos.x - radius < body.pos.x + (body.size.x >> 1) && pos.x + radius > body.pos.x - (body.size.x >> 1)) {
        return true;
      }

      if (velocity.x < 0 && pos.y > body.pos.y - (body.size.y >> 1) && pos.y < body.pos.y + (body.size.y >> 1) &&
          pos.x - radius < body.pos.x + (body.size.x >> 1) && pos.x + radius > body.pos.x - (body.size.x >> 1)) {
        return true;
      }

      if (velocity.y < 0 && pos.x > body.pos.x - (body.size.x >> 1) && pos.x < body.pos.x + (body.size.x >> 1) &&
          pos.y - radius < body.pos.y + (body.size.y >> 1) && pos.y + radius > body.pos.y - (body.size.y >> 1)) {
        return true;
      }

    } else {
      return false;
    }

    return false;
  }

  public void randomizeVelocity() {
    // A component that lands exactly on zero is replaced by +5 whole units, so neither axis ends
    // up still.
    velocity.x += FixedPoint.intToFixed(GameLevel.nextSigned(5));
    velocity.y += FixedPoint.intToFixed(GameLevel.nextSigned(5));

    if (velocity.x == 0) {
      velocity.x = FixedPoint.intToFixed(5);
    }

    if (velocity.y == 0) {
      velocity.y = FixedPoint.intToFixed(5);
    }
  }

  /**
   * Reflects velocity as v − 2(v·n)/(n·n)·n, so n need not be unit length and its sign is
   * irrelevant. Example: v=(3,-4) with n=(0,1) gives proj −8 and v becomes (3,4).
   */
  public void bounce() {
    if (impulse.x == 0 && impulse.y == 0) {
      return;
    }

    final int proj = 2 * FixedPoint.fixedDivide(velocity.dot(impulse), impulse.dot(impulse));

    // reflect velocity about the impulse direction
    velocity.set(velocity.x - FixedPoint.fixedMultiply(proj, impulse.x),
        velocity.y - FixedPoint.fixedMultiply(proj, impulse.y));

    // A move is too flat when |vy| is below 1758/10000 of |vx|; the direction is then replaced by
    // 9875/10000 and 1736/10000 of the length, with both signs kept. A vy of zero goes through the
    // upward branch.
    if (bounces) {
      // keep the bounce from getting too flat: clamp to roughly 10 degrees off the horizontal
      if (velocity.y > 0) {
        if (velocity.x > 0) {
          if (velocity.y < FixedPoint.fixedMultiply(velocity.x, FixedPoint.fixedRatio(1758, 10000))) {
            int velocityLength = velocity.length();
            velocity.x = FixedPoint.fixedMultiply(velocityLength, FixedPoint.fixedRatio(9875, 10000));
            velocity.y = FixedPoint.fixedMultiply(velocityLength, FixedPoint.fixedRatio(1736, 10000));
          }
        } else {
          if (velocity.y < FixedPoint.fixedMultiply(-velocity.x, FixedPoint.fixedRatio(1758, 10000))) {
            int velocityLength = velocity.length();
            velocity.x = -FixedPoint.fixedMultiply(velocityLength, FixedPoint.fixedRatio(9875, 10000));
            velocity.y = FixedPoint.fixedMultiply(velocityLength, FixedPoint.fixedRatio(1736, 10000));
          }
        }

        // ensure a non-zero horizontal velocity
        if (velocity.x == 0) {
          velocity.x = FixedPoint.fixedRatio(1, 10);
        }
      } else {
        if (velocity.x > 0) {
          if (-velocity.y < FixedPoint.fixedMultiply(velocity.x, FixedPoint.fixedRatio(1758, 10000))) {
            int velocityLength = velocity.length();
            velocity.x = FixedPoint.fixedMultiply(velocityLength, FixedPoint.fixedRatio(9875, 10000));
            velocity.y = -FixedPoint.fixedMultiply(velocityLength, FixedPoint.fixedRatio(1736, 10000));
          }
        } else {
          if (-velocity.y < FixedPoint.fixedMultiply(-velocity.x, FixedPoint.fixedRatio(1758, 10000))) {
            int velocityLength = velocity.length();
            velocity.x = -FixedPoint.fixedMultiply(velocityLength, FixedPoint.fixedRatio(9875, 10000));
            velocity.y = -FixedPoint.fixedMultiply(velocityLength, FixedPoint.fixedRatio(1736, 10000));
          }
        }
      }
    }
  }

  /**
   * Treats this body as the circle's bounding square and b as a rectangle; the comparisons are
   * strict, so merely touching is not an intersection.
   */
  public boolean intersects(Body b) {
    if (pos.x + radius > b.pos.x && pos.x - radius < b.pos.x + b.size.x
        && pos.y + radius > b.pos.y && pos.y - radius < b.pos.y + b.size.y) {
      return true;
    } else {
      return false;
    }
  }

  // compute bounding box overlap with a rectangle body
  public void computeOverlap(Body b, Vec2 result) {
    if (intersects(b)) {
      result.set(Math.min(pos.x + radius, b.pos.x + b.size.x) - Math.max(pos.x - radius, b.pos.x),
          Math.min(pos.y + radius, b.pos.y + b.size.y) - Math.max(pos.y - radius, b.pos.y));
    } else {
      result.set(0, 0);
    }
  }
}
