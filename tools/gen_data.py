#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources, in the formats GameUtil reads.

The art is blank: every image is a flat colour (its upper half transparent, so a part can also
be drawn invisible), and every sprite kind is one part shown by every frame. The tables follow
what the code indexes by number (GameScreen3.loadEntity, GameBase.imageMap, the map loader).
Run from the project root: python3 tools/gen_data.py
"""
import math
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def out(path, data):
    path = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def s16(v):
    return struct.pack('>h', v)


def short_table(rows):
    return s16(len(rows)) + b''.join(s16(len(r)) + b''.join(s16(v) for v in r) for r in rows)


def short_table3(tables):
    return s16(len(tables)) + b''.join(short_table(t) for t in tables)


def byte_table(rows):
    return s16(len(rows)) + b''.join(s16(len(r)) + bytes(v & 255 for v in r) for r in rows)


def png(width, height, rgb, top_clear=True):
    """A flat-colour PNG; with top_clear the upper half is transparent."""
    rows = []
    clear = b'\x00\x00\x00\x00' * width
    solid = bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255]) * width
    for y in range(height):
        rows.append(b'\x00' + (clear if top_clear and y < height // 2 else solid))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b''))


# ---- Images: /data/img/N.mid (PNG) and the logo /s60/01.png ----

IMAGE_COLOURS = {
    0: 0x3a6fd8, 1: 0xffe040, 2: 0xff8020, 3: 0x30c8c8, 4: 0x1c2a40, 5: 0x181820,
    6: 0x7a5a30, 7: 0x5a7a30, 8: 0x7a6a50, 9: 0x606878, 10: 0x8a7a5a,
    11: 0xffffff, 12: 0xfff080, 13: 0x40e040, 14: 0x9090ff, 15: 0x8b5a2b, 16: 0x60a0ff,
    35: 0xe0c080, 36: 0x303030,
}
for n in range(17, 24):
    IMAGE_COLOURS[n] = 0x1c2a40
for n in range(24, 35):
    IMAGE_COLOURS[n] = 0xc03030 + (n - 24) * 0x000808
for n in range(45, 52):
    IMAGE_COLOURS[n] = 0x303030

for n, colour in IMAGE_COLOURS.items():
    # The title and intro backdrops (images 4 and 5) fill the whole screen.
    out('/data/img/%d.mid' % n, png(240, 320, colour, top_clear=n not in (4, 5)))
out('/s60/01.png', png(120, 60, 0xd0d0d0, top_clear=False))

# ---- Sprite definitions: /data/mid/<kind>_act.mid ----

FRAMES = 165
ANIMS = 120
VISIBLE_Y = 160   # source y of the opaque half of every image


def kind_size(kind):
    """(width, height, visible) of a kind's one part."""
    if kind in (0, 1):
        return 24, 44, kind == 0
    if 2 <= kind <= 46 or 57 <= kind <= 63 or 68 <= kind <= 73:
        return 24, 40, True
    if 47 <= kind <= 56:
        return 56, 72, True
    if 64 <= kind <= 67 or kind == 96:
        return 16, 16, True
    if kind == 79:
        return 8, 10, True
    if kind in (152, 160, 161):
        return 40, 20, kind in (160, 161)
    if 82 <= kind <= 89:
        return 12, 8, True
    if 90 <= kind <= 94 or kind == 106:
        return 6, 6, True
    if kind == 95:
        return 30, 30, True
    if 97 <= kind <= 117:
        return 40, 40, True
    if kind in (132, 133, 134, 154, 155, 156, 170, 171):
        return 60, 60, False
    if 165 <= kind <= 172:
        return 220, 140, True
    return 20, 20, False


TILE_PARTS = [
    # img, srcX, srcY, w, h: ground strip, platform, crate/wall, sky, far background, bush,
    # kiosk booth, house (sky, background, bush and house are drawn invisible).
    [0, 0, VISIBLE_Y, 240, 40], [0, 0, VISIBLE_Y, 60, 20], [0, 0, VISIBLE_Y, 20, 40],
    [0, 0, 0, 240, 160], [0, 0, 0, 240, 100], [0, 0, 0, 40, 20],
    [0, 0, VISIBLE_Y, 60, 60], [0, 0, 0, 120, 100],
]


# Height of a thrown grenade over its start, one value per tick (the throw is 29 px up).
GRENADE_ARC = [0, 6, 11, 15, 18, 20, 21, 21, 20, 18, 15, 11, 6, 0, -7, -15, -24, -34, -45, -57, -70, -84]


def definition(kind):
    if kind in (80, 81):
        # The title and intro backdrops: one part covering the screen.
        # The title plays at (0, 320), the intro at (120, 160): both fill the screen.
        parts = [[0, 0, 0, 240, 320]]
        frames = [[[0, 0, 0, 0] if kind == 80 else [0, -120, -160, 0]]] * FRAMES
        w, h = 240, 320
    elif 74 <= kind <= 78:
        parts = TILE_PARTS
        frames = [[[0, 0, 0, 0]]] * FRAMES
        w, h = 20, 20
    else:
        w, h, visible = kind_size(kind)
        src_y = VISIBLE_Y if visible else 0
        parts = [[0, 0, src_y, w, h]]
        frame = [[0, -w // 2, -h, 0]]
        if kind == 0:
            # The hero holds the equipped weapon (local image 1 = images[36]).
            parts.append([1, 0, VISIBLE_Y, 16, 6])
            frame = frame + [[1, 2, -30, 0]]
        if 165 <= kind <= 172:
            frame = [[0, -w // 2, -h // 2, 0]]
        frames = [frame] * FRAMES
    bounds = [[-w // 2, -h, w // 2, 0]] * FRAMES
    muzzle = [[w // 2 + 2, -(h * 2 // 3), w // 2 + 2, -(h * 2 // 3)]] * FRAMES
    if kind == 0:
        # The melee pose's frame (70) strikes a box 30 px deep in front of the hero.
        muzzle = muzzle[:70] + [[4, -40, 34, -4]] + muzzle[71:]
    if kind == 94:
        # A grenade moves only forward; its arc is in its anims (0 to 2, one per grenade kind):
        # frames 120 on lift the drawing and the hit point (its collision rect) up, then down
        # past the ground, where the grenade bursts.
        for i, rise in enumerate(GRENADE_ARC):
            frames = frames[:120 + i] + [[[0, -w // 2, -h - rise, 0]]] + frames[121 + i:]
            muzzle = muzzle[:120 + i] + [[0, -h // 2 - rise, 0, -h // 2 - rise]] + muzzle[121 + i:]
    if kind == 95:
        # The blasts (20 to 22) hurt what stands within 20 px of their centre, up to 40 px high.
        muzzle = muzzle[:20] + [[-20, -40, 20, 0]] * 3 + muzzle[23:]
    anims = [[[4, a % FRAMES], [0]] for a in range(ANIMS)]
    if 2 <= kind <= 56:
        muzzle, anims = enemy_frames(w, h, muzzle, anims)
    if kind == 106:
        # The enemy shots: their hit box is the 6x6 drawn square.
        muzzle = [[-3, -6, 3, 0]] * FRAMES
    if kind == 0:
        # The hero's timed anims (a frame of duration 0 is the frame where the action happens):
        # fire (71) shoots on its first frame and is long enough for any weapon's charge
        # (weaponTable[..][8]); grenade (30) throws on its first frame; the weapon switch (26)
        # swaps on its second; reload (85) is 40 ticks, the window weaponTable[..][6] cuts short.
        anims[71] = [[0, 71]] + [[2, 71]] * 7 + [[0]]
        anims[30] = [[0, 30]] + [[3, 30]] * 3 + [[0]]
        anims[26] = [[3, 26], [0, 26], [3, 26], [0]]
        anims[85] = [[4, 85]] * 10 + [[0]]
    if kind == 81:
        # The intro (anim 3) one tick a row: its captions hold on rows 15, 57 and 100.
        anims[3] = [[1, i] for i in range(110)] + [[0]]
    if kind == 94:
        for a in range(3):
            anims[a] = [[1, 120 + i] for i in range(len(GRENADE_ARC))] + [[0]]
    return short_table(parts) + short_table3(frames) + short_table(bounds) + short_table(muzzle) + short_table3(anims)


# Enemy frames (kinds 2 to 56): the attack rect of a frame (collisionRects, {left, top, right,
# bottom} facing right, y up negative) is the muzzle of a shot fired on it (its left/top corner,
# GameScreen.fireShots) and the box that hurts the player on contact (GameScreen.updateActor)
# when it has a size.
F_IDLE, F_AIM, F_WALK, F_CHARGE, F_STRIKE, F_DEAD = 0, 1, 8, 9, 10, 11
# Enemy anims. A_FIRE + aim (0 up, 3 level, 6 down) aims and fires on its 0-tick frame (shots
# leave on frames of duration 0); the script's aim command adds the aim to A_FIRE. The charge
# and the strike hurt on contact; the boss death spawns a drop on each -1 frame.
A_IDLE, A_FIRE, A_WALK, A_CHARGE, A_STRIKE, A_DEATH, A_BOSS_DEATH = 0, 1, 8, 9, 10, 11, 12
A_LEVEL = A_FIRE + 3


def enemy_frames(w, h, muzzle, anims):
    muzzle = list(muzzle)
    anims = list(anims)
    for aim in range(7):
        # the gun at the shoulder, two thirds up, pointing along the aim (30-degree steps)
        reach = w // 2 + 4
        fx = int(round(reach * math.sin(math.radians(aim * 30))))
        up = h * 2 // 3 + int(round(reach * math.cos(math.radians(aim * 30))))
        muzzle[F_AIM + aim] = [fx, -up, fx, -up]
        anims[A_FIRE + aim] = [[5, F_AIM + aim], [0, F_AIM + aim], [10, F_AIM + aim], [1]]
    muzzle[F_CHARGE] = [0, -(h - 6), w // 2 + 2, -4]
    muzzle[F_STRIKE] = [0, -(h - 6), w // 2 + 16, -8]
    anims[A_IDLE] = [[8, F_IDLE], [0]]
    anims[A_WALK] = [[3, F_WALK], [3, F_IDLE], [0]]
    anims[A_CHARGE] = [[3, F_CHARGE], [3, F_CHARGE], [0]]
    anims[A_STRIKE] = [[4, F_AIM + 3], [4, F_STRIKE], [6, F_AIM + 3], [1]]
    anims[A_DEATH] = [[4, F_DEAD], [4, F_DEAD], [8, F_DEAD], [1]]
    anims[A_BOSS_DEATH] = [[6, F_DEAD], [-1, F_DEAD]] * 6 + [[12, F_DEAD], [1]]
    return muzzle, anims


for kind in range(173):
    out('/data/mid/%d_act.mid' % kind, definition(kind))

# ---- Maps: /data/map/m<id>.mid ----
# Rows: header {width, height, startRow, exitFrames}; sky, background, ground-layer and overlay
# object lists {tileX, tileY, show, part, swap, transform}; ground rows {x0, x1, topY, solid};
# actor records {list, kind, tileX, tileY, facing, bandLeft, bandRight}; town people
# {kind, facing, tileX, tileY, bx0, by0, bx1, by1, kioskKind}.

# The kinds of map the code sets apart by map id (GameScreen.updateFrame, GameScreen3.updateCamera,
# GameScreen.updateGameState scene 7): one-screen arenas with a fixed camera; among them the
# timed-exit maps, whose exit (kinds 53-56) shows once every other enemy is down; and the
# auto-scroll maps, where the camera moves 1 px a frame and pushes the hero along.
ARENAS = {3, 7, 17, 19, 21, 23, 30, 31, 39}
TIMED_EXIT = {3, 7, 17, 19, 21, 30}
AUTO_SCROLL = {1, 4, 11, 15, 16, 25, 34, 38}

# Each area has a rifleman, a charger and a turret of its own (the enemy scripts by kind, below);
# bosses are 47-50 (51-56 stay passive above 60 percent hp), exits 53-56.
RIFLEMEN = [2, 5, 12, 6, 23, 24, 25, 26, 27, 28]
CHARGERS = [3, 7]
TURRETS = [4, 8, 9, 10, 11]
EXITS = [53, 54, 55, 56]
BOSSES = [47, 48, 49, 50]
GROUND = 40   # top of the ground, in px (2 tiles)


class Map:
    def __init__(self, width, exit_frames=300):
        self.width = width
        self.header = [width, 320, 2, exit_frames]
        self.ground_layer = ground_objects(width)
        self.ground = [0, width, GROUND, 1]
        self.actors = []
        self.people = []

    def crate(self, tx):
        """A crate 20 x 40 on the ground at tile tx (tile part 2): solid, jumped over with one jump."""
        self.ground_layer += [tx, 2, 0, 2, 0, 0]
        self.ground += [tx * 20, tx * 20 + 20, GROUND + 40, 1]

    def platform(self, tx, top):
        """A ledge 60 px wide whose top is at y `top` (tile part 1, 60 x 20): held only from above."""
        self.ground_layer += [tx, top // 20 - 1, 0, 1, 0, 0]
        self.ground += [tx * 20, tx * 20 + 60, top, 0]

    def actor(self, kind, tx, y=GROUND, list_code=0, facing=1):
        """An actor record: enemies (list 0) face left (1), toward the hero coming from the left."""
        self.actors.append([list_code, kind, tx, y // 20, facing, 0, 0])

    def data(self):
        rows = [self.header, [], [], self.ground_layer, [], self.ground, sum(self.actors, []),
                sum(self.people, [])]
        kinds = sorted(set(a[1] for a in self.actors if a[0] <= 4))
        return short_table(rows), kinds


def ground_objects(width):
    objs = []
    for x in range(0, width, 240):
        objs += [x // 20, 0, 0, 0, 0, 0]
    return objs


def tutorial(map_id):
    """Maps 0-2, one hero each; the hints come up at fixed x windows (GameScreen3.checkTutorialMessages)."""
    if map_id == 0:
        # Walk and jump (hint at x 1040-1060, then crates), fire (hint at x 2420-2440, then enemies).
        m = Map(3000)
        m.crate(55)
        m.crate(70)
        m.platform(85, 80)
        m.crate(100)
        for tx, kind in ((128, 2), (134, 3), (140, 2), (146, 3)):
            m.actor(kind, tx)
    elif map_id == 1:
        # Auto-scroll: crouch and pick up (hint at x 900-920), a health pack to pick up at tile 48.
        m = Map(2000)
        m.actor(65, 48, list_code=5)
        for tx, kind in ((30, 2), (60, 3), (75, 2), (88, 4), (94, 3)):
            m.actor(kind, tx)
    else:
        # Roll (hint at x 1800-1820) past a group, grenade (hint at x 3140-3160) into the last group.
        m = Map(3600)
        m.crate(40)
        m.platform(60, 80)
        for tx, kind in ((96, 2), (100, 3), (104, 4), (120, 2), (163, 3), (166, 4), (170, 2), (176, 3)):
            m.actor(kind, tx)
    return m


def stage(map_id):
    """Map map_id: its file and the Party kinds it uses (mapEnemies, enemydis_240)."""
    if map_id >= 40:
        # A town: flat ground and four kiosks, one person each (kiosk kinds 154/155/156/171),
        # right of x 120, where the hero stops on his first arrival at the base.
        m = Map(720)
        for i, (kiosk, tx) in enumerate(((154, 10), (155, 16), (156, 22), (171, 28))):
            m.ground_layer += [tx, 2, 0, 6, 0, 0]
            # {kind, facing, tileX, tileY, band left, top, right, bottom (tiles), kiosk kind}
            m.people.append([57 + i, 1, tx + 1, GROUND // 20, tx, 0, tx + 3, 16, kiosk])
        return m.data()
    if map_id < 3:
        return tutorial(map_id).data()
    area = map_id // 4
    kinds = [RIFLEMEN[area], CHARGERS[area % 2], TURRETS[area % 5]]
    if map_id in ARENAS:
        m = Map(240, exit_frames=100)
        for tx, kind in ((7, kinds[0]), (9, kinds[1]), (11, kinds[2])):
            m.actor(kind, tx)
        if map_id in TIMED_EXIT:
            m.actor(EXITS[sorted(TIMED_EXIT).index(map_id) % 4], 10)
        else:
            m.actor(BOSSES[area % 4], 10)
        return m.data()
    # An ordinary stage: screens of ground with a crate or a ledge each, a rifleman or a charger
    # on each, a turret on every ledge, and the area's boss at the end of its last map.
    m = Map(1440 if map_id in AUTO_SCROLL else 2400)
    for screen in range(1, m.width // 240):
        tx = screen * 12
        if screen % 2 == 1:
            m.crate(tx + (map_id + screen) % 4)
        else:
            m.platform(tx + 2 + (map_id + screen) % 3, 80 + 20 * (screen % 4 // 2))
        m.actor(kinds[screen % 2], tx + 8)
        if screen % 2 == 0:
            m.actor(kinds[2], tx + 3 + (map_id + screen) % 3, y=m.ground[-2])
    if map_id % 4 == 3:
        m.actor(BOSSES[area % 4], m.width // 20 - 3)
    return m.data()


map_enemies = []
for map_id in range(45):
    data, kinds = stage(map_id)
    out('/data/map/m%d.mid' % map_id, data)
    map_enemies.append(kinds)
out('/data/array/enemydis_240.mid', short_table(map_enemies))

# ---- Actor scripts, the hero's script table and the drop table ----
# A script row is read by GameScreen3.runScript: an animation code and its loop count, commands
# below -2 with their arguments, and -2 at the end.

hero = [[-1, 0, 3, 2, 1]] + [[row, 1, -2] for row in range(1, 90)]
# A hit plays fixed anims that the code tests (GameScreen.knockdownAnims: no hits land during them;
# GameScreen3.updatePlayerFlags): thrown back 18 (looping until the landing), down 25, up 27,
# and 48, 55, 57 in mode 1. Scripts 64-66 and 76-78 (flags 27, 28, 29) play them; the other
# scripts numbered like those anims (mode 0's 48-51, mode 1's 52 stand, 53 walk, 55 and 57)
# play free anims 90 and up.
HERO_HIT_POSES = {64: (18, 0), 65: (25, 4), 66: (27, 2), 76: (48, 0), 77: (55, 4), 78: (57, 2)}
for row in (48, 49, 50, 51, 52, 53, 55, 57):
    hero[row][0] = row + 42
for row, (anim, loops) in HERO_HIT_POSES.items():
    hero[row][0:2] = [anim, loops]
# The reload pose (script 28) plays anim 85, the one whose end refills the magazine; the fire pose
# (defaultPose, script 29) plays a fire anim (59..71, whose end releases the shot).
hero[28] = [85, 1, -2]
hero[29] = [71, 1, -2]
# The level-up poses (scripts 67-69 on foot, 81-83 in mode 1) play the anims whose end clears
# the level-up flag (GameScreen3.eventTable: 86 and 87).
for row in (67, 68, 69):
    hero[row] = [86, 1, -2]
for row in (81, 82, 83):
    hero[row] = [87, 1, -2]
# The stage-end poses (scripts 84-86, mode 1 87-89) play the anims whose end clears the stage-end
# flag 3 (GameScreen3.eventTable: 88 and 89), so the hero can move on the next map.
for row in (84, 85, 86, 87, 88, 89):
    hero[row] = [88 if row < 87 else 89, 1, -2]
out('/data/array/player_Actor.mid', short_table(hero))

# Enemy scripts, one table per kind, rows chosen by the AI state machines (GameScreen3):
# 0 is the no-op (its first cell is set to -1 at load), 1 runs while the player is in range
# (scriptIds[0]), 2 is the death (updateMover, updateShooter), 3 the return after a respawn.
# Anim entries add the aim of the last aim command (-22); an entry starts only once a move has
# ended, and -27 waits for the anim before it.
WALK, FACE, AIM, ATTACK, WAIT_ANIM, REST, DIE, DROPS, END = -9, -3, -22, -12, -27, -10, -15, -14, -2
MOVE = -6          # pending 0: steer to the waypoints of the last -9, at a speed (>2 taken *8/10)
FORWARD, TO_PLAYER_X = 3, 1   # -9 modes: px ahead; the player's x at the party's height
SHOT_AIMED, SHOT_LEVEL, SHOT_FAN, SHOT_BOMB = 15, 16, 22, 20

rifleman = [   # steps toward the player, then two aimed shots
    FACE, A_WALK, 0, WALK, FORWARD, 32, 0, MOVE, 0, 3, A_IDLE, 1, WAIT_ANIM,
    AIM, ATTACK, SHOT_AIMED, A_FIRE, 1, WAIT_ANIM,
    AIM, A_FIRE, 1, WAIT_ANIM, REST, -1, END]
charger = [    # runs at the player (the charge hurts), strikes, fires level
    FACE, A_CHARGE, 3, WALK, TO_PLAYER_X, 0, 0, MOVE, 0, 5,
    A_STRIKE, 1, WAIT_ANIM, FACE, ATTACK, SHOT_LEVEL, A_LEVEL, 1, WAIT_ANIM, REST, -1, END]
turret = [     # stands, turns to the player and fires aimed fans of three
    AIM, ATTACK, SHOT_FAN, A_FIRE, 1, WAIT_ANIM, REST, 12,
    AIM, A_FIRE, 1, WAIT_ANIM, REST, -1, END]
boss = [       # kinds 47 to 56: advances, two fans, a bomb, a strike
    FACE, A_WALK, 0, WALK, FORWARD, 24, 0, MOVE, 0, 2, A_IDLE, 1, WAIT_ANIM,
    AIM, ATTACK, SHOT_FAN, A_FIRE, 1, WAIT_ANIM,
    AIM, A_FIRE, 1, WAIT_ANIM,
    FACE, ATTACK, SHOT_BOMB, A_LEVEL, 1, WAIT_ANIM,
    A_STRIKE, 1, WAIT_ANIM, REST, -1, END]
patrol = [     # kinds 15 to 20 move along their band (updateHorizontalMotion) while the walk plays
    A_WALK, 4, MOVE, 0, 3, A_IDLE, 1, WAIT_ANIM,
    FACE, ATTACK, SHOT_LEVEL, A_LEVEL, 1, WAIT_ANIM, REST, -1, END]
death = [A_DEATH, 1, WAIT_ANIM, DIE, END]
boss_death = [DROPS, A_BOSS_DEATH, 1, WAIT_ANIM, DIE, END]
back = [A_IDLE, 1, WAIT_ANIM, END]

CHARGER_KINDS = (3, 7, 13, 14)
TURRET_KINDS = (4, 8, 9, 10, 11)


def enemy_table(kind):
    if kind >= 51:
        # updateState: a script per hp band (0 from 60 percent up, then 1, 2, 3), 4 the death
        return [[-1], boss, boss, boss, boss_death]
    if kind >= 47:
        return [[-1], boss, boss_death, back]
    if 15 <= kind <= 20:
        return [[-1], patrol, death, back]
    if kind in TURRET_KINDS:
        return [[-1], turret, death, back]
    if kind in CHARGER_KINDS:
        return [[-1], charger, death, back]
    return [[-1], rifleman, death, back]


# The other actors (kinds 57 to 78) keep the first plain table.
other = [
    [-1],
    [-3, 1, 1, -12, 11, 2, 1, -10, 8, -2],
    [4, 1, -27, -15, -2],
    [0, 1, -2],
    [0, 2, -2],
]
tables = []
for kind in range(79):
    if 2 <= kind <= 56:
        tables.append(enemy_table(kind))
    else:
        tables.append(other if kind >= 2 else [[-1, 0, 1, -2]] + [[row, 1, -2] for row in range(1, 10)])
out('/data/array/other_Actor.mid', short_table3(tables))

# [item category, threshold] pairs per kind (GameScreen3.initDrop: 0..7 a weapon of that kind,
# 8 grenades, 11 gold, 12 grenade stock, 13/14 small/large heal). A kill rolls 0..99 and takes
# the first pair whose threshold is at least the roll, so the last threshold is 99. A boss's
# first drop rolls below the second-to-last threshold, its later drops take the last pair.
SOLDIER_DROPS = [11, 39, 13, 64, 14, 74, 12, 89, 8, 94, 0, 99]
BOSS_DROPS = [13, 30, 14, 60, 8, 80, 2, 89, 11, 99]
drops = [(BOSS_DROPS if kind >= 47 else SOLDIER_DROPS) if 2 <= kind <= 56 else [] for kind in range(79)]
out('/data/array/drop_Array.mid', byte_table(drops))

# ---- Music: /data/music/<track>.mid, one short tune ----


def midi_tune(notes):
    events = b''
    for note in notes:
        events += b'\x00\x90' + bytes([note, 96]) + b'\x60\x80' + bytes([note, 0])
    events += b'\x00\xff\x2f\x00'
    track = b'MTrk' + struct.pack('>I', len(events)) + events
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + track


for track in range(5):
    out('/data/music/%d.mid' % track, midi_tune([60 + track, 64 + track, 67 + track, 72 + track, 67 + track, 64 + track]))
