#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the /translate texts, the sprite packs
(placeholder art: plain boxes), the silent sounds and the level files.

Run from the project root: python3 tools/resources.py
The byte layouts are the ones the readers in src/main/java consume (DataInputStream, big-endian).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- /translate

TEXTS = [
    ('DFVAL', '1'), ('OKLEFT', '1'), ('KEY_LEFT_SOFT1', '-6'), ('KEY_RIGHT_SOFT1', '-7'),
    ('USE_CL', '0'), ('SMTYPE', '0'), ('BLOOD', '1'), ('ProvColor', '0'),
    ('WAPJAVA', '1'), ('WAPURL', 'http://localhost:8077/more'),
    ('WAPSURL', 'http://localhost:8077/update'),
    ('SCORESURL', 'http://localhost:8077/scores?game=1'),
    ('BSMS', '1'), ('SMS_NUM', '7777'), ('SMS_MSG', 'BONUS'), ('SMS_PRICE', '1 EUR'),
    ('PROV_ID', 'LOCAL'), ('STR81', '1'), ('STR82', 'en'),
    ('WANT_SOUND', 'Do you want sound?'),
    ('RESUME', 'RESUME'), ('NEW_GAME', 'NEW GAME'), ('MORE_GAMES', 'MORE GAMES'),
    ('SCORES', 'SCORES'), ('OPTIONS', 'OPTIONS'), ('SMSBONUS', 'SMS BONUS'), ('HELP', 'HELP'),
    ('ABOUT', 'ABOUT'), ('EXIT', 'EXIT'),
    ('EXITQ', 'Do you really want to exit?'),
    ('ABORTQ', 'Abort the current game?'),
    ('HELPTEXT', 'Move with the arrow keys or 2, 4, 6 and 8.^Fire or 5 shoots.^'
                 'Shoot the red enemies before they touch you.^Reach the green exit to finish '
                 'the level.^Running into an enemy costs health; at no health the level is lost.^'
                 'The numbers count your ammunition.^The left soft key opens the game menu, '
                 'where you can switch the sound or abort the level.^Scores are kept on the phone '
                 'and can be uploaded from the score table.^Good luck!'),
    ('ABOUTTEXT', 'A small action game.^Version {v}^Thanks for playing.'),
    ('NORMAL', 'NORMAL'), ('HARD', 'HARD'), ('IMPOSSIBLE', 'IMPOSSIBLE'),
    ('SOUND_ON', 'SOUND ON'), ('SOUND_OFF', 'SOUND OFF'), ('BACK', 'BACK'),
    ('CHARS', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ'), ('OK', 'OK'), ('DEL', 'DEL'), ('SELECT', 'SELECT'),
    ('LOCAL_SCORES', 'LOCAL SCORES'), ('GLOBAL_SCORES', 'GLOBAL SCORES'), ('MENU', 'MENU'),
    ('MAINMENU', 'MAIN MENU'), ('UPLOAD', 'UPLOAD'),
    ('ASK_UPLOAD', 'Upload your scores?'), ('LOAD', 'LOADING'),
    ('UPLOAD_ERR', 'The upload failed.'),
    ('LEVEL', 'LEVEL'), ('READY', 'READY'), ('GAME_OVER', 'GAME OVER'), ('CONTINUE', 'CONTINUE'),
    ('ENEMY_KILLED', 'ENEMIES'), ('ENEMY_SCORE', 'ENEMY SCORE'), ('ENEMY_BONUS', 'ENEMY BONUS'),
    ('MELEE_BONUS', 'MELEE BONUS'), ('HOST_SAVED', 'SAVED'), ('HOST_BONUS', 'SAVED BONUS'),
    ('MINES_DEACT', 'MINES'), ('HEALTH_BONUS', 'HEALTH BONUS'), ('DIFF_COEFF', 'DIFFICULTY'),
    ('LEVEL_SCORE', 'LEVEL SCORE'), ('TOTAL_SCORE', 'TOTAL SCORE'),
    ('REPLAYQ', 'Play again?'),
    ('PAUSE', 'PAUSE'), ('ABORTLEVEL', 'ABORT LEVEL'), ('ABORTLEVELQ', 'Abort this level?'),
    ('SMSQ', 'Get the bonus by SMS for'), ('SMS_OK', 'Thank you! The bonus is on.'),
    ('SMS_FAIL', 'The SMS was not sent.'),
    ('STR1', 'Welcome! Reach the green exit.'),
    ('STR2', 'Arrows move you around the room.'),
    ('STR3', 'Fire shoots. Red enemies hurt you.'),
]


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def translate():
    write('translate', b''.join(utf(k + ': ' + v) for k, v in TEXTS))


# ---------------------------------------------------------------- images (plain boxes)

def png(width, height, boxes):
    """boxes: (x, y, w, h, rgb). The rest of the image is transparent."""
    px = [[(0, 0, 0, 0)] * width for _ in range(height)]
    for x, y, w, h, rgb in boxes:
        c = ((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255)
        for j in range(y, y + h):
            for i in range(x, x + w):
                px[j][i] = c
    raw = b''.join(b'\0' + b''.join(struct.pack('4B', *p) for p in row) for row in px)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# Every pack image is a row of 16 x 16 colour squares; parts cut their boxes out of them.
COLOURS = [0xffffff, 0x202020, 0x3060d0, 0xd03030, 0x30b040, 0xe0c020, 0x909090, 0x805020,
           0xc0a070, 0x000000, 0x60c0e0, 0xe070c0, 0x404060, 0xf0f0a0, 0x506030, 0xa0a0a0]
SWATCH = dict((rgb, (i * 16, 0)) for i, rgb in enumerate(COLOURS))
# After the colour squares, one square left transparent: the blank placeholder.
BLANK = None
SWATCH[BLANK] = (16 * len(COLOURS), 0)


def palette_png():
    return png(16 * (len(COLOURS) + 1), 16, [(i * 16, 0, 16, 16, c) for i, c in enumerate(COLOURS)])


# ---------------------------------------------------------------- sprite packs

NO_DATA = 63


def part(dx, dy, w, h, rgb, src=None):
    """One drawRegion part: offset, size and the colour square it is cut from."""
    sx, sy = src if src else SWATCH[rgb]
    v = ((dx + 512) & 0x3ff) | (((dy + 512) & 0x3ff) << 10) | (sx << 20) | (sy << 29)
    v |= (w << 38) | (h << 46) | (NO_DATA << 58)
    return struct.pack('>q', v - (1 << 64) if v >= 1 << 63 else v)


def box(w, h, rgb, dx=0, dy=0, duration=1):
    """A frame made of one box; boxes wider or higher than 16 px are tiled from the square."""
    parts = []
    for y in range(0, h, 16):
        for x in range(0, w, 16):
            parts.append(part(dx + x, dy + y, min(16, w - x), min(16, h - y), rgb))
    return (duration, parts)


def pack(anims, pack_count=None):
    out = b'' if pack_count is None else struct.pack('b', pack_count)
    out += struct.pack('b', len(anims))
    for frames in anims:
        out += struct.pack('B', len(frames))
        for duration, parts in frames:
            out += struct.pack('bb', duration, len(parts)) + b''.join(parts)
    return out + struct.pack('b', 0)


PACK_COUNT = 10


def sprites():
    # The start-up logo: one animation that plays once, centred on the screen.
    write('logo0.dat', pack([[box(96, 24, c, -48, -12, 6) for c in (0x3060d0, 0x30b040, 0xe0c020, 0xd03030)]],
                            PACK_COUNT))
    write('logo0.png', palette_png())

    # Pack 0 stays loaded: menu icons (2), the loading spinner (3), HUD weapons (7), the stone
    # of the plain background (41), the text box size (55) and the HUD counters (57).
    anims0 = [[box(8, 8, 0x909090)] for _ in range(58)]
    anims0[2] = [
        box(10, 5, 0xffffff, 0, 0),           # 0 up arrow
        box(10, 5, 0xffffff, 0, 0),           # 1 down arrow, pause icon
        box(8, 8, 0xe0c020),                  # 2 dialog "next" icon
        box(80, 16, 0x202020),                # 3 HUD frame
        box(16, 16, 0x3060d0, 0, 0),          # 4 portrait of the player
        box(16, 16, 0x30b040, 0, 0),          # 5 portrait of the other side
        box(12, 12, 0xd03030),                # 6 "back" soft icon
        box(12, 12, 0x30b040),                # 7 "OK" soft icon
        box(56, 8, 0xd03030, 20, 4),          # 8 health bar
        box(30, 12, 0x404060, 140, 2),        # 9 score badge
        box(12, 12, 0xe0c020),                # 10 extra soft icon
    ]
    anims0[3] = [box(12, 12, c, -6, -6, 3) for c in (0xffffff, 0xe0c020, 0xd03030, 0x3060d0)]
    anims0[7] = [box(12, 12, 0x60c0e0, -6, -6) for _ in range(15)]
    anims0[41] = [box(12, 12, 0x805020, -6, -6)]
    anims0[55] = [box(16, 16, 0x909090)]
    anims0[57] = [box(10, 10, 0xe070c0, -5, -5) for _ in range(5)]
    write('anims0.dat', pack(anims0, PACK_COUNT))
    write('anims0.png', palette_png())

    # Pack 6: the tile set (anim 0, 16 px square tiles) and the level objects.
    tiles = [box(16, 16, 0xc0a070) for _ in range(61)]
    tiles[1] = box(16, 16, 0x805020)          # wall
    for i in (20, 22, 23, 24, 25):
        tiles[i] = box(16, 16, 0x805020)      # title border
    tiles[21] = box(16, 16, BLANK)            # title fill: blank, the white behind shows
    tiles[30] = box(16, 16, 0x000000)         # outside the level layer
    tiles[60] = box(16, 16, BLANK)            # title fill variant
    anims6 = [tiles,
              [box(12, 12, 0x3060d0)],        # 1 player
              [box(4, 4, 0xe0c020)],          # 2 shot
              [box(12, 12, 0xd03030)],        # 3 enemy
              [box(16, 16, 0x30b040)]]        # 4 exit
    write('anims6.dat', pack(anims6))
    write('anims6.png', palette_png())

    # Pack 8: the title (0), the figures of both sides in two sizes (1-4), the back animation
    # that plays once after the sound question (5, 6) and the rain drops (7).
    anims8 = [[box(120, 24, 0x3060d0)],
              [box(24, 32, 0x3060d0)], [box(32, 40, 0x3060d0)],
              [box(24, 32, 0x30b040)], [box(32, 40, 0x30b040)],
              [box(24, 32, c, 0, 0, 4) for c in (0x404060, 0x506030, 0x3060d0)],
              [box(32, 40, c, 0, 0, 4) for c in (0x404060, 0x506030, 0x3060d0)],
              [box(2, 4, BLANK), box(2, 4, BLANK)]]
    write('anims8.dat', pack(anims8))
    write('anims8.png', palette_png())


# ---------------------------------------------------------------- sounds (silence)

SOUNDS = ['main', 'winl', 'over', 'hit', 'knife', 'hitknife', 'shot1', 'shot2', 'boom', 'fall',
          'scream', 'wing', 'dlg']


def sounds():
    # A format 0 MIDI file with one track that rests for one beat and ends.
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x60\xff\x2f\x00'
    mid = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track
    for name in SOUNDS:
        write(name + '.mid', mid)


# ---------------------------------------------------------------- level code

class Asm:
    """A small assembler for the level byte code. Labels resolve to absolute code offsets (script
    addresses) or, for the jump opcodes, to offsets relative to the jump's opcode byte."""

    def __init__(self, base):
        self.base, self.code, self.labels, self.fixes = base, bytearray(), {}, []

    def here(self):
        return self.base + len(self.code)

    def label(self, name):
        self.labels[name] = self.here()
        return self

    def op(self, *items):
        for item in items:
            if isinstance(item, int):
                self.code += struct.pack('b', item)
            else:
                self.fixes.append((len(self.code), item))
                self.code += b'\0\0'
        return self

    def s16(self, v):
        self.code += struct.pack('>h', v)
        return self

    def push(self, v):
        return self.op(67).op(v) if -128 <= v <= 127 else self.op(18).s16(v)

    def jz(self, label):            # jump if the popped value is 0
        self.fixes.append((len(self.code) + 1, ('rel8', label, self.here())))
        self.code += bytes([68, 0])
        return self

    def addr(self, label):          # a script address operand
        self.fixes.append((len(self.code), ('abs', label)))
        self.code += b'\0\0'
        return self

    def resolve(self, extern=None):
        labels = dict(extern or {}, **self.labels)
        for pos, fix in self.fixes:
            if fix[0] == 'rel8':
                self.code[pos] = struct.pack('b', labels[fix[1]] - fix[2])[0]
            else:
                self.code[pos:pos + 2] = struct.pack('>h', labels[fix[1]])
        return bytes(self.code)


# Opcodes used below (see LevelEngine.run)
SETX, SETY, GETX, GETY, ADD, SUB, EQ, LT = 0, 1, 4, 5, 8, 9, 14, 16
LEFTK, RIGHTK, UPK, DOWNK, FIRE, END = 20, 21, 22, 23, 56, 57
SCRIPT, CALL, REF, SETREF, TYPE, DROP, SETATTR, GETATTR, SPRITE = 24, 25, 26, 27, 34, 38, 39, 40, 41
NEW, REMOVE, QUERY, PLACE, TYPEID, PUSHTYPEID, PLAYER, FIND = 42, 43, 46, 32, 61, 62, 65, 28
BOXL, BOXT, BOXW, BOXH, PATROL_ON, PATROL_PATH, PATROL_DIR, ALWAYS, MSG = 81, 82, 83, 84, 89, 90, 91, 94, 95
VISIBLE, ACTIVE, SOLID, LAYER, SOUND = -5, -6, 119, 127, -21

WALL, ENEMY, EXIT, SHOT, STATUS = 200, 20, 30, 100, 999
A_HEALTH, A_COOLDOWN, A_WEAPON, A_DIALOG, A_KEYS, A_AMMO = 0, 20, 19, 21, 37, 54


def common_code():
    a = Asm(0)
    a.label('NOP').op(END)

    def setup(a, type_id, kind, visible, active, solid, layer):
        a.op(TYPEID).s16(type_id).push(kind).op(TYPE)
        a.push(visible).op(VISIBLE).push(active).op(ACTIVE).push(solid).op(SOLID).push(layer).op(LAYER)

    # The player: health, weapon 5 whose ammo the HUD shows (attribute 54), the level's own setup.
    a.label('INIT_P')
    setup(a, 0, 0, 1, 1, 0, 0)
    a.op(PLAYER).push(1).op(ALWAYS)
    a.push(100).op(SETATTR).s16(A_HEALTH).push(5).op(SETATTR).s16(A_WEAPON)
    a.push(0).op(SETATTR).s16(A_KEYS).push(30).op(SETATTR).s16(A_AMMO).push(0).op(SETATTR).s16(56)
    a.op(CALL).addr('LEVEL_INIT').op(SCRIPT).addr('MAIN_P').op(END)
    # The status object: tallies read by the result tables; one enemy per level.
    a.label('INIT_S')
    setup(a, STATUS, 3, 0, 1, 0, 3)
    a.push(0).op(SETATTR).s16(14).push(1).op(SETATTR).s16(9).op(SCRIPT).s16(-1).op(END)
    a.label('INIT_W')
    setup(a, WALL, 10, 0, 0, 1, 0)
    a.op(SCRIPT).s16(-1).op(END)
    a.label('INIT_E')
    setup(a, ENEMY, 5, 1, 1, 1, 0)
    a.push(1).op(ALWAYS).push(0).op(PATROL_PATH).push(1).op(PATROL_ON).op(SCRIPT).addr('MAIN_E').op(END)
    a.label('INIT_X')
    setup(a, EXIT, 6, 1, 0, 1, 1)
    a.push(1).op(ALWAYS).op(SCRIPT).s16(-1).op(END)

    # Pushes the typeId of refs[0], the candidate of an area query.
    a.label('REFTYPE').op(REF).s16(0).op(PUSHTYPEID).op(END)
    for name, type_id in (('T_WALL', WALL), ('T_ENEMY', ENEMY), ('T_EXIT', EXIT)):
        a.label(name).op(CALL).addr('REFTYPE').push(type_id).op(EQ).op(END)
    a.label('T_SHOT').op(CALL).addr('REFTYPE').push(WALL).op(EQ)
    a.op(CALL).addr('REFTYPE').push(ENEMY).op(EQ).op(12).op(END)
    a.label('H_PUSH').op(PLACE).op(END)
    a.label('H_HURT').op(GETATTR).s16(A_HEALTH).push(1).op(SUB).op(SETATTR).s16(A_HEALTH)
    a.push(3).op(SOUND).op(PLACE).op(END)

    # The player's frame: the level-0 dialog and tutorial, moving with the walls pushing back,
    # enemy contact, the exit, losing at no health, firing.
    a.label('MAIN_P')
    a.op(GETATTR).s16(A_DIALOG).jz('DIALOG')
    a.op(GETATTR).s16(A_DIALOG).push(1).op(EQ).jz('MOVE')
    a.push(2).op(SETATTR).s16(A_DIALOG)
    a.push(0).push(2).push(1).push(3).push(2).op(MSG).s16(11).op(END)
    a.label('DIALOG').push(1).op(SETATTR).s16(A_DIALOG).push(1).op(MSG).s16(9).op(END)
    a.label('MOVE')
    for plus, minus, setter, getter in ((RIGHTK, LEFTK, SETX, GETX), (DOWNK, UPK, SETY, GETY)):
        a.op(plus).jz('M%d' % plus).op(getter).push(2).op(ADD).op(setter)
        a.label('M%d' % plus).op(minus).jz('N%d' % minus).op(getter).push(2).op(SUB).op(setter)
        a.label('N%d' % minus)
        a.op(BOXL, BOXT, BOXW, BOXH, QUERY).addr('T_WALL').addr('H_PUSH').s16(-1)
    a.op(BOXL, BOXT, BOXW, BOXH, QUERY).addr('T_ENEMY').addr('H_HURT').s16(-1)
    a.op(BOXL, BOXT, BOXW, BOXH, QUERY).addr('T_EXIT').addr('H_EXIT').s16(-1)
    a.op(GETATTR).s16(A_HEALTH).push(1).op(LT).jz('ALIVE')
    a.op(MSG).s16(0).op(SCRIPT).s16(-1).op(END)
    a.label('ALIVE').op(GETATTR).s16(A_COOLDOWN).jz('READY')
    a.op(GETATTR).s16(A_COOLDOWN).push(1).op(SUB).op(SETATTR).s16(A_COOLDOWN).op(END)
    a.label('READY').op(FIRE).jz('DONE').op(GETATTR).s16(A_AMMO).jz('DONE')
    a.op(GETATTR).s16(A_AMMO).push(1).op(SUB).op(SETATTR).s16(A_AMMO)
    a.push(8).op(SETATTR).s16(A_COOLDOWN).push(6).op(SOUND)
    a.op(GETX).push(4).op(ADD).op(GETY).push(4).op(ADD).op(NEW).op(SETY).op(SETX)
    setup(a, SHOT, 7, 1, 1, 0, 0)
    a.push(1).op(ALWAYS).op(SPRITE).s16(6002).op(SCRIPT).addr('SHOT')
    a.label('DONE').op(END)

    # A shot flies right; a wall removes it, an enemy is removed with it and counted.
    a.label('SHOT').op(GETX).push(4).op(ADD).op(SETX)
    a.op(BOXL, BOXT, BOXW, BOXH, QUERY).addr('T_SHOT').addr('H_SHOT').s16(-1).op(END)
    a.label('H_SHOT').op(REMOVE).op(CALL).addr('REFTYPE').push(ENEMY).op(EQ).jz('HS_END')
    a.push(3).op(SOUND).op(REF).s16(0).op(REMOVE)
    a.push(STATUS).op(FIND).op(DROP)
    a.op(GETATTR).s16(0).push(1).op(ADD).op(SETATTR).s16(0)
    a.op(GETATTR).s16(1).push(100).op(ADD).op(SETATTR).s16(1)
    a.label('HS_END').op(END)

    # An enemy walks its patrol path: direction 1 right, 2 left.
    a.label('MAIN_E')
    for d, step in ((1, ADD), (2, SUB)):
        a.op(PATROL_DIR).push(d).op(EQ).jz('E%d' % d).op(GETX).push(1).op(step).op(SETX)
        a.label('E%d' % d)
    a.op(END)
    return a


# The files whose exit goes straight on into the next file: the parts that GameEngine.levelNumberFor
# gives the same level number as the file after them.
FIRST_PARTS = (3, 7, 8, 9, 10, 11, 15, 18, 20)


def level_code(base, index):
    """Each level's own code: LEVEL_INIT (dialogs only in level 0) and H_EXIT, the exit reached:
    the result table, or in FIRST_PARTS the next part."""
    a = Asm(base)
    a.label('LEVEL_INIT').push(0 if index == 0 else 2).op(SETATTR).s16(A_DIALOG).op(END)
    a.label('H_EXIT')
    if index in FIRST_PARTS:
        a.push(0).op(MSG).s16(10)
    else:
        a.op(MSG).s16(1)
    a.op(SCRIPT).s16(-1).op(END)
    return a


COLS, ROWS = 20, 15


def level(index, common, common_len):
    a = level_code(common_len, index)
    code = a.resolve()
    labels = dict(common.labels, **a.labels)
    common.resolve(labels)
    out = struct.pack('bb', 1, 6)
    out += struct.pack('>bhhbb', 1, 0, 0, COLS, ROWS)
    for r in range(ROWS):
        out += bytes(1 if r in (0, ROWS - 1) or c in (0, COLS - 1) or (c == 6 and 6 <= r <= 9) else 0
                     for c in range(COLS))
    out += struct.pack('>h?', 6000, False)
    out += struct.pack('b', 0) + struct.pack('>h', len(code)) + code

    def obj(skin, x, y, w, h, init, layer):
        return struct.pack('>hhhhhhhhhbhhhhhb', skin, x, y, 0, 0, w, h, 0, 0, 0, 0, 0, w, h,
                           labels[init], layer)
    objects = [obj(6001, 40, 40, 12, 12, 'INIT_P', 0), obj(-1, 0, 0, 0, 0, 'INIT_S', 3),
               obj(-1, 0, 0, 320, 16, 'INIT_W', 0), obj(-1, 0, 224, 320, 16, 'INIT_W', 0),
               obj(-1, 0, 0, 16, 240, 'INIT_W', 0), obj(-1, 304, 0, 16, 240, 'INIT_W', 0),
               obj(-1, 96, 96, 16, 64, 'INIT_W', 0),
               obj(6003, 200, 40, 12, 12, 'INIT_E', 0), obj(6004, 40, 200, 16, 16, 'INIT_X', 1)]
    out += struct.pack('>h', len(objects)) + b''.join(objects)
    out += struct.pack('>bb', 1, 2) + struct.pack('>hhb', 150, 40, 0) + struct.pack('>hhb', 280, 40, 0)
    return out


def levels():
    common = common_code()
    # Every level's code starts right after the common code (the extra block is empty), so the
    # common scripts can call LEVEL_INIT and H_EXIT at the same offsets in every level.
    common_len = len(common.code)
    for i in range(22):
        write('level%d.dat' % i, level(i, common, common_len))
    code = common.resolve(dict(common.labels, **level_code(common_len, 1).labels))
    write('code.dat', struct.pack('>h', len(code)) + code)
    write('extcode.dat', struct.pack('>bhh', 1, 0, 0))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    translate()
    sprites()
    sounds()
    levels()
