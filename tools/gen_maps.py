#!/usr/bin/env python3
"""Writes the level maps (*.gc, *.gqc, *.gqd, *.gs) into src/main/resources (layout: Level.loadMap)."""
import os
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def c(tile, sub): return sub << 2 | tile
# char -> cell byte; common terrain, then per-mode objects (tile 3 subs depend on the phase)
BASE = {'.': 0, '#': c(0, 1), 'd': c(0, 2), 't': c(0, 3), 'D': c(0, 4), '~': c(0, 5), 'O': c(0, 8)}
ARC = dict(BASE, S=c(3, 1), E=c(3, 2), **{'^': c(3, 3)}, T=c(3, 4), f=c(3, 5), g=c(3, 6), **{'$': c(3, 9)},
           p=c(3, 11), q=c(3, 12), P=c(3, 13), h=c(3, 19), K=c(3, 20), k=c(3, 21), a=c(3, 22), b=c(3, 23))
HUB = dict(BASE, S=c(3, 1), e=c(3, 2), B=c(3, 3), **{'1': c(3, 4), '2': c(3, 5), '3': c(3, 6), '4': c(3, 7)},
           m=c(3, 8), o=c(3, 9))
RUN = dict(BASE, S=c(3, 1), N=c(3, 2), C=c(3, 3), s=c(3, 4), t=c(3, 5), h=c(3, 6), H=c(3, 7), o=c(3, 8),
           b=c(3, 9), z=c(3, 10), f=c(3, 11), F=c(3, 12), Q=c(3, 13), w=c(3, 14), X=c(3, 15), Z=c(3, 16),
           x=c(3, 17), K=c(1, 17), W=c(1, 20))
GS = dict(BASE, S=c(3, 1), E=c(3, 2), o=c(3, 3))
SWITCHES = 'sthH'

def rows(s):
    r = [l for l in s.strip('\n').split('\n')]
    assert all(len(l) == len(r[0]) for l in r), s
    return r

ARCADE = [rows('''
S...f...#.....G.....
........#...........
..K.....#...M...K...
....G...D...........
........#......P....
..^...K.#...........
........#....ttttt..
###D#####....t$h$t..
..M.....#....t$$$t..
........#....ttttt..
..p..T..#...........
........#......G....
.G......###D###.....
........#.....#.....
..f..$..#.aEb.#..T..
........#.....#.....
'''), rows('''
S.......#.....f.....
..K.....#..G........
........#.......M...
.G..p...D.....K.....
........#######D####
..$..K..#...........
####D####...dddd....
.....#......d..d..G.
..h..#..T...d$$d....
.....#......dddd....
.M...#..............
.....#####..########
..G..#.........#....
.....#..P......#.Eb.
..T..#..k..G...#.a..
.....#..f......D....
'''), rows('''
S...........dd......
..f..G......dd..M...
....K...............
.ddddddd..ddddddd...
.d.....d..d.....d...
.d..$..d..d..P..d.G.
.d..q..d..d.....d...
.ddd.ddd..ddd.ddd...
..........^.........
..M...G.........ttt.
................t$t.
######..########ttt.
.....#..#...........
..g..D..D...G..T....
..T..#..#.....aEb...
.....#..#......K....
''')]
TREASURE = rows('''
S...................
..$$$$$$$$$$$$$$$$..
..$..............$..
..$.$$$$$$$$$$$$.$..
..$.$..........$.$..
..$.$.$$$$$$$$.$.$..
..$.$.$......$.$.$..
..$.$.$..E...$.$.$..
..$.$.$......$.$.$..
..$.$.$$$$$.$$.$.$..
..$.$..........$.$..
..$.$$$$$$$$$$.$.$..
..$..............$..
..$$$$$$$$$$$$$$.$..
....................
........h.....f.....
''')
HUBMAP = rows('''
####################
#########B##########
#########D##########
###..............###
###..G........G..###
#e1..............2e#
###..............###
###....M....M....###
###..............###
###..............###
#e3..............4e#
###..............###
###......S.......###
###..G........G..###
###..............###
####################
''')
RUN0 = rows('''
####################
#S.....#..........f#
#......#..G....www.#
#..b...#.......wzw.#
#......D.......www.#
#..s...#...........#
#......#....M......#
########...........#
#..QQ..#####.#######
#..QQ..............#
#.F.....~~~........#
#.......~~~...G....#
#.......~~~........#
#..o.........M...N.#
#..................#
####################
''')
RUN1 = rows('''
####################
#S.......#.........#
#........#..G......#
#..t.....#.....M...#
#........D.........#
#..h.....D.........#
#........#.....C...#
#####.####.........#
#........###########
#.x......#.........#
#........#..b...f..#
#..M.....#.........#
#.............X....#
#...G....#.........#
#..f.....#.....C...#
####################
''')
BOSS = rows('''
####################
#########X##########
#########D##########
#..................#
#........K.........#
#..................#
Z..................Z
#..................#
#..b...........f...#
#..G...........G...#
Z..................Z
#..................#
#.......S..........#
#....F........b....#
#..................#
####################
''')
FINAL = rows('''
#####www........www#####
#....wsw...W....wsw....#
#....www........www....#
#......................#
#......................#
#......................#
Z......................Z
#......................#
#..b................f..#
Z......................Z
#......................#
#......................#
#..........S...........#
#..F..............b....#
#......................#
########################
''')
ARENA = rows('''
####################
#S.................#
#..................#
#..............M...#
#.......o..........#
#..................#
#..................#
#..................#
#.......DDD........#
#.......DED........#
#.......DDD........#
#..................#
#..................#
#..................#
#..........o.......#
#..................#
#...M..............#
#..................#
#..................#
####################
''')

def cells(m, legend, subst=None):
    out = []
    for y, r in enumerate(m):
        for x, ch in enumerate(r):
            ch = (subst or {}).get(ch, ch)
            out.append(ch if isinstance(ch, int) else legend[ch])
    return out

def hub_walls(m):
    """Hub walls are not auto-tiled by loadMap: emit the explicit type (sub 7+type) updateWallTile would pick in game."""
    H, W = len(m), len(m[0])
    def solid(x, y): return 0 <= x < W and 0 <= y < H and m[y][x] == '#'
    sub = {}
    for y in range(H):
        for x in range(W):
            if not solid(x, y): continue
            t, b, l, r = solid(x, y - 1), solid(x, y + 1), solid(x - 1, y), solid(x + 1, y)
            n = t + b + l + r
            if n == 4:
                v = 8 if not solid(x - 1, y - 1) else 10 if not solid(x + 1, y - 1) else 9 if not solid(x - 1, y + 1) else 11
            elif n == 3: v = 1 if not t else 0 if not b else 3 if not l else 2
            elif not t: v = 7 if not l else 5
            else: v = 6 if not l else 4
            if solid(x - 1, y + 1) and v in (0, 3): v = 12 if v == 0 else 13
            sub[x, y] = c(0, 7 + v)
    return sub

def find(m, chars):
    return [(x, y) for y, r in enumerate(m) for x, ch in enumerate(r) if ch in chars]

def markers(ms): return bytes([len(ms)] + [v for mk in ms for v in mk])

def zones(m, delay):
    sw = find(m, SWITCHES)
    dr = [(x, y) for x, y in find(m, 'D') if 'D' not in (m[y - 1][x], m[y][x - 1])]   # one cell per door: a switch toggles the whole run
    if not sw and not dr: return bytes([0])
    z = [1, len(sw)] + [v for x, y in sw for v in (x, y, delay if m[y][x] in 'tH' else 0)]
    return bytes(z + [len(dr)] + [v for p in dr for v in p])

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f: f.write(bytes(data))
    return name

def arcade(n):
    m = ARCADE[n % 3]
    kind = lambda i: c(2, 1 + 3 * ((n + i) % 5) + (n // 8) % 3)        # generator: kind 1..5, level 0..2
    mon = lambda i: c(1, 1 + 3 * ((n + i) % 5) + (n // 12) % 3)        # monster type 0..4
    sub = {'a': '.', 'b': '.'} if n else {}
    g = [kind(i) for i in range(8)]; mm = [mon(i) for i in range(4)]
    out, gi, mi = [], 0, 0
    for y, r in enumerate(m):
        for x, ch in enumerate(r):
            ch = sub.get(ch, ch)
            if ch == 'G': out.append(g[gi % 8]); gi += 1
            elif ch == 'M':
                out.append(c(1, 16) if n >= 20 and mi == 0 else mm[mi % 4]); mi += 1   # death from level 20
            else: out.append(ARC[ch])
    hdr = [len(m[0]), len(m), 0x00, (n % 9) << 4, 0]   # walls0 variant 0, floor theme n%9, no wrap
    return write('%d.gc' % n, hdr + out)

def run_map(name, m, stage, slot, ms=()):
    if slot: m = [r.replace('h', 's') for r in m]                         # only the elf's shots press switches
    if stage: m = [r.replace('h', 'H').replace('s', 't') for r in m]      # timed switches from stage 2
    subst = {'G': c(2, 1 + 3 * ((slot + stage) % 5) + min(stage, 2)), 'M': c(1, 1 + 3 * ((slot + 1) % 5) + min(stage, 2))}
    hdr = bytes([len(m[0]), len(m)]) + markers(ms) + zones(m, 8 + 2 * stage)
    view = bytes([10, 9, 9, 6]) if 'x' in ''.join(m) else bytes(4)
    return write(name, hdr + view + bytes(cells(m, RUN, subst)))

def hub_map(name, m, stage, ms=()):
    segs = [(x, y, '1234'.index(m[y][x])) for x, y in find(m, '1234')]
    dx, dy = find(m, 'D')[0]
    area = [1, len(segs), dx, dy, 0, 0, 0, 0] + [v for s in segs for v in s]
    subst = dict(hub_walls(m), G=c(2, 4 + 3 * (stage % 3)), M=c(1, 1 + stage))
    data = bytes([len(m[0]), len(m)]) + markers(ms) + bytes(area)
    out = [subst.get((x, y), subst.get(ch, HUB.get(ch))) for y, r in enumerate(m) for x, ch in enumerate(r)]
    return write(name, data + bytes(out))

def boss_map(name, m, stage):
    subst = {'G': c(2, 1 + 3 * (stage // 2)), 'K': c(1, 17)}
    hdr = bytes([len(m[0]), len(m), 0]) + zones(m, 0) + bytes(4)
    return write(name, hdr + bytes(cells(m, RUN, subst)))

def arena(n):
    m = [r[:] for r in ARENA]
    if n: m = [r[:3 + n] + ('#' if 4 <= y <= 6 or 13 <= y <= 15 else r[3 + n]) + r[4 + n:] for y, r in enumerate(m)]
    subst = {'M': c(1, 1 + 3 * n % 15)}
    return write('%d.gs' % n, bytes([len(m[0]), len(m), 0]) + bytes(cells(m, GS, subst)))

# tutorial hint markers (x, y, w, h, hint index) -> postMessage(217, index)
T_START = [(1, 1, 3, 2, 0), (3, 3, 1, 1, 1), (3, 5, 1, 1, 3), (7, 4, 1, 1, 4), (8, 1, 3, 3, 2), (14, 1, 4, 4, 6),
           (2, 8, 4, 3, 7), (12, 8, 2, 3, 5), (7, 10, 4, 3, 11), (16, 12, 2, 2, 9)]
T_RUN = [(1, 1, 3, 3, 8), (2, 2, 3, 4, 12), (1, 8, 3, 3, 13), (10, 9, 8, 5, 16), (14, 5, 2, 2, 15)]
T_HUB = [(8, 11, 4, 3, 10), (3, 4, 2, 2, 17), (15, 4, 2, 2, 18), (3, 9, 2, 2, 19), (15, 9, 2, 2, 20),
         (8, 3, 4, 2, 14)]

def main():
    os.makedirs(OUT, exist_ok=True)
    names = [arcade(n) for n in range(40)]
    for t in range(2):
        names.append(write('treasure%d.gc' % t, [len(TREASURE[0]), len(TREASURE), 0x00, (3 + t) << 4, 0] + cells(TREASURE, ARC)))
    for s in (0, 2):
        names.append(hub_map('%d.gqc' % s, HUBMAP, s))
        for slot in range(4):
            names.append(run_map('%d_%d_0.gqd' % (s, slot), RUN0, s, slot))
            names.append(run_map('%d_%d_1.gqd' % (s, slot), RUN1, s, slot))
    names += [boss_map('boss%d.gqd' % s, BOSS, s) for s in (0, 2)] + [boss_map('boss5.gqd', FINAL, 5)]
    names.append(run_map('tstart.gqd', RUN0, 0, 0, T_START))
    names += [run_map('t%d.gqd' % s, RUN1, 0, max(s, 0), T_RUN) for s in (-1, 0, 1, 2, 3)]
    names.append(hub_map('tc.gqc', HUBMAP, 0, T_HUB))
    names += [arena(n) for n in range(5)]
    print('%d maps' % len(names))

if __name__ == '__main__':
    main()
