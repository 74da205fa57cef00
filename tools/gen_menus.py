#!/usr/bin/env python3
"""Writes /menu01.bin, /menu02.bin, /menu03.bin, /hdr and /s0_{4,5,7,8}.txt (layout: MenuScreen.java, CharCodec.java)."""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
FH = (14, 12)          # line heights of font 0 (bigfont.rff: bold medium) and font 1 (smallfont: bold small)
P = 17                 # list row pitch
SPRITES = [('/bigfont.png', '/bigfontpal.bin'), ('/smallfont.png', '/smallfontpal.bin')]
LEFT, RIGHT, UP, DOWN, FIRE, BACK, SEL = range(7)   # binding key indexes
HEROES = ['Elf', 'Valkyrie', 'Warrior', 'Wizard']

# ---- strings: id -> text ('|' = line break, \0..\4 only where MenuScreen.buildLabel supplies parts)
S = {1: 'Enable sound?', 2: 'Yes', 3: 'No', 4: 'Resume', 5: 'Main menu', 6: 'Paused', 7: 'Sound: Off', 8: 'Sound: On',
     9: 'Continue', 10: 'Quit', 11: 'Start', 12: 'Program', 13: 'Select', 15: 'OK', 16: 'Back', 17: 'Game over',
     18: 'Left/Right: change', 32: 'the arrow keys', 33: '5', 34: '*', 39: 'Version \\0', 66: 'High scores',
     67: 'Score: \\0', 71: 'New high score!', 72: 'Up/Down: letter', 73: 'Left/Right: move', 78: '#', 79: '0',
     80: 'Move with \\0 (or 2 4 6 8).|Attack with \\1.|Potion: \\2.|Next hero: \\3.|Auto-fire: \\4.|Pause: right soft key.||'
         'Arcade: one hero, ten levels. Collect keys, potions and treasure and find the exit.||'
         'Quest: lead four heroes through the stages and defeat the boss.||'
         'Arena: survive as many waves as you can.',
     81: 'Arcade', 82: 'Quest', 83: 'Tutorial', 84: 'Arena', 85: 'Options', 86: 'Help', 87: 'About',
     88: 'More games', 89: 'Exit', 90: 'New game', 91: 'Choose your hero', 92: 'Normal', 93: 'Hard',
     94: 'New quest', 95: 'Start', 96: 'Vibrate: Off', 97: 'Vibrate: On', 98: 'Auto-fire: Off', 99: 'Auto-fire: On',
     104: 'Controls: 8-way', 105: 'Controls: Turn', 106: 'Controls: Rotate', 107: 'Arena scores',
     108: 'Left/Right: other table', 109: 'A dungeon game for phones.|Made by the Program developers.',
     111: 'Four heroes, one quest.', 112: 'One hero, ten levels.', 113: 'Fight wave after wave.',
     151: 'Level \\0', 152: 'Bonus: \\0', 195: 'Tutorial', 196: 'HP', 197: 'Score', 198: 'Time',
     199: 'Use a potion?', 200: 'Continue the quest?', 201: 'Potions left: \\0', 202: 'You died.', 203: 'Score: \\0',
     204: 'Victory!', 205: 'Coins: \\0', 206: 'Start', 207: 'Stage \\0', 208: 'Find the treasure and the exit.',
     209: 'Step on the marks to learn the game.', 210: 'Chest \\0', 211: 'Level \\0', 212: 'Reach the exit.',
     213: 'Boss fight', 214: 'Defeat the boss.', 215: 'Final battle', 216: 'Survive the waves.',
     242: 'Level complete', 243: 'Boss', 244: 'Score: \\0', 245: 'Wave \\0'}
for i, h in enumerate(HEROES):
    S[100 + i] = S[153 + i] = h
for i in range(5):
    S[56 + i], S[61 + i] = '%d. \\%d' % (i + 1, i), '\\0'
for i in range(3):
    S[68 + i] = '\\0'
MSG = {0: 'Hurry! \\0', 1: 'Time: \\0', 2: 'You found a key.', 3: 'You found a potion.', 10: '\\0 gets more time.',
       11: 'Bonus: \\0', 12: 'Bonus: \\0', 13: 'Bonus: \\0', 14: 'Bonus: \\0', 15: 'Bonus: \\0', 16: 'Bonus: \\0',
       17: 'The way is open.', 18: 'A wall breaks.', 19: 'A potion exploded!', 20: 'You found a secret!',
       21: 'Enemies destroyed!', 23: 'You have no potions.', 25: 'You paid the toll.', 26: 'An enemy got away.'}
for c in range(27):
    S[157 + c] = MSG.get(c, '\\0 is stronger!' if 4 <= c <= 9 else 'Watch out!')
HINT = ['Find the exit.', 'Keys open doors.', 'Potions heal you.', 'Beware of ghosts.', 'Collect the treasure.',
        'Some walls hide secrets.', 'Watch your health.', 'Enemies come in waves.', 'Use your potions well.',
        'The last level!', 'Bonus level: be quick!']
TUT = ['Move with the arrow keys.', 'Pick up potions.', 'Fire with \\1.', 'Step on switches to open doors.', 'Doors open from switches.',
       'Change hero with \\3.', 'The wizard burns force fields.', 'The warrior breaks blocks.', 'Use a potion with \\2.',
       'Find the exit.', 'The hub leads to every quest.', 'Heroes cannot cross water.', 'Timed switches close again.',
       'A secret exit!', 'The boss door opens when all treasure is found.', 'Take the treasure.', 'A hidden room.',
       'The elf portal.', 'The valkyrie portal.', 'The warrior portal.', 'The wizard portal.']
for i in range(11):
    S[184 + i] = HINT[i]
for i in range(25):
    S[217 + i] = TUT[i] if i < len(TUT) else 'Good. Keep going.'
CHUNKS = [(4, 0, 80), (5, 80, 71), (7, 151, 105), (8, 256, 0)]


def be16(v): return struct.pack('>H', v)
def be32(v): return struct.pack('>i', v)
def rgb(c): return (c >> 16 & 255, c >> 8 & 255, c & 255)
def node(code, x, y, w, h): return bytes([code]) + struct.pack('<4H', x, y, w, h)
def grp(x, y, w, h, kids, e=None): return node(0x80 if e is not None else 0, x, y, w, h) + bytes([len(kids)] + ([e] if e is not None else [])) + b''.join(kids)
def leaf(x, y, w, h, e, mode=0): return node(2, x, y, w, h) + bytes([e, mode])
def patches(ps): return bytes([len(ps)]) + b''.join(ps)
def pset(ref, k, vb): return bytes([ref, k - 1, len(vb)]) + bytes(vb)      # element byte k.. := vb
def pvar(ref, k, n, var): return bytes([ref, k - 1, 0x80 | n, var])       # element byte k.. := low n bytes of var
def item(x, y, t, ps=(), script=None): return node(3 | (0x80 if script else 0), x, y, 0, 0) + bytes([t]) + patches(list(ps)) + (script or b'')
def go(k, m): return [1 | k << 4, m]
def act(k, a): return [6 | k << 4, a]
def inc(k, v): return [4 | k << 4, v]
def dec(k, v): return [5 | k << 4, v]
def slot(k, val, s): return [7 | k << 4, val, s]
def lr(v): return dec(LEFT, v) + inc(RIGHT, v)


def scr(binds, op=255, nav=True):
    b = bytes(binds)
    return struct.pack('<I', (0x3F | 1 << 6 if nav else 0) | op << 24) + bytes([len(b)]) + b


class MenuFile:
    def __init__(self):
        self.els, self.recs = [], {}
        self.bg = self.rect(0x102040, 0x4060A0)
        self.lbl = self.el(7, 1, 176, P, 0, 0, 0, 0, 0)              # list label, patched by items
        self.inv = self.el(0, 0)
        self.box = self.el(16, 1, 150, 110, 10, *bytes(16))
        self.tpl = [bytes([0]) + patches([pset(self.lbl, 8, [1])]) + leaf(0, 0, 176, P, self.lbl, 2),   # 0 list row
                    bytes([0, 0]) + grp(0, 0, 0, 0, []),                                                 # 1 empty
                    bytes([0, 0]) + leaf(13, 45, 150, 110, self.box)]                                    # 2 message box

    def el(self, *b):
        b = bytes(b)
        if b not in self.els:
            self.els.append(b)
        return self.els.index(b)

    def rect(self, fill, border): return self.el(5, 1, 0, 0, *rgb(fill), *rgb(border), 0, 0, 0, 0, 0)
    def lab(self, tid, sub=0, font=0, pal=0, h=P): return self.el(7, 1, 176, h, tid >> 8, tid & 255, sub, font, pal)
    def txt(self, tid, font=1): return self.el(8, 1, 0, 0, tid >> 8, tid & 255, 0, font, *bytes(5))
    def title(self, tid, y=6): return leaf(0, y, 176, FH[0] + 2, self.lab(tid, pal=1), 2)
    def line(self, tid, y, pal=0, font=1): return leaf(0, y, 176, FH[font] + 2, self.lab(tid, font=font, pal=pal), 2)
    def para(self, tid, y, h=40): return leaf(8, y, 160, h, self.txt(tid), 2)
    def arrow(self, x, y, w, h, ov): return leaf(x, y, w, h, self.inv, ov << 2)

    def row(self, y, tid, binds=None, op=255, var=None, font=0, pal=0):
        ps = [pset(self.lbl, 4, be16(tid))] + ([pvar(self.lbl, 6, 1, var)] if var is not None else [])
        ps += [pset(self.lbl, 7, [font, pal])] if font or pal else []
        return item(0, y, 0, ps, scr(binds, op) if binds is not None else None)

    def keys(self, binds): return item(0, 0, 1, (), scr(binds))

    def menu(self, ids, kids, n, vars=(), soft=(13, 16), bg=True):
        v = b''.join(bytes([a, f]) + struct.pack('<i', s) for a, f, s in vars)
        rec = bytes([0, 0]) + be16(soft[0]) + be16(soft[1]) + bytes([255, 0, n, len(v)]) + v + bytes(4) \
            + grp(0, 0, 176, 202, kids, self.bg if bg else None)
        for i in ([ids] if isinstance(ids, int) else ids):
            self.recs[i] = rec

    def lst(self, ids, tid, rows, back=None, extra=(), y0=40, **kw):
        """rows: (text id, bindings) selectable list; back: menu for the right soft key."""
        b = go(BACK, back) if back is not None else []
        kids = [self.title(tid)] + list(extra) + [self.row(y0 + i * P, t, bb + b) for i, (t, bb) in enumerate(rows)]
        self.menu(ids, kids, len(rows), **kw)

    def write(self, name, count, first=0):
        dummy = self.recs.get(-1)
        recs = [self.recs.get(i, dummy) for i in range(count)]
        uniq = list(dict.fromkeys(recs))
        spr = bytes([len(SPRITES)]) + b''.join(n.encode() + b'\0' + p.encode() + b'\0\0' for n, p in SPRITES)
        tpl_at = 17 + len(spr)
        tpl_off, pos = [], tpl_at + 2 * len(self.tpl)
        for t in self.tpl:
            tpl_off.append(pos)
            pos += len(t)
        mt_at = pos
        pos += 1 + 2 * count
        rec_off = {}
        for r in uniq:
            rec_off[r] = pos
            pos += len(r)
        el_at = pos
        refs, p = [], 2 * len(self.els)
        for e in self.els:
            refs.append(p)
            p += len(e)
        font_at = el_at + p
        data = struct.pack('<HHHHHHHHB', 0, mt_at, tpl_at, el_at, font_at, 0, 17, 0, first) + spr
        data += b''.join(struct.pack('<H', o) for o in tpl_off) + b''.join(self.tpl)
        data += bytes([count]) + b''.join(struct.pack('<H', rec_off[r]) for r in recs) + b''.join(uniq)
        data += b''.join(struct.pack('<H', o) for o in refs) + b''.join(self.els)
        data += bytes([0, FH[0], 0, 0, 0, 0, 1, FH[1], 0, 0, 0, 0])
        assert len(data) < 65536 and len(self.els) < 255
        open(os.path.join(OUT, name), 'wb').write(data)


def hero_screen(f, tid, rows, back):
    """hero picture (overlay 15), name 100+var0 with arrows, rows (text, action) that also take LEFT/RIGHT."""
    kids = [f.title(tid), f.arrow(0, 30, 176, 76, 15), f.row(110, 100, var=0),
            f.arrow(10, 110, 24, P, 1), f.arrow(142, 110, 24, P, 2)]
    kids += [f.row(140 + i * P, t, lr(0) + act(SEL, a) + go(BACK, back)) for i, (t, a) in enumerate(rows)]
    return kids


def menu02():
    f = MenuFile()
    f.lst(-1, 1, [(3, slot(SEL, 1, 1) + act(SEL, 0)), (2, slot(SEL, 0, 1) + act(SEL, 0))], y0=90, soft=(13, 14))
    f.write('menu02.bin', 3, 2)


def menu01():
    f = MenuFile()
    main = [(81, go(SEL, 9)), (82, go(SEL, 22)), (83, act(SEL, 5)), (84, go(SEL, 31)), (85, go(SEL, 5)),
            (86, go(SEL, 6)), (87, go(SEL, 7)), (66, go(SEL, 17))]
    f.lst(0, 12, main + [(89, act(SEL, 7))], y0=30, soft=(13, 14))
    f.lst(1, 12, main + [(88, act(SEL, 8)), (89, act(SEL, 7))], y0=30, soft=(13, 14))
    opts = [(7, 0, 1, 2), (96, 2, 3, 2), (104, 3, 4, 3), (98, 4, 5, 2)]
    f.menu(5, [f.title(85), f.line(18, 150, 2)] + [f.row(40 + i * P, t, lr(v) + go(BACK, 0), op, var=v)
                                                   for i, (t, v, op, n) in enumerate(opts)],
           4, [(v, 0x80 | n, 0) for t, v, op, n in opts], soft=(14, 16))
    text = lambda tid: [leaf(8, 30, 160, 150, f.txt(tid)), f.arrow(0, 22, 176, 8, 5), f.arrow(0, 182, 176, 8, 6)]
    f.menu(6, [f.title(86)] + text(80) + [f.keys(go(BACK, 0) + go(SEL, 0))], 1, soft=(14, 16))
    f.menu(7, [f.title(87), f.line(12, 40, 1, 0), f.line(39, 64), leaf(8, 90, 160, 100, f.txt(109), 2),
               f.keys(go(BACK, 0) + go(SEL, 0))], 1, soft=(14, 16))
    f.lst(9, 81, [(90, go(SEL, 13))], back=0, extra=[f.line(112, 150, 2)])
    f.lst(10, 81, [(9, act(SEL, 0)), (90, go(SEL, 13))], back=0, extra=[f.line(112, 150, 2)])
    f.menu(13, hero_screen(f, 91, [(92, 2), (93, 1)], 9), 2, [(0, 0xC4, 0)])
    f.lst(22, 82, [(94, act(SEL, 4))], back=0, extra=[f.line(111, 150, 2)])
    f.lst(23, 82, [(9, act(SEL, 3)), (94, act(SEL, 4))], back=0, extra=[f.line(111, 150, 2)])
    f.menu(31, hero_screen(f, 91, [(95, 6)], 0) + [f.line(113, 186, 2)], 1, [(0, 0x84, 0)])
    for ids, tid, other in (((15, 17), 66, 35), ((34, 35), 107, 17)):
        rows = [leaf(12, 40 + i * 20, 100, P, f.lab(56, i)) for i in range(5)]
        rows += [leaf(64, 40 + i * 20, 100, P, f.lab(61, i), 1) for i in range(5)]
        for m in ids:
            sw = go(LEFT, other) + go(RIGHT, other) if m in (17, 35) else []
            hint = [f.line(108, 150, 2)] if sw else []
            f.menu(m, [f.title(tid)] + rows + hint + [f.keys(go(BACK, 0) + go(SEL, 0) + sw)], 1, soft=(14, 16))
    kids = [f.title(71), f.line(67, 34, 0, 0), f.line(72, 160, 2), f.line(73, 174, 2)]
    for i in range(3):
        x = 52 + i * 24
        kids += [f.arrow(x, 76, 24, 14, 45 + i), leaf(x, 94, 24, P, f.lab(68, i, pal=1), 2), f.arrow(x, 114, 24, 14, 48 + i)]
    binds = dec(LEFT, 0) + inc(RIGHT, 0) + inc(UP, 1) + dec(DOWN, 1)
    f.menu(16, kids + [item(0, 0, 1, (), scr(binds, 40, False))], 1, [(0, 3, 0), (1, 0x80 | 27, 0)], soft=(15, 14))
    f.lst(-1, 12, [(16, go(SEL, 0))], back=0)
    f.write('menu01.bin', 36, 0)


def menu03():
    f = MenuFile()
    f.menu(0, [f.title(6), f.row(60, 4, act(SEL, 0) + act(BACK, 0), 6),
               f.row(60 + P, 7, lr(0) + act(BACK, 0), 1, var=0), f.row(60 + 2 * P, 5, act(SEL, 2) + act(BACK, 0), 6)],
           3, [(0, 0x82, 0)], soft=(13, 14))
    start = lambda: [f.row(150, 206, act(SEL, 1))]
    f.menu(1, [f.title(151, 50), f.row(90, 184, var=0, font=1)] + start(), 1, soft=(13, 14))
    for m, t, s in ((6, 195, 209), (7, 207, 208), (8, 211, 212), (9, 213, 214), (10, 215, 214), (13, 245, 216)):
        f.menu(m, [f.title(t, 50), f.para(s, 84)] + start(), 1, soft=(13, 14))
    f.menu(2, [grp(0, 60, 176, 90, [f.line(242, 10, 1, 0), f.line(152, 34), f.row(60, 15, act(SEL, 4))], f.bg)],
           1, soft=(13, 14), bg=False)
    f.menu(3, [item(0, 0, 2, [pvar(f.box, 5, 4, 0), pvar(f.box, 9, 4, 1)], scr(act(SEL, 1)))], 1,
           soft=(15, 14), bg=False)
    f.lst(4, 199, [(2, act(SEL, 6)), (3, act(SEL, 5))], extra=[f.line(201, 30)], y0=70, soft=(13, 14))
    f.lst(11, 202, [(2, act(SEL, 8)), (3, act(SEL, 9))], extra=[f.line(200, 30)], y0=70, soft=(13, 14))
    f.lst(12, 204, [(15, act(SEL, 10))], extra=[f.line(203, 40)], y0=90, soft=(13, 14))
    f.lst(14, 17, [(15, act(SEL, 10))], extra=[f.line(244, 40)], y0=90, soft=(13, 14))
    f.lst(-1, 6, [(4, act(SEL, 1))], y0=90, soft=(13, 14))
    f.write('menu03.bin', 16, 1)


def strings():
    hdr = bytes([1, len(CHUNKS)])
    for c, first, n in CHUNKS:
        hdr += bytes([c]) + be16(first) + be16(n)
        txt = ''.join(S.get(i, '') + '\n' for i in range(first, first + n))
        assert txt.isascii() and '\r' not in txt
        open(os.path.join(OUT, 's0_%d.txt' % c), 'w', newline='\n').write(txt)
    open(os.path.join(OUT, 'hdr'), 'wb').write(hdr)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    menu01(), menu02(), menu03(), strings()
