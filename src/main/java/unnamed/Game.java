package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static world: the level (map, tiles, spawns, areas), the data tables, the sprite pool, the
 * numbers and debris, and the player's stats record. The map has one layer, so the grid helpers'
 * layer argument is always 0.
 */
final class Game
{
    static final int CELL = 16;
    static final int COLUMNS = 11;
    static final int ROWS = 12;

    // The level: '#' wall, 'x' breakable, '+' exit floor, '*' touch floor, '.' floor.
    static final String[] LEVEL = {
        "###########",
        "#.........#",
        "#.....#.+.#",
        "#.....#...#",
        "###x###.###",
        "#.......#.#",
        "#.........#",
        "#....#..x.#",
        "#....#....#",
        "#.#.....#.#",
        "#...*.....#",
        "###########"
    };
    // Spawns, four a row: cell column, cell row, category, type.
    static final int[] SPAWNS = {
        2, 6, 1, 0,
        7, 5, 1, 1,
        9, 8, 1, 2,
        3, 8, 1, 3,
        6, 9, 1, 4,
        9, 5, 1, 5,
        7, 7, 1, 7,
        3, 2, 1, 9,
        6, 10, 3, 0,
        9, 6, 3, 1
    };
    static final int[] PLAYER_START = {1 * CELL + 8 << 8, 10 * CELL + 8 << 8};
    // Areas, seven a row: left, top, right, bottom in pixels, action, code, touch.
    static final int[] AREAS = {
        8 * CELL, 2 * CELL, 9 * CELL - 1, 3 * CELL - 1, 10, -1, -1,
        4 * CELL, 10 * CELL, 5 * CELL - 1, 11 * CELL - 1, -1, -1, 1
    };
    // Messages by id; a message's lines are split by '|'.
    static final int[] MESSAGE_IDS = {214};
    static final String[] MESSAGES = {"The way is open.|Press fire."};
    // The new-game record: level 1, two lives, no items.
    static final byte[] NEW_GAME = {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Sixteen bytes a monster type: 0 frame family, 1 animTable row / 4, 2 sight, 3 reach, 4 speed,
    // 5 defence, 6 health / 2, 7 cooldown / 16, 8..10 shot (kind, speed, attacker type), 11
    // traits, 12 transform row / 4, 13 type it turns into or -1, 14..15 muzzle offset.
    static final byte[] monsterData = {
        0, 100, 64, 22, 1, 0, 6, 2, -1, 0, 0, 9, 0, -1, 0, 0,
        1, 100, 80, 80, 0, 0, 4, 3, 0, 6, 1, 9, 0, -1, 0, 0,
        2, 100, 80, 80, 0, 0, 4, 4, 0, 4, 2, 9, 0, -1, 0, 0,
        3, 100, 64, 22, 1, 0, 2, 6, -1, 0, 0, 9, 0, -1, 10, 0,
        4, 100, 0, 0, 0, 2, 20, 2, -1, 0, 0, 25, 0, -1, 0, 0,
        5, 100, 0, 0, 0, 0, 3, 2, -1, 0, 0, 9, 0, 6, 0, 0,
        6, 100, 64, 22, 2, 0, 5, 2, -1, 0, 0, 9, 0, -1, 0, 0,
        7, 100, 64, 22, 1, 0, 4, 2, -1, 0, 0, 9, 0, -1, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, // 8: none in this level
        9, 100, 96, 34, 1, 2, 20, 3, 0, 6, 9, 9, 0, -1, 0, 0
    };
    // Four ints a monster type: 1 weight, 2 attack, 3 flags.
    static final int[] monsterInfo = {
        0, 10, 3, 4 | 8 | 512,
        0, 10, 3, 8 | 64 | 524288,
        0, 10, 3, 8 | 256,
        0, 10, 2, 4 | 8 | 32 | 512,
        0, 60, 3, 65536 | 268435456,
        0, 10, 3, 1048576,
        0, 100, 4, 4 | 8 | 512,
        0, 10, 3, 4 | 8 | 512 | 262144,
        0, 0, 0, 0, // 8: none in this level
        0, 80, 4, 2 | 64 | 128 | 512 | 524288
    };
    // Five bytes an object type: 0 frame family, 1 animation, 2 traits, 3 item, 4 direction.
    static final byte[] objectData = {
        10, 0, 8, 0, -1,
        11, 0, 25, 1, 0
    };
    // Two ints an object type: 1 flags.
    static final int[] objectInfo = {
        0, 32768 | 67108864,
        0, 32768 | 268435456
    };
    // The frame families the level loads; family index i takes frameBytes[8 + i], paletteBytes[6 + i].
    static final byte[] loadedTypes = {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11};
    // Stats offsets: the two item slots, and where the last menu seen is kept.
    static final byte[] itemTable = {32, 33};
    static final byte[] menuTable = {34};
    // Wander orders (rows 0..15) and shot vectors (16..39: up, right, down, left, each with two
    // diagonals).
    static final byte[] dirTable = {
        0, 1, 2, 3, 1, 2, 3, 0, 2, 3, 0, 1, 3, 0, 1, 2,
        0, -1, -1, -1, 1, -1,
        1, 0, 1, -1, 1, 1,
        0, 1, -1, 1, 1, 1,
        -1, 0, -1, -1, -1, 1
    };
    // Animation ids by index: 0..3 transforms by direction, 16..19 the player's walk, 20..71 its
    // attack by stage, 76..175 the arms by weapon and level, 400..419 the monsters' row, 516.. the
    // shots.
    static final byte[] animTable = new byte[520];
    // Effect 6's animation by variant, at 16..18.
    static final byte[] animIds = new byte[19];
    // Effect 12's animation by item, at 168 + item.
    static final short[] itemAnimations = new short[170];

    static Object[] frameBytes;
    static Object[] paletteBytes;
    static Sheet[] imageSheets;
    static Sheet[] monsterSheets;
    // Sheets an effect can name by its arg; this level names none.
    static Sheet[] effectSheets = new Sheet[0];
    static Sheet[] tileSheets;

    // 1 columns, 2 rows, 4 and 5 the size in pixels, 6 and 7 a cell's, 10 and 12 the left edge and
    // width of the band a knocked-back monster stays in.
    static int[] mapInfo = new int[13];
    static byte[] tileTypes;
    static byte[] mapTiles;
    static Image background;
    static int viewX;
    static int viewY = 28;
    static int playfieldBottom;

    static Player player;
    static Steerable[] sprites = new Steerable[18];
    // By spawn entry: bit 1 its sprite is on the map, bit 16 it is gone for good.
    static byte[] spawnFlags;
    static int[] spawnArgs = new int[4];
    static int[] hitCells = new int[16];
    static Random random = new Random();

    static byte[] stats;
    static int expNeeded;
    static int gameFlags;
    static int settings = 1;
    static int keysDown;
    static int bossHealth;
    static int bossMaxHealth;
    static int hitEffect = 1;
    static byte[] events = new byte[16];
    static int pendingAction = -1;
    static int pendingCode = -1;
    static int pendingTouch = -1;
    static int pendingMenu = -1;
    static int menuState;
    static int dialog = -1;

    // Numbers and debris, seven ints each: age (0 free), value, x, y, kind, lift, mode.
    static int[] effects = new int[7 * 24];

    static
    {
        for(int index = 0; index < animTable.length; ++index)
        {
            animTable[index] = -1;
        }
        animTable[0] = animTable[1] = animTable[2] = 0;
        animTable[3] = 2;
        for(int index = 16; index < 72; ++index)
        {
            // Walk is animation 1 and attack 2, each by direction.
            animTable[index] = (byte)(index < 20 ? 1 : 2);
        }
        for(int index = 76; index < 176; ++index)
        {
            // The arms' swing by weapon and its level: up, sideways, down, sideways.
            animTable[index] = (byte)((index & 1) != 0 ? 21 : 20 + (index & 2));
        }
        for(int index = 0; index < 20; ++index)
        {
            // Idle, walk, hit, melee and shot or summon, four directions each.
            animTable[400 + index] = (byte)(index >> 2);
        }
        animTable[517] = 30;
        animIds[16] = animIds[17] = animIds[18] = 1;
        itemAnimations[169] = 2;
    }

    static byte[] bytes(int[] values)
    {
        byte[] result = new byte[values.length];
        for(int index = 0; index < values.length; ++index)
        {
            result[index] = (byte)values[index];
        }
        return result;
    }

    // A frame family of a plain block: idle, walk, hit, melee (with its strike box) and shot.
    static byte[] blockFamily(int size, int idleTicks)
    {
        int half = size >> 1;
        int reach = half + 8;
        int[] values = new int[1 + 5 * BaseSprite.ANIMATION_SIZE + 8 * BaseSprite.FRAME_SIZE];
        int[] animations = {
            0, 0, 0, 2, idleTicks > 0 ? 1 : -1, idleTicks > 0 ? idleTicks : 8,
            1, 0, 2, 2, -1, 4,
            2, 0, 4, 1, 0, 4,
            3, 0, 5, 2, 1, 4,
            4, 0, 6, 2, 1, 4
        };
        values[0] = 5;
        System.arraycopy(animations, 0, values, 1, animations.length);
        for(int index = 0; index < 8; ++index)
        {
            int at = 1 + 5 * BaseSprite.ANIMATION_SIZE + index * BaseSprite.FRAME_SIZE;
            boolean strike = index == 6;
            values[at] = index == 4 ? 1 : index >= 5 ? 2 : 0;
            values[at + 1] = size;
            values[at + 2] = size;
            values[at + 3] = -half;
            values[at + 4] = -half - (index & 1) - 2;
            values[at + 5] = -half + 1;
            values[at + 6] = -half + 1;
            values[at + 7] = half - 1;
            values[at + 8] = half - 1;
            if(strike)
            {
                values[at + 9] = -reach;
                values[at + 10] = -reach;
                values[at + 11] = reach;
                values[at + 12] = reach;
            }
            values[at + 18] = -half - 4;
            values[at + 19] = 2;
        }
        return bytes(values);
    }

    static void loadTables()
    {
        if(frameBytes != null)
        {
            return;
        }
        frameBytes = new Object[8 + loadedTypes.length];
        paletteBytes = new Object[6 + loadedTypes.length];
        // The player: walk (1) and attack (2), each by direction mask 1 up, 10 sideways, 4 down.
        frameBytes[0] = bytes(new int[] {
            6,
            1, 1, 0, 2, -1, 4, 1, 10, 2, 2, -1, 4, 1, 4, 4, 2, -1, 4,
            2, 1, 6, 2, 1, 2, 2, 10, 8, 2, 1, 2, 2, 4, 10, 2, 1, 2,
            0, 12, 16, -6, -10, -5, -5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12, 2,
            0, 12, 16, -6, -11, -5, -5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12, 2,
            1, 12, 16, -6, -10, -5, -5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12, 2,
            1, 12, 16, -6, -11, -5, -5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12, 2,
            2, 12, 16, -6, -10, -5, -5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12, 2,
            2, 12, 16, -6, -11, -5, -5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12, 2,
            3, 12, 16, -6, -10, -5, -5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12, 2,
            3, 12, 16, -6, -12, -5, -5, 5, 5, -6, -18, 6, -6, 0, 0, 0, 0, 0, -12, 2,
            3, 12, 16, -6, -10, -5, -5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12, 2,
            3, 12, 16, -4, -10, -5, -5, 5, 5, 6, -6, 18, 6, 0, 0, 0, 0, 0, -12, 2,
            3, 12, 16, -6, -10, -5, -5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12, 2,
            3, 12, 16, -6, -8, -5, -5, 5, 5, -6, 6, 6, 18, 0, 0, 0, 0, 0, -12, 2
        });
        paletteBytes[0] = bytes(new int[] {40, 90, 200, 40, 110, 220, 60, 130, 240, 230, 230, 250});
        // Effects: the rising sparkle (1), the level-up (7) and the item blink (2).
        frameBytes[1] = bytes(new int[] {
            3,
            1, 0, 0, 2, -1, 3, 7, 0, 2, 2, 1, 6, 2, 0, 4, 1, -1, 4,
            0, 6, 6, -3, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 4, 4, -2, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 20, 4, -10, -22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 20, 4, -10, -30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 8, 8, -4, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        });
        paletteBytes[1] = bytes(new int[] {255, 255, 120, 120, 255, 120, 240, 200, 40});
        // The arms' swing up (20), sideways (21) and down (22), and the spark (11), vanish (15) and reflected shot (19).
        frameBytes[2] = bytes(new int[] {
            6,
            20, 0, 0, 2, 1, 2, 21, 0, 2, 2, 1, 2, 22, 0, 4, 2, 1, 2,
            11, 0, 6, 2, 1, 2, 15, 0, 7, 2, 1, 3, 19, 0, 9, 1, 0, 8,
            0, 4, 8, -114, -16, 0, 0, 0, 0, -114, -16, -110, -8, 0, 0, 0, 0, 0, 0, 0,
            0, 4, 10, -112, -22, 0, 0, 0, 0, -116, -24, -104, -10, 0, 0, 0, 0, 0, 0, 0,
            0, 8, 4, -106, -8, 0, 0, 0, 0, -106, -8, -98, -4, 0, 0, 0, 0, 0, 0, 0,
            0, 10, 4, -104, -6, 0, 0, 0, 0, -104, -12, -90, 4, 0, 0, 0, 0, 0, 0, 0,
            0, 4, 8, -114, 0, 0, 0, 0, 0, -114, 0, -110, 8, 0, 0, 0, 0, 0, 0, 0,
            0, 4, 10, -112, 6, 0, 0, 0, 0, -116, 4, -104, 18, 0, 0, 0, 0, 0, 0, 0,
            1, 6, 6, -3, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 10, 10, -5, -5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 6, 6, -3, -3, 0, 0, 0, 0, -3, -3, 3, 3, 0, 0, 0, 0, 0, 0, 0
        });
        paletteBytes[2] = bytes(new int[] {220, 200, 160, 255, 255, 255, 120, 255, 255});
        // The burst (0).
        frameBytes[3] = bytes(new int[] {
            1,
            0, 0, 0, 2, 1, 3,
            0, 6, 6, -3, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 12, 12, -6, -6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        });
        paletteBytes[3] = bytes(new int[] {255, 160, 40});
        // The armed arms (stats 15 set): the same swing in another colour.
        frameBytes[4] = frameBytes[2];
        paletteBytes[4] = bytes(new int[] {200, 220, 255});
        // Shots (30) and the trail puff (236).
        frameBytes[5] = bytes(new int[] {
            2,
            30, 0, 0, 1, -1, 4, 236, 0, 1, 1, 0, 4,
            0, 6, 6, -3, -3, -3, -3, 3, 3, -3, -3, 3, 3, -3, -3, 3, 3, 0, 0, 0,
            0, 4, 4, -2, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        });
        paletteBytes[5] = bytes(new int[] {255, 80, 200});
        // Monster families, one a type (the boss's last); the egg (5) plays its idle once.
        int[] colors = {200, 60, 60, 230, 120, 40, 200, 160, 40, 150, 60, 200, 120, 100, 80, 240, 240, 200, 60, 180, 60, 90, 200, 200, 120, 0, 0};
        for(int index = 0; index < 9; ++index)
        {
            frameBytes[8 + index] = blockFamily(index == 8 ? 28 : 14, index == 5 ? 40 : 0);
            paletteBytes[6 + index] = bytes(new int[] {
                colors[index * 3], colors[index * 3 + 1], colors[index * 3 + 2],
                colors[index * 3] + 255 >> 1, colors[index * 3 + 1] + 255 >> 1, colors[index * 3 + 2] + 255 >> 1,
                255, 255, 255
            });
        }
        // The objects: a gem that is picked up, and a door, shut facing down and open facing up.
        frameBytes[8 + 9] = bytes(new int[] {
            1,
            0, 0, 0, 2, -1, 6,
            0, 8, 8, -4, -6, -4, -4, 4, 4, 0, 0, 0, 0, -6, -6, 6, 6, 0, -8, 0,
            0, 8, 8, -4, -7, -4, -4, 4, 4, 0, 0, 0, 0, -6, -6, 6, 6, 0, -8, 0
        });
        paletteBytes[6 + 9] = bytes(new int[] {80, 240, 240});
        frameBytes[8 + 10] = bytes(new int[] {
            2,
            0, 4, 0, 1, -1, 8, 0, 1, 1, 1, -1, 8,
            0, 16, 16, -8, -8, -8, -8, 7, 7, 0, 0, 0, 0, -11, -11, 10, 10, 0, -10, 2,
            1, 16, 4, -8, -8, -8, -8, 7, -5, 0, 0, 0, 0, -11, -11, 10, 10, 0, -10, 0
        });
        paletteBytes[6 + 10] = bytes(new int[] {150, 110, 40, 90, 70, 30});

        imageSheets = new Sheet[frameBytes.length];
        for(int index = 0; index < frameBytes.length; ++index)
        {
            if(frameBytes[index] != null)
            {
                imageSheets[index] = makeSheet((byte[])frameBytes[index], (byte[])paletteBytes[index < 6 ? index : index - 2]);
            }
        }
        imageSheets[6] = new Sheet(1);
        imageSheets[6].images[0] = makeBlock(24, 14, 0x203020);
        monsterSheets = new Sheet[63 + objectData.length / 5];
        for(int type = 0; type < monsterData.length >> 4; ++type)
        {
            monsterSheets[type] = imageSheets[8 + familyIndex(monsterData[type << 4])];
        }
        for(int type = 0; type < objectData.length / 5; ++type)
        {
            monsterSheets[63 + type] = imageSheets[8 + familyIndex(objectData[type * 5])];
        }
        // Tiles by image: floor, wall, breakable, exit, touch, and the broken ones at 32 and 38.
        tileSheets = new Sheet[1];
        tileSheets[0] = new Sheet(39);
        int[] tiles = {0, 0x506040, 1, 0x707080, 2, 0xa06020, 3, 0x40a0e0, 4, 0x80a040, 32, 0x605030, 38, 0x605030};
        for(int index = 0; index < tiles.length; index += 2)
        {
            tileSheets[0].images[tiles[index]] = makeBlock(CELL, CELL, tiles[index + 1]);
        }
    }

    static int familyIndex(int typeCode)
    {
        for(int index = 0; index < loadedTypes.length; ++index)
        {
            if(loadedTypes[index] == typeCode)
            {
                return index;
            }
        }
        return -1;
    }

    // One block image for each image a frame set names, as large as its largest frame; a smaller
    // frame shows a corner of it.
    static Sheet makeSheet(byte[] frames, byte[] palette)
    {
        int first = 1 + frames[0] * BaseSprite.ANIMATION_SIZE;
        int[] sizes = new int[16];
        for(int at = first; at < frames.length; at += BaseSprite.FRAME_SIZE)
        {
            int image = frames[at] << 1;
            sizes[image] = Math.max(sizes[image], frames[at + 1]);
            sizes[image + 1] = Math.max(sizes[image + 1], frames[at + 2]);
        }
        Sheet sheet = new Sheet(8);
        for(int image = 0; image < 8; ++image)
        {
            if(sizes[image << 1] > 0)
            {
                sheet.images[image] = makeBlock(sizes[image << 1], sizes[(image << 1) + 1], paletteColor(palette, image));
            }
        }
        return sheet;
    }

    static int paletteColor(byte[] palette, int index)
    {
        int at = Math.min(index * 3, palette.length - 3);
        return (palette[at] & 255) << 16 | (palette[at + 1] & 255) << 8 | palette[at + 2] & 255;
    }

    // A filled block with a darker right edge, so a mirrored one can be told apart.
    static Image makeBlock(int width, int height, int color)
    {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(color >> 1 & 0x7f7f7f);
        graphics.fillRect(width - 2, 0, 2, height);
        return image;
    }

    // Starts the level from the new-game record.
    static void startLevel()
    {
        loadTables();
        stats = new byte[NEW_GAME.length];
        System.arraycopy(NEW_GAME, 0, stats, 0, stats.length);
        gameFlags = 2;
        bossHealth = bossMaxHealth = 0;
        GameCanvas.mode = 4;
        for(int index = 0; index < events.length; ++index)
        {
            events[index] = -1;
        }
        for(int index = 0; index < effects.length; index += 7)
        {
            effects[index] = 0;
        }
        mapInfo[1] = COLUMNS;
        mapInfo[2] = ROWS;
        mapInfo[4] = COLUMNS * CELL;
        mapInfo[5] = ROWS * CELL;
        mapInfo[6] = CELL;
        mapInfo[7] = CELL;
        mapInfo[12] = COLUMNS * CELL;
        playfieldBottom = ROWS * CELL;
        tileTypes = new byte[COLUMNS * ROWS];
        mapTiles = new byte[COLUMNS * ROWS];
        background = Image.createImage(COLUMNS * CELL, ROWS * CELL);
        for(int index = 0; index < tileTypes.length; ++index)
        {
            int tile = ".#x+*".indexOf(LEVEL[index / COLUMNS].charAt(index % COLUMNS));
            // The low two bits block: 1 a wall, 2 a breakable tile; the type sits above them.
            tileTypes[index] = (byte)(tile == 1 ? 1 : tile == 2 ? 2 << 2 | 2 : 0);
            drawFrame(tileSheets[0], index % COLUMNS, index / COLUMNS, tile, 0, true);
        }
        if(player == null)
        {
            player = new Player();
            sprites[0] = player;
            for(int slot = 2; slot < sprites.length; ++slot)
            {
                sprites[slot] = new Monster(slot);
            }
        }
        for(int slot = 2; slot < sprites.length; ++slot)
        {
            sprites[slot].reset();
        }
        loadSpriteSlot(0, 0, 0, null, 0);
        player.dir = 1;
        player.setPosition(PLAYER_START);
        player.applyArmFrames(false);
        player.moveBy(0, 0, player.dir, false);
        player.reset();
        spawnFlags = new byte[SPAWNS.length / 4];
        for(int index = 0; index < spawnFlags.length; ++index)
        {
            int at = index * 4;
            if(spawnSprite(SPAWNS[at] * CELL + 8 << 8, SPAWNS[at + 1] * CELL + 8 << 8, SPAWNS[at + 2], SPAWNS[at + 3], -1, index, 0) != -1)
            {
                spawnFlags[index] |= 1;
            }
        }
    }

    static void loadSpriteSlot(int slot, int frameSet, int paletteIndex, Sheet sheet, int category)
    {
        BaseSprite sprite = (BaseSprite)sprites[slot];
        sprite.frames = (byte[])frameBytes[frameSet];
        sprite.setFrame(-1);
        sprite.palette = (byte[])paletteBytes[paletteIndex];
        sprite.sheet = sheet != null ? sheet : imageSheets[frameSet];
        sprite.category = (byte)category;
    }

    // Places a monster or object (categories 1..3) or starts an effect in a free slot. value is
    // an effect's depth (-1: from its position) or a shot's packed direction; index is a placed
    // sprite's spawn entry, and minion 1 marks a summoned one. Returns the slot or -1.
    static int spawnSprite(int x, int y, int type, int arg, int value, int index, int minion)
    {
        for(int slot = 2; slot < sprites.length; ++slot)
        {
            Monster sprite = (Monster)sprites[slot];
            if((sprite.status & 16) == 0)
            {
                if(type >= 1 && type <= 3)
                {
                    sprite.placeAt(x, y, type, arg);
                    sprite.spawnIndex = index;
                    if(minion == 1)
                    {
                        sprite.status |= 1024;
                    }
                }
                else
                {
                    sprite.startEffect(type, x, y, value, arg, value);
                }
                return (sprite.status & 16) != 0 ? slot : -1;
            }
        }
        return -1;
    }

    // The spawn entry no longer has a sprite on the map.
    static void releaseSprite(Monster sprite)
    {
        spawnFlags[sprite.spawnIndex] &= -2;
    }

    // The status line's bar follows the boss: setFocus ends it when the boss (or, with null,
    // the fight) leaves, keeping value as its new top when that is not negative.
    static void setFocus(int value, Monster sprite)
    {
        if(sprite == null || (sprite.flags & 2) != 0)
        {
            bossMaxHealth = value < 0 ? 0 : value;
            gameFlags |= 2;
        }
    }

    // Summoned sprites on the map.
    static int projectileCount()
    {
        int count = 0;
        for(int slot = 2; slot < sprites.length; ++slot)
        {
            BaseSprite sprite = (BaseSprite)sprites[slot];
            if((sprite.status & 1040) == 1040)
            {
                ++count;
            }
        }
        return count;
    }

    static int objectCount(int category)
    {
        int count = 0;
        for(int slot = 2; slot < sprites.length; ++slot)
        {
            BaseSprite sprite = (BaseSprite)sprites[slot];
            if((sprite.status & 16) != 0 && sprite.category == category)
            {
                ++count;
            }
        }
        return count;
    }

    // A shot or a minion needs a free slot.
    static boolean canSpawnProjectile()
    {
        for(int slot = 2; slot < sprites.length; ++slot)
        {
            if((((BaseSprite)sprites[slot]).status & 16) == 0)
            {
                return true;
            }
        }
        return false;
    }

    static int toScreenX(int layer, int x)
    {
        return x - (GameMain.cameraX << 8);
    }

    static int toScreenY(int layer, int y)
    {
        return y - (GameMain.cameraY << 8);
    }

    // Sprites are drawn in depth order: their pixel row, under the effects at 1024 and above.
    static int depthAt(int layer, int y)
    {
        return y < 0 ? 0 : y > 1023 ? 1023 : y;
    }

    private static int cellAt(int x, int y)
    {
        int column = (x >> 8) / CELL;
        int row = (y >> 8) / CELL;
        return x < 0 || y < 0 || column >= COLUMNS || row >= ROWS ? -1 : row * COLUMNS + column;
    }

    // The blocking bits of the cell under a fixed-point point: 1 wall, 2 breakable, 3 taken by a
    // sprite; outside the map counts as wall.
    static int collisionAt(int layer, int x, int y)
    {
        int cell = cellAt(x, y);
        return cell < 0 ? 1 : tileTypes[cell] & 3;
    }

    // Marks the cell under x, y taken by a sprite (3), or gives it back.
    static void setBlocked(int layer, int x, int y, byte taken)
    {
        int cell = cellAt(x, y);
        if(cell >= 0 && (tileTypes[cell] & 3) != 1 && (tileTypes[cell] & 3) != 2)
        {
            tileTypes[cell] = (byte)(tileTypes[cell] & -4 | (taken != 0 ? 3 : 0));
        }
    }

    // Bit 1 << direction for each neighbour cell that blocks; ignoreTaken passes cells that only a
    // sprite holds.
    static int blockedDirections(int layer, int x, int y, boolean ignoreTaken)
    {
        int mask = 0;
        for(int direction = 0; direction < 4; ++direction)
        {
            int blocked = collisionAt(layer, x + (direction == 1 ? CELL << 8 : direction == 3 ? -CELL << 8 : 0), y + (direction == 0 ? -CELL << 8 : direction == 2 ? CELL << 8 : 0));
            if(blocked != 0 && !(ignoreTaken && blocked == 3))
            {
                mask |= 1 << direction;
            }
        }
        return mask;
    }

    // Fills cells with the breakable cells under the box, each (cell << 8) | tile type.
    static int collectCells(int layer, int[] cells, int left, int top, int right, int bottom)
    {
        int count = 0;
        for(int row = Math.max(0, (top >> 8) / CELL); row <= Math.min(ROWS - 1, (bottom >> 8) / CELL); ++row)
        {
            for(int column = Math.max(0, (left >> 8) / CELL); column <= Math.min(COLUMNS - 1, (right >> 8) / CELL); ++column)
            {
                int cell = row * COLUMNS + column;
                if((tileTypes[cell] & 3) == 2 && count < cells.length)
                {
                    cells[count++] = cell << 8 | (tileTypes[cell] & 255) >> 2;
                }
            }
        }
        return count;
    }

    // Draws tile image frame into the map at the cell; store keeps it in the map's tile layer.
    static void drawFrame(Sheet sheet, int column, int row, int frame, int transform, boolean store)
    {
        background.getGraphics().drawRegion(sheet.images[frame], 0, 0, CELL, CELL, transform, column * CELL, row * CELL, Graphics.TOP | Graphics.LEFT);
        if(store)
        {
            mapTiles[row * COLUMNS + column] = (byte)frame;
        }
    }

    // The damage of a blow: attack and, for the player's own blows, level, charge and weapon,
    // less defence and a weight share; a weapon's swing (mode 1) lands half as hard again. It goes
    // below zero when defence outweighs the blow.
    static int calcDamage(int level, int attack, int weight, int defence, boolean byMonster, int charge, int weapon, int mode)
    {
        int damage = attack;
        if(!byMonster)
        {
            damage += level + charge / 20 + weapon;
        }
        if(mode == 1)
        {
            damage += damage >> 1;
        }
        return damage - defence - weight / 50;
    }

    // Whether one of count slots, whose offsets in data table lists from first, holds id.
    static boolean hasItem(byte[] data, int id, int first, int count, byte[] table)
    {
        for(int index = first; index < first + count; ++index)
        {
            if((data[table[index]] & 255) == id)
            {
                return true;
            }
        }
        return false;
    }

    static String message(int id)
    {
        for(int index = 0; index < MESSAGE_IDS.length; ++index)
        {
            if(MESSAGE_IDS[index] == id)
            {
                return MESSAGES[index];
            }
        }
        return null;
    }

    // A menu opens on its first line when the level has its message; -2 when it has none.
    static int checkMenu(int line, int menu)
    {
        return message(menu) == null ? -2 : line;
    }

    // Shows message id, a line at a time, until fire is pressed past its last line.
    static void showDialog(int id)
    {
        dialog = id;
        menuState = 0;
        GameCanvas.mode = 7;
    }

    // Finds the areas under the box: the last one found sets the pending action, code and touch.
    static int blockedArea(int left, int top, int right, int bottom)
    {
        int found = 0;
        pendingAction = pendingCode = pendingTouch = -1;
        for(int at = 0; at < AREAS.length; at += 7)
        {
            if(AREAS[at] << 8 <= right && AREAS[at + 1] << 8 <= bottom && AREAS[at + 2] << 8 >= left && AREAS[at + 3] << 8 >= top)
            {
                ++found;
                pendingAction = AREAS[at + 4];
                pendingCode = AREAS[at + 5];
                pendingTouch = AREAS[at + 6];
            }
        }
        return found;
    }

    // An action stays blocked until its event has fired.
    static boolean isBlocked(int action)
    {
        return events[action] < 0;
    }

    static void triggerEvent(int event, int value)
    {
        events[event] = (byte)value;
    }

    // The player has no lives left: the world stops (mode 5) and the loop shows the game-over
    // screen once the player's fall ends.
    static void gameOver()
    {
        GameCanvas.mode = 5;
    }

    static int random(int range)
    {
        return random.nextInt(range);
    }

    static int randomRange(int low, int high)
    {
        return low + random.nextInt(high - low + 1);
    }

    static int getStat(byte[] data, int at)
    {
        return (short)((data[at] & 255) << 8 | data[at + 1] & 255);
    }

    static void setStat(byte[] data, int at, short value)
    {
        data[at] = (byte)(value >> 8);
        data[at + 1] = (byte)value;
    }

    static int readInt(byte[] data, int at)
    {
        return (data[at] & 255) << 24 | (data[at + 1] & 255) << 16 | (data[at + 2] & 255) << 8 | data[at + 3] & 255;
    }

    static void writeInt(byte[] data, int at, int value)
    {
        data[at] = (byte)(value >> 24);
        data[at + 1] = (byte)(value >> 16);
        data[at + 2] = (byte)(value >> 8);
        data[at + 3] = (byte)value;
    }

    // Mode 0 shows value as a rising number of colour kind, lift above the point; mode 1 is a
    // piece of debris that flies off sideways (kind picks the side) at speed lift and falls to the
    // row value. Either lands within spread / 2 of x.
    static void spawnEffect(int value, int x, int y, int kind, int spread, int lift, int mode)
    {
        for(int at = 0; at < effects.length; at += 7)
        {
            if(effects[at] == 0)
            {
                effects[at] = 1;
                effects[at + 1] = value;
                effects[at + 2] = spread > 0 ? x + random(spread) - (spread >> 1) : x;
                effects[at + 3] = mode == 0 ? y - lift : y;
                effects[at + 4] = kind;
                effects[at + 5] = lift;
                effects[at + 6] = mode;
                return;
            }
        }
    }

    // Ages the numbers and debris a tick and draws them.
    static void paintEffects(Graphics graphics)
    {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        for(int at = 0; at < effects.length; at += 7)
        {
            if(effects[at] == 0)
            {
                continue;
            }
            int age = effects[at]++;
            if(effects[at + 6] == 0)
            {
                graphics.setColor(effects[at + 4] == hitEffect ? 0xff4040 : effects[at + 4] == 27 ? 0x40ff40 : 0xffffff);
                graphics.drawString(String.valueOf(effects[at + 1]), viewX + effects[at + 2], viewY + effects[at + 3] - age, Graphics.BOTTOM | Graphics.HCENTER);
                if(age >= 16)
                {
                    effects[at] = 0;
                }
            }
            else
            {
                effects[at + 2] += (effects[at + 4] & 1) == 0 ? -2 : 2;
                effects[at + 3] -= effects[at + 5]-- >> 2;
                graphics.setColor(0xc0a080);
                graphics.fillRect(viewX + effects[at + 2] - 1, viewY + effects[at + 3] - 1, 3, 3);
                if(effects[at + 3] >= effects[at + 1] && effects[at + 5] < 0)
                {
                    effects[at] = 0;
                }
            }
        }
    }
}
