#!/usr/bin/env python3
"""Writes the type, text, quest, actor-table and script data under src/main/resources/bin/.

All files are big-endian, as java.io.DataInputStream reads them (UTF = writeUTF form).

ot  (ObjectTypes.init)
    short animationCount; short itemIconAnim (item icon sheet); short portraitAnim (-1 none)
ty  (ObjectTypes.loadTypes)
    short n; n x {short classId (GameWorld.allocateActor; -1 unused); int classFlags}
    The sprite of type t is animation set t of "ab" (Entity: ObjectTypes.animations[typeId]).
tx  (ObjectTypes.loadTexts)
    short n; n x {short colourIndex; short fontId}                        textStyles
    short n; n x {UTF prompt; short k; k x short signs; short m; m x UTF option}   choices
gs  (GameState.init)
    short varCount; varCount x byte varType (2 = cleared on scene entry)
    short n; n x {byte present; if present: short type; UTF title, description, acceptText,
                  finishText; short rewardType1, rewardValue1, rewardType2, rewardValue2,
                  itemId, itemCount, equipId, equipCount}                 QuestTable.all
    short n; n x {short count; count x short questId}                    Quest.list
a<scene>  (ObjectTypes.loadScene)
    int sceneFlags; short actorCount; short words; words x short (all records);
    actorCount x short recordLength;
    short cutsceneCount; cutsceneCount x {short frames; short members;
                                          members x {short actorId; short k; k bytes key frames}}
g<scene>  (GameState.loadScene)
    short n; n x {UTF text; short k; k x short signs}
    short n; n x {short c; c x {short len; bytes test}; short m; m x {short len; bytes command}}
    test = {byte kind; short a; short b}; command = {byte op; short args...} (GameState)

Actor record (shorts): 0 type id, 1 reserved, 2 flags (2 blocks creation, 4 always active,
0x10 with 4 saved across scenes and in a save), 3 state, 4-6 reserved, 7 facing, 8/9 x,y px
(y = feet), 10-13 activation box l,t,r,b px, 14+k parameter k (Entity.getParam(16399 + k)).
Text signs: triples {character index, kind, parameter}: kind 0 new line, 1 speaker action
(parameter - 1), 2 text style, 3 back to style 0.
A trigger (type 13) runs its script whenever the hero stands in its box, so the script's tests
must turn false once it has run (else states 4 and 16 alternate every frame and nothing draws).
Key frames (cutscenes): 6 bytes {frame, anim (-1 keep), dx px/frame, dy px/frame,
facing (0 keep), 0}.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'bin')

NONE = -32768

# ---------------------------------------------------------------- sheets (w-sprites' "ab")
SHEET_COUNT = 32         # ab uses 0..12, 15..28; 13, 14, 24 stay empty (invisible actors: triggers, director, arena)
ICON_SHEET = 7
PORTRAIT_SHEET = 2

# ---------------------------------------------------------------- types
# type id: (class id, class flags, sheet). The sheet is always the type id (kept here as a check).
T_HERO, T_NPC, T_GOLD, T_MONSTER, T_BOSS, T_PET, T_ITEM, T_SHOT, T_SPARK, T_CHEST = 0, 2, 3, 4, 5, 6, 7, 8, 9, 10
T_TRIGGER, T_DIRECTOR = 13, 14
TYPES = {
    T_HERO: (0, 8, 0),              # not in allocateActor: stays the HeroPlayer of slot 0; bit 0 off: own swings skip it
    1: (-1, 0, 1),
    T_NPC: (10, 0, 2),              # plain Entity: talk on fire runs param 0's script
    T_GOLD: (8, 0, 3),
    T_MONSTER: (100, 1 | 8, 4),
    T_BOSS: (301, 1 | 8, 5),
    T_PET: (60, 8, 6),
    T_ITEM: (7, 0, 7),
    T_SHOT: (998, 0, 8),            # hero skill shot (hero param 0)
    T_SPARK: (1000, 0, 9),          # hit spark (hero param 1)
    T_CHEST: (721, 0, 10),
    11: (-1, 0, 11),
    12: (-1, 0, 12),
    T_TRIGGER: (11, 0, -1),         # plain Entity: hero inside the box runs param 0's script
    T_DIRECTOR: (12, 0, -1),        # plain Entity: cutscene camera, param 0 camera mode
}
# actors: walkers, flyer + dart, trap, summoner + minions, pickups, objects, shots, pets
(T_WALKER, T_FLYER, T_DART, T_TRAP, T_SUMMONER, T_MINION, T_HERB, T_BREAKABLE, T_PLATFORM, T_ARENA,
 T_ENEMY_SHOT, T_PET_SHOOTER, T_PET_LEECH, T_PET_SHOT) = range(15, 29)
TYPES.update({
    T_WALKER: (107, 8, T_WALKER),       # 107, 801, 105 take hits themselves (no bit 0)
    T_FLYER: (101, 1, T_FLYER),
    T_DART: (5, 0, T_DART),
    T_TRAP: (102, 0, T_TRAP),
    T_SUMMONER: (801, 0, T_SUMMONER),
    T_MINION: (105, 8, T_MINION),
    T_HERB: (722, 0, T_HERB),
    T_BREAKABLE: (9, 0, T_BREAKABLE),
    T_PLATFORM: (213, 0, T_PLATFORM),
    T_ARENA: (3, 0, -1),
    T_ENEMY_SHOT: (106, 0, T_ENEMY_SHOT),
    T_PET_SHOOTER: (61, 8, T_PET_SHOOTER),
    T_PET_LEECH: (62, 8, T_PET_LEECH),
    T_PET_SHOT: (4, 0, T_PET_SHOT),
})

# ---------------------------------------------------------------- text styles, choices
STYLES = [(0, 0), (1, 0), (2, 2)]   # {TextConfig.colors index (0 white), font 0 default/1 alt/2 title}

CHOICES = [
    ('你愿意帮助村子吗？', [], ['愿意', '再想想']),
    ('需要些什么？', [], ['购买装备', '购买物品', '兑换材料', '离开']),
]

# ---------------------------------------------------------------- variables, quests
VAR_COUNT = 64
VAR_TYPES = {30: 2}                 # per-visit flag (end of road); 20, 21 intro / challenge done
KILLS_MONSTER = 1                   # kill counters are vars (EnemyCharacter: vars[dropIndex]++)
KILLS_BOSS = 2
PET_VARS = (56, 57, 58)             # pets unlocked (CraftScreen screen 13, key 0; vars[54] = chosen)
TUTORIAL = (2, 4, 5, 6, 7, 9)       # tutorial steps in order (vars[11]): the keys 2, 4, 5, 6, 7, 9

QUESTS = [
    # type, title, description, accept, finish, reward type/value x2, item id/count, equip id/count
    (0, '清除魔物', '村子东边的魔物越来越多，击败一只魔物后回来找长老。',
     '长老：拜托你了！#魔物就在村子东边的荒野。', '长老：谢谢你，勇士！#这是村子的一点心意。',
     14, 200, 4, 5, NONE, 0, NONE, 0),              # gold, attack (one line in the reward box)
    (1, '商人的烦恼', '玛丽想要你去荒野看看，找到宝箱后回来告诉她。',
     '玛丽：荒野里据说有宝箱，帮我看看吧。', '玛丽：原来是真的！这个给你。',
     14, 100, 4, 2, NONE, 0, NONE, 0),
]
QUEST_LISTS = [[0], [1]]            # elder, merchant


# ---------------------------------------------------------------- scripts
OP = dict(END=0, DIALOG=1, CHOICE=2, JUMP_UNLESS=3, JUMP=4, PAN=5, CUTSCENE=6, SCENE=7, QUESTS=8,
          QUEST=9, SHOP=10, SET=11, WAIT=12, MOVE=13, ACT=14, TIMER=15, ENDING=16, MESSAGE=17,
          CAPTION=18, EFFECT=19, SAVE=20)
# test kinds: 0 var ==, 1 var !=, 2 var >=, 3 var <, 4 quest status ==, 5 choice ==
EQ, NE, GE, LT, QUEST_IS, CHOSE = range(6)
# EFFECT kinds
FADE, SLOW = 1, 2


def cmd(op, *args):
    """A command; a str argument of JUMP / JUMP_UNLESS is a label, resolved by Scene.script."""
    return (op, args)


def label(name):
    return ('LABEL', (name,))


def test(kind, a, b):
    return struct.pack('>Bhh', kind, a, b)


def effect(kind, value, time):
    return cmd('EFFECT', kind, (value >> 16) & 0xffff, value & 0xffff, time)


class Scene:
    def __init__(self, flags=0):
        self.flags = flags
        self.records = []
        self.cutscenes = []
        self.texts = []
        self.scripts = []

    def actor(self, type_id, x, y, flags=0, facing=1, box=None, params=()):
        if box is None:
            box = (x - 24, y - 64, x + 24, y)
        rec = [type_id, 0, flags, 0, 0, 0, 0, facing, x, y] + list(box) + list(params)
        self.records.append(rec)
        return len(self.records) - 1

    def text(self, s, signs=()):
        """'|' in s becomes a kind-0 sign (new line) at that character."""
        out, flat = '', []
        for ch in s:
            if ch == '|':
                flat += [len(out), 0, 0]
            else:
                out += ch
        for sign in signs:
            flat += list(sign)
        self.texts.append((out, flat))
        return len(self.texts) - 1

    def script(self, commands, tests=()):
        labels, index = {}, 0
        for op, args in commands:
            if op == 'LABEL':
                labels[args[0]] = index
            else:
                index += 1
        packed = []
        for op, args in commands:
            if op == 'LABEL':
                continue
            args = [labels[v] if isinstance(v, str) else v for v in args]
            packed.append(struct.pack('>B', OP[op]) + b''.join(struct.pack('>H', v & 0xffff) for v in args))
        self.scripts.append((list(tests), packed))
        return len(self.scripts) - 1

    def cutscene(self, frames, members):
        self.cutscenes.append((frames, members))
        return len(self.cutscenes) - 1

    def pack_actors(self):
        words = [w for r in self.records for w in r]
        b = struct.pack('>ih', self.flags, len(self.records))
        b += struct.pack('>h', len(words)) + b''.join(struct.pack('>h', w) for w in words)
        b += b''.join(struct.pack('>h', len(r)) for r in self.records)
        b += struct.pack('>h', len(self.cutscenes))
        for frames, members in self.cutscenes:
            b += struct.pack('>hh', frames, len(members))
            for actor_id, keys in members:
                data = b''.join(struct.pack('>Bbbbbb', f, a, dx, dy, face, 0) for f, a, dx, dy, face in keys)
                b += struct.pack('>hh', actor_id, len(data)) + data
        return b

    def pack_scripts(self):
        b = struct.pack('>h', len(self.texts))
        for s, signs in self.texts:
            b += pack_utf(s) + shorts(signs)
        b += struct.pack('>h', len(self.scripts))
        for tests, commands in self.scripts:
            b += blocks(tests) + blocks(commands)
        return b


def pack_utf(s):
    data = s.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def shorts(values):
    return struct.pack('>h', len(values)) + b''.join(struct.pack('>h', v) for v in values)


def blocks(items):
    return struct.pack('>h', len(items)) + b''.join(struct.pack('>h', len(i)) + i for i in items)


FLOOR = 336                         # ground top of scene 0 (w-sprites: row rows-3 of 24, 16 px tiles)
FLOOR1 = 224                        # scene 1's ground (row 14): the summoner hovers at 220 over it (EC 801)
HERO_PARAMS = (T_SHOT, T_SPARK)     # p0 summon / skill shot type, p1 hit spark type
KEPT = 4 | 0x10                     # always active and saved: once taken, a pickup stays gone


def monster_params(tier, exp):
    p = [0] * 40
    p[5] = exp                      # EXP given
    p[11] = tier                    # tier (HP, attack) and sprite
    p[10] = 30                      # frames of the special move's countdown (state 8)
    p[12] = 0
    p[0] = 20                       # gold dropped (Entity.dropLoot)
    p[13:21] = [35, 35, 50, 60, 85, 85, 100, 100]   # cumulative action chances
    p[21] = 0                       # extra speed
    p[22:26] = [0, 0, 0, 0]
    p[26] = 0                       # escape HP
    p[27:31] = [30, 20, 20, 40]     # walk, attack, idle, chase frames
    p[31] = 80                      # near range
    p[32:35] = [40, 40, 40]         # attack thresholds
    p[35] = 0                       # far range
    p[36] = KILLS_MONSTER           # kill counter
    p[37] = -1                      # linked actor
    p[38] = 0                       # stop timer on death
    p[39] = -1                      # shot type
    return p


def pets(s, floor):
    """The three pets beside the hero; each shows once GameState.vars[56..58] own it and [54] picks it."""
    s.actor(T_PET, 40, floor - 80, flags=4, params=(1, 20, 60, 1, -1))             # heal HP 20 %
    s.actor(T_PET_SHOOTER, 40, floor - 80, flags=4, params=(0, 0, 30, 0, T_PET_SHOT))
    s.actor(T_PET_LEECH, 40, floor - 80, flags=4, params=(0, 0, 30, 0, T_PET_SHOT))


def actors0(s):
    """Scene 0's fighting ground east of the village."""
    s.actor(T_CHEST, 250, FLOOR, flags=KEPT, box=(234, FLOOR - 32, 266, FLOOR), params=(1,))   # herb (1,0) for '*'
    s.actor(T_HERB, 330, FLOOR, flags=KEPT, box=(322, FLOOR - 16, 338, FLOOR), params=(0,))
    s.actor(T_ITEM, 360, FLOOR, flags=KEPT, box=(352, FLOOR - 16, 368, FLOOR))
    s.actor(T_BREAKABLE, 400, FLOOR)
    s.actor(T_WALKER, 470, FLOOR, facing=-1, params=(1, 50, 0, 15))                # tier, turn range, -, EXP
    s.actor(T_TRAP, 560, FLOOR, params=(10,))                                       # damage
    flyer = [0] * 40
    flyer[0], flyer[5], flyer[11], flyer[39] = 30, 15, 1, T_DART                    # gold, EXP, tier, shot
    s.actor(T_FLYER, 720, FLOOR - 100, box=(680, FLOOR - 160, 760, FLOOR), params=flyer)
    # the platform turns where its body touches the box (Enemy.isOutside): box taller than the body
    s.actor(T_PLATFORM, 800, FLOOR - 36, box=(740, FLOOR - 60, 920, FLOOR - 20), params=(1, 1, 30, 2, 0))
    pets(s, FLOOR)


def actors1(s):
    """Scene 1: a summoner with its minions, and the arena whose camera lock holds while
    its boss lives."""
    # awake anywhere west of the arena (the summoner teleports 100 px beside the hero), and never in a
    # view (240 px) that reaches the arena's box: one of the two drives the one HP bar at a time
    west = (16, 0, 196, 384)
    minions = [s.actor(T_MINION, 220 + 20 * i, FLOOR1, flags=2, box=west, params=(10,)) for i in range(4)]
    s.actor(T_SUMMONER, 200, FLOOR1, box=west,
            params=(1, 50, 75, minions[0], 50, minions[1], 25, minions[2], minions[3]))
    boss = [0] * 40
    boss[0], boss[5], boss[11], boss[31], boss[36], boss[37], boss[39] = 20, 100, 2, 60, KILLS_MONSTER, T_MINION, T_ENEMY_SHOT
    # the boss wakes with the arena (same box): an arena that finds its enemies gone while the hero
    # stands at its edge removes itself
    arena = (440, 0, 712, 384)
    boss = s.actor(T_BOSS, 600, FLOOR1, box=arena, params=boss)                      # p0 minion damage and gold, p5 EXP
    s.actor(T_ARENA, 580, FLOOR1, box=arena, params=(1, 0, boss, 0, 0, 0))
    # past the arena, where pet 3 is given (end of the road): wakes once the arena's lock lets the view go
    s.actor(T_MONSTER, 744, FLOOR1, params=monster_params(1, 20))
    pets(s, FLOOR1)


def scene0():
    s = Scene(flags=2)              # level type 2: the tutorial (GameWorld.levelType)
    s.actor(T_HERO, 40, FLOOR, flags=4, params=HERO_PARAMS)
    elder = s.actor(T_NPC, 200, FLOOR, facing=-1, params=(0,))
    s.actor(T_GOLD, 280, FLOOR, flags=KEPT, box=(272, FLOOR - 16, 288, FLOOR), params=(50,))
    merchant = s.actor(T_NPC, 120, FLOOR, params=(3,))                    # 玛丽
    s.actor(T_MONSTER, 620, FLOOR, params=monster_params(1, 20))
    s.actor(T_TRIGGER, 0, FLOOR, flags=4, box=(0, 0, 960, 384), params=(1,))            # intro
    s.actor(T_TRIGGER, 944, FLOOR, box=(904, FLOOR - 64, 960, FLOOR), params=(2,))     # door east (wall at 944)
    director = s.actor(T_DIRECTOR, 40, FLOOR, flags=2 | 4, box=(0, 0, 0, 0), params=(0,))   # active from the cutscene to its end

    t_elder = s.text('长老：年轻人，你终于醒了。|魔物越来越多，村子很危险。', [(3, 2, 1), (6, 3, 0)])
    t_elder_done = s.text('长老：多亏了你，村子安全多了。')
    t_intro = s.text('德古拉世界 · 星月村')
    t_hero = s.text('这里是……星月村？|东边有魔物，先找长老问问。')
    t_merchant = s.text('玛丽：欢迎光临！')
    t_bye = s.text('玛丽：欢迎下次再来。')
    t_pet = s.text('获得了宠物！按0键选择宠物。')

    s.cutscene(60, [
        (director, [(0, -1, 3, 0, 0), (50, -1, 0, 0, 0)]),
        (elder, [(0, 0, 0, 0, 1), (20, -1, -1, 0, -1), (40, -1, 0, 0, 0)]),   # turns, walks 20 px west
    ])

    # 0 elder: the quest is done once a monster died; talk, offer, quest screen (hand in: pet 1), save
    s.script([
        cmd('JUMP_UNLESS', QUEST_IS, 0, 1, 'talk'),
        cmd('JUMP_UNLESS', GE, KILLS_MONSTER, 1, 'talk'),
        cmd('QUEST', 0, 99),
        label('talk'),
        cmd('JUMP_UNLESS', QUEST_IS, 0, 100, 'offer'),
        cmd('DIALOG', 0, elder, 1, 1, t_elder_done),
        cmd('JUMP', 'end'),
        label('offer'),
        cmd('JUMP_UNLESS', QUEST_IS, 0, 0, 'list'),
        cmd('DIALOG', 0, elder, 1, 1, t_elder),
        cmd('CHOICE', 0),
        cmd('JUMP_UNLESS', CHOSE, 0, 0, 'end'),
        label('list'),
        cmd('QUESTS', 1),
        cmd('JUMP_UNLESS', QUEST_IS, 0, 100, 'save'),
        cmd('SET', PET_VARS[0], 1),
        cmd('MESSAGE', t_pet),
        label('save'),
        cmd('SAVE'),
        label('end'),
        cmd('END'),
    ])
    # 1 intro, once: fade in, caption, cutscene (camera to the elder, who turns and walks), camera
    # pan east to the monster, hero's line
    s.script([
        cmd('SET', 20, 1),
        effect(FADE, 0, 2),
        cmd('CAPTION', t_intro, 60),
        cmd('WAIT', 20),
        cmd('CUTSCENE', 0, director),
        cmd('PAN', 620, FLOOR - 100, 8),
        cmd('DIALOG', 0, -1, 0, 3, t_hero),
        cmd('END'),
    ], tests=[test(EQ, 20, 0)])
    # 2 door east to scene 1
    s.script([cmd('SCENE', 1, 56, FLOOR1, 2, 0)])
    # 3 merchant: her quest (offered / handed in), else shop, goods, exchange
    s.script([
        cmd('DIALOG', 0, merchant, 1, 2, t_merchant),
        cmd('JUMP_UNLESS', QUEST_IS, 1, 1, 'quest'),
        cmd('JUMP', 'shop'),
        label('quest'),
        cmd('JUMP_UNLESS', QUEST_IS, 1, 100, 'list'),
        cmd('JUMP', 'shop'),
        label('list'),
        cmd('QUESTS', 2),
        cmd('JUMP_UNLESS', QUEST_IS, 1, 100, 'shop'),
        cmd('SET', PET_VARS[1], 1),
        cmd('MESSAGE', t_pet),
        label('shop'),
        cmd('CHOICE', 1),
        cmd('JUMP_UNLESS', CHOSE, 1, 0, 'goods'),
        cmd('SHOP', 0),
        cmd('JUMP', 'bye'),
        label('goods'),
        cmd('JUMP_UNLESS', CHOSE, 1, 1, 'exchange'),
        cmd('SHOP', 1),
        cmd('JUMP', 'bye'),
        label('exchange'),
        cmd('JUMP_UNLESS', CHOSE, 1, 2, 'bye'),
        cmd('SHOP', 2),
        label('bye'),
        cmd('DIALOG', 0, merchant, 1, 2, t_bye),
        cmd('END'),
    ])
    # 4 after the intro, the tutorial's first step (GameState.vars[11] = step; HeroPlayer prompts it)
    s.script([cmd('SET', 11, TUTORIAL[0])], tests=[test(EQ, 20, 1), test(EQ, 11, 0)])
    # 5 a step done (vars[11] = step + 30): the next step; after the last one play is free
    steps = []
    for done, step in zip(TUTORIAL, TUTORIAL[1:]):
        steps += [cmd('JUMP_UNLESS', EQ, 11, done + 30, 'not%d' % done), cmd('SET', 11, step), cmd('END'),
                  label('not%d' % done)]
    s.script(steps, tests=[test(GE, 11, 30), test(LT, 11, TUTORIAL[-1] + 30)])
    actors0(s)
    s.actor(T_TRIGGER, 0, FLOOR, flags=4, box=(0, 0, 960, 384), params=(4,))            # tutorial start
    s.actor(T_TRIGGER, 0, FLOOR, flags=4, box=(0, 0, 960, 384), params=(5,))            # tutorial steps
    return s


def scene1():
    s = Scene()
    s.actor(T_HERO, 56, FLOOR1, flags=4, params=HERO_PARAMS)
    s.actor(T_MONSTER, 300, FLOOR1, params=monster_params(1, 20))
    boss = monster_params(2, 40)
    boss[36] = KILLS_BOSS
    boss[38] = 1                    # its death stops the challenge timer
    s.actor(T_MONSTER, 520, FLOOR1, params=boss)
    s.actor(T_GOLD, 400, FLOOR1, flags=KEPT, box=(392, FLOOR1 - 16, 408, FLOOR1), params=(80,))
    s.actor(T_TRIGGER, 0, FLOOR1, box=(0, FLOOR1 - 64, 40, FLOOR1), params=(0,))          # door west (wall at 0..16)
    s.actor(T_TRIGGER, 720, FLOOR1, box=(720, FLOOR1 - 64, 768, FLOOR1), params=(1,))     # end of road
    s.actor(T_TRIGGER, 0, FLOOR1, flags=4, box=(0, 0, 768, 384), params=(2,))           # entry
    s.actor(T_CHEST, 620, FLOOR1, flags=KEPT, box=(604, FLOOR1 - 32, 636, FLOOR1), params=(1,))
    s.actor(T_TRIGGER, 620, FLOOR1, box=(604, FLOOR1 - 32, 636, FLOOR1), params=(3,))     # at the chest

    t_road = s.text('前方的路被巨石挡住了。')
    t_end = s.text('长老：勇士，你已经完成了你的使命。')
    t_challenge = s.text('限时挑战：两分钟内击败魔物！')
    t_chest = s.text('找到了玛丽说的宝箱！')
    t_pet = s.text('获得了宠物！按0键选择宠物。')

    # 0 door west to scene 0, next to its east door
    s.script([cmd('SCENE', 0, 880, FLOOR, 0, 0)])
    # 1 end of the road, once a visit: pet 3 once the challenge's monster died; the ending once the
    # main quest is handed in, else a message
    s.script([
        cmd('SET', 30, 1),
        cmd('JUMP_UNLESS', GE, KILLS_BOSS, 1, 'road'),
        cmd('JUMP_UNLESS', EQ, PET_VARS[2], 0, 'road'),
        cmd('SET', PET_VARS[2], 1),
        cmd('MESSAGE', t_pet),
        label('road'),
        cmd('JUMP_UNLESS', QUEST_IS, 0, 100, 'blocked'),
        cmd('DIALOG', 1, -1, 0, -1, t_end),
        cmd('ENDING'),
        label('blocked'),
        cmd('MESSAGE', t_road),
    ], tests=[test(EQ, 30, 0)])
    # 2 first visit: timed challenge (the boss's death stops the timer)
    s.script([
        cmd('SET', 21, 1),
        cmd('MESSAGE', t_challenge),
        cmd('TIMER', 120),
    ], tests=[test(EQ, 21, 0)])
    # 3 at the chest while the merchant's quest runs
    s.script([
        cmd('QUEST', 1, 99),
        cmd('MESSAGE', t_chest),
    ], tests=[test(QUEST_IS, 1, 1)])
    actors1(s)
    return s


def main():
    os.makedirs(OUT, exist_ok=True)

    def write(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)

    write('ot', struct.pack('>hhh', SHEET_COUNT, ICON_SHEET, PORTRAIT_SHEET))

    n = max(TYPES) + 1
    b = struct.pack('>h', n)
    for t in range(n):
        cls, flags, sheet = TYPES.get(t, (-1, 0, -1))
        assert sheet in (t, -1)
        b += struct.pack('>hi', cls, flags)
    write('ty', b)

    b = struct.pack('>h', len(STYLES)) + b''.join(struct.pack('>hh', c, f) for c, f in STYLES)
    b += struct.pack('>h', len(CHOICES))
    for prompt, signs, options in CHOICES:
        b += pack_utf(prompt) + shorts(signs) + struct.pack('>h', len(options))
        b += b''.join(pack_utf(o) for o in options)
    write('tx', b)

    b = struct.pack('>h', VAR_COUNT) + bytes(VAR_TYPES.get(i, 0) for i in range(VAR_COUNT))
    b += struct.pack('>h', len(QUESTS))
    for q in QUESTS:
        b += struct.pack('>bh', 1, q[0]) + b''.join(pack_utf(t) for t in q[1:5])
        b += b''.join(struct.pack('>h', v) for v in q[5:])
    b += struct.pack('>h', len(QUEST_LISTS))
    for ids in QUEST_LISTS:
        b += shorts(ids)
    write('gs', b)

    for sid, scene in ((0, scene0()), (1, scene1())):
        write('a%d' % sid, scene.pack_actors())
        write('g%d' % sid, scene.pack_scripts())


if __name__ == '__main__':
    main()
