#!/usr/bin/env python3
"""Writes src/main/resources/bin/item.bin, the item tables GameConfig.load() reads.

Layout (big-endian, as java.io.DataInputStream reads it):
  3 times, for item type 0 equipment, 1 bag goods, 2 skills:
    short n; n x { UTF name; UTF text; short len; len x short row }   (len 0 = no item with that id)
  short n; n x { short len; len x short }   ItemData.slots
  short n; n x { short len; len x short }   ItemData.startSlots

Rows:
  equipment (ItemData.equipment, exactly 20 ids: 0-9 weapons, 10-19 armour)
    [0] slot (0 weapon, 1 armour)  [1] icon anim  [2] price  [3] stat index (4 attack, 5 defence)
    [4] max level M  then M stats (level 1..M), M stone costs (to reach level 1..M),
    M success chances in % (to reach level 1..M)
  bag goods (ItemData.goods, key 0x1000|id)
    [0] icon anim  [1] price (shop price; for exchange rows the gold paid per 10)  [2] HP  [3] MP
  skills (ItemData.skills; line 0 ids 0-9, line 1 ids 10-19)
    [0] icon anim  [1] line  [2] next skill id (-1 top level)  [3] level  [4] power
    [5] stat index the power goes to  [6] points needed for the next skill id
Text: one line (the bag draws it with drawString).
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'bin', 'item.bin')

MAX_LEVEL = 10


def equip(slot, icon, price, base, gain):
    stat = 4 if slot == 0 else 5
    stats = [base + gain * (lv - 1) for lv in range(1, MAX_LEVEL + 1)]
    costs = [0] + [lv - 1 for lv in range(2, MAX_LEVEL + 1)]          # level L costs L-1 stones
    chances = [100] + [100 - 7 * (lv - 1) for lv in range(2, MAX_LEVEL + 1)]  # 93% .. 37%
    return [slot, icon, price, stat, MAX_LEVEL] + stats + costs + chances


# id: (name, text, row)
EQUIP = {
    0: ('木剑', '练习用的木剑。', equip(0, 0, 50, 8, 2)),
    1: ('铁剑', '铁匠打造的长剑。', equip(0, 1, 300, 20, 4)),
    2: ('青锋剑', '剑身泛着青光的利剑。', equip(0, 2, 800, 35, 6)),
    3: ('玄铁剑', '玄铁铸成，削铁如泥。', equip(0, 3, 2000, 60, 9)),
    10: ('布衣', '普通的粗布衣服。', equip(1, 4, 40, 4, 1)),
    11: ('皮甲', '兽皮缝制的护甲。', equip(1, 5, 250, 10, 2)),
    12: ('锁子甲', '铁环相扣的护甲。', equip(1, 6, 700, 18, 3)),
    13: ('玄铁甲', '玄铁打造的重甲。', equip(1, 7, 1800, 30, 5)),
}

GOODS = {
    0: ('金创药', '常用的伤药。', [8, 20, 100, 0]),
    1: ('回春丹', '疗伤的丹药。', [9, 50, 200, 0]),
    2: ('大还丹', '珍贵的疗伤丹药。', [10, 120, 400, 0]),
    3: ('九转还魂丹', '恢复生命和魔法的灵丹。', [11, 300, 500, 100]),
    4: ('草药', '山野间的草药。', [12, 10, 50, 0]),
    5: ('攻击之石', '打造武器的材料。', [13, 30, 0, 0]),
    6: ('防御之石', '打造护甲的材料。', [14, 30, 0, 0]),
    7: ('狼皮', '野狼的毛皮，商人愿意收购，10张一组兑换。', [15, 100, 0, 0]),
}

SKILL_LINES = [
    ('天雷破', '按9键释放，雷光震慑四周敌人。', 16, 0, 0),
    ('剑气', '按7键释放，斩出一道剑气。', 17, 30, 15),
]
SKILLS = {}
for line, (name, text, icon, base, gain) in enumerate(SKILL_LINES):
    for lv in range(1, 11):
        sid = line * 10 + lv - 1
        nxt = sid + 1 if lv < 10 else -1
        points = lv + 1 if lv < 10 else 0
        SKILLS[sid] = (name, text, [icon, line, nxt, lv, base + gain * (lv - 1), 4, points])

SLOTS = [
    [0, 10, -1, -1, -1],   # new game: equipment ids in slots 0..4
    [1, 2, 11, 12],        # shop, equipment (CraftScreen shopMode 0)
    [0, 1, 2, 3],          # shop, goods (shopMode 1)
    [7, 5, 6],             # exchange, bag ids sold 10 at a time (shopMode 2)
]
# columns 3 and 5: the two starting skill items (lines 0 and 1); other columns unused (-1).
# row 0 new game (HeroPlayer.resetGame), row 1 the empty save (GameWorld.resetGameState).
START_SLOTS = [
    [-1, -1, -1, 0, -1, 10],
    [-1, -1, -1, 0, -1, 10],
]


def utf(s):
    b = s.encode('utf-8')   # no NUL or supplementary chars: same bytes as Java's modified UTF-8
    return struct.pack('>H', len(b)) + b


def shorts(row):
    return struct.pack('>h', len(row)) + b''.join(struct.pack('>h', v) for v in row)


def table(items, count):
    out = struct.pack('>h', count)
    for i in range(count):
        if i in items:
            name, text, row = items[i]
            out += utf(name) + utf(text) + shorts(row)
        else:
            out += utf('') + utf('') + shorts([])
    return out


def main():
    assert max(EQUIP) < 20 and all((i < 10) == (r[0] == 0) for i, r in ((k, v[2]) for k, v in EQUIP.items()))
    data = table(EQUIP, 20) + table(GOODS, max(GOODS) + 1) + table(SKILLS, max(SKILLS) + 1)
    data += struct.pack('>h', len(SLOTS)) + b''.join(shorts(r) for r in SLOTS)
    data += struct.pack('>h', len(START_SLOTS)) + b''.join(shorts(r) for r in START_SLOTS)
    with open(OUT, 'wb') as f:
        f.write(data)
    print('%s: %d bytes' % (os.path.normpath(OUT), len(data)))


if __name__ == '__main__':
    main()
