#!/usr/bin/env python3
"""Writes the game's data into src/main/resources/res, one file per resource id: blank placeholder
art (flat rectangles of one colour), the menus' tables and the levels. Run from the repository
root: python3 tools/mkdata.py"""
import os, struct, zlib

OUT = 'src/main/resources/res'
_next = {'image': 0x1F0000, 'model': 0x1F8000}
_images = {}


def put(rid, data):
    with open('%s/%d' % (OUT, rid), 'wb') as f:
        f.write(bytes(data))


def i8(*v): return struct.pack('>%db' % len(v), *v)
def u8(*v): return struct.pack('>%dB' % len(v), *v)
def i16(*v): return struct.pack('>%dh' % len(v), *v)
def i32(*v): return struct.pack('>%di' % len(v), *v)


def png(w, h, rgb):
    """A PNG of w x h pixels of one colour."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    row = b'\0' + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def image(w, h, rgb):
    """The id of a PNG resource of that size and colour."""
    if (w, h, rgb) not in _images:
        _images[w, h, rgb] = _next['image']
        put(_next['image'], png(w, h, rgb))
        _next['image'] += 1
    return _images[w, h, rgb]


def model(rid, w, h, rgb, frames=1, ms=100, anchor='c'):
    """A model of `frames` parts of `ms` each (0 holds for ever), each part the same w x h
    rectangle, of colour rgb or of the colours in the list rgb, one a part; anchor 'c' centres it on
    the drawing point, 'tl' puts its top-left there and 'b' its bottom middle. rid None takes a
    fresh id. Returns the id."""
    if rid is None:
        rid = _next['model']
        _next['model'] += 1
    x, y = {'c': (-(w // 2), -(h // 2)), 'tl': (0, 0), 'b': (-(w // 2), -h)}[anchor]
    colours = rgb if isinstance(rgb, list) else [rgb] * frames
    parts = b''.join(u8(1, 1) + i32(image(w, h, c)) + u8(253) + i16(x, y) for c in colours)
    put(rid, u8(3, frames, 0, 0) + i16(x, y, w, h) + u8(0) + u8(*[255] * frames)
        + struct.pack('>%dH' % frames, *[ms] * frames) + u8(0) + parts)
    return rid


def actor(rid, anims, loop=True):
    """An Actor(int) resource: its animations, each a model() argument tuple (w, h, rgb[, frames,
    ms, anchor]) or a model id."""
    ids = [a if isinstance(a, int) else model(None, *a) for a in anims]
    put(rid, u8(1 if loop else 0, len(ids)) + i32(*ids))


def main():
    os.makedirs(OUT, exist_ok=True)
    for name in os.listdir(OUT):
        os.remove(os.path.join(OUT, name))
    import menus, bricks, marbles
    menus.write()
    bricks.write()
    marbles.write()


if __name__ == '__main__':
    import mkdata
    mkdata.main()
