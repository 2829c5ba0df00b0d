"""Data of the marble shooter: its sprites and its 24 level paths."""
from mkdata import put, png, image, model, actor, i8, u8, i16, i32


def write():
    pass
