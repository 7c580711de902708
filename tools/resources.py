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
                 'the level.^The left soft key opens the game menu.^Good luck!'),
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


def palette_png():
    return png(16 * len(COLOURS), 16, [(i * 16, 0, 16, 16, c) for i, c in enumerate(COLOURS)])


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
    tiles[21] = box(16, 16, 0xa0a0a0)         # title fill
    tiles[30] = box(16, 16, 0x000000)         # outside the level layer
    tiles[60] = box(16, 16, 0x909090)         # title fill variant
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
              [box(2, 4, 0x60c0e0), box(2, 4, 0xffffff)]]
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


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    translate()
    sprites()
    sounds()
