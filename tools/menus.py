"""Data of the boot, the menus, the soft keys, the trial and the links screen."""
from mkdata import put, png, image, model, actor, i32, u8

# soft key id: (text id, type 2 = the right-hand key)
SOFT_KEYS = {0: (16, 0), 1: (17, 0), 2: (18, 0), 5: (19, 2), 6: (20, 2), 7: (21, 2), 13: (22, 2),
             14: (23, 0), 38: (24, 0)}
# GameCanvas actions
TRIAL, LINKS, EXIT, RESUME, QUIT, STORY, ARCADE, MARBLE, FREE_PLAY, TIME_ATTACK, PLAY_MARBLE = range(2, 13)
# screens: style, title, select key, back key, entries (text, icon actor, action, screen)
SCREENS = [
    (101, 25, 0, -1, [(26, 65990, STORY, -1), (27, 65991, ARCADE, -1), (28, 65992, 0, 1),
                      (29, 65993, LINKS, -1), (0, 65994, TRIAL, -1), (30, 65995, EXIT, -1)]),
    (0, 28, 0, 5, [(32, -1, MARBLE, 3), (33, -1, FREE_PLAY, 3), (34, -1, TIME_ATTACK, -1)]),
    (0, 35, 0, -1, [(36, -1, RESUME, -1), (37, -1, QUIT, 0)]),
    (100, -1, 0, 5, [(38, -1, PLAY_MARBLE, -1)]),  # the carousel draws its own title
]


def write():
    put(1966174, b'')  # no palettes: the art is PNG
    put(1966224, b''.join(u8(k) + i32(t) + u8(0) + i32(-1) + u8(side) for k, (t, side) in SOFT_KEYS.items()))
    flow = [len(SCREENS)]
    for style, title, select, back, entries in SCREENS:
        flow += [style, title, select, back, len(entries)]
        for e in entries:
            flow += list(e)
    put(65536, i32(*flow))
    # main menu icons: normal, focused, flagged
    for n, rgb in enumerate([0xC04040, 0x40C040, 0x4040C0, 0xC0C040, 0xC040C0, 0x808080]):
        actor(65990 + n, [(24, 24, rgb, 1, 0, 'b'), (28, 28, rgb | 0x3F3F3F, 1, 0, 'b'), (24, 24, 0x404040, 1, 0, 'b')])
    # level select: slot types locked, normal, bonus, endless; centre marker; left, right arrows
    for rid, rgb in zip((65928, 65917, 65908, 65912), (0x404040, 0x40A0E0, 0xE0C040, 0xE04040)):
        actor(rid, [(32, 32, rgb, 3, 100)], loop=False)
    actor(65914, [(40, 40, 0xFFFFFF, 2, 250)])
    actor(65959, [(10, 16, [0xE0E0E0, 0xFFFFFF, 0x808080], 3, 100)])
    actor(65958, [(10, 16, [0xE0E0E0, 0xFFFFFF, 0x808080], 3, 100)])
    actor(65909, [(12, 12, [0xFFD000, 0xC08000, 0x606060], 3, 100)])  # rating star: full, half, empty
    # menu arrows: up and down (idle, press, held), page left and right (idle, press)
    for rid in (65570, 65571, 65573, 65574, 65576, 65578):
        model(rid, 12, 8, 0xE0E0E0, 1, 0)
    for rid in (65572, 65575, 65577, 65579):
        model(rid, 12, 8, 0xFFFF80, 2, 100)
    put(65989, u8(0) + i32(image(12, 12, 0xE0E0E0)) + u8(253))  # the pause soft key's icon
    # links: two links, each {second text, main text, second icon, main icon}; the arrows
    put(65565, u8(2) + i32(41, 40, -1, -1) + i32(43, 42, -1, -1))
    put(65563, png(8, 12, 0xE0E0E0))
    put(65564, png(8, 12, 0xE0E0E0))
