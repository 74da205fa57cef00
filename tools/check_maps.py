#!/usr/bin/env python3
"""Parses the maps the way GameEngine2.loadMap does and checks starts, reachability and the file chain."""
import os, sys
from collections import deque
R = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
ARC = {1: 55, 2: 56, 3: 59, 4: 60, 5: 94, 6: 95, 7: 96, 9: 98, 10: 99, 11: 102, 12: 103, 19: 110, 20: 100, 21: 101, 22: 57, 23: 58}
ARC.update({s: 104 for s in range(13, 19)})
HUB = {1: 61, 2: 62, 3: 63, 4: 64, 5: 65, 6: 66, 7: 67, 8: 68, 9: 69}
RUN = {1: 70, 2: 71, 3: 72, 4: 75, 5: 76, 6: 77, 7: 78, 8: 81, 9: 123, 10: 124, 11: 125, 12: 126, 13: 83, 14: 7, 15: 74, 16: 82, 17: 79}
GS = {1: 91, 2: 92, 3: 93}
BLOCK = {1, 2, 3, 5, 6, 7}          # terrain subs that stop walking (wall, dwall, trap wall, water, void, hazard)
OBST = set(range(1, 7)) | set(range(7, 25)) | {69, 73, 77, 78, 81, 83, 93}
errs = []

def err(f, msg): errs.append('%s: %s' % (f, msg))

def parse(f, mode):
    d = open(os.path.join(R, f), 'rb').read()
    sb = lambda i: d[i] - 256 if d[i] > 127 else d[i]
    W, H, p = sb(0), sb(1), 2
    info = {}
    if mode == 'arc':
        info['flags'] = d[4]; p = 5
    else:
        n = sb(p); info['markers'] = [tuple(d[p + 1 + 5 * i:p + 6 + 5 * i]) for i in range(n)]; p += 1 + 5 * n
        if mode == 'hub':
            areas = []
            for _ in range(sb(p)):
                k = d[p + 1]; a = tuple(d[p + 2:p + 8]); segs = [tuple(d[p + 8 + 3 * i:p + 11 + 3 * i]) for i in range(k)]
                areas.append((a, segs)); p += 7 + 3 * k
            p += 1; info['areas'] = areas
        elif mode == 'run':
            zs = []
            for _ in range(sb(p)):
                p += 1; n = d[p]; sw = [tuple(d[p + 1 + 3 * i:p + 4 + 3 * i]) for i in range(n)]; p += 1 + 3 * n
                m = d[p]; dr = [tuple(d[p + 1 + 2 * i:p + 3 + 2 * i]) for i in range(m)]; p += 2 * m
                zs.append((sw, dr))
            p += 1; info['zones'] = zs; info['view'] = tuple(d[p:p + 4]); p += 4
    if len(d) - p != W * H: err(f, 'size %d != %d' % (len(d) - p, W * H)); return None
    cells = [[d[p + y * W + x] for x in range(W)] for y in range(H)]
    if mode == 'arc':   # one-cell solid border
        cells = [[4] * (W + 2)] + [[4] + r + [4] for r in cells] + [[4] * (W + 2)]; W += 2; H += 2
    table = {'arc': ARC, 'hub': HUB, 'run': RUN, 'gs': GS}[mode]
    code = [[0] * W for _ in range(H)]; block = [[False] * W for _ in range(H)]; door = set(); mons = []
    for y in range(H):
        for x in range(W):
            b = cells[y][x]; t, s = b & 3, b >> 2
            if t == 0:
                if s in (4, 8): door.add((x, y))
                block[y][x] = s in BLOCK or (mode == 'hub' and 7 <= s <= 42)
            elif t == 1: mons.append((x, y, s))
            elif t == 2: code[y][x] = 1
            else:
                if s not in table: err(f, 'unknown object sub %d at %d,%d' % (s, x, y))
                code[y][x] = table.get(s, 0)
    return dict(W=W, H=H, code=code, block=block, door=door, mons=mons, **info)

def find(m, codes): return [(x, y) for y in range(m['H']) for x in range(m['W']) if m['code'][y][x] in codes]

def bfs(m, start, closed=()):
    seen, q = {start}, deque([start]); tele = find(m, {60})
    while q:
        x, y = q.popleft()
        nb = [(x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1)]
        if m['code'][y][x] == 60: nb += tele
        for nx, ny in nb:
            if 0 <= nx < m['W'] and 0 <= ny < m['H'] and (nx, ny) not in seen and not m['block'][ny][nx] \
                    and m['code'][ny][nx] not in OBST and (nx, ny) not in closed:
                seen.add((nx, ny)); q.append((nx, ny))
    return seen

def start_of(f, m, c):
    s = find(m, {c})
    if not s: err(f, 'no start %d' % c); return None
    x, y = s[0]
    if m['block'][y][x]: err(f, 'start not on floor')
    return s[0]

def need(f, m, seen, codes, what):
    t = find(m, codes)
    if not t: err(f, 'no ' + what)
    for p in t:
        if p not in seen: err(f, '%s at %s unreachable' % (what, p))

def groups(cells):
    left, n = set(cells), 0
    while left:
        n += 1; st = [left.pop()]
        while st:
            x, y = st.pop()
            for p in ((x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1)):
                if p in left: left.remove(p); st.append(p)
    return n

def check_arc(f):
    m = parse(f, 'arc')
    if not m: return
    if m['flags']: err(f, 'wrap flags set')
    s = start_of(f, m, 55); seen = bfs(m, s)
    need(f, m, seen, {56, 57, 58}, 'exit')
    if len(find(m, {60})) == 1: err(f, 'single teleporter')
    keys = len(find(m, {100})) + 3 * len(find(m, {101}))
    if keys < groups(m['door']): err(f, 'fewer keys than door groups')
    if any(t > 16 for _, _, t in m['mons']): err(f, 'quest-only monster in arcade')
    if find(m, {59}) and not any(m['block'][y][x] for y in range(m['H']) for x in range(m['W'])): err(f, 'trap without walls')
    return m

def check_run(f, boss=False):
    m = parse(f, 'run')
    if not m: return
    s = start_of(f, m, 70)
    for sw, dr in m['zones']:
        for x, y, _ in sw:
            if m['code'][y][x] not in (75, 76, 77, 78): err(f, 'zone switch %d,%d is not a switch' % (x, y))
        for x, y in dr:
            if (x, y) not in m['door']: err(f, 'zone door %d,%d is not a door' % (x, y))
    if find(m, {77, 78}) and not any(find(m, {77, 78})[0] in {(a, b) for a, b, _ in sw} for sw, _ in m['zones']):
        err(f, 'shoot switch not in a zone')
    if s and boss:
        x, y = s
        for px in (x - 1, x + 1, x + 2):
            if m['block'][y][px] or m['code'][y][px]: err(f, 'boss formation cell %d,%d not free' % (px, y))
    return m, (bfs(m, s) if s else set())

def check_hub(f, stage):
    m = parse(f, 'hub')
    if not m: return []
    s = start_of(f, m, 61)
    if not m['areas']: err(f, 'areaCount 0'); return []
    x, y = s
    for px, py in ((x + 1, y), (x - 1, y), (x, y + 1)):
        if m['block'][py][px] or m['code'][py][px]: err(f, 'hero cell %d,%d not free' % (px, py))
    ids = []
    for (cx, cy, rx, ry, rw, rh), segs in m['areas']:
        if (cx, cy) not in m['door']: err(f, 'claim cell is not a door')
        for sx, sy, i in segs:
            ids.append(i)
            if m['code'][sy][sx] not in (64, 65, 66, 67): err(f, 'segment %d not on a portal' % i)
            rx2 = sx + 1 if sx < m['W'] // 2 else sx - 1
            for px in (rx2, m['W'] // 2, m['W'] // 2 - 1, m['W'] // 2 + 1):
                if m['block'][sy][px] or m['code'][sy][px]: err(f, 'return cell %d,%d not free' % (px, sy))
    if sorted(ids) != list(range(len(ids))): err(f, 'segment ids not 0..n-1')
    seen = bfs(m, s, m['door'])
    for sx, sy, i in [g for _, segs in m['areas'] for g in segs]:
        if (sx, sy) not in seen: err(f, 'portal %d unreachable' % i)
    need(f, m, seen, {62}, 'run entrance')
    if any(p in seen for p in find(m, {63})): err(f, 'boss door reachable before the treasures')
    need(f, m, bfs(m, s), {63}, 'boss door (doors open)')
    if any(x in (0, m['W'] - 1) for x, _ in find(m, {62})): err(f, 'edge entrance: event 5 without a slot')
    return ids

def exists(f):
    if not os.path.exists(os.path.join(R, f)): err(f, 'missing'); return False
    return True

def main():
    for n in range(40):
        if exists('%d.gc' % n): check_arc('%d.gc' % n)
    m = check_arc('0.gc')
    if m and (not find(m, {57}) or not find(m, {58})): err('0.gc', 'no level-0 exits 57/58')
    for t in (0, 1):
        if exists('treasure%d.gc' % t): check_arc('treasure%d.gc' % t)
    for stage in (0, 2):
        if not exists('%d.gqc' % stage): continue
        for slot in check_hub('%d.gqc' % stage, stage):
            lvl = 0
            while exists('%d_%d_%d.gqd' % (stage, slot, lvl)):
                f = '%d_%d_%d.gqd' % (stage, slot, lvl); m, seen = check_run(f)
                need(f, m, seen, {71, 72, 74}, 'run exit')
                if not find(m, {71}):
                    if not find(m, {72}): err(f, 'last run level without treasure 72')
                    break
                lvl += 1
        if exists('boss%d.gqd' % stage):
            m, seen = check_run('boss%d.gqd' % stage, True)
            if not any(t in (17, 18, 19) for _, _, t in m['mons']): err('boss%d' % stage, 'no dark knight')
            need('boss%d.gqd' % stage, m, seen, {74}, 'stage exit (zone doors open after the boss)')
    if exists('boss5.gqd'):
        m, seen = check_run('boss5.gqd', True)
        if [t for _, _, t in m['mons']].count(20) != 1: err('boss5.gqd', 'needs one dragon')
        if m['W'] < 24: err('boss5.gqd', 'narrower than 24')
    for f in ['tstart.gqd'] + ['t%d.gqd' % s for s in (-1, 0, 1, 2, 3)]:
        if exists(f):
            m, seen = check_run(f)
            need(f, m, seen, {71, 72, 74}, 'exit')
            if not m['markers'] or any(i >= 25 for *_, i in m['markers']): err(f, 'bad hint markers')
    if exists('tc.gqc'): check_hub('tc.gqc', 0)
    for n in range(5):
        f = '%d.gs' % n
        if not exists(f): continue
        m = parse(f, 'gs'); s = start_of(f, m, 91)
        need(f, m, bfs(m, s), {92}, 'wave exit (doors open)')
        free = lambda x, y: all(0 <= x + i < m['W'] and 0 <= y + j < m['H'] and not m['block'][y + j][x + i]
                                and not m['code'][y + j][x + i] and (x + i, y + j) not in m['door']
                                for i in (-1, 0, 1) for j in (-1, 0, 1))
        for by in range(0, m['H'], 10):
            for bx in range(0, m['W'], 10):
                if not any(free(bx + i, by + j) for i in range(10) for j in range(10)): err(f, 'block %d,%d has no generator spot' % (bx, by))
    print('\n'.join(errs) or 'all maps OK')
    sys.exit(1 if errs else 0)

if __name__ == '__main__':
    main()
