#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources/ from the readable tables below.

The formats are the ones the readers take (SpriteSheet, Level, TileMap, TileData, Scene.load,
Player2.load). Art and sound are placeholders: every image is one flat colour, every clip a few
notes. Run from the project's root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


# ---------------------------------------------------------------- containers

def png(width, height, rgb, alpha=None):
    """A flat-colour PNG (RGB, or RGBA with alpha); bytes 19 and 23 are the low bytes of width
    and height."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    pixel = bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255] + ([] if alpha is None else [alpha]))
    row = b"\0" + pixel * width
    colour_type = 2 if alpha is None else 6
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, colour_type, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def sheet(entries):
    """u8 entryCount (entries + 1), that many s32 offsets (the last is the end), then the data."""
    offsets, total = [], 0
    for entry in entries:
        offsets.append(total)
        total += len(entry)
    offsets.append(total)
    return bytes([len(offsets)]) + b"".join(struct.pack(">i", o) for o in offsets) + b"".join(entries)


def text_table(lines):
    """u16 count, count + 1 s16 char offsets, s32 byte length, UTF-8 text."""
    offsets, text = [0], ""
    for line in lines:
        text += line
        offsets.append(len(text))
    data = text.encode("utf-8")
    return (struct.pack(">H", len(lines)) + b"".join(struct.pack(">h", o) for o in offsets)
            + struct.pack(">i", len(data)) + data)


def dialogue(lines):
    """Line 0 holds one hex speaker digit per line, the rightmost for line 1."""
    digits = "".join(str(speaker) for speaker, _ in reversed(lines))
    return text_table([digits] + [text for _, text in lines])


def midi(notes):
    """A format 0 MIDI file playing the notes (pitch, length in ticks) one after another."""
    track = b"\x00\xc0\x50"
    for pitch, length in notes:
        track += b"\x00\x90" + bytes([pitch, 100]) + bytes([length]) + b"\x80" + bytes([pitch, 0])
    track += b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def signed(values):
    return bytes(v & 255 for v in values)


def shorts(values):
    return b"".join(struct.pack(">h", v) for v in values)


# ---------------------------------------------------------------- texts

HELP = [
    "【游戏说明】",
    "按键：",
    "4 / 6  向左 / 向右走",
    "5      开枪",
    "8      使用身边的物体",
    "左软键 瞄准 / 观察",
    "方向键 移动视野",
    "右软键 暂停",
    "也可点屏幕下方的按钮。",
    "",
    "【任务】",
    "潜入敌方基地，",
    "找到出口离开。",
    "敌人看见你会开枪，",
    "中弹三次任务失败。",
    "从高处跳下会受伤。",
    "开枪可以打晕敌人，",
    "靠近后按 8 解决他。",
    "踩到开关会打开门，",
    "同时也会拉响警报。",
    "黄色地板是存档点。",
    "绿色地板是出口。",
]

TAN, MORIN, CAPTAIN = 0, 1, 2
INTRO = [
    (MORIN, "谭娅，敌人在基地里藏了新式武器，你的任务是潜入基地，找到出口安全撤离。"),
    (TAN, "明白，将军。"),
    (CAPTAIN, "运输机已就位，祝你好运。"),
]
STORY = [
    (CAPTAIN, "前方的门锁着，附近应该有开关。"),
    (TAN, "我去找找。"),
]
ENDING = [
    (MORIN, "干得好，谭娅，基地的秘密已经查清了。"),
    (TAN, "任务完成，返回总部。"),
]
PAUSE = [
    (CAPTAIN, "行动暂停。"),
    (CAPTAIN, "继续行动。"),
    (CAPTAIN, "撤出行动，返回主菜单。"),
    (CAPTAIN, "进度已保存。"),
]
DEATH = [
    (MORIN, "谭娅倒下了……"),
    (MORIN, "从存档点重新开始。"),
    (MORIN, "行动失败。"),
]

# ---------------------------------------------------------------- tiles ('p')

# index: (colour, kind). Kinds: 0 solid (blocks walking and sight, ends a fall), 1 open.
# Indices not listed are air.
# Event cells sit on the floor under the agent's feet; their floor tiles are coloured.
AIR, WALL, DOOR, EXIT, CHECK, SWITCH, STORY_FLOOR = 0, 1, 2, 3, 4, 5, 6
TILES = {
    AIR: (0x101830, 1),
    WALL: (0x707070, 0),
    DOOR: (0x8b5a2b, 0),
    EXIT: (0x20c040, 0),
    CHECK: (0xd0c020, 0),
    SWITCH: (0xc02020, 0),
    STORY_FLOOR: (0x2060d0, 0),
}
TILE_COUNT = 124

# ---------------------------------------------------------------- sprite frames ('t')

# index: (width, height, colour). 0..81 face right; 82..163 are the same frames facing left.
FRAMES = {
    0: (16, 32, 0x30d030),   # agent standing
    1: (16, 32, 0x40e040),   # agent walking
    2: (16, 32, 0x28b828),
    3: (16, 16, 0x30d030),   # agent crouching
    4: (20, 32, 0x80ff80),   # agent shooting
    5: (16, 32, 0xe0e060),   # agent hit
    6: (32, 8, 0x207020),    # agent down
    7: (16, 32, 0x30a060),   # agent falling
    8: (16, 32, 0x60f0c0),   # agent using
    10: (16, 32, 0xd03030),  # guard standing
    11: (16, 32, 0xe04040),  # guard walking
    12: (16, 32, 0xb82828),
    13: (16, 32, 0xff6060),  # guard aiming
    14: (20, 32, 0xff9090),  # guard firing
    15: (16, 32, 0xff4000),  # guard alerted
    16: (32, 10, 0x902020),  # guard knocked out
    17: (32, 10, 0x501010),  # guard dead
}
FRAME_COUNT = 82

# ---------------------------------------------------------------- agent (Player2, 'r' 8)

KEEP, RIGHT, LEFT = 1, 0, 2  # facing modes: 0 and 2 set the facing, any other value keeps it
ADD = 32                     # frame flags: a plain value sets the frame, ADD + n adds n


def step(image, ticks, state, frame=0, move_x=0, move_y=0, facing=KEEP):
    return (image, ticks, state, frame, move_x, move_y, facing)


# state: its frames, each one step: image, ticks, next state and frame, move, facing.
# A state not listed shows the agent standing for 4 ticks, then stands (3).
STATES = {
    1: [step(8, 3, 3)],                                            # use: Scene.findFirstActive
    2: [step(0, 2, 3)] * 6,                                        # landed or stopped
    3: [step(0, 10, 3)],                                           # standing
    5: [step(3, 4, 3)],                                            # crouching under a low ceiling
    7: [step(1, 1, 3), step(2, 1, 3)],                             # walking, while a key holds it
    10: [step(7, 1, 10, move_y=4)],                                # falling
    11: [step(7, 1, 11, move_y=4)],
    14: [step(4, 1, 14, 1), step(4, 4, 14, 2), step(0, 4, 3)],    # shooting: frame 0 counts it
    15: [step(4, 1, 15, 1), step(4, 4, 15, 2), step(3, 4, 5)],
    16: [step(5, 10, 3)],                                          # hit
    17: [step(5, 5, 17, 1), step(6, 5, 17, 2), step(6, 10, 17, 2)],  # dying; frame 2 ends the life
    29: [step(0, 6, 3)],                                           # spawn
}
WALK = 4  # pixels a tick


def key_step(state, frame=0, move_x=0, facing=KEEP):
    return (state, frame, move_x, 0, facing)


# key '1'..'9': (the state it is pressed in, frame or -1 for any, the step it starts)
KEYS = {
    "4": [(s, -1, key_step(7, ADD + 1 if s == 7 else 0, WALK, LEFT)) for s in (3, 2, 7)],
    "5": [(s, -1, key_step(14)) for s in (3, 2, 7)] + [(5, -1, key_step(15))],
    "6": [(s, -1, key_step(7, ADD + 1 if s == 7 else 0, WALK, RIGHT)) for s in (3, 2, 7)],
    "8": [(s, -1, key_step(1)) for s in (3, 2, 7)],
}


def agent_tables():
    counts, offsets, frames = [], [], []
    for state in range(31):
        steps = STATES.get(state, [step(0, 4, 3)])
        counts.append(len(steps))
        offsets.append(len(frames))
        frames += steps
    assert len(frames) <= 118
    frames += [step(0, 1, 3)] * (118 - len(frames))
    slots, lookups = [], []
    for key in "123456789":
        lookups.append((len(KEYS.get(key, [])), len(slots)))
        slots += KEYS.get(key, [])
    assert len(slots) <= 74
    slots += [(-1, -1, key_step(3))] * (74 - len(slots))
    out = b"".join(bytes([c, o]) for c, o in zip(counts, offsets))
    out += bytes(f[0] for f in frames) + bytes(f[1] for f in frames)
    for field in range(2, 7):
        out += signed(f[field] for f in frames)
    out += b"".join(bytes(pair) for pair in lookups)
    out += signed(s[0] for s in slots) + signed(s[1] for s in slots)
    for field in range(5):
        out += signed(s[2][field] for s in slots)
    assert len(out) == 1424
    return out


# ---------------------------------------------------------------- guard (Scene, 'r' 7)

FACE_PLAYER, FLIP = 7, 4  # direction modes; KEEP (1) keeps it
GROUNDED, FREE = 0, -1    # stop flag: grounded draws the shot's trail and counts its steps


def anim_step(ticks, image, anim, frame, dx=0, direction=KEEP, stop=FREE):
    return (ticks, image, anim, frame, dx, 0, direction, stop)


PATROL, ALERT, SHOOT, DOWN = 1, 7, 4, 6
# sprite type 1, the guard: anim -> its frames (ticks, image, next anim, next frame, ...)
GUARD_ANIMS = {
    0: [anim_step(20, 10, 0, 0)],
    PATROL: [anim_step(4, 11, PATROL, 1, dx=2), anim_step(4, 12, PATROL, 0, dx=2)],
    2: [anim_step(1, 10, PATROL, 0)],
    3: [anim_step(1, 10, PATROL, 0)],
    # frames 0..5 aim at a standing agent, 6..11 at a crouching one; odd frames hit
    SHOOT: [anim_step(12 if f % 2 == 0 else 3, 13 + f % 2, SHOOT, f + 1 - (f % 6 == 5) * 6,
                      direction=FACE_PLAYER, stop=GROUNDED if f % 2 else FREE) for f in range(12)],
    5: [anim_step(1, 10, PATROL, 0)],
    DOWN: [anim_step(100, 17, DOWN, 0), anim_step(1, 17, DOWN, 0),
           anim_step(10, 16, DOWN, 3), anim_step(10, 16, DOWN, 2)],
    ALERT: [anim_step(6, 15, SHOOT, 0, direction=FACE_PLAYER)],
}
# (event: 0 used, 4 seeing the agent, 5 an x bound, 7 losing sight; anim; frame or -1; step)
GUARD_SLOTS = [
    (5, PATROL, -1, anim_step(0, 0, PATROL, 0, dx=2, direction=FLIP)),
    (4, PATROL, -1, anim_step(0, 0, ALERT, 0, direction=FACE_PLAYER)),
    (7, ALERT, -1, anim_step(0, 0, PATROL, 0)),
    (7, SHOOT, -1, anim_step(0, 0, PATROL, 0)),
    (0, DOWN, 2, anim_step(0, 0, DOWN, 0)),
    (0, DOWN, 3, anim_step(0, 0, DOWN, 0)),
]
GUARD_FLAGS = 1 | 1 << 4 | 1 << 5 | 1 << 7  # usable, contact slots, x bounds, losing-sight slots


def scene_tables():
    frames, starts, counts = [], [], []
    for anim in range(8):
        starts.append(len(frames))
        counts.append(len(GUARD_ANIMS[anim]))
        frames += GUARD_ANIMS[anim]
    assert len(frames) <= 69 and len(GUARD_SLOTS) <= 16
    frames += [anim_step(1, 10, 0, 0)] * (69 - len(frames))
    out = b""
    for kind in range(10):
        guard = kind == 1
        out += signed([0, 0, 0, 0] + (counts if guard else [0] * 8))
        out += shorts(starts if guard else [0] * 8)
        out += signed([len(GUARD_SLOTS) if guard else 0]) + shorts([GUARD_FLAGS if guard else 0, 0])
    slot_steps = [s[3] for s in GUARD_SLOTS] + [anim_step(0, 0, 0, 0)] * (16 - len(GUARD_SLOTS))
    slots = GUARD_SLOTS + [(-1, -1, -1, None)] * (16 - len(GUARD_SLOTS))
    out += signed(f[0] for f in frames) + signed(f[1] for f in frames)
    for field in range(2, 8):
        out += signed(f[field] for f in frames)
    for field in range(3):
        out += signed(s[field] for s in slots)
    for field in range(2, 8):
        out += signed(s[field] for s in slot_steps)
    assert len(out) == 1026
    return out


# ---------------------------------------------------------------- levels ('m' 0, 2, 4, 6)

# Map rows: '#' wall, '.' air, 'D' door; letters mark the floor cell of an event:
# 'S' start (stage 0), 'C' checkpoint, 'E' exit (the last stage), 'T' story, 'K' switch,
# 'G' the floor a guard patrols (its bounds are given with it).
MARKS = {"#": WALL, ".": AIR, "D": DOOR, "S": WALL, "C": CHECK, "E": EXIT, "T": STORY_FLOOR,
         "K": SWITCH, "G": WALL}

LEVELS = [
    {   # level 1: story, a checkpoint, a guard, a 32 px drop, a switch that opens the door and
        # sounds the alarm, then a 64 px drop that hurts
        "map": [
            "############################################",
            "#..........................#...............#",
            "#..........................#...............#",
            "#..........................#...............#",
            "#..........................#...............#",
            "##S#T##C#######G######.....D...............#",
            "######################.....D...............#",
            "########################K#########.........#",
            "##################################.........#",
            "##################################.........#",
            "##################################.........#",
            "########################################E###",
        ],
        "guards": [(12, 19)],
        "story": [0],
        "doors": [(27, 5), (27, 6)],
    },
    {   # level 2: a short drop to the exit
        "map": [
            "########################",
            "#......................#",
            "#......................#",
            "#......................#",
            "##S#####...............#",
            "########...............#",
            "####################E###",
            "########################",
        ],
    },
    {   # level 3: a guard on the way out
        "map": [
            "##############################",
            "#............................#",
            "#............................#",
            "#............................#",
            "##S#######G#############E#####",
            "##############################",
            "##############################",
            "##############################",
        ],
        "guards": [(8, 18)],
    },
    {   # level 4: steps down to the exit
        "map": [
            "####################",
            "#..................#",
            "#..................#",
            "#..................#",
            "##S###.............#",
            "######.............#",
            "##########.........#",
            "##########.........#",
            "################E###",
            "####################",
        ],
    },
]


def level(spec):
    rows = spec["map"]
    height, width = len(rows), len(rows[0])
    assert width >= 17 and height >= 8 and all(len(r) == width for r in rows)
    cells = {}
    for y, row in enumerate(rows):
        for x, mark in enumerate(row):
            if mark in "SCETKG":
                cells.setdefault(mark, []).append((x, y))
    stages = cells["S"] + cells.get("C", []) + cells["E"]
    records, links, places = [], [], []  # records: (kind, id); places: (x, y, record)

    def record(kind, ident, link=-1, place=None):
        records.append((kind, ident))
        links.append(link)
        if place:
            places.append(place + (len(records) - 1,))

    for stage, place in enumerate(stages):
        record(0, stage, place=place)
    for i, place in enumerate(cells.get("T", [])):
        record(6, i, place=place)
    doors, alarms = spec.get("doors", []), []
    if doors:
        # the switch rewrites each door tile to air, then the unlock event sounds the alarm
        first = len(records)
        for i in range(len(doors)):
            record(5, i, first + i + 1, cells["K"][0] if i == 0 else None)
        record(7, 0)
        alarms = [0]
    guards = spec.get("guards", [])
    for i, place in enumerate(cells.get("G", [])):
        record(4, i, place=place)
    out = bytes([height, width]) + bytes(MARKS[m] for row in rows for m in row)
    sizes = [len(stages), 0, 0, 0, len(guards), len(doors), len(spec.get("story", [])), len(alarms)]
    out += struct.pack(">bHH", 8, len(records), len(places)) + bytes(sizes)
    out += bytes(k for k, _ in records) + bytes(i for _, i in records) + shorts(links)
    out += bytes(p[1] for p in places) + bytes(p[0] for p in places) + shorts(p[2] for p in places)
    # per guard: type, start anim, start frame, min x, max x, min y, max y (tiles)
    for field in range(7):
        out += bytes([1, PATROL, 0, g[0], g[1], 0, 0][field] for g in guards)
    for field in range(4):
        out += bytes([d[0], d[1], AIR, 0][field] for d in doors)
    out += bytes(spec.get("story", [])) + bytes(0 for _ in spec.get("story", []))
    out += bytes(alarms)
    return out


# ---------------------------------------------------------------- the files

def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        "l": sheet([png(230, 60, 0x802020), png(48, 51, 0xc03030)]),
        # the HUD panel is drawn over the health box and the alarm flash: it lets them show through
        "r": sheet([png(240, 320, 0x102040), png(240, 192, 0x303038, 0xa0),
                    png(16, 16, 0xffd000), png(16, 16, 0x00d0ff), png(16, 16, 0xff2020),
                    png(16, 16, 0xff9000), text_table(HELP), scene_tables(), agent_tables()]),
        "m": sheet([e for spec in LEVELS for e in (level(spec), b"")]
                   + [dialogue(ENDING), dialogue(PAUSE), dialogue(DEATH), dialogue(INTRO),
                      dialogue(STORY)]),
        "t": sheet([png(*FRAMES.get(i % FRAME_COUNT, (8, 8, 0x808080))) for i in range(2 * FRAME_COUNT)]),
        "p": sheet([png(16, 16, TILES.get(i, TILES[AIR])[0]) for i in range(TILE_COUNT)]
                   + [bytes([16, 16, TILE_COUNT]) + bytes(TILES.get(i, TILES[AIR])[1] for i in range(TILE_COUNT))]),
    }
    tunes = [[60, 64, 67, 72, 67, 64], [72, 76], [48, 43], [84], [67, 72, 76]]
    for i, tune in enumerate(tunes):
        files["a%d" % i] = midi([(pitch, 48) for pitch in tune])
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
