#!/usr/bin/env python3
"""Generates the sprite, map and UI-form data and the placeholder PNGs under src/main/resources/bin/.

Run from the repository root: python3 tools/gen_sprites.py

All numbers are big-endian (java.io.DataInputStream). short = 2 bytes, int = 4, UTF = writeUTF.

uires_1.bin / ab  (SpriteSheet.load; uires_1.bin = UI sheets 0-5, ab = scene sheets)
    short sceneCount; sceneCount x {short n; n x short sheetId}   sheets a scene needs (ab only; a scene
                                                                    past the table uses scene 0's list)
    short commonCount; commonCount x short sheetId                  sheets every scene needs (ab only)
    short sheetCount; sheetCount x {int length; length bytes sheet}  slot i = sheet id i
  sheet:
    short imageCount; imageCount x UTF png name (loaded with MathUtil.loadImage)
    short frameCount; per frame:
        short partCount; per part: byte image, short sx, sy, w, h, short dx, dy, byte transform
            (rectangle sx,sy,w,h of the image drawn with its top-left at anchor + dx,dy;
             transform = MIDP Sprite transform 0/1/2/3)
        short bodyL, bodyT, bodyR, bodyB, hitL, hitT, hitR, hitB   px from the anchor (hit r<=l: none)
        short vx, vy, ax, ay   motion of the frame, 8.8 (AnimSprite.frameData[8..11]; Entity reads step 0's)
    short animCount; per animation: short stepCount; per step: short frame, byte ticks, short value
        (value: dialog name plate 1..14 on the portrait sheet, else 0)
  Sprite anchors: entities = feet (bottom centre); UI frames = centre of the form cell.
  uires_1.bin sheets: 0 form cells + fixed UI anims (1,3,4,5,8,19), 1 dialog boxes, 2 HUD icons 0/1 + loading
  bar 2/3/4, 3 main menu (anim = item 0..6), 4 companions, 5 tutorial prompts (anim = step-1).
  ab sheets: 0 hero, 1 hero second form, 2 NPCs + portraits, 3 pickups, 4 monsters, 5 boss, 6 pets, 7 item icons,
  8 shots, 9 sparks, 10 objects, 11 map tiles (per scene), 12 hero effects; 64 animations each (tiles: frames).

m  (TileMap.load)
    short mapCount; mapCount x {short sceneId; int length}; then the map bodies in that order
  map body:
    short cols, rows
    cols*rows bytes front tiles (far layer, drawn through MapRenderer's buffer; its used extent is the
        top-left block up to the first -1 of row 0 / column 0 -> parallax), -1 empty
    cols*rows bytes back tiles (near layer, drawn at camera scroll), -1 empty
    cols*rows bytes collision (0 free, 10 solid, 17 drop-through platform)
    short n; n bytes tileInfo   (front tile id -> type, flip)
    short n; n bytes tileSprites (type -> sheet id in ab, frame)
    short n; n bytes spriteInfo (back tile id -> type, flip)
    short n; n bytes spriteIds  (type -> sheet id in ab, frame)
  A scene without its own map gets the first map.

uiform_1.bin  (UiForm.loadForm)
    short N; N x {short L; L x short; UTF}      (name table, empty here)
    short G; G x {short C; C x 18 short}        cell: [2] layer (>=0 drawn), [3] anim id (UI sheet 0, group 7
                                                 sheet 1), [9..12] x,y,w,h, [13] anchor id (0 -> TOP|LEFT)
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources', 'bin')


# ---------------------------------------------------------------- PNG

def write_png(name, w, h, pixels):
    """pixels: function (x, y) -> 0xAARRGGBB."""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            c = pixels(x, y)
            raw += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255, (c >> 24) & 255))

    def chunk(tag, data):
        c = struct.pack('>I', len(data)) + tag + data
        return c + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
    png += chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b'')
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(png)


# 3x5 pixel digits for the digit strips
FONT = {
    '0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
    '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001010010010',
    '8': '111101111101111', '9': '111101111001111', '/': '001001010100100', ' ': '000000000000000',
}


def text_pixels(text, scale):
    """Set of (x, y) pixels of text drawn at 0,0 with 3x5 glyphs, 1 column gap."""
    px = set()
    for i, ch in enumerate(text):
        g = FONT[ch]
        for k, bit in enumerate(g):
            if bit == '1':
                gx, gy = k % 3, k // 3
                for sy in range(scale):
                    for sx in range(scale):
                        px.add(((i * 4 + gx) * scale + sx, gy * scale + sy))
    return px


def label_image(name, w, h, bg, border=None):
    """Blank placeholder art: a flat colour, with an optional 2-px border."""
    def pix(x, y):
        if border is not None and (x < 2 or y < 2 or x >= w - 2 or y >= h - 2):
            return border
        return bg
    write_png(name, w, h, pix)


def digit_strip(name, cells, cw, ch, glyphs, slash_w, color):
    """Digit strip: `cells` cells of cw px; glyphs = chars of the cells; '/' drawn in the last slash_w px."""
    scale = 1 if ch < 10 else 2
    pts = set()
    for i, c in enumerate(glyphs):
        if c == '/':
            ox = cells * cw - slash_w + (slash_w - 3 * scale) // 2
        else:
            ox = i * cw + (cw - 3 * scale) // 2
        oy = (ch - 5 * scale) // 2
        for (x, y) in text_pixels(c, scale):
            pts.add((ox + x, oy + y))
    write_png(name, cells * cw, ch, lambda x, y: color if (x, y) in pts else 0)


# ---------------------------------------------------------------- atlas (shared by all sheets)

ATLAS_W = 60
BAND = 20
COLORS = [
    0xB0183050,  # 0 translucent panel
    0xFFFFD040,  # 1 gold
    0xFFFFFFFF,  # 2 white
    0xFFE03030,  # 3 red
    0xFF30C040,  # 4 green
    0xFF3070E0,  # 5 blue
    0xFF808080,  # 6 grey
    0xFF8B5A2B,  # 7 brown
    0xFF203048,  # 8 dark sky
    0xFF9040C0,  # 9 purple
    0xFFF08020,  # 10 orange
    0xFF40D0E0,  # 11 cyan
    0xFF2A4060,  # 12 sky light
    0xFF000000,  # 13 black
]
PANEL, GOLD, WHITE, RED, GREEN, BLUE, GREY, BROWN, SKY, PURPLE, ORANGE, CYAN, SKY2, BLACK = range(14)


def write_atlas():
    write_png('atlas', ATLAS_W, BAND * len(COLORS), lambda x, y: COLORS[y // BAND])


def solid(dx, dy, w, h, c):
    """Parts filling the rectangle with colour band c (split into band-sized pieces)."""
    parts = []
    y = 0
    while y < h:
        ph = min(BAND, h - y)
        x = 0
        while x < w:
            pw = min(ATLAS_W, w - x)
            parts.append((0, 0, c * BAND, pw, ph, dx + x, dy + y, 0))
            x += pw
        y += ph
    return parts


def panel(dx, dy, w, h, fill=PANEL, edge=GOLD, t=2):
    """Filled box with an edge of thickness t."""
    parts = solid(dx, dy, w, h, fill) if fill is not None else []
    if edge is not None and w > 2 * t and h > 2 * t:
        parts += solid(dx, dy, w, t, edge) + solid(dx, dy + h - t, w, t, edge)
        parts += solid(dx, dy + t, t, h - 2 * t, edge) + solid(dx + w - t, dy + t, t, h - 2 * t, edge)
    return parts


def centred(w, h, **kw):
    return panel(-(w // 2), -(h // 2), w, h, **kw)


# ---------------------------------------------------------------- sheets

class Sheet:
    def __init__(self, anim_count=0):
        self.frames = []   # (parts, body, hit)
        self.images = ['atlas']
        self.anims = [None] * anim_count

    def frame(self, parts, body=(0, 0, 0, 0), hit=(0, 0, 0, 0), motion=(0, 0, 0, 0)):
        self.frames.append((parts, body, hit, motion))
        return len(self.frames) - 1

    def anim(self, aid, steps):
        """steps: list of (frame, ticks, value)."""
        while len(self.anims) <= aid:
            self.anims.append(None)
        self.anims[aid] = steps

    def fill_default(self, frame):
        for i in range(len(self.anims)):
            if self.anims[i] is None:
                self.anims[i] = [(frame, 1, 0)]

    def pack(self):
        b = struct.pack('>h', len(self.images)) + b''.join(pack_utf(n) for n in self.images)
        b += struct.pack('>h', len(self.frames))
        for parts, body, hit, motion in self.frames:
            b += struct.pack('>h', len(parts))
            for (img, sx, sy, w, h, dx, dy, tr) in parts:
                b += struct.pack('>bhhhhhhb', img, sx, sy, w, h, dx, dy, tr)
            b += struct.pack('>12h', *(tuple(body) + tuple(hit) + tuple(motion)))
        b += struct.pack('>h', len(self.anims))
        for steps in self.anims:
            b += struct.pack('>h', len(steps))
            for (f, ticks, value) in steps:
                b += struct.pack('>hbh', f, ticks, value)
        return b


def pack_utf(s):
    e = s.encode('utf-8')
    return struct.pack('>H', len(e)) + e


def pack_container(sheets, scene_lists=(), common=()):
    b = struct.pack('>h', len(scene_lists))
    for lst in scene_lists:
        b += struct.pack('>h', len(lst)) + b''.join(struct.pack('>h', i) for i in lst)
    b += struct.pack('>h', len(common)) + b''.join(struct.pack('>h', i) for i in common)
    b += struct.pack('>h', len(sheets))
    for s in sheets:
        body = s.pack() if s is not None else b''
        b += struct.pack('>i', len(body)) + body
    return b


# ---------------------------------------------------------------- UI form (uiform_1.bin)

# group -> list of cells (x, y, w, h[, layer[, anchor]]); every cell gets its own animation (a box
# of the cell's size centred on the cell) on UI sheet 0 (group 7: sheet 1), ids from FIRST_CELL_ANIM.
FULL = (0, 0, 240, 320)
GROUPS = [
    # 0 status / main menu: 0 bg + tab strip centre, 1 name, 2 atk, 3 def, 4 stat6, 5 EXP, 6 HP, 7 MP, 8 gold
    [FULL, (24, 84, 110, 14), (24, 160, 90, 14), (24, 178, 90, 14), (24, 196, 90, 14),
     (24, 140, 150, 14), (24, 104, 150, 14), (24, 122, 150, 14), (24, 226, 110, 14)],
    # 1 bag: 0 bg, 1-15 equipment slots (5x3), 16-25 material slots (5x2), 26-35 their counts
    [FULL] + [(22 + (i % 5) * 40, 80 + (i // 5) * 38, 34, 34) for i in range(15)]
    + [(22 + (i % 5) * 40, 202 + (i // 5) * 38, 34, 34) for i in range(10)]
    + [(22 + (i % 5) * 40, 202 + (i // 5) * 38, 34, 34) for i in range(10)],
    # 2 forge: 0 bg, 1 icon, 2 frame box, 3 spare, 4 text box
    [FULL, (30, 72, 24, 24), (20, 40, 200, 120), (20, 166, 200, 24), (20, 196, 200, 90)],
    # 3 skills: 1 points, 4 second counter, 6 description, 9 cursor; rows 2/3/5
    [FULL, (150, 80, 60, 14), (20, 60, 200, 36), (20, 102, 200, 36), (150, 96, 60, 14),
     (20, 144, 200, 36), (20, 226, 200, 66, 0, 0), (20, 186, 200, 36), (0, 0, 1, 1), (20, 146, 200, 40)],
    # 4 quests: 2 title box, 3 description box
    [FULL, (10, 30, 220, 24), (20, 44, 200, 20, 0, 0), (20, 206, 200, 84, 0, 0)],
    # 5 shop: 0 bg, 2-4 names, 6-8 icons/highlight, 9-11 prices, 12 slider, 13 gold
    [FULL, (10, 30, 220, 24)] + [(52, 64 + 44 * i, 110, 16) for i in range(3)] + [(0, 0, 1, 1)]
    + [(20, 60 + 44 * i, 24, 24) for i in range(3)] + [(166, 64 + 44 * i, 50, 16) for i in range(3)]
    + [(220, 56, 10, 124), (24, 280, 120, 16)],
    # 6 pause tabs: 1 tab list (frame = tab)
    [(0, 0, 1, 1, -1), FULL],
    # 7 dialog: 1,2 box-open anims, 3 name plate, 4,5 text rects, 6 portrait
    [(0, 0, 1, 1), (0, 216, 240, 104), (0, 216, 240, 104), (64, 192, 96, 26),
     (70, 232, 164, 80), (10, 232, 220, 80), (4, 150, 60, 66)],
    # 8 / 9 item menus: 1 menu anim (3 / 2 frames), 2 text
    [(0, 0, 1, 1), (150, 110, 80, 66), (60, 250, 170, 60)],
    [(0, 0, 1, 1), (150, 110, 80, 46), (10, 250, 220, 60)],
    # 10 result box
    [(0, 0, 1, 1), (20, 110, 200, 90)],
    # 11 HUD: 3,4 icons, on HeroPlayer's touch areas of skill 7 (x 91-117) and skill 9 (x 153-178)
    [(0, 0, 1, 1), (0, 0, 1, 1), (0, 0, 1, 1), (94, 292, 20, 20), (156, 292, 20, 20)],
    # 12 quest list: 2-4 row highlights, 5 scrollbar, 7-9 rows
    [FULL, (10, 30, 220, 24)] + [(16, 66 + 26 * i, 200, 24) for i in range(3)] + [(222, 66, 8, 76), (0, 0, 1, 1)]
    + [(20, 70 + 26 * i, 190, 18, 0, 0) for i in range(3)],
    # 13 companions: 1 label area, 2-4 column fills, 5/7/9 companions, 11-13 name fills, 14-16 names,
    # 17-19 markers
    [(0, 0, 1, 1), (10, 36, 220, 250)] + [(16 + 72 * i, 44, 64, 140) for i in range(3)]
    + sum([[(24 + 72 * i, 80, 48, 80), (0, 0, 1, 1)] for i in range(3)], [])
    + [(16 + 72 * i, 196, 64, 24) for i in range(3)] + [(16 + 72 * i, 196, 64, 24) for i in range(3)]
    + [(40 + 72 * i, 230, 16, 16) for i in range(3)],
]
FIRST_CELL_ANIM = 20


def build_uiform(ui0, ui1):
    out = struct.pack('>h', 0)  # no names
    out += struct.pack('>h', len(GROUPS))
    next_anim = {0: FIRST_CELL_ANIM, 1: FIRST_CELL_ANIM}
    for g, cells in enumerate(GROUPS):
        out += struct.pack('>h', len(cells))
        for c, cell in enumerate(cells):
            x, y, w, h = cell[:4]
            layer = cell[4] if len(cell) > 4 else 0
            anchor = cell[5] if len(cell) > 5 else 0
            sheet_no = 1 if g == 7 else 0
            sheet = ui1 if sheet_no == 1 else ui0
            aid = next_anim[sheet_no]
            next_anim[sheet_no] += 1
            sheet.anim(aid, cell_anim(sheet, g, c, w, h))
            rec = [0] * 18
            rec[0], rec[1], rec[2], rec[3] = g, c, layer, aid
            rec[9:13] = [x, y, w, h]
            rec[13] = anchor
            out += struct.pack('>18h', *rec)
    return out


def cell_anim(sheet, g, c, w, h):
    """Animation of a form cell (drawn centred on the cell)."""
    if (g, c) == (0, 0):  # status page body, below the page icons of anim 8
        return [(sheet.frame(panel(-112, -86, 224, 236)), 1, 0)]
    if g == 6:  # pause tabs (CraftScreen hitRects 2..5), frame k highlights tab k
        return [(sheet.frame(tab_rows(sheet, k)), 1, 0) for k in range(4)]
    if w == 240 and h == 320:
        return [(sheet.frame(centred(w, h)), 1, 0)]
    if g == 7 and c in (1, 2):  # dialog box opening
        n = 4
        return [(sheet.frame(centred(max(8, w * (k + 1) // n), max(8, h * (k + 1) // n))), 1, 0)
                for k in range(n)]
    if g in (8, 9) and c == 1:  # item menu: frame = highlighted row
        n = 3 if g == 8 else 2
        frames = []
        for k in range(n):
            parts = centred(w, h)
            rh = (h - 6) // n
            parts += panel(-(w // 2) + 3, -(h // 2) + 3 + k * rh, w - 6, rh, fill=None, edge=WHITE, t=1)
            frames.append((sheet.frame(parts), 1, 0))
        return frames
    if g == 1 and 1 <= c <= 25:  # bag slot cursor
        return [(sheet.frame(centred(w, h, fill=None, edge=k)), 2, 0) for k in (GOLD, WHITE)]
    return [(sheet.frame(centred(w, h, fill=None if g in (0, 3, 4, 12) else PANEL)), 1, 0)]


PAUSE_TABS = [('RESUME', 91), ('HELP', 123), ('SOUND', 160), ('EXIT', 196)]
MENU_TABS = [('ST', 26), ('BAG', 64), ('FRG', 105), ('SKL', 146), ('QST', 183)]


def image_index(sheet, name):
    if name not in sheet.images:
        sheet.images.append(name)
    return sheet.images.index(name)


def tab_rows(sheet, sel):
    """Pause tabs: rows x 75..232 at the tab rects, centred on the screen centre."""
    parts = []
    for k, (label, y) in enumerate(PAUSE_TABS):
        parts += panel(75 - 120, y - 160, 157, 28, fill=BLUE if k == sel else PANEL, edge=GOLD if k == sel else GREY)
        parts.append((image_index(sheet, 'tab_%d' % k), 0, 0, 100, 16, 104 - 120, y + 6 - 160, 0))
    return parts


def menu_tabs(sheet, sel):
    """Menu page icons (CraftScreen hitRects 6..10), centred on the screen centre."""
    parts = []
    for k, (label, x) in enumerate(MENU_TABS):
        parts += panel(x - 120, 40 - 160, 30, 30, fill=BLUE if k == sel else PANEL, edge=GOLD if k == sel else GREY)
        parts.append((image_index(sheet, 'tabm_%d' % k), 0, 0, 28, 12, x + 1 - 120, 49 - 160, 0))
    return parts


def build_ui_sheets():
    s0 = Sheet(FIRST_CELL_ANIM)  # mainSprite sheet
    box = s0.frame(centred(16, 16))
    s0.fill_default(box)
    # 1: shop slider marker (frame 1 used)
    # 1: shop row highlight around the icon cell 5/6..8 (frame 1 used)
    s0.anim(1, [(s0.frame(panel(-16, -18, 200, 36, fill=None, edge=GREY)), 1, 0),
                (s0.frame(panel(-16, -18, 200, 36, fill=None, edge=WHITE)), 1, 0)])
    # 3: skills page background, cursor
    s0.anim(3, [(s0.frame(centred(232, 300) + solid(36 - 120, 177 - 160, 152, 6, GREEN)
                          + solid(36 - 120, 135 - 160, 152, 6, GREEN)), 1, 0), (s0.frame(centred(200, 36, fill=None, edge=WHITE)), 1, 0)])
    # 4: quest bg, quest list bg, shop slider knob, row highlight, -, -, scrollbar knob
    s0.anim(4, [(s0.frame(centred(232, 300)), 1, 0), (s0.frame(centred(232, 300)), 1, 0),
                (s0.frame(panel(0, -4, 8, 8, fill=GOLD, edge=None)), 1, 0),
                (s0.frame(centred(200, 24, fill=None, edge=WHITE)), 1, 0),
                (box, 1, 0), (box, 1, 0),
                (s0.frame(panel(-3, -4, 6, 8, fill=GOLD, edge=None)), 1, 0)])
    # 5: shop backgrounds
    s0.anim(5, [(s0.frame(centred(232, 300, edge=c)), 1, 0) for c in (GOLD, GREEN, CYAN, ORANGE)])
    # 8: main menu tab strip at the top, frame = menu page 0..4
    for k, (label, y) in enumerate(PAUSE_TABS):
        label_image('tab_%d' % k, 100, 16, 0)
    for k, (label, x) in enumerate(MENU_TABS):
        label_image('tabm_%d' % k, 28, 12, 0)
    s0.anim(8, [(s0.frame(menu_tabs(s0, k)), 1, 0) for k in range(5)])
    # 19: shop popup
    s0.anim(19, [(s0.frame(centred(180, 100)), 1, 0)])

    s1 = Sheet(FIRST_CELL_ANIM)  # dialog boxes
    s1.fill_default(s1.frame(centred(16, 16)))

    s2 = Sheet(8)  # HUD icons 0/1 (frame = stats[34]), loading bar 2/3/4
    s2.fill_default(s2.frame(centred(8, 8)))
    for a, col in ((0, GREEN), (1, CYAN)):
        s2.anim(a, [(s2.frame(centred(18, 18, fill=col if k > 0 else GREY, edge=WHITE, t=1)
                              + solid(-7, 9 - 2 - min(14, 2 * k), 14, min(14, 2 * k), GOLD)), 1, 0)
                    for k in range(10)])
    s2.anim(2, [(s2.frame(panel(-79, -4, 158, 14, fill=None, edge=WHITE)), 1, 0)])   # bar frame at (120,220)
    s2.anim(3, [(s2.frame(solid(-77, -5, 154, 10, ORANGE)), 1, 0)])                    # bar fill at (120,225)
    s2.anim(4, [(s2.frame(solid(-3, -7 + k, 6, 14 - 2 * k, c)), 1, 0)                   # bar tip, 3 frames
                for k, c in ((0, WHITE), (1, GOLD), (2, WHITE))])

    s3 = Sheet(7)  # main menu, anim = selected item 0..6, drawn at (120,160)
    items = ['NEW GAME', 'CONTINUE', 'SETTINGS', 'MORE GAMES', 'HELP', 'ABOUT', 'EXIT']
    for i, t in enumerate(items):
        label_image('menu_%d' % i, 100, 16, 0)
        s3.images.append('menu_%d' % i)
    for sel in range(7):
        frames = []
        for blink in (GOLD, ORANGE):
            parts = []
            for i in range(7):
                y = -70 + i * 20 + 20
                if i == sel:
                    parts += panel(-56, y - 2, 112, 20, fill=BLUE, edge=blink)
                parts.append((1 + i, 0, 0, 100, 16, -50, y, 0))
            frames.append((s3.frame(parts), 4, 0))
        s3.anim(sel, frames)

    s4 = Sheet(12)  # companions: 0 names, 1 marker, 2 titles, 3-5 idle, 6-8 active
    s4.fill_default(s4.frame(centred(16, 16)))
    s4.anim(0, [(s4.frame(centred(56, 16, fill=c, edge=WHITE, t=1)), 1, 0) for c in (RED, GREEN, BLUE)])
    s4.anim(1, [(s4.frame(centred(12, 12, fill=GREY, edge=None)), 1, 0),
                (s4.frame(centred(12, 12, fill=GOLD, edge=None)), 1, 0)])
    s4.anim(2, [(s4.frame(panel(-110 + 72 * k + 6, -125 + 4, 64, 20, fill=GOLD, edge=WHITE, t=1)), 1, 0)
                for k in range(3)])
    for a, col in ((3, RED), (4, GREEN), (5, BLUE), (6, RED), (7, GREEN), (8, BLUE)):
        act = a >= 6
        s4.anim(a, [(s4.frame(panel(-12, -20 - (k * 4 if act else 0), 24, 40, fill=col, edge=WHITE, t=1)), 3, 0)
                    for k in range(2)])

    s5 = Sheet(13)  # tutorial prompts, anim = step-1, frames 0..2, drawn at (120,130): the step's key digit
    for a in range(13):
        key = [(image_index(s5, 'num5'), (a + 1) % 10 * 8, 0, 8, 12, -4, -6, 0)]
        s5.anim(a, [(s5.frame(centred(200, 40, edge=c) + key), 1, 0) for c in (GOLD, WHITE, GOLD)])
    return [s0, s1, s2, s3, s4, s5]


# ---------------------------------------------------------------- scene sheets (ab)

ANIMS = 64
# hero (sheets 0, 1): step counts per animation id (ActionTable ids of w-entity), attack animations
HERO_STEPS = {0: 4, 2: 4, 3: 2, 5: 3, 6: 1, 7: 2, 8: 2, 9: 2, 10: 2, 11: 3, 12: 3, 13: 3, 14: 2, 15: 2, 16: 2,
              17: 3, 32: 3, 36: 2, 37: 3, 38: 1, 39: 6, 40: 6, 41: 4, 42: 4}
HERO_ATTACKS = {17} | set(range(18, 32)) | {33, 34, 35, 39}
MONSTER_ATTACKS = {8, 9, 10, 18, 31}
MONSTER_WALKS = {6, 7}


def body_sheet(w, h, col, attacks, head=WHITE, all_hit=False, ticks=2, steps=4, step_counts=None,
               motion=lambda a: (0, 0, 0, 0)):
    """Sheet whose every animation shows a w x h body standing on the anchor; attack animations swing
    a blade on their middle step with a hit box. motion(a) = vx, vy, ax, ay of animation a's frames."""
    s = Sheet()
    body = (-(w // 2), -h, w - w // 2, 0)
    hit_all = body if all_hit else (0, 0, 0, 0)
    reach = max(16, w)
    blade = (w // 2, -(h * 2) // 3, w // 2 + reach, -(h * 2) // 3 + 6)
    cache = {}

    def frame(k, swing, mo):
        key = (k % 2, swing, mo)
        if key not in cache:
            if swing:
                cache[key] = s.frame(solid(-(w // 2), -h, w, h, col) + solid(blade[0], blade[1], reach, 6, WHITE),
                                     body, (blade[0], blade[1] - 8, blade[2], blade[3] + 8), mo)
            else:   # plain frames: body bobs 0/1 px
                parts = solid(-(w // 2), -h + (k % 2), w, h - (k % 2), col)
                if head is not None and h >= 16:
                    parts += solid(-(w // 4), -h + 3 + (k % 2), w // 2, max(2, h // 6), head)
                cache[key] = s.frame(parts, body, hit_all, mo)
        return cache[key]
    frame(0, False, motion(0))
    for a in range(ANIMS):
        n = step_counts.get(a, steps) if step_counts else steps
        s.anim(a, [(frame(a + k, a in attacks and k == n // 2, motion(a)), ticks, 0) for k in range(n)])
    return s


def portrait_sheet():
    s = body_sheet(20, 40, PURPLE, set())
    for a in range(1, 15):   # dialog button/portrait anims carry the name plate index
        f = s.frame(panel(-24, -56, 48, 56, fill=[RED, GREEN, BLUE, ORANGE, CYAN, PURPLE][a % 6], edge=WHITE))
        s.anim(a, [(f, 4, a)])
    return s


def icon_sheet():
    s = Sheet()
    for a in range(ANIMS):
        col = [RED, GREEN, BLUE, GOLD, CYAN, PURPLE, ORANGE, GREY][a % 8]
        f = s.frame(centred(20, 20, fill=col, edge=WHITE, t=1) + solid(-2, -2 - 4 + (a // 8) % 8, 4, 4, BLACK))
        s.anim(a, [(f, 1, 0)])
    return s


def tile_sheet():
    """Frames: 0 sky, 1 sky light, 2 hill, 3 ground top, 4 ground, 5 platform, 6 block."""
    s = Sheet()
    s.frame(solid(0, 0, 16, 16, SKY))
    s.frame(solid(0, 0, 16, 16, SKY2))
    s.frame(solid(0, 0, 16, 16, GREY))
    s.frame(solid(0, 0, 16, 16, BROWN) + solid(0, 0, 16, 4, GREEN))
    s.frame(solid(0, 0, 16, 16, BROWN))
    s.frame(solid(0, 0, 16, 6, GREEN) + solid(0, 6, 16, 2, BROWN))
    s.frame(panel(0, 0, 16, 16, fill=GREY, edge=BLACK, t=1))
    s.anim(0, [(k, 1, 0) for k in range(7)])
    return s


TILE_SHEET = 11


def build_scene_sheets():
    sheets = [None] * 13
    sheets[0] = body_sheet(20, 44, BLUE, HERO_ATTACKS, step_counts=HERO_STEPS)
    sheets[1] = body_sheet(22, 48, CYAN, HERO_ATTACKS, step_counts=HERO_STEPS)
    sheets[2] = portrait_sheet()
    sheets[3] = body_sheet(12, 12, GOLD, set(), head=None, motion=lambda a: (0, 0, 0, 256))
    monster = lambda a: (512 if a in MONSTER_WALKS else 0, 0, 0, 256)
    sheets[4] = body_sheet(24, 32, RED, MONSTER_ATTACKS, motion=monster)
    sheets[5] = body_sheet(40, 64, PURPLE, MONSTER_ATTACKS, motion=monster)
    sheets[6] = body_sheet(16, 20, GREEN, set(), ticks=3)
    sheets[7] = icon_sheet()
    sheets[8] = body_sheet(10, 6, ORANGE, set(), head=None, all_hit=True, ticks=1, motion=lambda a: (1536, 0, 0, 0))
    sheets[9] = body_sheet(20, 20, WHITE, set(), head=None, all_hit=True, ticks=1)
    sheets[10] = body_sheet(32, 32, BROWN, set(), head=GOLD, ticks=3)
    sheets[TILE_SHEET] = tile_sheet()
    sheets[12] = body_sheet(48, 48, GOLD, set(), head=None, all_hit=True, ticks=1)
    # actor sheets 15.. (sheet = type id, gen_tables.py TYPES); 13, 14, 24 have none (invisible actors)
    still = lambda a: (0, 0, 0, 256)
    sheets += [None, None,
               body_sheet(24, 28, ORANGE, set(), motion=lambda a: (512 if a == 2 else 0, 0, 0, 0)),  # 15 walker 107
               body_sheet(20, 16, CYAN, {4}),                                  # 16 flyer 101: anim 4 fires
               body_sheet(8, 8, RED, set(), head=None, all_hit=True, ticks=1),  # 17 dart 5 (flyer aims it)
               body_sheet(16, 16, GREY, {1}, head=None),                       # 18 trap 102: anim 1 strikes
               body_sheet(32, 48, GREEN, MONSTER_ATTACKS, motion=still),        # 19 summoner 801
               body_sheet(16, 20, ORANGE, {1}, motion=lambda a: (512 if a == 1 else 0, 0, 0, 256)),  # 20 minion 105
               body_sheet(12, 12, GREEN, set(), head=None, motion=still),       # 21 herb 722
               body_sheet(24, 24, GREY, set(), motion=still),                   # 22 breakable 9
               body_sheet(64, 8, BROWN, set(), head=None),                      # 23 platform 213
               None,                                                            # 24 arena 3
               body_sheet(10, 6, RED, set(), head=None, all_hit=True, ticks=1,
                          motion=lambda a: (1536, 0, 0, 0)),                    # 25 enemy shot 106
               body_sheet(16, 20, CYAN, {1}, ticks=3),                          # 26 shooter pet 61
               body_sheet(16, 20, PURPLE, {1}, ticks=3),                        # 27 leech pet 62
               body_sheet(8, 8, GREEN, set(), head=None, all_hit=True, ticks=1)]  # 28 pet shot 4
    common = [i for i in range(len(sheets)) if i != TILE_SHEET and sheets[i] is not None]
    scenes = [[TILE_SHEET] for _ in range(2)]   # scenes 0, 1; later scenes use scene 0's list
    return sheets, scenes, common


# ---------------------------------------------------------------- maps (m)

def build_map(cols, rows, far_cols, far_rows, platforms, ground):
    n = cols * rows
    front = [-1] * n
    back = [-1] * n
    coll = [0] * n
    # far layer: sky with a band of hills, packed in the top-left far_cols x far_rows block
    for c in range(far_cols):
        top = far_rows - 4 - [0, 1, 2, 3, 3, 2, 1, 0, 0, 1][c % 10]
        for r in range(far_rows):
            front[r * cols + c] = 2 if r >= top else (1 if r >= far_rows // 2 else 0)
    for c in range(cols):
        back[ground * cols + c] = 0
        coll[ground * cols + c] = 10
        for r in range(ground + 1, rows):
            back[r * cols + c] = 1
            coll[r * cols + c] = 10
    for c in (0, cols - 1):   # walls
        for r in range(ground):
            back[r * cols + c] = 3
            coll[r * cols + c] = 10
    for (c0, r, length) in platforms:
        for c in range(c0, c0 + length):
            back[r * cols + c] = 2
            coll[r * cols + c] = 17
    # front tile id -> (type, flip); type -> (sheet, frame)
    tile_info = [0, 0, 1, 0, 2, 0]          # ids 0 sky, 1 sky light, 2 hill
    tile_sprites = [TILE_SHEET, 0, TILE_SHEET, 1, TILE_SHEET, 2]
    sprite_info = [0, 0, 1, 0, 2, 0, 3, 0]  # ids 0 ground top, 1 ground, 2 platform, 3 block
    sprite_ids = [TILE_SHEET, 3, TILE_SHEET, 4, TILE_SHEET, 5, TILE_SHEET, 6]
    b = struct.pack('>hh', cols, rows)
    b += bytes(v & 255 for v in front) + bytes(v & 255 for v in back) + bytes(v & 255 for v in coll)
    for t in (tile_info, tile_sprites, sprite_info, sprite_ids):
        b += struct.pack('>h', len(t)) + bytes(v & 255 for v in t)
    return b


def build_maps():
    maps = [
        (0, build_map(60, 24, 30, 24, [(8, 17, 5), (18, 14, 6), (30, 16, 4), (40, 13, 6), (50, 17, 4)], 21)),
        # scene 1's ground is row 14 (y 224): the summoner (EC 801) hovers at y 220, or 120 while the
        # hero stands above y 207 (the row-8 platform)
        (1, build_map(48, 24, 24, 24, [(6, 11, 6), (16, 8, 5), (28, 10, 6), (38, 7, 5)], 14)),
    ]
    head = struct.pack('>h', len(maps))
    for sid, body in maps:
        head += struct.pack('>hi', sid, len(body))
    return head + b''.join(body for _, body in maps)


# ---------------------------------------------------------------- images

def build_images():
    write_atlas()
    label_image('logo_2', 160, 60, 0xFF203048, border=0xFFFFD040)
    label_image('sndAsk', 200, 40, 0xC0000000, border=0xFFFFD040)
    label_image('fengmian', 240, 320, 0xFF182838)
    label_image('back', 26, 24, 0x60406080)   # back button: help/about centre it on their touch boxes
    label_image('tg', 48, 24, 0xFF000000)
    for i in range(1, 15):
        label_image('name_%d' % i, 60, 16, 0)
    label_image('choose', 16, 16, 0)
    write_png('border', 8, 8, lambda x, y: 0xFFFFD040 if x < 2 or y < 2 else 0)
    label_image('okbutton', 40, 20, 0xC0000000)
    label_image('nobutton', 40, 20, 0xC0000000)
    write_png('hp', 12, 60, lambda x, y: 0xFFE03030 if 0 < x < 11 else 0xFF400000)
    write_png('mp', 110, 6, lambda x, y: 0xFF3070E0 if 0 < y < 5 else 0xFF001040)
    write_png('exp', 110, 6, lambda x, y: 0xFFFFD040 if 0 < y < 5 else 0xFF403000)
    digits = '0123456789'
    digit_strip('num1', 11, 9, 12, digits + '/', 6, 0xFFFFFFFF)   # 11 cells, '/' in the last 6 px
    digit_strip('num2', 12, 8, 12, digits + '/ ', 8, 0xFFFFD040)  # 12 cells
    digit_strip('num3', 10, 8, 12, digits, 0, 0xFF40D0E0)         # 10 cells
    digit_strip('num4', 11, 7, 8, digits + '/', 5, 0xFFFFFFFF)    # 11 cells of 7 px: /11 and /10 both 7,
    digit_strip('num5', 10, 8, 12, digits, 0, 0xFFFFFFFF)         # '/' in the last 5 px
    digit_strip('num6', 10, 8, 12, digits, 0, 0xFFE03030)


def main():
    os.makedirs(OUT, exist_ok=True)
    build_images()
    ui = build_ui_sheets()
    form = build_uiform(ui[0], ui[1])
    for s in ui:
        s.fill_default(0)
    with open(os.path.join(OUT, 'uiform_1.bin'), 'wb') as f:
        f.write(form)
    with open(os.path.join(OUT, 'uires_1.bin'), 'wb') as f:
        f.write(pack_container(ui))
    sheets, scenes, common = build_scene_sheets()
    with open(os.path.join(OUT, 'ab'), 'wb') as f:
        f.write(pack_container(sheets, scenes, common))
    with open(os.path.join(OUT, 'm'), 'wb') as f:
        f.write(build_maps())


if __name__ == '__main__':
    main()
