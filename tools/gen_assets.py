#!/usr/bin/env python3
"""Writes tables, sounds and placeholder art into src/main/resources (formats: Sprite.java, Animation.java,
GameEngine.initialize, MathUtil.atan2). Placeholders are flat boxes, one colour per family."""
import colorsys, math, os, struct, zlib

R = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
def out(name, data): open(os.path.join(R, name), 'wb').write(data)
def le(f, v): return struct.pack('<%d%s' % (len(v), f), *v)
def rgb(c): return struct.pack('>I', c)[1:]
def mix(c, t, f): return sum(int(((c >> s) & 255) * (1 - f) + ((t >> s) & 255) * f) << s for s in (16, 8, 0))
def hue(h, s=.7, v=.9): return int.from_bytes(bytes(int(x * 255) for x in colorsys.hsv_to_rgb(h % 1, s, v)), 'big')
def shades(c): return [0, c, 0xffffff if sum(rgb(c)) < 300 else 0x101010, mix(c, 0xffffff, .45), mix(c, 0, .5)]

# ---- shared writers: PNG (8-bit indexed, index 0 transparent), pal.bin, .spr (all-'b' chunks), .anim, MIDI
def png(name, img, pal, trans=True):
    ch = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes(r) for r in img)
    out(name, b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', struct.pack('>IIBBBBB', len(img[0]), len(img), 8, 3, 0, 0, 0))
        + ch(b'PLTE', b''.join(map(rgb, pal))) + (ch(b'tRNS', b'\0') if trans else b'')
        + ch(b'IDAT', zlib.compress(raw, 9)) + ch(b'IEND', b''))

def palbin(name, sets):
    out(name, b'PAL\0' + le('H', [3 * len(sets[0]) + 4]) + b'\0\0' + b''.join(b''.join(map(rgb, s)) + bytes(4) for s in sets))

def canvas(w, h): return [[0] * w for _ in range(h)]
def fill(img, x, y, w, h, c):
    for r in img[y:y + h]: r[x:x + w] = [c] * len(r[x:x + w])

def sheet(name, cells, pal, centre=True, pals=None):
    """cells: (w, h, [(x, y, w, h, colour index)...]); writes name.png + name.spr, frames packed in shelves."""
    pos, x, y, rh = [], 0, 0, 0
    for w, h, _ in cells:
        if x + w > 250: x, y, rh = 0, y + rh, 0
        pos.append((x, y)); x += w; rh = max(rh, h)
    img = canvas(max(px + c[0] for (px, _), c in zip(pos, cells)), y + rh)
    for (px, py), (w, h, rects) in zip(pos, cells):
        for rx, ry, rw, rh2, c in rects: fill(img, px + rx, py + ry, rw, rh2, c)
    png(name + '.png', img, pal)
    ck = lambda t, d: t + le('H', [len(d)]) + bytes(d)
    n = len(cells)
    out(name + '.spr', b'SPR\0' + ck(b'HD', le('H', [n, 0]) + b'\1') + ck(b'FR', [1] * n)
        + ck(b'Fb', sum([[w // 2, h // 2] if centre else [0, 0] for w, h, _ in cells], []))
        + ck(b'Sb', sum(map(list, pos), [])) + ck(b'Db', sum([[w << 1, h << 1] for w, h, _ in cells], [])))
    if pals: palbin(name + 'pal.bin', pals)

def anim(name, ents):
    """ents: (mode, event frame E, ticks per frame D, frame list per direction group)."""
    b = bytes(4) + le('H', [len(ents)]) + bytes(4 + 2 * len(ents))
    for m, e, d, gs in ents:
        b += bytes([(1 << len(gs)) - 1, 0, m, e, 0, d]) + le('H', [len(gs[0])]) + b''.join(bytes([g] + f) for g, f in enumerate(gs))
    out(name + '.anim', b)

def ent(m, e, d, offs, g=8):  # g=8: one group per direction, frame (dir+o)%8 + (o&8); g=1: absolute frames
    return (m, e, d, [[(k + o) % 8 + (o & 8) for o in offs] for k in range(8)] if g == 8 else [list(offs)])

def midi(name, notes, prog=0, step=48):
    vlq = lambda v: bytes([0x80 | (v >> 21) & 127] * (v >= 1 << 21) + [0x80 | (v >> 14) & 127] * (v >= 1 << 14) + [0x80 | (v >> 7) & 127] * (v >= 128) + [v & 127])
    t, wait = b'\0\xff\x51\x03\x07\xa1\x20\0' + bytes([0xc0, prog]), 0
    for n in notes:
        if n: t += vlq(wait) + bytes([0x90, n, 100]) + vlq(step) + bytes([0x80, n, 0]); wait = 0
        else: wait += step
    t += b'\0\xff\x2f\0'
    out(name + '.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(t)) + t)

# ---- 1. tables
out('sintab.bin', b''.join(struct.pack('>H', round(65536 * math.sin(i * math.pi / 256))) for i in range(128)))
f = [round(math.atan((k + .5) / 64) * 128 / math.pi) for k in range(65)]  # bearing/2 (256 per turn) for ratio k/64
f[0] = 0
mask = sum(1 << (63 - k) for k in range(64) if f[k + 1] > f[k])
seg = [(0, 1), (64, -1), (128, -1), (64, 1), (0, -1), (192, 1), (128, 1), (192, -1)]  # +0x40 swap, +0x80 y<0, +0x100 x<0
atan = struct.pack('16b', *[(s + 128) % 256 - 128 for p in seg for s in p]) + mask.to_bytes(8, 'big') + struct.pack('8b', 32, 32, 96, 96, -32, -32, -96, -96)
out('atan.bin', atan)

def java_atan2(x, y, d=atan):  # GameEngine.initialize + MathUtil.atan2, decoded from the file bytes
    t = []
    for p in range(0, 16, 2):
        v = struct.unpack('b', d[p:p + 1])[0]
        for k in range(64):
            t.append(v); v += struct.unpack('b', d[p + 1:p + 2])[0] if d[16 + k // 8] >> (7 - k % 8) & 1 else 0
    t += list(struct.unpack('8b', d[24:]))
    o = (256 if x < 0 else 0) | (128 if y < 0 else 0); a, b = abs(x), abs(y)
    if a == b: return (t[512 + (o >> 6)] & 511) << 1 & 511
    if b < a: o |= 64; a, b = b, a
    return (t[(a << 6) // b + o] & 511) << 1 & 511
err = max(abs((java_atan2(x, y) - math.atan2(x, y) * 256 / math.pi + 256) % 512 - 256) for x in range(-40, 41) for y in range(-40, 41) if x or y)
assert err <= 3, err
assert [java_atan2(*v) for v in ((0, 5), (5, 0), (0, -5), (-5, 0), (3, 3))] == [0, 128, 256, 384, 64]

# playerstats: health, speed, speed+pu, shot dmg, shot dmg vs generators, shot speed, +pu, magic, skill, melee, dig, armour %, +pu
hero = [[700, 20, 24, 1, 1, 56, 72, 2, 2, 1, 1, 10, 25], [800, 16, 20, 1, 1, 48, 64, 1, 1, 2, 2, 30, 45],
        [900, 14, 18, 2, 2, 44, 60, 1, 1, 2, 2, 20, 35], [650, 16, 20, 1, 1, 48, 64, 3, 3, 1, 1, 5, 20]]
quest = [[300, 4, 4, 3], [400, 5, 3, 7], [450, 7, 2, 9], [250, 6, 9, 2]]  # quest/arena: health, shot, magic, melee
out('playerstats.bin', le('h', sum(hero + [q[:1] + h[1:3] + q[1:2] + h[4:7] + q[2:3] + h[8:9] + q[3:] + h[10:] for q, h in zip(quest, hero)], [])))
# enemystats: health, speed, contact/melee dmg, shot dmg, score per hit, reward, score per kill
en = [[4 + 4 * l, 10, 10 + 10 * l, 0] for l in range(3)] + [[8 + 6 * l, 8 + l, 5 + 3 * l, 0] for l in range(3)] \
   + [[6 + 4 * l, 7 + l // 2, 3 + l, 4 + 2 * l] for l in range(3)] + [[12 + 6 * l, 10 + l, 6 + 2 * l, 8 + 2 * l] for l in range(3)] \
   + [[10 + 5 * l, 9 + l, 5 + 2 * l, 6 + 2 * l] for l in range(3)]
en = [e + [10 + 10 * (i % 3), 1 + i % 3, 10 + 10 * (i % 3)] for i, e in enumerate(en)] + [[255, 12, 10, 0, 0, 0, 0], [10, 18, 5, 0, 50, 5, 50]]
en += [[150 + 25 * s, 9 + s // 2, 15 + 2 * s, 10 + s, 20, 10, 500] for s in range(6)] + [[300, 11, 22, 14, 20, 10, 500]]
en[21] = [600, 8, 20, 12, 50, 50, 5000]  # dragon (DK stage 4 is never reached)
out('enemystats.bin', le('h', sum(en, [])))
fc = [[0x202830, 0x283020, 0x302820], [0x181818, 0x201810, 0x101820, 0x181020], [0x282010], [0x102010, 0x201020],
      [0x202020], [0x101828], [0x281810], [0x182818], [0x202028, 0x282020]]
out('floorcolours.bin', bytes([len(fc)]) + b''.join(bytes([len(r)]) + le('i', r) for r in fc))
out('dwallpaletteids.bin', bytes(2 * (v % 3) for t in range(4) for v in range(7)))
dy = [[0, -4, -8, -4, 0, -4, -8, -4], [0, -8, -16, -24, -32, -36, -40, -40, 0, 6, 3, 0, 0], [0, -4, -8, -12, -16, -20, -24, -24, 16, 8, 4, 0, 0],
      [0, 4, 8, 16, 24, 32, 40, 48], [0, 4, 8, 12, 16, 24, 32, 40]]
out('dragonyoffsets.bin', b''.join(struct.pack('13b', *(r + [0] * (13 - len(r)))) for r in dy))
out('qfloorcoloursd.bin', le('i', [0x283028, 0x302820, 0x202830, 0x302830, 0x282828]))
out('qfloorcoloursc.bin', le('i', [0x383028, 0x303838, 0x283828, 0x383038, 0x303030]))

# ---- 2. sounds (GameEngine.SOUND_NAMES)
theme = [62, 65, 69, 74, 72, 69, 65, 69, 70, 67, 64, 67, 69, 0, 62, 0]
for i, n in enumerate('elf valkyrie warrior wizard welcome shoot theme door haha needfood abouttodie someoneshotfood dontshootfood bravery pickup qtheme dmg1 dmg2'.split()):
    mel = {'theme': theme * 2, 'qtheme': [x and x - 5 for x in theme] * 2, 'shoot': [84], 'pickup': [76, 83], 'dmg1': [40], 'dmg2': [43], 'door': [48, 43]}.get(n, [60 + i, 64 + i, 67 + i])
    midi(n, mel, 48 if 'theme' in n else 80, 96 if 'theme' in n else 40)

# ---- 3. art
def box(s, c, h=None): return [(0, 0, s, h or s, 4), (1, 1, s - 2, (h or s) - 2, c)]  # bordered box, colour c
def actor(s, d, c):  # box with a notch toward direction d (0 E, 2 S, 4 W, 6 N)
    k = max(2, s // 4); dx, dy = [(1, 0), (1, 1), (0, 1), (-1, 1), (-1, 0), (-1, -1), (0, -1), (1, -1)][d]
    return (s, s, box(s, c) + [((s - k) // 2 * (1 + dx), (s - k) // 2 * (1 + dy), k, k, 2)])
def actors(name, s, col, ents, pals=None):
    sheet(name, [actor(s, d % 8, 1 + 2 * (d > 7)) for d in range(16)], shades(col), pals=pals and [shades(c) for c in pals])
    anim(name, ents)
HERO = [ent(1, 1, 4, [0, 0]), ent(1, 1, 2, [0, 8]), ent(0, 2, 2, [8, 0, 8]), ent(0, 1, 2, [8, 0]), ent(0, 1, 3, [0, 2, 4, 6])] + [ent(1, 1, 4, [0])] * 3
MON = [ent(1, 1, 4, [0, 0]), ent(1, 1, 3, [0, 8])] + [ent(0, 2, 3, [8, 0, 8])] * 4 + [ent(0, 1, 4, [8, 0, 8, 0]), ent(1, 1, 4, [0])]
SHOT = [ent(1, 1, 2, [0, 8])] * 4
sorc = 0x9040c0
for q in ('', 'q'):
    for n, c in (('elf', 0x20c040), ('valkyrie', 0x3060ff), ('warrior', 0xd02020), ('wizard', 0xe0d020)):
        actors(q + n, 12, mix(c, 0xffffff, .25) if q else c, HERO, [sorc] if n == 'wizard' else None)  # pal set 0 = sorcerer
    for n, c in (('ghost', 0xd0d0d0), ('grunt', 0x8a5a2a), ('lobber', 0x80a020), ('demon', 0xa01040)):
        actors(q + n, 12, c, MON)
for n, c in (('arrow', 0x90ff90), ('sword', 0x90c0ff), ('axe', 0xff9060), ('qaxe', 0xff7040), ('fireball', 0xff8000)):
    actors(n, 6, c, SHOT)
actors('death', 12, 0x505050, MON); actors('thief', 12, 0x607060, MON)
actors('qdk', 16, 0x506080, MON, [hue(.6 + s / 6, .4, .6) for s in range(6)])  # palette = stage (load shift)
def simple(name, cells, col, ents, pals=None): sheet(name, cells, shades(col), pals=pals and [shades(c) for c in pals]); anim(name, ents)
simple('rock', [(6, 6, box(6, 1)), (8, 8, box(8, 3))], 0x907050, [ent(0, 1, 1, [0, 1, 1, 0], 1)] * 4, [0x907050, 0xa08060])
simple('qbomb', [(6, 6, box(6, 1)), (6, 6, box(6, 3))], 0x303030, [ent(0, 1, 1, [0] * 4, 1), ent(1, 1, 3, [0, 1], 1)] * 2)
simple('projectilehit', [(8, 8, box(8, 3)), (6, 6, box(6, 1))], 0xffff60, [ent(0, 1, 2, [0, 1, 0], 1)] * 4)
simple('qexplosion', [(16, 16, box(16, 1)), (12, 12, box(12, 3))], 0xff6000, [ent(0, 1, 2, [0, 1, 0, 1], 1)] * 4)
simple('qgroundattack', [(20, 10, box(20, 1, 10)), (16, 8, box(16, 3, 8))], 0xc08040, [ent(0, 2, 2, [0, 1, 0, 1], 1)] * 4, [hue(.08 + v / 5) for v in range(5)])
simple('qforcefield', [(12, 12, box(12, 1)), (12, 12, [(0, 0, 12, 12, 3), (2, 2, 8, 8, 1)])], 0x30c0ff, [ent(1, 1, 1, [0, 0, 0, 1, 1, 1], 1)] * 18)
# dragon: 0 body, 1 head label, 2 neck segment, 3-7 head poses, 8-15 leg pairs (animStart/animEnd)
legs = lambda a, c: (40, 32, [(a, 24, 8, 8, c), (32 - a, 24, 8, 8, c)])
simple('qdragon', [(40, 24, box(40, 1, 24)), (12, 6, box(12, 2, 6)), (8, 8, box(8, 3))] + [(16, 16, box(16, c)) for c in (3, 2, 1, 3, 4)]
       + [legs(a, c) for c in (4, 3) for a in (0, 4, 8, 0)], 0xb03020,
       [ent(1, 1, 4, [i], 1) for i in range(5)] + [ent(0, 3, 2, [i] * 4, 1) for i in (5, 6)] + [ent(1, 1, 4, [7], 1)]
       + [e for o in (8, 12) for e in (ent(1, 1, 2, [o] * 4, 1), ent(1, 1, 2, [o + 1, o], 1), ent(0, 8, 1, [o + 2] * 13, 1), ent(1, 1, 4, [o + 3], 1))])

def table(name, n, size, cols, frames=1, pals=None):  # entry i -> frame(s) i*frames.., colour i from cols
    pal = [0] + cols + [0x101010]
    cells = [(size, size, [(0, 0, size, size, len(pal) - 1), (1, 1, size - 2, size - 2, 1 + i)] + [(2, 2, size - 4, size - 4, 0)] * (f == 0 and frames == 2))
             for i in range(n) for f in range(frames)]
    sheet(name, cells, pal, pals=pals and [[0] + p + [0x101010] for p in pals])
    anim(name, [ent(0, 1, 1, [2 * i, 2 * i + 1], 1) if frames == 2 else ent(1, 1, 1, [i], 1) for i in range(n)])
pk = [0xc07030, 0xd08040, 0xd08040, 0x808080, 0xffd700, 0xffd700, 0xffff40, 0xffff40, 0x4080ff, 0x4080ff] + [hue(.8 + i / 12) for i in range(6)] + [0x40ff40, 0x808080]
table('pickups', 18, 8, pk)
table('qpickups', 6, 8, [0xd08040, 0xc07030, 0x303030, 0x40ff40, 0x808080, 0x808080])
for q in ('', 'q'): table(q + 'generators', 6, 12, [mix(0xc0b090, 0, l / 4) for l in range(3)] + [mix(0x906030, 0, l / 4) for l in range(3)])
oc = [hue(i / 15) for i in range(15)]
table('levelfixtures', 15, 10, oc, 2); table('qobjectsd', 15, 10, oc, 2)
table('qobjectsc', 15, 10, oc, 2, [[hue(i / 15 + v / 10, .5) for i in range(15)] for v in range(5)])

def tiles(name, w, h, ts, col, n, inner=0, pals=None):  # grid of ts-px tiles; inner: inset of the filled part
    img = canvas(w, h)
    for i in range(min(n, (w // ts) * (h // ts))):
        x, y = ts * i % w, ts * (ts * i // w)
        fill(img, x + inner, y + inner, ts - 2 * inner, ts - 2 * inner, 4); fill(img, x + inner + 1, y + inner + 1, ts - 2 * inner - 2, ts - 2 * inner - 2, 1)
        if name == 'qdoorsopen.png': fill(img, x + inner + 3, y + inner + 3, ts - 2 * inner - 6, ts - 2 * inner - 6, 0)
    png(name, img, shades(col))
    if pals: palbin(name[:-4] + 'pal.bin', [shades(c) for c in pals])
for t, (c, nv) in enumerate(((0x6070a0, 7), (0x806040, 2), (0x508050, 3), (0x705080, 4))):
    tiles('walls%d.png' % t, 96, 120, 12, c, 80, pals=[mix(c, hue(v / nv), .35) for v in range(nv)])
tiles('dwall.png', 96, 72, 12, 0xb09060, 48, pals=[mix(0xb09060, x, .3 + .1 * k) for k in range(3) for x in (0xffffff, 0xff0000)])
tiles('doors.png', 144, 72, 24, 0xc07020, 18, 6); tiles('qdoors.png', 108, 36, 18, 0xc0a020, 12, 3)
tiles('qdoorsopen.png', 108, 36, 18, 0xc0a020, 12, 3)
tiles('qcwalls.png', 96, 120, 12, 0x707880, 80, pals=[hue(.55 + v / 5, .2, .5) for v in range(5)])
for v in range(5):
    tiles('qwalls%d.png' % v, 96, 120, 12, hue(.1 + v / 5, .25, .45), 80)
    tiles('qriver%d.png' % v, 36, 36, 12, 0x2050d0, 9)
    out('qriver%d.bin' % v, bytes(d for t in range(20) for d in range(9)))
ic = [hue(.8 + i / 12) for i in range(6)] + [0xffff40, 0xff4040]
hud = canvas(64, 8)
for i in range(8): fill(hud, 8 * i + 1, 1, 6, 6, i + 1)
png('hud_icons.png', hud, [0] + ic)
p = canvas(10, 10); fill(p, 2, 1, 2, 8, 1); fill(p, 6, 1, 2, 8, 1); png('pause.png', p, [0, 0xffffff])
for i in range(4):
    g = canvas(100, 40); fill(g, 0, 0, 100, 40, 4); fill(g, 2, 2, 96, 36, 1); fill(g, 10, 16, 80, 8, 3)
    png('logo%d.png' % i, g, shades(hue(i / 4)))
def arrows(w, h, horiz):  # two outward triangles: left/right halves or top/bottom halves
    g = canvas(w, h)
    for k in range(4):
        if horiz: fill(g, 1 + k, 4 - k, 1, 2 * k + 1, 1); fill(g, 14 - k, 4 - k, 1, 2 * k + 1, 1)
        else: fill(g, 4 - k, 1 + k, 2 * k + 1, 1, 1); fill(g, 4 - k, 14 - k, 2 * k + 1, 1, 1)
    return g
png('scroll_lr.png', arrows(16, 9, 1), [0, 0xffff40]); png('scroll_ud.png', arrows(9, 16, 0), [0, 0xffff40])
sheet('menu_button', [(4, 4, [(0, 0, 4, 4, [2, 3, 2, 3, 1, 3, 2, 3, 2][f])]) for f in range(9)], shades(0x2040a0), False)
hc = [0x20c040, 0x3060ff, 0xd02020, 0xe0d020]
sheet('menu_characters', [(24, 24, box(24, 1 + i)) for i in range(4)], [0] + hc + [0x101010])
sheet('menu_qcharacters', [(24, 24, box(24, 1 + i) + [(8, 8, 8, 8, 5)]) for i in range(4)], [0] + [mix(c, 0xffffff, .25) for c in hc] + [0x101010])
ec = [0xd0d0d0, 0x8a5a2a, 0x80a020, 0xa01040, sorc, 0x505050, 0x607060] + [0x909090] * 9
sheet('menu_enemies', [(16, 16, [(0, 0, 16, 16, 17), (1, 1, 14, 14, 1 + i)]) for i in range(16)], [0] + ec + [0x101010])
sheet('menu_qenemies', [(16, 16, [(0, 0, 16, 16, 17), (1, 1, 14, 14, 1 + i)]) for i in range(16)], [0] + ec[:5] + [0x506080, 0xb03020] + ec[7:] + [0x101010])
for f in ('small', 'big'):  # text colour = pixel (0,0) per palette: white, yellow, grey, red, green, cyan
    png(f + 'font.png', canvas(8, 8), [0xffffff], False)
    palbin(f + 'fontpal.bin', [[c] for c in (0xffffff, 0xffff00, 0xa0a0a0, 0xff3030, 0x30ff30, 0x30ffff)])
out('bigfont.rff', bytes([1, 0]))
