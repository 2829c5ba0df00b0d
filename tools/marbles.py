"""Data of the marble shooter: its sprites and its 24 level paths."""
import math
from mkdata import put, image, model, actor, i8, u8, i16, i32

# balls of colours 0-5, then the gap ball 6 that the boss's targets leave in the chain
BALLS = [(65906, 0xE02020), (65913, 0x20C020), (65903, 0x2050F0), (65907, 0xF0E020),
         (65943, 0xD020D0), (65941, 0x20D0D0), (65890, 0x909090)]
# power-up icons drawn on a ball, for power-ups 0-5 and 7-9
ICONS = [(65939, 0xFFFFFF), (65938, 0x000000), (65955, 0xFF8000), (65905, 0xFF0000), (65916, 0x00FF00),
         (65944, 0xFF00FF), (65910, 0x0000FF), (65954, 0x804000), (65936, 0x808080)]
# particle styles 0-10 (5+k: the burst of a ball of colour k), 13 frames for the longest effect
PARTICLES = [65911, 65900, 65925, 65904, 65933, 65921, 65915, 65895, 65920, 65950, 65926]
PARTICLE_RGB = [0xFFFFFF, 0xA0A0A0, 0xC0E0FF, 0xFFD040, 0xFFFF80] + [rgb for _, rgb in BALLS[:6]]
# sprites of the voice pool: id: (w, h, rgb, frames, ms, anchor, loop); loop False plays once. The
# pool sets a voice's time to its duration, so every one has a finite duration
SPRITES = {
    65980: (30, 30, 0x404050, 1, 1000, 'c', True),   # launcher base
    65953: (22, 22, 0xFF4040, 2, 100, 'c', True),    # laser emitter
    65922: (6, 20, 0xFF6060, 1, 1000, 'c', True),    # laser beam
    65966: (8, 8, 0x000000, 1, 1000, 'c', True),     # hud (never drawn)
    65902: (14, 14, 0xC0F0FF, 1, 1000, 'c', True),   # frozen shot
    65918: (14, 14, 0xFFFFFF, 3, 80, 'c', False),    # ball clearing
    65901: (6, 6, 0xFFFFFF, 1, 150, 'c', False),     # shot ball settling into the chain
    65940: (22, 22, 0xFF2020, 4, 100, 'c', False),   # a ball falls into the hole
    65948: (22, 22, 0x800000, 4, 100, 'c', False),   # its fade
    65956: (18, 18, 0xFFFFFF, 3, 100, 'c', False),   # path start flash
    65931: (16, 16, 0xFFFF00, 3, 100, 'c', False),   # new ball cursor
    65952: (22, 22, 0x000000, 2, 200, 'c', False),   # hole at a path end
    65935: (16, 16, 0xFF9000, 1, 1000, 'c', True),   # switch; hit
    65934: (16, 16, 0xFFFF00, 3, 100, 'c', False),
    65927: (6, 6, 0xC0C0C0, 1, 1000, 'c', True),     # wall dot; hit
    65896: (6, 6, 0xFFFFFF, 3, 100, 'c', False),
    65932: (18, 18, 0x80E0FF, 1, 1000, 'c', True),   # ice block; melting
    65957: (18, 18, 0x2080FF, 4, 150, 'c', False),
    65942: (18, 18, 0x805020, 1, 1000, 'c', True),   # blocker; breaking
    65937: (18, 18, 0xC08040, 3, 100, 'c', False),
    65949: (14, 14, 0xFFD700, 2, 200, 'c', True),    # bonus
    65946: (16, 16, 0xFFFF00, 3, 100, 'c', False),   # boss hit cursor
}
# the boss's six moves (5 is its hurt pose), for levels up to 12 and after
BOSSES = [([65898, 65891, 65951, 65897, 65929, 65899], 0x8030C0), ([65923, 65919, 65947, 65893, 65924, 65892], 0xC03030)]

# the board turns about the pivot, (50%, 55%) of 240x320; the level origin is the same point, so
# path coordinates are screen pixels
CX, CY = 120, 176


def strip(w, h, parts, ms=100):
    """A model of centred w x h bounds whose parts are centred rectangles (pw, ph, rgb): model()
    gives a fresh id, then the parts overwrite it."""
    rid = model(None, *parts[0])
    put(rid, u8(3, len(parts), 0, 0) + i16(-(w // 2), -(h // 2), w, h) + u8(0) + u8(*[255] * len(parts))
        + i16(*[ms] * len(parts)) + u8(0)
        + b''.join(u8(1, 1) + i32(image(pw, ph, rgb)) + u8(253) + i16(-(pw // 2), -(ph // 2)) for pw, ph, rgb in parts))
    return rid


def point(a, r, cx=CX, cy=CY):
    """The point at angle a (degrees, clockwise on screen) and radius r about (cx, cy)."""
    return round(cx + r * math.cos(math.radians(a))), round(cy + r * math.sin(math.radians(a)))


def arc(a0, a1, r0, r1, cx=CX, cy=CY):
    """Cubic curves of at most 45 degrees along a spiral about (cx, cy), from angle a0 at radius
    r0 to a1 at r1."""
    n = max(1, int(math.ceil(abs(a1 - a0) / 45)))
    k = 4 / 3 * math.tan(math.radians(a1 - a0) / n / 4)
    dr = (r1 - r0) / n / 3

    def at(i, s):
        # curve end i, moved s thirds of a curve along the tangent
        a, r = math.radians(a0 + (a1 - a0) * i / n), r0 + (r1 - r0) * i / n
        c, d = math.cos(a), math.sin(a)
        return round(cx + r * c + s * (dr * c - r * k * d)), round(cy + r * d + s * (dr * d + r * k * c))
    return [(at(i, 0), at(i, 1), at(i + 1, -1), at(i + 1, 0)) for i in range(n)]


def level(segments, walls=(), objects=()):
    """A level file: segments are lists of curves, walls (x1, y1, x2, y2), objects (angle, radius,
    slot); dialogs fill in dark blue."""
    data = i16(CX, CY) + i8(50, 55) + i32(0x203060) + i8(len(segments))
    for curves in segments:
        data += i8(len(curves)) + b''.join(i16(0, *[v for p in c for v in p]) for c in curves)
    data += i8(2 * len(walls) + len(objects), 2 * len(walls)) + b''.join(i16(*w) for w in walls)
    return data + b''.join(i16(*point(a, r)) + i8(slot) for a, r, slot in objects)


def wall(a, r, span):
    """A wall across radius r, centred on angle a, span degrees wide."""
    return point(a - span / 2, r) + point(a + span / 2, r)


# level kinds: one spiral inwards; two spirals wound into each other; a spiral that splits into
# two branches, each with a hole, and its switch between the arms 30 degrees past the split; half
# rings below the launcher (the endless stages: the top stays clear for shots at the boss)
def spiral(turns, r0=105, r1=45):
    return [arc(0, 360 * turns, r0, r1)]


def twin(turns, r0=108, r1=50):
    return [arc(0, 360 * turns, r0, r1), arc(180, 180 + 360 * turns, r0, r1)]


def junction(turns, r0, r1):
    end = 360 * turns
    return [arc(0, end, r0, r1), arc(end, end + 180, r1, 45), arc(end, end - 90, r1, 35)]


def switch(turns, r0, r1):
    outer = r0 - (r0 - r1) * (360 * turns - 330) / (360 * turns)
    return (360 * turns + 30, (outer + r1 - (r1 - 45) / 6) / 2, 0)


def rings():
    return [arc(0, 180, 105, 105) + arc(180, 360, 15, 15, CX - 90) + arc(180, 0, 75, 75)
            + arc(0, -180, 15, 15, CX + 60) + arc(0, 180, 45, 45)]


# objects: slot 0 switch, 2 ice block, 3 blocker, 4 bonus; levels 3, 11, 19 are bonus stages and
# 7, 15, 23 endless stages (6 is also the time attack level)
LEVELS = [
    level(spiral(1.0)),
    level(spiral(1.25)),
    level(junction(1.0, 108, 72), objects=[switch(1.0, 108, 72)]),
    level(spiral(1.25, 108, 50)),
    level(twin(1.0)),
    level(spiral(1.25), walls=[wall(-90, 92, 40)]),
    level(spiral(1.5, 110, 40)),
    level(rings()),
    level(junction(1.25, 110, 70), objects=[switch(1.25, 110, 70)]),
    level(spiral(1.5, 110, 40), objects=[(90, 75, 2)]),
    level(twin(1.25), objects=[(120, 45, 4), (300, 45, 4)]),
    level(spiral(1.5, 110, 40)),
    level(spiral(1.5, 110, 40), objects=[(-90, 97, 3), (90, 75, 3)]),
    level(twin(1.25), walls=[wall(-90, 120, 40), wall(90, 120, 40)]),
    level(junction(1.25, 110, 70), objects=[switch(1.25, 110, 70), (180, 76, 2)]),
    level(rings(), objects=[(-90, 60, 4)]),
    level(spiral(1.75, 112, 40), objects=[(0, 91, 4), (180, 70, 4)]),
    level(spiral(1.75, 112, 40), objects=[(-90, 97, 3), (45, 86, 3)]),
    level(junction(1.5, 112, 68), walls=[wall(180, 82, 30)], objects=[switch(1.5, 112, 68)]),
    level(twin(1.25)),
    level(spiral(1.75, 112, 40), objects=[(45, 86, 2), (225, 66, 3)]),
    level(twin(1.5, 110, 40), walls=[wall(-90, 120, 40)]),
    level(junction(1.5, 112, 68), objects=[switch(1.5, 112, 68), (-90, 73, 3), (0, 64, 2)]),
    level(rings(), walls=[wall(-60, 80, 30), wall(-120, 80, 30)]),
]


def write():
    # balls: variant 0 plain, 1 carrying a power-up (its icon is drawn on top)
    for rid, rgb in BALLS:
        actor(rid, [(14, 14, rgb, 1, 0, 'c'), (14, 14, rgb | 0x404040, 1, 0, 'c')])
    # power-up icons, particles, the voice pool's sprites
    for rid, rgb in ICONS:
        actor(rid, [(6, 6, rgb, 1, 0, 'c')])
    for rid, rgb in zip(PARTICLES, PARTICLE_RGB):
        actor(rid, [(4, 4, rgb, 13, 60, 'c')], loop=False)
    for rid, (w, h, rgb, frames, ms, anchor, loop) in SPRITES.items():
        actor(rid, [(w, h, rgb, frames, ms, anchor)], loop)
    # launcher: frame 0 its body, frame k+1 the next ball of colour k, 8/13/16/17 the special shots
    actor(65945, [strip(16, 26, [(16, 26, 0x606070)] + [(16, 26, rgb) for _, rgb in BALLS] + [(16, 26, 0xFFFFFF)] * 11)])
    # boss gauge: frame 1 the fill that the code clips to the shots left, frame 0 a thin mark over it
    actor(65894, [strip(16, 44, [(4, 44, 0x202020), (16, 44, 0xFF8000)])])
    # bosses: each move plays once
    for ids, rgb in BOSSES:
        for n, rid in enumerate(ids):
            actor(rid, [(56, 72, 0xFF4040 if n == 5 else rgb, 3, 250, 'c')], loop=False)
    # level paths
    for n, data in enumerate(LEVELS):
        put(65537 + n, data)
