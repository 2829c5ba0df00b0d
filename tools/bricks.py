"""Data of the brick-breaker: its sprites, tiles, levels and world maps."""
import re
from mkdata import put, model, i8, u8, i16, i32

# the level chunks, in GameConstants.stringIds order
LEVELS = [int(n) for n in re.search(r'stringIds = \{([^}]*)\}', open('src/main/java/GameConstants.java').read()).group(1).split(',')]
MAPS = [1900918, 1900920, 1900922, 1900924, 1900926]
# each level's section count: its sections take the ids up to the next level's
COUNTS = [b - a - 1 for a, b in zip(LEVELS, LEVELS[1:] + MAPS[:1])]
TILES, HEADER2, BANK, TUTORIAL = 1900544, 1900565, 1900928, 1900749

# sprites: id: (w, h, rgb, frames, ms, anchor)
SPRITES = {
    # world map: tile kinds 3/4/5/6, player, kind 1 new/done, kind 2 new/flagged/done, empty, slides
    65615: (28, 28, 0xC03030, 1, 0, 'c'), 65748: (28, 28, 0x3060C0, 1, 0, 'c'),
    65648: (28, 28, 0x60A0E0, 1, 0, 'c'), 65652: (10, 28, 0x305080, 1, 0, 'c'),
    65759: (14, 14, 0xFFFF40, 1, 0, 'c'), 65712: (28, 28, 0x40A040, 1, 0, 'c'),
    65723: (28, 28, 0x205020, 1, 0, 'c'), 65768: (28, 28, 0xE0A020, 1, 0, 'c'),
    65796: (28, 28, 0xF0D060, 1, 0, 'c'), 65797: (28, 28, 0x806010, 1, 0, 'c'),
    65655: (6, 6, 0x808080, 1, 0, 'c'), 65656: (28, 28, 0xFFFFFF, 1, 400, 'c'),
    65718: (28, 28, 0xFFFFFF, 1, 400, 'c'),
    # play: score digits 0-9, balls (normal, power, fragile)
    65694: (10, 14, 0xFFFFFF, 10, 100, 'b'), 65601: (8, 8, 0xFF00FF, 1, 0, 'c'),
    65598: (8, 8, 0xFF8000, 1, 0, 'c'), 65842: (8, 8, 0x00FFFF, 1, 0, 'c'),
    # off-screen paddle markers, death ring, stun halo, aim dot, laser
    65650: (12, 6, 0xFFFFFF, 1, 0, 'c'), 65629: (8, 6, 0xFFFFFF, 1, 0, 'c'), 65753: (4, 6, 0xFFFFFF, 1, 0, 'c'),
    65840: (24, 24, 0xFF4040, 1, 600, 'c'), 65841: (48, 16, 0xFFFF80, 1, 100, 'c'),
    65843: (2, 2, 0xFFFFFF, 1, 0, 'c'), 65724: (4, 40, 0xFF2020, 2, 100, 'b'),
    # effects: hit spark, explosion, slide trail
    65593: (6, 6, 0xFFFFA0, 1, 200, 'c'), 65849: (36, 24, 0xFF8000, 1, 300, 'c'), 65616: (8, 8, 0xA0A0FF, 1, 100, 'c'),
    # results panel: arrows, bonus badge, unlock row, meter frame, meter, cursors; progress bar
    65766: (6, 8, 0xFFFFFF, 1, 0, 'c'), 65719: (6, 8, 0xFFFFFF, 1, 0, 'c'), 65643: (12, 12, 0xFFD000, 2, 200, 'c'),
    65663: (180, 14, 0x604020, 1, 0, 'c'), 65750: (160, 8, 0x202020, 1, 0, 'c'), 65736: (150, 6, 0x40C040, 1, 0, 'c'),
    65630: (4, 10, 0xFFFFFF, 1, 0, 'c'), 65770: (4, 10, 0xFFFF00, 1, 0, 'c'),
    65845: (240, 4, 0x303030, 1, 0, 'tl'), 65846: (240, 4, 0xFFD000, 1, 0, 'tl'),
    # field elements: attract, repel; switch idle, hit; catcher idle, holding (its arrow turns once a second); force field
    65647: (12, 12, 0x2040FF, 1, 0, 'c'), 65729: (12, 12, 0xFF4020, 1, 0, 'c'),
    65658: (12, 8, 0x20E0E0, 1, 0, 'tl'), 65599: (12, 8, 0xE0E0E0, 1, 300, 'tl'),
    65632: (14, 14, 0x909090, 1, 0, 'c'), 65610: (14, 14, 0xC0C0C0, 4, 250, 'c'), 65889: (80, 6, 0x80FFFF, 1, 0, 'c'),
}
# paddle sizes 0 (widest) to 4, then the same sizes just hit; grow and shrink steps
PADDLES = [65640, 65697, 65716, 65675, 65773, 65681, 65596, 65737, 65734, 65612]
STEPS = [65715, 65620, 65622, 65746, 65757, 65763, 65633, 65671]
# falling power-ups 0-19: good ones light, bad ones dark
PICKUPS = [65646, 65704, 65693, 65666, 65677, 65810, 65800, 65802, 65777, 65613,
           65623, 65803, 65801, 65813, 65740, 65822, 65812, 65798, 65720, 65805]
# cursor frames by the checkpoint's open sides
CURSORS = [65826, 65829, 65832, 65830, 65824, 65833, 65823, 65821, 65831, 65827, 65816, 65819, 65817, 65818, 65828, 65820, 65834]
# bricks by layer id (small, wide, big): types 0-3 (3 also the death), types 4-7, hit flash
SIZES = [(12, 8), (24, 8), (24, 16)]
BRICKS = [[65714, 65634, 65765, 65722], [65778, 65730, 65682, 65678], [65618, 65645, 65602, 65651]]
SOLIDS = [[65662, 65631], [65731, 65668], [65657, 65672, 65624, 65691]]
FLASHES = [65780, 65743, 65679]
BRICK_RGB = [0x2060E0, 0x20A0A0, 0x40C040, 0xC0C040, 0x707070, 0xE04020, 0xA08020, 0xFFD700]
# boss nodes by kind (0 core, 1, 2) and hits left 1-4: index kind*4 + hits - 1
NODES = [65863, 65863, 65856, 65617, 65861, 65858, 65854, 65726, 65860, 65859, 65862, 65701]
NODE_RGB = [0xFF2060, 0xFF2060, 0xFF2060, 0xFF2060, 0x80C0FF, 0x6090D0, 0x4060A0, 0x203070, 0xFFA060, 0xD08040, 0xA06020, 0x704010]

# power-up drop weights (per mille of a hit) by effect, and the header int each one is read from
WEIGHTS = [10, 10, 10, 15, 5, 5, 5, 5, 5, 10, 5, 5, 5, 5, 5, 5, 2, 5, 5, 0]
WEIGHT_INT = [0, 1, 2, 3, 9, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20]
# a level's sections by index: (section type, layer id); 3 holds the objects; from 5 on small, wide, big in turn
KINDS = {0: (0, 0), 1: (2, 2), 2: (1, 1), 4: (3, 0)}
GRID_W, GRID_H = [20, 10, 10], [28, 28, 14]

# world maps 0-4: level per tile (start, plain, checkpoint, 3 plain, side, timed; the checkpoint and the
# timed one play all their sections, so they are small levels), boss size, bonus level
WORLDS = [([0, 1, 19, 2, 4, 6, 13, 17], 5, 38), ([8, 10, 30, 11, 14, 16, 12, 27], 5, 39),
          ([20, 21, 33, 22, 24, 28, 23, 36], 7, 49), ([31, 32, 35, 34, 40, 41, 42, 37], 7, 50),
          ([43, 44, 52, 45, 51, 53, 46, 47], 9, 54)]


def section(kind, depth, cells):
    """A tile section: its grid size follows the layer id's brick size; cells {(col, row): type}."""
    w, h = GRID_W[depth], GRID_H[depth]
    return i32(w, h, depth) + u8(1, depth) + i8(*[cells.get((c, r), -1) for r in range(h) for c in range(w)])


def band(k, s, depth, b):
    """The bricks of section s of level k in band b (16 px high from y 16): a row of big bricks
    with two gold ones for section 1, a half-filled mix for the others."""
    if depth == 2:
        cells = [(c, 1 + b) for c in range(10)]
    else:
        cells = [(c, r) for r in (2 + 2 * b, 3 + 2 * b) for c in range(GRID_W[depth])]
    if s == 1:
        return dict(((c, r), 6 if c in (2, 7) else 4 if c in (0, 9) and k % 3 == 1 else 3 - c % 2)
                    for c, r in cells if c not in (1, 8))
    return dict(((c, r), [3, 3, 2, 1, 3, 5, 0, 2][(c + r + k + s) % 8])
                for c, r in cells if (c * 5 + r * 3 + k + s) % 4 < 2)


def level(rid, k, n, tutorial=False):
    """Level k (chunk rid) with sections rid+1 .. rid+n."""
    ints = [0] * 21
    for effect, weight in enumerate(WEIGHTS):
        ints[WEIGHT_INT[effect]] = 0 if tutorial else weight
    order = [s for s in [1, 0, 2] + list(range(4, n)) if s < n]
    table = b''
    for s in range(n):
        if s == 3:  # objects: a catcher, a pulling and a pushing field, a switch that brings out section 2
            table += i32(rid + 1 + s) + u8(4)
            put(rid + 1 + s, i32(0, 0, 0, 0) + i16(4) + u8(0) + i8(4, 26) + u8(1) + i8(15, 24) + i16(4, 600)
                + u8(2) + i8(9, 28) + i16(3, 600) + u8(4) + i8(17, 26, 2) + u8(0))
            continue
        kind, depth = [(0, 0), (1, 1)][s] if tutorial else KINDS.get(s, [(0, 0), (1, 1), (2, 2)][s % 3])
        table += i32(rid + 1 + s) + u8(kind)
        put(rid + 1 + s, section(kind, depth, band(k, 0 if tutorial and s else s, depth, order.index(s))))
    put(rid, i32(*ints) + u8(n) + table)


def world(rid, lv, boss, bonus, m):
    """A world map (5 x 7 cells of 32 px): a path from the start up to the boss, a checkpoint, a
    side level and a timed level whose short cut climbs to the row below the boss."""
    def spawn(kind, col, row, t, want):
        layers = [s for s in want if s < COUNTS[lv[t]]]
        return u8(kind) + i8(col, row) + u8(lv[t]) + i8(len(layers)) + i32(*layers)
    entries = [spawn(0, 2, 6, 0, [0, 1]), spawn(1, 2, 5, 1, [0, 1, 2]), u8(2) + i8(2, 4) + u8(lv[2], m + 1),
               spawn(1, 2, 3, 3, [0, 1, 2, 3]), spawn(1, 2, 2, 4, [0, 1, 2, 3, 4]), spawn(1, 2, 1, 5, range(6)),
               spawn(1, 3, 4, 6, [1, 2]), u8(4) + i8(1, 4, 1, 1) + u8(lv[7]), u8(3) + i8(2, 0) + u8(boss)]
    put(rid, u8(bonus, 1) + i32(rid + 1) + u8(5))
    put(rid + 1, i32(5, 7, 32, 32) + i16(len(entries)) + b''.join(entries))


def write():
    # sprites
    for rid, args in SPRITES.items():
        model(rid, *args)
    for n, rid in enumerate(PADDLES):
        model(rid, [64, 52, 40, 32, 24][n % 5], 8, 0xE0E0E0 if n < 5 else 0xFFFFFF, 1, 0, 'c')
    for n, rid in enumerate(STEPS):
        model(rid, [52, 40, 32, 24, 32, 40, 52, 64][n], 8, 0xC0C0C0, 1, 150, 'c')
    for n, rid in enumerate(PICKUPS):
        model(rid, 16, 10, 0x40FF40 - n * 0x000C00 if n < 10 else 0xA02060 + (n - 10) * 0x080000, 1, 0, 'c')
    for rid in CURSORS:
        model(rid, 6, 6, 0xFFFFFF, 1, 0, 'tl')
    for depth, (w, h) in enumerate(SIZES):
        for t, rid in enumerate(BRICKS[depth]):
            model(rid, w - 1, h - 1, BRICK_RGB[t], 1, 200, 'tl')
        for t, rid in enumerate(SOLIDS[depth]):
            model(rid, w - 1, h - 1, BRICK_RGB[4 + t], 1, 0, 'tl')
        model(FLASHES[depth], w - 1, h - 1, 0xFFFFFF, 1, 80, 'tl')
    for n, rid in enumerate(NODES):
        model(rid, 24, 16, NODE_RGB[n], 1, 0, 'c')
    # tiles: one per bank group (small, wide, big) and cell type 0-6; the bank; Header2
    for t in range(21):
        put(TILES + t, u8(t % 7))
    put(BANK, u8(3) + b''.join(u8(7, w, h) + i32(*range(TILES + 7 * g, TILES + 7 * g + 7)) for g, (w, h) in enumerate(SIZES)))
    put(HEADER2, i32(0))
    # levels, each followed by its sections; the tutorial plays small and wide bricks only
    for k, rid in enumerate(LEVELS):
        level(rid, k, COUNTS[k], rid == TUTORIAL)
    # world maps
    for m, (lv, boss, bonus) in enumerate(WORLDS):
        world(MAPS[m], lv, boss, bonus, m)
