#!/usr/bin/env python3
"""Writes the screen flow, src/main/resources/res/60001, in the format SpriteSheet.load and
DCRat read, and the more-games table res/60000 that GameScreen.loadResources(21) reads.

Flow layout (big-endian):
  byte actionCount, byte 0, short node[actionCount] (action -> node, -1 none),
  byte 0, byte baseCount, byte loadCount, byte pairCount,
  byte kind[all nodes], short offset[all nodes], byte startNode, then the bodies.
Nodes are base nodes (menus, kinds 0-18, and screens, kinds 19-32), then loading steps,
then pairs. Bodies:
  base:    byte exitCount, exitCount signed bytes (actions; -3 back, -2 default);
           a menu goes on with byte layout, byte itemCount, byte align, byte mode,
           byte headerAlign, short headerLabel (-1 none), images, byte selectKey, byte backKey,
           and per item: byte type (0 normal, 1 text, 4 slider, 5 choice), short label,
           byte action, images, then for a slider byte level, byte levels, for a choice
           byte n and n short labels. images: byte n and n times (int id, byte type),
           as SpriteSheet.loadImages reads them.
  loading: byte n, n bytes: the action taken when done, then groups to load (g) or to
           release (16 + g).
  pair:    byte action if the kind's condition holds, byte action if not.
Run it again after changing the tables below: python3 tools/flow.py
"""
import os
import struct

RES = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res')
NONE, BACK, DEFAULT = -1, -3, -2
SELECT, OK, BACKKEY, EXIT = 0, 1, 5, 12

def item(label, action, t=0, extra=()):
    return (t, label, action, extra)

def hidden():
    # a slot that GameScreen.checkCondition hides
    return item(0, 0)

def menu(kind, exits, header, items, layout=0, mode=2, align=1, keys=(SELECT, BACKKEY), count=None):
    return ('menu', kind, exits, (layout, len(items) if count is None else count, align, mode, header, keys, items))

def screen(kind, exits):
    return ('screen', kind, exits, None)

LEVELS = [item(36 + n, 23) for n in range(10)]

# Base nodes by name: the menus (GameScreen templates) and the screens.
BASE = [
    ('SPLASH', screen(19, [38])),
    ('LOGO', screen(20, [39])),
    ('MAIN', menu(0, [4], 2, [item(35, 53), item(46, 1), hidden(), item(6, 3), hidden(), item(8, 25),
                              item(4, 14), item(46, 1), item(10, 17), item(11, 22), hidden(), item(12, 4)],
                  keys=(SELECT, EXIT))),
    ('OPTIONS', menu(2, [BACK], 4, [hidden(), item(18, 27, 4, (0, 5)), hidden(), hidden(), item(19, 32),
                                    item(20, 43)])),
    ('SOUND', menu(3, [49], 14, [item(16, 33), item(17, 34)], keys=(SELECT, -1))),
    ('FIRSTLANG', menu(5, [51], 19, [], keys=(SELECT, -1))),
    ('LANG', menu(6, [BACK], 19, [])),
    ('INGAME', menu(7, [2], 30, [item(22, 2), item(10, 17), hidden(), item(18, 26, 4, (0, 5)), hidden(),
                                 hidden(), item(26, 9), item(27, 8)])),
    ('HELP', menu(8, [BACK], 10, [item(28, 0, 1)], layout=1, keys=(OK, BACKKEY))),
    ('ABOUT', menu(9, [BACK], 11, [item(29, 0, 1)], layout=1, keys=(OK, BACKKEY))),
    ('RESET', menu(11, [BACK], 21, [item(17, 14), item(16, 12), hidden()])),
    ('SELECT', menu(12, [BACK], 8, LEVELS)),
    ('END', menu(15, [8], 31, [item(32, 8, 1), hidden(), hidden()], layout=1, keys=(OK, -1))),
    ('SELECT2', menu(18, [8], 8, LEVELS)),
    ('MORE', screen(21, [BACK])),
    ('ADGAME', screen(22, [2])),
    ('ADMAIN', screen(23, [42])),
    ('AD', screen(24, [BACK])),
    ('GAME', screen(25, [5])),
    ('BAR', screen(29, [19])),
]

# Loading steps: (name, kind for GameScreen.getWaitPercent/getMaxTime, next action, groups).
def release(g):
    return 16 + g

LOADS = [
    ('START', 0, 37, [4]),
    ('AFTERLOGO', 0, 40, [release(4)]),
    ('LEVEL', 0, 47, [release(6), 2, 3]),
    ('TOMAIN', 0, 42, [release(2), release(6)]),
    ('TOBAR', 0, 46, [6]),
    ('TOSELECT', 0, 50, [release(2), release(6)]),
    ('TOEND', 0, 56, [release(2), release(6)]),
    ('TOMORE', 21, 45, []),
    ('TOAD', 24, 55, []),
]

# Pairs: (name, GameScreen.isConditionMet condition, action if true, action if false).
PAIRS = [
    ('FIRSTRUN', 33, 41, 49),
    ('ADMAINQ', 36, 48, 42),
    ('PREGAME', 34, 44, 2),
    ('NEXT', 41, 36, 21),
]

# Action -> node; the rest lead nowhere (GameScreen.applyAction alone).
ACTIONS = {
    1: 'TOMORE', 2: 'GAME', 3: 'LEVEL', 5: 'INGAME', 6: 'TOBAR', 7: 'GAME', 8: 'TOMAIN', 9: 'GAME',
    12: 'OPTIONS', 14: 'OPTIONS', 17: 'HELP', 18: 'NEXT', 19: 'TOMAIN', 20: 'TOSELECT', 21: 'LEVEL',
    22: 'ABOUT', 23: 'LEVEL', 25: 'SELECT', 30: 'OPTIONS', 32: 'LANG', 33: 'ADMAINQ', 34: 'ADMAINQ',
    35: 'SOUND', 36: 'TOEND', 37: 'SPLASH', 38: 'LOGO', 39: 'AFTERLOGO', 40: 'FIRSTRUN', 41: 'FIRSTLANG',
    42: 'MAIN', 43: 'RESET', 44: 'ADGAME', 45: 'MORE', 46: 'BAR', 47: 'PREGAME', 48: 'ADMAIN',
    49: 'ADMAINQ', 50: 'SELECT2', 51: 'SOUND', 53: 'TOAD', 55: 'AD', 56: 'END',
}

def images():
    return b'\x00'

def body(node):
    sort, kind, exits, m = node
    out = bytes([len(exits)]) + struct.pack('>%db' % len(exits), *exits)
    if sort == 'menu':
        layout, count, align, mode, header, keys, items = m
        out += bytes([layout, count, align, mode, 0]) + struct.pack('>h', header) + images()
        out += struct.pack('>bb', *keys)
        for t, label, action, extra in items:
            out += struct.pack('>bhB', t, label, action) + images()
            if t == 4:
                out += bytes(extra)
            elif t == 5:
                out += bytes([len(extra)]) + b''.join(struct.pack('>h', l) for l in extra)
    return out

def flow():
    names = [n for n, _ in BASE] + [l[0] for l in LOADS] + [p[0] for p in PAIRS]
    index = {n: i for i, n in enumerate(names)}
    count = max(ACTIONS) + 1
    head = bytes([count, 0]) + b''.join(struct.pack('>h', index[ACTIONS[a]] if a in ACTIONS else -1)
                                         for a in range(count))
    kinds = [node[1] for _, node in BASE] + [l[1] for l in LOADS] + [p[1] for p in PAIRS]
    bodies = [body(node) for _, node in BASE]
    bodies += [bytes([1 + len(l[3]), l[2]] + l[3]) for l in LOADS]
    bodies += [bytes([p[2], p[3]]) for p in PAIRS]
    head += bytes([0, len(BASE), len(LOADS), len(PAIRS)]) + bytes(kinds)
    start = len(head) + 2 * len(names) + 1
    offsets = []
    for b in bodies:
        offsets.append(start)
        start += len(b)
    return head + b''.join(struct.pack('>H', o) for o in offsets) + bytes([index['START']]) + b''.join(bodies)

# More-games table: byte count, then per game the ints {description, title, right icon, left icon}.
GAMES = [(79, 77, 0x50010, 0x50011), (80, 78, 0x50012, 0x50013)]

def more_games():
    return bytes([len(GAMES)]) + b''.join(struct.pack('>4i', *g) for g in GAMES)

if __name__ == '__main__':
    with open(os.path.join(RES, '60001'), 'wb') as f:
        f.write(flow())
    with open(os.path.join(RES, '60000'), 'wb') as f:
        f.write(more_games())
