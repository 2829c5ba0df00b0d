"""Data of the brick-breaker: its sprites, tiles, levels and world maps."""
from mkdata import put, png, image, model, actor, i8, u8, i16, i32


def write():
    pass
