#!/usr/bin/env python3
"""Writes PLACEHOLDER resources for the game into src/main/resources/.

Run from the repository root: python3 tools/make_resources.py

Nothing here is real game content: sprites are flat boxes or blank markers,
texts name their own index ("#423 x x"), music is silent. The output is
deterministic (same bytes on every run).

Files (JAR-root names without the slash):
  "1"  UI sprites, entries 0..7          "2"  game sprites, entries 0..55
  "3".."22" level packs, level L = file L+3 (entries 0..6, see below)
  "23" text table                        "24" tile sheets, entries 0..4
  "25" sine table (256 ints, 1024 = 1.0) "26" music, entries 0..8

Level packs (read by GameCanvas.runLoadStep steps 3 and 8 and loadMapData):
  0 entity records: s8 n = 24, then 24 x s16 LE, read by Actor(short[]):
     0 type (0 player, 2 area, 4 door with subType 24, 10 camera zone, 12 sealed way,
       19 linked object, 33 person, 37..46 enemies, 53 keeper of a collectible)
     1 x, 2 y (level pixels, the bottom centre of the bounds)   3 subType   4 id (-1 none)
     5 facing (0 up, 1 down, 2 right, 3 left)
     6 width, 7 height of the bounds (0: the 16 x 24 body)      8 state
     9 dialog type (-1: no dialog), 10 first, 11 last line (text ids); FIRE opens it
    12 rhythmOffer (>= 0: the dialog ends in the rhythm game's question), 13 scriptId (the
       script the dialog's end starts; an area's script, started when the player steps in),
    14 followScreen (the screen the dialog's end opens), 15 focusActive (1: the end checks the
       collection); -1 or 0 for none
    16 collectible 0..17 (type 53) or tile group (type 12)
    17 exitSide of an entrance (1 left, 2 right, 3 below, 4 above) or side of a camera zone
    18..23 mission type, count, time limit (s) and three goal ids; a door's level and
       entrance id in 18 and 19
  1 collision/minimap codes, W*H s8 row-major: 0 = wall (getTile's off-map value,
    what fillWallTiles writes under blocking objects), -1 = open floor
  2 u16 LE W, u16 LE H of entry 1       3 tile ids, W*H u8 (0 floor, 1 wall, 0xFF empty)
  4 u16 LE W, u16 LE H of entry 3       5 flip bits, ceil(W*H/4) zero bytes
  6 scripts: s8 count; per script u16 value, s8 lines, 2 skipped bytes; per line
    kind (1 camera, 2 actor by id), 1 skipped byte, [u16 actor id for kind 2],
    u16 block count; per block u16 start tick, s8 op count, ops with operands.
  Level 0: 40x45 walled room, the player and two enemies (types 37, 38) 11 tiles to its right;
    what the other jobs need is listed in level0().
  Level 1 (24x18): the player, a door back to level 0 and the keepers of collectibles 1..17.
  Bonus maps 14..19 (50x30): the player, a door back to level 0 and ten enemies apart.
  Level 11 (24x18): type-47 actor id 0 walks right for 3 s (script 0), then the scene ends.
  Level 12 (40x30): type-50 actor id 0 and the camera pan together for 3 s (script 0).
  Level 13 (24x18): the player and the keeper whose won rhythm game leads to the ending.
  Other levels: 24x18 room, one player record, no scripts.
  Constraints: W >= 20, H >= 15, W != 21, H != 16 (drawScene divides by W-21 and H-16).

Pack container (little-endian, one file per pack):
  u16 nEntries, u16 fileCount = 1, u16 firstEntry = 0,
  (nEntries+1) x u32 absolute offsets, then per entry 1 ignored byte + payload;
  an empty entry has two equal offsets.

Sprite payload: see the comment at the top of src/main/java/Sprite.java.
"""

import colorsys
import math
import os
import struct

OUT_DIR = os.path.join("src", "main", "resources")

TRANSPARENT = 0x00000000


# ---------------------------------------------------------------- containers

def pack(payloads):
    """Pack file bytes; a payload of None is an empty entry."""
    n = len(payloads)
    offsets = []
    pos = 6 + 4 * (n + 1)
    body = bytearray()
    for p in payloads:
        offsets.append(pos)
        if p is not None:
            body += b"\x00" + p
            pos += 1 + len(p)
    offsets.append(pos)
    head = struct.pack("<HHH", n, 1, 0) + struct.pack("<%dI" % (n + 1), *offsets)
    return head + bytes(body)


def sprite(modules, frames, anims, palettes):
    """Sprite payload.

    modules:  list of (width, height, colour index)  (every pixel that index)
    frames:   list of record lists (module, flags, x, y)
    anims:    list of frame lists (frame, ticks, x, y, flags)
    palettes: list of ARGB lists, all the same length
    """
    b = bytearray()
    b += struct.pack("<H", len(modules))
    for w, h, _ in modules:
        b += struct.pack("<BB", w, h)

    b += struct.pack("<H", len(frames))
    first = 0
    for recs in frames:
        b += struct.pack("<H", first)
        first += len(recs)
    b += struct.pack("<H", first)
    for recs in frames:
        for m, flags, _, _ in recs:
            b += struct.pack("<BBBB", m, flags, 0, 0)
    for recs in frames:
        for _, _, x, y in recs:
            b += struct.pack("<hh", x, y)

    b += struct.pack("<H", len(anims))
    first = 0
    for seq in anims:
        b += struct.pack("<H", first)
        first += len(seq)
    b += struct.pack("<H", first)
    for seq in anims:
        for f, ticks, x, y, flags in seq:
            b += struct.pack("<HBhhB", f, ticks, x, y, flags)

    ncol = len(palettes[0]) if palettes else 0
    b += struct.pack("<BH", len(palettes), ncol)
    for pal in palettes:
        assert len(pal) == ncol
        for c in pal:
            b += struct.pack("<I", c & 0xFFFFFFFF)

    for w, h, ci in modules:
        b += bytes([ci]) * (w * h)
    return bytes(b)


def empty_sprite():
    return sprite([], [], [], [])


def hsv(h, s, v):
    r, g, b = colorsys.hsv_to_rgb((h % 360) / 360.0, s, v)
    return 0xFF000000 | (int(r * 255 + 0.5) << 16) | (int(g * 255 + 0.5) << 8) | int(b * 255 + 0.5)


def simple_anims(n_anims, n_frames, frame_of=None, length=3, ticks=3):
    """Animation a = `length` copies of one frame, `ticks` each (ends after length*ticks)."""
    anims = []
    for a in range(n_anims):
        f = frame_of(a) if frame_of else a % n_frames
        anims.append([(f, ticks, 0, 0, 0)] * length)
    return anims


# ---------------------------------------------------------------- "/1" UI sprites

UI_GREY = 0xFF707070
FONT_WHITE = 0xFFFFFFFF


def ui_marker_sprite(n_frames, n_anims):
    """Frames = one 8x8 grey box centred on the frame origin."""
    modules = [(8, 8, 1)]
    frames = [[(0, 0, -4, -4)] for _ in range(n_frames)]
    return sprite(modules, frames, simple_anims(n_anims, n_frames), [[TRANSPARENT, UI_GREY]])


def effect_layer():
    # three digit fonts "0-9 + - / : %": 8x8 from frame 0, 16x16 from 14, 8x8 from 28
    # (one font's '%' is the next font's '0'); frame 43 = grey marker for effects
    modules = [(8, 8, 1), (16, 16, 1), (8, 8, 1), (8, 8, 2)]
    frames = []
    for f in range(43):
        m = 0 if f < 14 else (1 if f < 28 else 2)
        frames.append([(m, 0, 0, 0)])
    frames.append([(3, 0, -4, -4)])
    # animations 8..17 = digit d on the small font at 28; the rest the marker
    anims = simple_anims(20, 44, lambda a: 28 + a - 8 if 8 <= a <= 17 else 43)
    return sprite(modules, frames, anims, [[TRANSPARENT, FONT_WHITE, UI_GREY]])


def ui_pack():
    return pack([
        effect_layer(),                 # 0 effectLayer (digit fonts)
        ui_marker_sprite(110, 30),      # 1 bgSprite (frames 0..109, animations 0..29)
        empty_sprite(),                 # 2 unused
        ui_marker_sprite(4, 4),         # 3 buttonLayer (animations 0, 1)
        ui_marker_sprite(4, 4),         # 4 bodyLayer (still 0, 1, 3; transition 2)
        empty_sprite(),                 # 5 unused
        ui_marker_sprite(2, 2),         # 6 footerLayer (animation 0)
        ui_marker_sprite(2, 2),         # 7 bannerSprite (animation 0)
    ])


# ---------------------------------------------------------------- "/2" game sprites

# sheets drawn like UI (top-left origin, 16x16): HUD, dialogs, menus
UI_SHEETS = (23, 24, 38, 39, 48, 49)


def game_sprite(idx):
    n_frames, n_anims = 60, 60
    if idx == 0:
        n_frames, n_anims = 280, 90
    elif idx == 23:
        n_frames = 70
    if idx in UI_SHEETS:
        modules = [(16, 16, 1)]
        rec = (0, 0, 0, 0)
    else:
        # actor box 16x24, origin at the bottom centre
        modules = [(16, 24, 1)]
        rec = (0, 0, -8, -24)
    frames = [[rec] for _ in range(n_frames)]
    hue = idx * 137
    palettes = [[TRANSPARENT, hsv(hue + p * 90, 0.75, 0.95)] for p in range(4)]
    # one frame per animation, 9 ticks (0.6 s)
    return sprite(modules, frames, simple_anims(n_anims, n_frames, length=1, ticks=9), palettes)


def game_pack():
    return pack([game_sprite(i) for i in range(56)])


# ---------------------------------------------------------------- "/24" tile sheets

def tile_sheet(sheet):
    # colour 1 floor (tile 0), 2 wall (tile 1), 3/4 alternate for tiles 2..254
    modules = [(16, 16, 1 if t == 0 else (2 if t == 1 else 3 + (t & 1))) for t in range(255)]
    hue = sheet * 60
    palettes = []
    for p in range(4):
        v = 0.85 if p % 2 == 0 else 0.5   # palette 1 (and 3): darker
        h = hue + (p // 2) * 180
        palettes.append([
            TRANSPARENT,
            hsv(h + 30, 0.45, v * 0.7),
            hsv(h + 200, 0.30, v),
            hsv(h + 100, 0.40, v * 0.85),
            hsv(h + 120, 0.40, v * 0.75),
        ])
    return sprite(modules, [], [], palettes)


def tile_pack():
    return pack([tile_sheet(0), empty_sprite(), tile_sheet(2), empty_sprite(), tile_sheet(4)])


# ---------------------------------------------------------------- "/23" text table

N_STRINGS = 640
# strings whose "x" tokens the game replaces with numbers (two each)
X_TOKENS = {423: 2, 428: 2}


def write_utf(s):
    data = s.encode("ascii")
    return struct.pack(">H", len(data)) + data


def text_table():
    b = bytearray(6)
    b += struct.pack(">h", N_STRINGS)
    for i in range(N_STRINGS):
        s = "#%d" % i + " x" * X_TOKENS.get(i, 0)
        assert "^" not in s and s.count("x") == X_TOKENS.get(i, 0)
        b += write_utf(s)
    return pack([bytes(b)])


# ---------------------------------------------------------------- "/25" sine table

SINE_ONE = 1024


def sine_table():
    # entry i = sin(i * 360 / 256 degrees) * 1024, as sin() indexes (deg % 360 << 8) / 360
    vals = [int(math.floor(math.sin(2 * math.pi * i / 256) * SINE_ONE + 0.5)) for i in range(256)]
    return pack([struct.pack("<256i", *vals)])


# ---------------------------------------------------------------- "/26" music

def silent_midi():
    # format 0, one track, 96 ticks per quarter: tempo, one beat of rest, end of track
    track = b"\x00\xFF\x51\x03\x07\xA1\x20" + b"\x60\xFF\x2F\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def music_pack():
    return pack([silent_midi() for _ in range(9)])


# ---------------------------------------------------------------- "/3".."/22" levels

N_LEVELS = 20
WALL_CODE = 0       # getTile: off-map cells read 0; fillWallTiles writes 0 to block
FLOOR_CODE = -1     # buildMinimap: ground colour
FLOOR_TILE = 0
WALL_TILE = 1

T_PLAYER = 0
T_AREA = 2
T_DOOR = 4
T_ZONE = 10
T_SEALED_WAY = 12
T_LINKED = 19
T_PERSON = 33
T_KEEPER = 53
ITEM_SHOP, MODE_SHOP = 39, 40           # screens a shopkeeper's dialog opens
MISSION_KILLS, MISSION_SURVIVE = 1, 4   # mission types (GameCanvas screen 8)
BONUS_LEVEL = 14                        # a door to level 14 leads to one of the maps 14..19
FACE_UP, FACE_DOWN, FACE_RIGHT, FACE_LEFT = 0, 1, 2, 3
SPEAKER_DIALOG, CHAPTER_DIALOG = 2, 3   # dialog types (GameCanvas.setupDialog)

# script ops (GameCanvas.runScripts)
OP_CAMERA_MOVE = 11  # s16 x, s16 y: camera eases to (x, y) by the block's start tick
OP_ACTOR_MOVE = 21   # s16 x, s16 y: actor eases to (x, y) by the block's start tick
OP_ACTOR_ACTION = 22  # u8 action: actor.setAction(action) from the start tick on
OP_DIALOG = 31       # s16 first, s16 last line: a speaker dialog on the start tick
LINE_CAMERA = 1
LINE_ACTOR = 2


def s16(v):
    return struct.pack("<h", v)


def u16(v):
    return struct.pack("<H", v)


def entity(typ, x, y, sub=0, ident=-1, facing=FACE_DOWN, size=(0, 0), state=0, talk=(-1, 0, 0),
           tune=-1, script=-1, screen=-1, check=0, group=0, side=0, extra=(0, 0, 0, -1, -1, -1)):
    fields = [typ, x, y, sub, ident, facing, size[0], size[1], state, talk[0], talk[1], talk[2],
              tune, script, screen, check, group, side] + list(extra)
    return struct.pack("<b24h", 24, *fields)


def door(x, y, ident, level, entrance):
    # 16 x 32, on the right wall; a player arriving at it stands on its left (exitSide 1)
    return entity(T_DOOR, x, y, sub=24, ident=ident, size=(16, 32), side=1, extra=(level, entrance, 0, -1, -1, -1))


def tile_center(col, row):
    return col * 16 + 8, row * 16 + 8


def room(w, h, blocks=()):
    """Walled room: border and blocks (col, row, w, h) wall, the rest floor."""
    assert w >= 20 and h >= 15 and w != 21 and h != 16
    wall = [[x in (0, w - 1) or y in (0, h - 1) for x in range(w)] for y in range(h)]
    for bx, by, bw, bh in blocks:
        for y in range(by, by + bh):
            for x in range(bx, bx + bw):
                wall[y][x] = True
    return wall


def block(tick, ops):
    """ops: list of (op, operand bytes)."""
    return u16(tick) + struct.pack("<b", len(ops)) + b"".join(bytes([op]) + arg for op, arg in ops)


def script_line(kind, blocks, actor_id=None):
    b = bytes([kind, 0])
    if kind in (2, 3):
        b += u16(actor_id)
    return b + u16(len(blocks)) + b"".join(blocks)


def scripts(script_list):
    """script_list: list of line lists."""
    b = struct.pack("<b", len(script_list))
    for lines in script_list:
        b += u16(0) + struct.pack("<b", len(lines)) + b"\x00\x00" + b"".join(lines)
    return b


def level_pack(wall, entities, script_bytes):
    h, w = len(wall), len(wall[0])
    codes = bytes((WALL_CODE if wall[y][x] else FLOOR_CODE) & 0xFF for y in range(h) for x in range(w))
    tiles = bytes(WALL_TILE if wall[y][x] else FLOOR_TILE for y in range(h) for x in range(w))
    for e in entities:
        typ, x, y = struct.unpack("<3h", e[1:7])
        assert typ == T_SEALED_WAY or not wall[y // 16][x // 16], "entity in a wall"
    size = u16(w) + u16(h)
    return pack([
        b"".join(entities),         # 0 entity records
        codes,                      # 1 collision/minimap codes
        size,                       # 2 size of 1
        tiles,                      # 3 tile ids
        size,                       # 4 size of 3
        bytes((w * h + 3) // 4),    # 5 flip bits
        script_bytes,               # 6 scripts
    ])


def level0():
    # 40x45 walled room; player left of centre, off the 4-pixel steps it walks in (so a wall
    # stops it mid-step), enemies 11 tiles to its right, out of its reach. Texts are ids into
    # "/23". Around the player:
    #   below, a person with four lines to say (texts 10..13); left, the person whose dialog
    #   (30..31) ends the chapter; further down on the left, an area that runs script 1 (a
    #   dialog, 20..21) when the player steps in;
    #   top left, the item shop (64), the mode shop (65) and the keeper of collectible 0
    #   (45..46); up right, out of the enemies' sight, the givers of a mission to fell two
    #   enemies in 20 s (60..61) and of one to last 5 s (62);
    #   top right, a room (columns 31..38, rows 1..7) whose one way in, column 30 rows 3..5, is
    #   sealed (40..41, tile group 1) until a rhythm game is won there; in it, the door to
    #   level 13.
    # Below (rows 30..43): a camera zone that holds the camera on its centre, three linked
    # objects in their area (the source and the next line up; the third lines up when pushed
    # 28 pixels right), and on the right wall the doors to level 1 and to the bonus maps.
    wall = room(40, 45, [(30, 1, 1, 2), (30, 6, 1, 3), (31, 8, 8, 1)])
    px, py = 138, 250
    ex, ey = tile_center(19, 13)
    fx, fy = tile_center(19, 17)
    ents = [
        entity(T_PLAYER, px, py, facing=FACE_RIGHT),
        entity(37, ex, ey, facing=FACE_LEFT),
        entity(38, fx, fy, facing=FACE_LEFT),
        entity(T_PERSON, px, 330, ident=10, facing=FACE_UP, talk=(SPEAKER_DIALOG, 10, 13)),
        entity(T_AREA, 56, 440, size=(80, 40), script=1),
        entity(T_PERSON, 70, py, ident=11, facing=FACE_RIGHT, talk=(CHAPTER_DIALOG, 30, 31)),
        entity(T_PERSON, 40, 60, ident=16, facing=FACE_RIGHT, talk=(SPEAKER_DIALOG, 64, 64), screen=ITEM_SHOP),
        entity(T_PERSON, 40, 105, ident=17, facing=FACE_RIGHT, talk=(SPEAKER_DIALOG, 65, 65), screen=MODE_SHOP),
        entity(T_KEEPER, 40, 150, ident=12, facing=FACE_RIGHT, talk=(SPEAKER_DIALOG, 45, 46), tune=0, group=0),
        entity(T_PERSON, 176, 150, ident=14, talk=(SPEAKER_DIALOG, 60, 61), extra=(MISSION_KILLS, 2, 20, -1, -1, -1)),
        entity(T_PERSON, 176, 200, ident=15, talk=(SPEAKER_DIALOG, 62, 62), extra=(MISSION_SURVIVE, 0, 5, -1, -1, -1)),
        entity(T_SEALED_WAY, 487, 96, ident=13, size=(15, 48), state=10, talk=(SPEAKER_DIALOG, 40, 41), tune=0,
               group=1),
        door(600, 64, 64, 13, 65),
        entity(T_ZONE, 190, 620, size=(180, 140)),
        entity(T_AREA, 380, 700, sub=T_LINKED, size=(160, 140)),
        entity(T_LINKED, 330, 600, sub=9),
        entity(T_LINKED, 400, 600, sub=10),
        entity(T_LINKED, 372, 660, sub=11),
        door(600, 500, 60, 1, 61),
        door(600, 560, 62, BONUS_LEVEL, 90),
    ]
    area_script = script_line(LINE_CAMERA, [block(1, [(OP_DIALOG, s16(20) + s16(21))])])
    return level_pack(wall, ents, scripts([[], [area_script]]))


SCENE_TICKS = 45    # 3 s at 15 ticks per second


def level11():
    # type-47 actor (becomes the player), id 0, walks from x 64 to 256 with the camera at (0, 0)
    x0, x1, y = 64, 256, 152
    actor_line = script_line(LINE_ACTOR, [
        block(0, [(OP_ACTOR_ACTION, bytes([0])), (OP_ACTOR_MOVE, s16(x0) + s16(y))]),
        block(SCENE_TICKS, [(OP_ACTOR_MOVE, s16(x1) + s16(y))]),
    ], actor_id=0)
    ents = [entity(47, x0, y, sub=0, ident=0, facing=FACE_RIGHT)]
    return level_pack(room(24, 18), ents, scripts([[actor_line]]))


def level12():
    # type-50 actor (becomes the player), id 0; camera pans (0,0) -> (320,240), the actor
    # keeps its screen position (160, 152)
    cx1, cy1 = 320, 240
    x0, y0 = 160, 152
    camera_line = script_line(LINE_CAMERA, [
        block(0, [(OP_CAMERA_MOVE, s16(0) + s16(0))]),
        block(SCENE_TICKS, [(OP_CAMERA_MOVE, s16(cx1) + s16(cy1))]),
    ])
    actor_line = script_line(LINE_ACTOR, [
        block(0, [(OP_ACTOR_ACTION, bytes([0])), (OP_ACTOR_MOVE, s16(x0) + s16(y0))]),
        block(SCENE_TICKS, [(OP_ACTOR_MOVE, s16(x0 + cx1) + s16(y0 + cy1))]),
    ], actor_id=0)
    ents = [entity(50, x0, y0, sub=0, ident=0, facing=FACE_DOWN)]
    return level_pack(room(40, 30), ents, scripts([[camera_line, actor_line]]))


def plain_level():
    px, py = tile_center(5, 9)
    return level_pack(room(24, 18), [entity(T_PLAYER, px, py, facing=FACE_DOWN)], scripts([]))


def level1():
    # the door back to level 0 on the right; left of its column the keepers of collectibles
    # 1..17 stand 34 pixels apart, so the player's reach takes one at a time: 1..9 along the top
    # wall, facing down, 10..17 along the bottom wall, facing up; each dialog (45..46) asks for
    # the rhythm game
    px, py = tile_center(5, 9)
    ents = [entity(T_PLAYER, px, py, facing=FACE_DOWN), door(340, py, 61, 0, 60)]
    for c in range(1, 18):
        top = c <= 9
        x = 24 + 34 * (c - 1 if top else c - 10)
        ents.append(entity(T_KEEPER, x, 40 if top else 270, facing=FACE_DOWN if top else FACE_UP,
                           talk=(SPEAKER_DIALOG, 45, 46), tune=0, group=c))
    return level_pack(room(24, 18), ents, scripts([]))


def bonus_level():
    # the player beside the door back to level 0's bonus door on the right wall (arriving at
    # (728, 232)); ten enemies (types 37..46), each at least 200 pixels from the next and out of
    # sight of the door, so they come one at a time. Not a story level: its records are not kept,
    # and every visit finds all ten standing.
    ents = [entity(T_PLAYER, 712, 248, facing=FACE_LEFT), door(760, 248, 90, 0, 62)]
    spots = [(x, y) for x in (40, 240, 440) for y in (48, 248, 448)] + [(640, 48)]
    for i, (x, y) in enumerate(spots):
        ents.append(entity(37 + i, x, y, facing=FACE_DOWN))
    return level_pack(room(50, 30), ents, scripts([]))


def level13():
    # the player, facing the keeper of the ending (state 2; text 50, then the collection check);
    # its won rhythm game starts script 3, which waits a second and, on this level, leads to the
    # ending; on the right the door back to level 0's sealed room
    px, py = tile_center(5, 9)
    ents = [
        entity(T_PLAYER, px, py, facing=FACE_RIGHT),
        entity(T_KEEPER, px + 30, py, ident=30, facing=FACE_LEFT, state=2, talk=(SPEAKER_DIALOG, 50, 50), check=1),
        door(340, py, 65, 0, 64),
    ]
    ending = script_line(LINE_CAMERA, [block(15, [])])
    return level_pack(room(24, 18), ents, scripts([[], [], [], [ending]]))


def level_packs():
    out = {}
    for level in range(N_LEVELS):
        if level == 0:
            data = level0()
        elif level == 11:
            data = level11()
        elif level == 12:
            data = level12()
        elif level == 13:
            data = level13()
        elif level == 1:
            data = level1()
        elif level >= BONUS_LEVEL:
            data = bonus_level()
        else:
            data = plain_level()
        out[str(level + 3)] = data
    return out


# ---------------------------------------------------------------- main

def main():
    os.makedirs(OUT_DIR, exist_ok=True)
    files = {
        "1": ui_pack(),
        "2": game_pack(),
        "23": text_table(),
        "24": tile_pack(),
        "25": sine_table(),
        "26": music_pack(),
    }
    files.update(level_packs())
    for name in sorted(files, key=int):
        with open(os.path.join(OUT_DIR, name), "wb") as f:
            f.write(files[name])
        print("%-3s %7d bytes" % (name, len(files[name])))


if __name__ == "__main__":
    main()
