/*
 * Runs one pooled sprite slot. The slot can be an enemy (category 1 or 2), a map object (category
 * 3), or a short-lived effect set up by startEffect. init copies each type's bytes from
 * Game.monsterData (16 per type), Game.objectData (5 per type) and the info tables into flags,
 * health and animation bases; placeAt wraps init, binds a sheet and calls startMove to pick an
 * idle or walking action. Each update tick runs a state machine keyed on action: knockback through
 * moveStep, a shake while waitTicks counts down, attacks picked by tryAttack, tile-by-tile walking
 * through chooseDirection, and death handling that grants experience and ends in exit. Shared
 * state lives in Game statics (player, gameFlags, stats, blocked tiles), and positions are
 * fixed-point with 8 fractional bits, so `>> 8` yields pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class Monster extends BaseSprite implements Steerable
{
    int pathIndex;
    /**
     * Base index into Game.animTable for this type's rows; each row holds 4 entries, one per
     * facing, and updateFrame adds an action offset of 0, 4, 8, 12 or 16 plus the facing.
     */
    private int animBase;
    /**
     * Index into Game.loadedTypes that placeAt matched; paint uses it to choose imageSheets[8 +
     * imageSlot]. It stays -1 from init until a match is found.
     */
    private int imageSlot;
    /**
     * Tick counter for the boss burst in case 13; case 19 uses it only to detect its first tick.
     */
    private int phase;
    /**
     * Short countdown: walk legs left before the monster idles, and the 4-tick slides in cases 12
     * and 20.
     */
    int timer;
    /**
     * Threshold for effect case 9, where the status bit 1 toggle starts once actionTimer drops
     * below it, and the total tick count of the case 13 burst.
     */
    private int animLen;
    /**
     * Knockback or slide velocity in fixed-point units per tick; effect types 10 and 11 reuse
     * velX/velY as the target point for moveTowards.
     */
    int velX;
    int velY;
    /**
     * While above zero, update shakes the sprite and holds the hurt row; each tick lowers it by
     * one except during action 13.
     */
    int waitTicks;
    /**
     * Fixed-point distance left in the current walk leg; chooseDirection sets it to one tile
     * height and the walk branch lowers it by speedX each tick.
     */
    private int travelLeft;
    /**
     * One bit per direction 0-3 for neighbouring tiles that Game.blockedDirections reports as
     * blocked.
     */
    private int blockedMask;
    /**
     * Height at which the death jump in case 19 starts and where it lands.
     */
    private int groundY;
    /**
     * Upward speed of the death jump: it starts at 6144 and drops by 512 each tick.
     */
    private int fallSpeed;
    /**
     * Walking direction 0-3. Direction 0 is -y, 1 is +x, 2 is +y and 3 is -x, matching moveMask
     * bits 1, 2, 4 and 8.
     */
    private int dir;
    /**
     * Ticks until the next attack may start; it is reloaded as 16 times monsterData byte 7. Case
     * 16 reuses it as a spawn tick counter.
     */
    private int cooldown;
    /**
     * Maximum health, twice monsterData byte 6; -1 marks category 2 targets that takeDamage
     * ignores.
     */
    int limit;
    int typeId;
    /**
     * Base index into Game.animTable for the per-facing transform byte passed to setAnimation.
     */
    private int transformBase;
    /**
     * Effect argument for types 10 and 11: the low byte selects the animation row, the second byte
     * is a speed in pixels per tick.
     */
    int kind;
    /**
     * Draw-order key, normally derived from the row under the sprite by Game.depthAt.
     */
    int depth;
    /**
     * Effect 6 variant, clamped to 0-2.
     */
    int variant;
    /**
     * Per-type behaviour bits copied from monsterInfo or objectInfo; startEffect zeroes them.
     */
    int flags;

    /**
     * Stores only the pool slot; every other field is set later by init, placeAt or startEffect.
     */
    Monster(int slot)
    {
        this.slot = slot;
    }

    /**
     * args holds x and y in fixed point, then category, then type id. For example type 5 reads
     * monsterData bytes 80 to 95, because (5 << 4) + k addresses byte k of its row.
     */
    public final void init(int[] args)
    {
        this.pathIndex = this.imageSlot = -1;
        this.category = (byte)args[2];
        this.typeId = args[3];
        // 17 sets bits 16 and 1. Bit 16 marks the slot active: update and paint return early
        // without it, and reset clears it.
        this.status = 17;
        this.flags = 0;
        // Example: byte 7 equal to 3 gives a 48-tick wait between attacks.
        this.cooldown = 16 * (Game.monsterData[(this.typeId << 4) + 7] & 255);

        if(this.category == 3)
        {
            // objectInfo holds two entries per type; objects use the second one as their flags.
            this.flags = Game.objectInfo[(this.typeId << 1) + 1];
            setAttributes(this, 63, Game.objectData[this.typeId * 5 + 2] & 255);
            this.transformBase = 0;
        }
        else if(this.category == 1 || this.category == 2)
        {
            this.flags = Game.monsterInfo[(this.typeId << 2) + 3];
            setAttributes(this, 63, Game.monsterData[(this.typeId << 4) + 11] & 255);

            if(this.category == 2)
            {
                // A limit of -1 makes takeDamage return false without touching health.
                this.limit = -1;
            }
            else
            {
                // Example: byte 6 equal to 25 gives limit 50, and health below starts at 50.
                this.limit = 2 * (Game.monsterData[(this.typeId << 4) + 6] & 255);

                if((this.flags & 2) != 0)
                {
                    // Flag bit 2 marks the boss, whose starting health also fills the boss bar
                    // values.
                    Game.bossHealth = Game.bossMaxHealth = this.limit;
                }
            }

            // Bit 4 is the flag update sets while shaking; clearing it starts the monster without
            // that state.
            this.status &= -5;
            this.animBase = 4 * (Game.monsterData[(this.typeId << 4) + 1] & 255);
            // The transform row also holds 4 entries per type, one per facing.
            this.transformBase = (Game.monsterData[(this.typeId << 4) + 12] & 255) << 2;
        }

        // Health starts at limit, so category 2 targets hold -1.
        this.health = this.limit;
        this.posX = args[0];
        this.posY = args[1];
        // Direction 2 is +y, the same value updateFrame picks when the player is below the
        // monster.
        this.dir = 2;
        this.facing = 2;

        // drawFlags bit 65536 follows type flag 2048 on every init; startEffect always clears it.
        if((this.flags & 2048) != 0)
        {
            this.drawFlags |= 65536;
        }
        else
        {
            this.drawFlags &= -65537;
        }

        // Type flag 4096 adds drawFlags bits 262144 and 524288, and nothing here clears them
        // again.
        if((this.flags & 4096) != 0)
        {
            this.drawFlags |= 786432;
        }
    }

    /**
     * Clearing bit 16 takes the slot out of update and paint until init or startEffect makes it
     * active again.
     */
    public final void reset()
    {
        this.status &= -17;
        this.action = 0;
        setAttributes(this, 63, 0);
    }

    /**
     * exit gives the pool entry back unless status bit 1024 is set, and frees the blocked tile for
     * sprites with traits bit 16. It then either turns the slot into the effect 7 puff, which
     * keeps it active, or resets it. withDebris adds four debris pieces; pieces 0 and 1 pass 16
     * and pieces 2 and 3 pass 10.
     */
    public final void exit(boolean withEffect, boolean withDebris)
    {
        // The status is copied first because startEffect overwrites status with 1, which would
        // lose bit 1024.
        int current = this.status;

        if((current & 1024) == 0)
        {
            Game.releaseSprite(this);
        }

        if((this.traits & 16) != 0)
        {
            Game.setBlocked(0, tileCenterX(this.posX), tileCenterY(this.posY), (byte)0);
        }

        if(withEffect)
        {
            this.startEffect(7, this.posX, this.posY, -1, -1, 0);
        }
        else
        {
            this.reset();
        }

        if(withDebris)
        {
            for(int piece = 0; piece < 4; ++piece)
            {
                Game.spawnEffect(this.posY + this.originY >> 8, this.posX + this.originX >> 8, this.posY + this.originY >> 8, piece, 0, piece < 2 ? 16 : 10, 1);
            }
        }
    }

    /**
     * Does nothing while status bit 262144 (set when health reaches zero) is present, so a dying
     * monster keeps its death action. Otherwise it chooses idle (action 1) or a walk leg (action
     * 2).
     */
    private void startMove()
    {
        if((this.status & 262144) == 0)
        {
            this.actionTimer = 0;
            this.action = 0;
            this.status &= -33;

            // Marks the current tile blocked for sprites with traits bit 16; exit clears the same
            // tile.
            if((this.traits & 16) != 0)
            {
                Game.setBlocked(0, tileCenterX(this.posX), tileCenterY(this.posY), (byte)1);
            }

            if(this.category == 3)
            {
                // objectData byte 1 is an animation id, or -1 when the object has none.
                byte anim = Game.objectData[this.typeId * 5 + 1];

                if(anim != -1)
                {
                    this.status &= -5;
                    this.setAnimation(anim & 255, (byte)(1 << this.facing), Game.animTable[this.transformBase + this.facing]);
                }
            }
            else if(this.category == 1 || this.category == 2)
            {
                // Type flag 4 marks grid walkers, which snap to the tile centre before each leg.
                if((this.flags & 4) != 0)
                {
                    this.posX = tileCenterX(this.posX);
                    this.posY = tileCenterY(this.posY);

                    // Status bit 32768 is set by update when the idle timer runs out; it asks for
                    // one walk leg and is cleared here.
                    if((this.status & 32768) != 0)
                    {
                        this.action = 2;
                        // The speed is (byte 4 - 1) << 8. For example byte 4 equal to 3 gives 512
                        // per tick, and 768 once status bit 64 (chasing) is set.
                        this.speedX = this.speedY = (Game.monsterData[(this.typeId << 4) + 4] & 255) - 1 << 8;

                        if((this.status & 64) != 0)
                        {
                            this.speedX += 256;
                            this.speedY += 256;
                        }

                        // roll % 4 picks one of four 4-entry rows of Game.dirTable, at base 0, 4,
                        // 8 or 12.
                        int roll = Game.random.nextInt() & 255;
                        this.chooseDirection(roll % 4 << 2, roll, this.dir);
                        this.status &= -32769;
                    }
                    else
                    {
                        this.action = 1;
                        // An idle spell lasts from cooldown to cooldown + 8 ticks; timer sets how
                        // many walk legs run before the next idle spell.
                        this.actionTimer = Game.randomRange(this.cooldown, this.cooldown + 8);
                        this.timer = Game.randomRange(2, 12);
                    }
                }
                else
                {
                    this.action = 1;
                    this.actionTimer = Game.randomRange(this.cooldown, this.cooldown + 8);
                    this.timer = Game.randomRange(2, 12);
                }

                this.updateFrame();
            }

            // Screen coordinates are refreshed after a possible tile snap.
            this.screenX = Game.toScreenX(0, this.posX);
            this.screenY = Game.toScreenY(0, this.posY);
        }
    }

    // Snaps a fixed-point x coordinate to the centre of its tile.
    private static int tileCenterX(int x)
    {
        int tileWidth = Game.mapInfo[6];
        // Example with tiles 16 px wide: x = 9600 (37.5 px) gives 37 / 16 = 2, then 2 * 16 + 8 =
        // 40 px, which returns 10240.
        return (x >> 8) / tileWidth * tileWidth + (tileWidth >> 1) << 8;
    }

    // Snaps a fixed-point y coordinate to the centre of its tile.
    private static int tileCenterY(int y)
    {
        int tileHeight = Game.mapInfo[7];
        return (y >> 8) / tileHeight * tileHeight + (tileHeight >> 1) << 8;
    }

    /**
     * Reuses the slot for a transient effect. type sets the grid size, sheet, action, animation,
     * layer and mirroring; an unknown type clears the active bit and loads nothing. depthValue -1
     * asks for depth from position, arg is a sheet index, animation id or kind depending on type,
     * and packedDir is read only by type 10.
     */
    public final void startEffect(int type, int x, int y, int depthValue, int arg, int packedDir)
    {
        this.waitTicks = 0;
        this.posX = x;
        this.posY = y;
        int sheetIndex = -1;
        int anim = 0;
        int transformValue = 0;
        // Replacing status with 1 drops every monster bit, including dying (262144) and the
        // no-release bit 1024.
        this.status = 1;
        this.flags = 0;
        int cols;
        int rows;
        int layer;

        switch(type)
        {
            case 4:
                cols = 2;
                rows = 2;
                sheetIndex = arg;
                this.action = 7;
                anim = 11;
                layer = 0;

                // When the player faces -x (3) the effect is mirrored; transformValue 2 also
                // selects animFlags 8 below.
                if(Game.player.facing == 3)
                {
                    transformValue = 2;
                    break;
                }

                transformValue = 0;
                break;

            case 6:
                this.variant = arg;

                // Example: arg 5 becomes 2 and arg -1 becomes 0, so the animation is always one of
                // animIds 16 to 18.
                if(this.variant < 0)
                {
                    this.variant = 0;
                }
                else if(this.variant >= 3)
                {
                    this.variant = 2;
                }

                cols = 1;
                rows = 1;
                sheetIndex = -1;
                this.action = 9;
                // Case 9 lowers actionTimer from 144, toggles status bit 1 on each of the last 47
                // ticks, and resets the slot when it reaches 0.
                this.actionTimer = 144;
                this.animLen = 48;
                anim = Game.animIds[16 + this.variant] & 255;
                layer = 4;
                transformValue = 0;
                break;

            case 7:
                sheetIndex = -1;
                this.action = 8;
                cols = 2;
                rows = 2;
                anim = 15;
                layer = 0;

                if(Game.player.facing == 3)
                {
                    transformValue = 2;
                    break;
                }

                transformValue = 0;
                break;

            case 8:
            case 15:
                cols = 3;
                rows = 3;
                sheetIndex = -1;
                this.action = 17;
                anim = 0;

                if(type == 15)
                {
                    layer = 2;
                }
                else
                {
                    layer = 0;
                }

                transformValue = 0;
                break;

            case 9:
                cols = 1;
                rows = 1;
                sheetIndex = -1;
                this.action = 11;
                anim = 7;
                layer = 0;
                transformValue = 0;
                break;

            case 10:
            case 11:
                cols = 5;
                rows = 5;
                this.action = 14;
                this.kind = arg;
                // The row base is 516 plus 4 per value of the low byte of arg; for example low
                // byte 2 gives 524.
                this.animBase = 516 + ((arg & 255) << 2);
                this.transformBase = 0;
                // Status bit 4096 makes this effect draw through updateFrame (action 14, offset 0)
                // instead of a fixed animation.
                this.status |= 4096;
                this.drawFlags |= 786432;

                if(type == 11)
                {
                    // Type 11 aims at the player's position at spawn time; the point is kept in
                    // velX/velY for moveTowards in case 14.
                    this.velX = Game.player.posX;
                    this.velY = Game.player.posY;
                }
                else
                {
                    // The high 16 bits of packedDir give the x direction and the low 16 bits, read
                    // as a signed short, give the y direction, each scaled by 192 px. For example
                    // 0x0001FFFF targets 192 px right and 192 px up.
                    this.velX = this.posX + ((packedDir >> 16) * 192 << 8);
                    this.velY = this.posY + ((short)packedDir * 192 << 8);
                }

                layer = 2;

                // A nonzero speed byte moves the effect onto layer 34 instead of 2.
                if((this.kind >> 8 & 255) > 0)
                {
                    layer = 34;
                }

                this.dir = 1;
                // depthValue is forced to -1 so the depth always comes from updateDepth.
                depthValue = -1;
                break;

            case 12:
                cols = 1;
                rows = 1;
                sheetIndex = -1;
                this.action = 9;
                anim = arg;
                layer = 0;
                transformValue = 0;
                this.actionTimer = 16;
                // With animLen 17 and actionTimer 16, case 9 toggles status bit 1 from the first
                // tick until the effect ends.
                this.animLen = this.actionTimer + 1;
                break;

            case 13:
                cols = 2;
                rows = 2;
                sheetIndex = arg;
                this.action = 16;
                anim = 19;
                layer = 0;
                this.drawFlags |= 786432;

                if(Game.player.facing == 3)
                {
                    transformValue = 2;
                    break;
                }

                transformValue = 0;
                break;

            case 14:
                sheetIndex = -1;
                this.action = 8;
                cols = 5;
                rows = 5;
                anim = 236;
                layer = 0;
                // Type 14 leaves transformValue at 0, so it is never mirrored.
                break;

            default:
                // The active bit is cleared and nothing is loaded, so an unknown type leaves the
                // slot idle.
                this.status &= -17;
                return;
        }

        // A sheetIndex of -1 passes a null sheet.
        Game.loadSpriteSlot(this.slot, cols, rows, sheetIndex == -1 ? null : Game.effectSheets[sheetIndex], type);
        this.screenX = Game.toScreenX(0, this.posX);
        this.screenY = Game.toScreenY(0, this.posY);
        // Clears the drawFlags bit that init may have set from type flag 2048.
        this.drawFlags &= -65537;
        setAttributes(this, 63, layer);
        this.setPalette(-65536);

        // status was just replaced by 1, so only types 10 and 11 reach the updateFrame branch.
        if((this.status & 4096) != 0)
        {
            this.updateFrame();
        }
        else
        {
            int animFlags;
            if(transformValue == 0)
            {
                animFlags = 0;
            }
            else
            {
                animFlags = 8;
            }

            this.status &= -5;
            this.setAnimation(anim, (byte)animFlags, (byte)transformValue);
        }

        // Effects other than 10 and 11 keep the caller's depth when it is not -1.
        if(depthValue == -1)
        {
            this.depth = this.updateDepth();
        }
        else
        {
            this.depth = depthValue;
        }

        // The active bit is set last; the early return for unknown types never reaches it.
        this.status |= 16;
    }

    /**
     * Reuses the shared Game.spawnArgs buffer as init's arguments, so init reads them at once. It
     * then looks up the type's code in Game.loadedTypes and binds that sheet; object sheets sit 63
     * entries after monster sheets. When no entry matches, the method returns after init with no
     * sheet loaded, no action chosen and imageSlot still -1.
     */
    public final void placeAt(int x, int y, int newCategory, int type)
    {
        this.waitTicks = 0;
        Game.spawnArgs[0] = x;
        Game.spawnArgs[1] = y;
        Game.spawnArgs[2] = newCategory;
        Game.spawnArgs[3] = type;
        this.init(Game.spawnArgs);

        int typeCode;
        int sheetOffset;
        if(this.category != 1 && this.category != 2)
        {
            typeCode = Game.objectData[type * 5] & 255;
            sheetOffset = 63;
        }
        else
        {
            typeCode = Game.monsterData[type << 4] & 255;
            sheetOffset = 0;
        }

        for(int index = 0; index < Game.loadedTypes.length; ++index)
        {
            if(Game.loadedTypes[index] == typeCode)
            {
                Game.loadSpriteSlot(this.slot, index + 8, index + 6, Game.monsterSheets[this.typeId + sheetOffset], this.category);
                this.imageSlot = index;
                this.startMove();
                return;
            }
        }
    }

    /**
     * Returns false only for targets with limit -1; any other call returns true, even with amount
     * 0. The amount is spawned as an effect at the hit box centre, health is clamped to 0..limit
     * (a negative amount heals up to the limit), and a non-fatal hit may push the monster a tile
     * or knock it back.
     */
    public final boolean takeDamage(int amount, boolean knockback, int effect, int force, int weight)
    {
        // Draws and discards one Game.random value on every call, including against targets that
        // cannot be hurt, so every hit moves the shared random sequence along by one.
        Game.random.nextInt();

        if(this.limit == -1)
        {
            return false;
        }
        else
        {
            // Centre of the first box, taken as the midpoint of boxes[0]/boxes[2] and
            // boxes[1]/boxes[3] in fixed point.
            int centerX = this.boxes[0] + this.boxes[2] >> 1;
            int centerY = this.boxes[1] + this.boxes[3] >> 1;
            Game.spawnEffect(amount, this.posX + centerX >> 8, this.posY + centerY >> 8, effect, this.width >> 1, this.height >> 1, 0);

            if(GameCanvas.mode != 10)
            {
                // In mode 10 no health is lost, but the hit effect, boss bar update and hit count
                // still happen.
                this.health -= amount;
            }

            if(this.health < 0)
            {
                this.health = 0;
            }
            else if(this.health > this.limit)
            {
                this.health = this.limit;
            }

            if((this.flags & 2) != 0)
            {
                Game.bossHealth = this.health;
                Game.gameFlags |= 2;
            }

            // stats[30] counts only hits with a positive amount.
            if(amount > 0)
            {
                Game.stats[30]++;
            }

            if(this.health <= 0)
            {
                // Bit 262144 marks dying: startMove refuses to run, update skips knockback and AI,
                // and action 21 does the death handling on the next update.
                this.status |= 262144;
                this.waitTicks = 0;
                this.action = 21;
            }
            else
            {
                // Type flag 65536 lets the player push the monster one tile in the player's facing
                // direction. (action & 12) == 0 rules out actions such as the attacks 4-6 and
                // slide 12 itself, so a push cannot start during another push.
                if((this.flags & 65536) != 0 && (this.action & 12) == 0)
                {
                    this.velY = 0;
                    this.velX = 0;

                    if(Game.player.facing == 0)
                    {
                        this.velY = -(Game.mapInfo[7] << 8);
                    }
                    else if(Game.player.facing == 2)
                    {
                        this.velY = Game.mapInfo[7] << 8;
                    }
                    else if(Game.player.facing == 3)
                    {
                        this.velX = -(Game.mapInfo[6] << 8);
                    }
                    else if(Game.player.facing == 1)
                    {
                        this.velX = Game.mapInfo[6] << 8;
                    }

                    // The push runs only when the destination tile is free. The blocked marker
                    // moves to the new tile at once, and case 12 covers the distance over 4 ticks
                    // at a quarter each; for example with 16 px tiles velX 4096 becomes 1024 per
                    // tick.
                    if(Game.collisionAt(0, this.posX + this.velX, this.posY + this.velY) == 0)
                    {
                        int tileX = tileCenterX(this.posX);
                        int tileY = tileCenterY(this.posY);
                        Game.setBlocked(0, tileX, tileY, (byte)0);
                        Game.setBlocked(0, tileX + this.velX, tileY + this.velY, (byte)1);
                        this.action = 12;
                        this.timer = 4;
                        this.velX >>= 2;
                        this.velY >>= 2;
                    }
                }

                // Knockback needs the knockback argument, type flag 8, and no knockback already
                // running (status bit 32).
                if(knockback && (this.flags & 8) != 0 && (this.status & 32) == 0)
                {
                    // The addition binds before the shift, so this is (force + 12) << 8 then / 5.
                    // For example, force 0 gives 3072 / 5 = 614, and with weight 100 that gives
                    // 614 / 6 = 102. This passes the >= 23 test, sets status 16384, and counts an
                    // extra stats[30] hit.
                    int impulse = (force + 12 << 8) / 5;
                    this.status |= 32;
                    this.velY = 0;
                    this.velX = 0;
                    int push;

                    // Monsters with weight under 50 are always pushed 3072. Heavier ones are
                    // pushed only on a strong impulse, which also sets status 16384; update then
                    // counts them in attack range, lets case 5/6 fire while hurt, and runs one
                    // extra moveStep.
                    if(impulse / (1 + weight / 20) >= 23 && weight >= 50)
                    {
                        this.status |= 16384;
                        push = 3072;
                        Game.stats[30]++;
                    }
                    else if(weight < 50)
                    {
                        push = 3072;
                    }
                    else
                    {
                        push = 0;
                    }

                    // Only a player facing -x pushes toward -x; every other facing pushes toward
                    // +x.
                    if(Game.player.facing == 3)
                    {
                        this.velX -= push;
                    }
                    else
                    {
                        this.velX += push;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Action 10 flies toward a point 48 px (12288) above the player. It starts at 3072, gains 256
     * per tick, and resets the slot once at or above that height.
     */
    public final void launch()
    {
        setAttributes(this, 63, 0);
        this.speedX = 3072;
        this.action = 10;
    }

    // The direction an object is turned to.
    public final int getFacing()
    {
        return this.facing;
    }

    // Turns an object to direction, showing that direction's frames.
    public final void setMoveDir(byte direction)
    {
        this.facing = direction;
        this.setAnimation(this.currentAnimation(), (byte)(1 << direction), Game.animTable[this.transformBase + direction]);
    }

    /**
     * Always returns 0. Each tick runs in this order: contact checks, the mode 9 and transform
     * hooks, the hurt shake, knockback, the action switch, then either player interaction or the
     * chase and attack AI with a depth refresh. Several actions return early and skip the last two
     * steps.
     */
    public final int update()
    {
        // One roll per tick is shared by shot choice, tryAttack and chooseDirection.
        int roll = Game.random.nextInt() & 255;

        if((this.status & 16) == 0)
        {
            return 0;
        }
        else if((this.status & 2) != 0)
        {
            return 0;
        }
        else
        {
            // With type flag 16777216 and a non-empty second box (boxes[4] to boxes[7]), the
            // player checks contact with this sprite using code 5 each tick.
            if((this.flags & 16777216) != 0 && this.boxes[4] != this.boxes[6])
            {
                Game.player.canStep(this.posX + this.boxes[4], this.posY + this.boxes[5], this.posX + this.boxes[6], this.posY + this.boxes[7], this, 5);
            }

            // While GameCanvas.mode is 9, finishing the current animation ends the scene: type 18
            // switches to mode 4 and type 8 opens dialog 214.
            if(GameCanvas.mode == 9 && animationFinished(this))
            {
                if(this.typeId == 18)
                {
                    GameCanvas.mode = 4;
                }
                else if(this.typeId == 8)
                {
                    Game.showDialog(214);
                }
            }

            // Type flag 1048576 acts once the animation finishes. The spawn entry is marked with
            // bit 16 unless status bit 1024 is set, and the slot then turns into the type in
            // monsterData byte 13, into effect 15 when type flag 2097152 is set, or exits; byte 13
            // equal to -1 means no follow-up type.
            if((this.flags & 1048576) != 0 && animationFinished(this))
            {
                if((this.status & 1024) == 0)
                {
                    Game.spawnFlags[this.spawnIndex] |= 16;
                }

                this.waitTicks = 0;

                if(Game.monsterData[(this.typeId << 4) + 13] != -1)
                {
                    this.placeAt(this.posX, this.posY, 1, Game.monsterData[(this.typeId << 4) + 13]);
                }
                else if((this.flags & 2097152) != 0)
                {
                    this.startEffect(15, this.posX, this.posY, -1, -1, 0);
                }
                else
                {
                    this.exit(false, false);
                }
            }

            if(this.waitTicks > 0)
            {
                // Type flag 268435456 skips the shake and hurt row; the same flag lets case 5/6
                // fire while hurt and lifts the edge limits in moveStep.
                if((this.flags & 268435456) == 0)
                {
                    // Switches to the hurt row (offset 8) only if this type has one for the
                    // current facing.
                    if(Game.animTable[this.animBase + 8 + this.facing] != -1 && this.action != 3)
                    {
                        this.action = 3;
                        this.updateFrame();
                    }

                    // Toggling bit 65536 each tick alternates shakeOffset between two values 3072
                    // (12 px) apart.
                    this.status ^= 65536;

                    if((this.status & 65536) != 0)
                    {
                        this.shakeOffset += 3072;
                    }
                    else
                    {
                        this.shakeOffset -= 3072;
                    }

                    // Bit 4 stays set while shaking and is cleared when waitTicks runs out.
                    this.status |= 4;
                }

                // During the boss burst (action 13) the countdown is frozen.
                if(this.action != 13)
                {
                    --this.waitTicks;

                    if(this.waitTicks <= 0)
                    {
                        this.waitTicks = 0;
                        this.status &= -5;
                    }
                }
            }
            else
            {
                this.shakeOffset = 0;
            }

            // Knockback runs while bit 32 is set and the monster is not dying; moveStep returns
            // true once the velocity has decayed to zero.
            if((this.status & 32) != 0 && (this.status & 262144) == 0 && this.moveStep())
            {
                this.status &= -33;

                // If the monster stops off a tile centre, grid walkers (type flag 4) glide back
                // over 4 ticks in case 20, and others simply restart.
                if(this.posX != tileCenterX(this.posX) || this.posY != tileCenterY(this.posY))
                {
                    if((this.flags & 4) != 0)
                    {
                        this.action = 20;
                        // Each tick moves a quarter of the offset; for example 1024 units off
                        // centre gives 256 per tick, and case 20 snaps to the centre at the end.
                        this.speedX = this.posX - tileCenterX(this.posX) >> 2;
                        this.speedY = this.posY - tileCenterY(this.posY) >> 2;
                        this.timer = 4;
                    }
                    else
                    {
                        this.startMove();
                    }
                }
            }

            switch(this.action)
            {
                case 18:
                    // With type flag 4194304, the end of the animation turns the slot into effect
                    // 8 or into the follow-up type from byte 13.
                    if((this.flags & 4194304) != 0 && animationFinished(this))
                    {
                        if(Game.monsterData[(this.typeId << 4) + 13] == -1)
                        {
                            this.startEffect(8, this.posX, this.posY, -1, -1, 0);
                            break;
                        }
                        else
                        {
                            // Clears the blocked mark under the sprite before the new type is
                            // placed, since its startMove may mark the tile again.
                            if(Game.collisionAt(0, this.posX, this.posY) != 0)
                            {
                                Game.setBlocked(0, tileCenterX(this.posX), tileCenterY(this.posY), (byte)0);
                            }

                            this.placeAt(this.posX, this.posY, 1, Game.monsterData[(this.typeId << 4) + 13]);
                        }
                    }

                    // Masks the action and then falls through to case 3's wait check.
                    this.action &= -19;

                case 3:
                    // The hurt row ends once waitTicks has run out.
                    if(this.waitTicks <= 0)
                    {
                        this.startMove();
                    }
                    break;

                case 4:
                    // Type 14 stays in its melee action even after the animation ends.
                    if(animationFinished(this) && this.typeId != 14)
                    {
                        this.startMove();
                    }
                    break;

                case 5:
                case 6:
                    if(animationFinished(this))
                    {
                        if((this.flags & 2) != 0)
                        {
                            Game.gameFlags |= 524288;
                        }
                        else
                        {
                            Game.gameFlags &= -524289;
                        }

                        // Type flag 1073741824 sets status 131072 after the first attack;
                        // tryAttack then never offers option 2, and nothing here clears the bit.
                        if((this.flags & 1073741824) != 0)
                        {
                            this.status |= 131072;
                        }

                        this.startMove();
                    }
                    else if(atActionFrame(this) && (this.waitTicks == 0 || (this.status & 16384) != 0 || (this.flags & 268435456) != 0))
                    {
                        if(this.action == 5)
                        {
                            // Ranged attack: fires one or three shots from the configured muzzle offset.
                            int offsetX = Game.monsterData[(this.typeId << 4) + 14] << 8;
                            int offsetY = Game.monsterData[(this.typeId << 4) + 15] << 8;

                            // Transform bit 2 mirrors the sprite horizontally, so the muzzle x
                            // offset is negated.
                            if((this.transform & 2) != 0)
                            {
                                offsetX = -offsetX;
                            }

                            int centerX = offsetX + (this.boxes[0] + this.boxes[2] >> 1);
                            int centerY = offsetY + (this.boxes[1] + this.boxes[3] >> 1);
                            int startX = centerX + this.posX;
                            int startY = centerY + this.posY;
                            int shotType = 10;

                            if((this.flags & 192) != 0 && (this.flags & 256) != 0)
                            {
                                // With both shot flags set, the low bit of roll alternates
                                // randomly between shot types 10 and 11.
                                shotType = (roll & 1) == 0 ? 10 : 11;
                            }
                            else if((this.flags & 256) != 0)
                            {
                                shotType = 11;
                            }

                            byte first;
                            // Bytes 8 to 10 pack a 24-bit shot argument, with byte 8 lowest; byte
                            // 8 equal to -1 means the type has no shot. For example bytes 5, 1, 0
                            // give 261.
                            if((first = Game.monsterData[(this.typeId << 4) + 8]) != -1)
                            {
                                int packed = (first & 255) | (Game.monsterData[(this.typeId << 4) + 9] & 255) << 8
                                        | (Game.monsterData[(this.typeId << 4) + 10] & 255) << 16;

                                if(shotType == 10)
                                {
                                    int dirIndex;
                                    // Type flag 524288 aims along the dominant axis toward the
                                    // player. Otherwise dirIndex 22 is used. Each dirIndex starts
                                    // six dirTable bytes: a main (x, y) pair, then two side pairs
                                    // for the three-shot spread.
                                    if((this.flags & 524288) != 0)
                                    {
                                        if(Math.abs(this.posX - Game.player.posX) < Math.abs(this.posY - Game.player.posY))
                                        {
                                            if(this.posY - Game.player.posY > 0)
                                            {
                                                dirIndex = 16;
                                            }
                                            else
                                            {
                                                dirIndex = 28;
                                            }
                                        }
                                        else if(this.posX - Game.player.posX > 0)
                                        {
                                            dirIndex = 34;
                                        }
                                        else
                                        {
                                            dirIndex = 22;
                                        }
                                    }
                                    else
                                    {
                                        dirIndex = 22;
                                    }

                                    // Each direction is packed with x in the high 16 bits and y in
                                    // the low 16 bits.
                                    Game.spawnSprite(startX, startY, 10, packed, (Game.dirTable[dirIndex] << 16) + (Game.dirTable[dirIndex + 1] & 65535), -1, 0);

                                    if((this.flags & 128) != 0)
                                    {
                                        Game.spawnSprite(startX, startY, 10, packed, (Game.dirTable[dirIndex + 2] << 16) + (Game.dirTable[dirIndex + 3] & 65535), -1, 0);
                                        Game.spawnSprite(startX, startY, 10, packed, (Game.dirTable[dirIndex + 4] << 16) + (Game.dirTable[dirIndex + 5] & 65535), -1, 0);
                                    }
                                }
                                else
                                {
                                    // Shot type 11 is spawned with argument 1 instead of a packed
                                    // direction.
                                    Game.spawnSprite(startX, startY, 11, packed, 1, -1, 0);
                                }
                            }

                            this.cooldown = 16 * (Game.monsterData[(this.typeId << 4) + 7] & 255);
                        }
                        else
                        {
                            // Summon attack: spawns up to six minions while fewer than six are active.
                            int count;

                            // Example: with 4 already counted, the loop spawns at most 2 before
                            // count reaches 6.
                            if((count = Game.projectileCount()) < 6)
                            {
                                int offsetX = Game.monsterData[(this.typeId << 4) + 14];
                                byte offsetY = Game.monsterData[(this.typeId << 4) + 15];

                                if((this.transform & 2) != 0)
                                {
                                    offsetX = -offsetX;
                                }

                                int spawnX = offsetX << 8;
                                int spawnY = offsetY << 8;

                                // The spawn offset is measured from the box centre, except for
                                // type 12 and for sprites that are not category 1, which use the
                                // sprite origin.
                                if(this.category == 1 && this.typeId != 12)
                                {
                                    spawnX += this.boxes[0] + this.boxes[2] >> 1;
                                    spawnY += this.boxes[1] + this.boxes[3] >> 1;
                                }

                                int startX = spawnX + this.posX;
                                int startY = spawnY + this.posY;

                                if(startX < 0)
                                {
                                    startX = 0;
                                }
                                else if(startX >= Game.mapInfo[4] << 8)
                                {
                                    // x is clamped to the last pixel column of the map, (width -
                                    // 1) << 8.
                                    startX = Game.mapInfo[4] - 1 << 8;
                                }

                                // Each pass spawns one sprite with this typeId. The loop stops
                                // when a spawn fails (-1), when the count reaches 6, or after the
                                // first spawn if type flag 16 is set.
                                for(int attempt = 0; attempt < 6 && (Game.spawnSprite(startX, startY, 1, this.typeId, -1, 0, 1) != -1 && ++count < 6
                                        && (this.flags & 16) == 0); ++attempt)
                                {
                                }
                            }

                            this.cooldown = 16 * (Game.monsterData[(this.typeId << 4) + 7] & 255);
                        }
                    }

                    // Status 16384 from a heavy knockback is used up here with one extra moveStep.
                    if((this.status & 16384) != 0)
                    {
                        this.moveStep();
                        this.status &= -16385;
                    }
                    break;

                case 7:
                case 11:
                    // Returning here skips the interaction check, the AI and the depth refresh for
                    // these effects.
                    if(animationFinished(this))
                    {
                        this.reset();
                    }

                    return 0;

                case 8:
                    if(animationFinished(this))
                    {
                        this.reset();
                    }
                    break;

                case 9:
                    // Runs until actionTimer reaches 0; the toggles of status bit 1 begin once it
                    // falls below animLen.
                    --this.actionTimer;

                    if(this.actionTimer < this.animLen)
                    {
                        this.status ^= 1;
                    }

                    if(this.actionTimer <= 0)
                    {
                        this.reset();
                    }

                    return 0;

                case 10:
                {
                    int targetX = Game.player.posX;
                    // The target sits 48 px (12288) above the player; the flight ends once posY
                    // reaches it.
                    int targetY = Game.player.posY - 12288;
                    this.speedX += 256;
                    this.moveTowards(targetX, targetY, this.speedX);

                    if(this.posY <= targetY)
                    {
                        this.reset();
                    }

                    // A fixed depth of 1028 is used while flying.
                    this.depth = 1028;
                    return 0;
                }

                case 12:
                    // Push slide from takeDamage: four steps of a quarter tile, then the monster
                    // picks its next action.
                    this.posX += this.velX;
                    this.posY += this.velY;
                    --this.timer;

                    if(this.timer <= 0)
                    {
                        this.timer = 0;
                        this.startMove();
                    }

                    this.depth = Game.depthAt(0, this.posY >> 8);
                    return 0;

                case 13:
                    // Boss death burst. For animLen (64) ticks a sprite of type 8 is spawned at a
                    // random point within the box; then focus, gameFlags bit 512 and player status
                    // bit 2, all set by case 21, are released, gameFlags bit 4096 is set, and the
                    // boss exits.
                    ++this.phase;

                    if(this.phase >= this.animLen)
                    {
                        Game.setFocus(-1, this);
                        Game.gameFlags &= -513;
                        Game.player.status &= -3;
                        Game.gameFlags |= 4096;
                        this.exit(false, false);
                    }
                    else
                    {
                        int midX = this.boxes[0] + this.boxes[2] >> 1;
                        // randomRange(0, width) minus width / 2 gives an x offset within half a
                        // width either side of the box centre, converted to fixed point.
                        int burstX = midX + (Game.randomRange(0, this.width) - (this.width >> 1) << 8);
                        int midY = this.boxes[1] + this.boxes[3] >> 1;
                        int burstY = midY + (Game.randomRange(0, this.height) - (this.height >> 1) << 8);
                        Game.spawnSprite(this.posX + burstX, this.posY + burstY, 8, -1, -1, 0, 0);
                    }

                    return 0;

                case 14:
                {
                    this.updateDepth();

                    if(animationFinished(this))
                    {
                        this.reset();
                    }

                    // Moves at the kind's second byte in pixels per tick; for example 3 gives
                    // speed 768. On arrival, or at the map edge, the slot becomes effect 4.
                    if((this.kind >> 8 & 255) != 0 && this.moveTowards(this.velX, this.velY, (this.kind >> 8 & 255) << 8))
                    {
                        this.startEffect(4, this.posX, this.posY, -1, -1, 0);
                    }

                    return 0;
                }

                case 16:
                {
                    if(animationFinished(this))
                    {
                        this.exit(false, false);
                    }
                    else if(this.cooldown++ >= 2)
                    {
                        this.cooldown = 0;
                        Game.spawnSprite(this.posX + (this.originX << 8), this.posY, 14, -1, -1, -1, 0);
                    }

                    // The player checks contact with code 2 on every tick of this effect.
                    Game.player.canStep(this.posX + this.boxes[4], this.posY + this.boxes[5], this.posX + this.boxes[6], this.posY + this.boxes[7], this, 2);
                    return 0;
                }

                case 17:
                    // Contact code 4 is checked only for category 15.
                    if(this.category == 15)
                    {
                        Game.player.canStep(this.posX + this.boxes[4], this.posY + this.boxes[5], this.posX + this.boxes[6], this.posY + this.boxes[7], this, 4);
                    }

                    if(animationFinished(this))
                    {
                        this.reset();
                    }
                    break;

                case 19:
                    // The spawn entry is marked with bit 16 on every tick of the jump unless
                    // status bit 1024 is set.
                    if((this.status & 1024) == 0)
                    {
                        Game.spawnFlags[this.spawnIndex] |= 16;
                    }

                    // phase is 1 only on the first tick after case 21 starts the jump, so groundY
                    // records the starting height once.
                    if(this.phase == 1)
                    {
                        this.groundY = this.posY;
                        --this.phase;
                    }

                    // posY -= fallSpeed moves up while fallSpeed is positive. From 6144 with 512
                    // removed per tick, the sum of the 23 steps is exactly zero, so the monster
                    // lands on groundY after 23 ticks.
                    this.fallSpeed -= 512;
                    this.posY -= this.fallSpeed;

                    if(this.posY >= this.groundY)
                    {
                        this.status |= 1;
                        this.posY = this.groundY;
                        this.exit(true, true);
                        Game.setFocus(-1, this);
                    }
                    else
                    {
                        // Toggling bit 1 each tick means a sprite of type 8 is spawned on every
                        // other tick of the jump.
                        if((this.status & 1) == 0)
                        {
                            Game.spawnSprite(this.posX, this.posY, 8, -1, -1, 0, 0);
                        }

                        this.status ^= 1;
                    }

                    return 0;

                case 20:
                    // Case 20 subtracts the quarter offsets set by update, then snaps to the tile
                    // centre to remove rounding.
                    this.posX -= this.speedX;
                    this.posY -= this.speedY;
                    --this.timer;

                    if(this.timer <= 0)
                    {
                        this.posX = tileCenterX(this.posX);
                        this.posY = tileCenterY(this.posY);
                        this.startMove();
                    }
                    break;

                case 21:
                {
                    // Death handling runs once, because every path below changes action or exits.
                    this.status &= -5;

                    if(GameCanvas.mode != 9)
                    {
                        Player hero = Game.player;
                        // Experience is twice the maximum health; for example limit 50 gives 100.
                        int reward = this.limit << 1;

                        // Experience is granted only while the level byte in stats[1] is below 98,
                        // and never in mode 9.
                        if((Game.stats[1] & 255) < 98)
                        {
                            Game.gameFlags |= 2;
                            int total = Game.readInt(Game.stats, 5) + reward;
                            Game.writeInt(Game.stats, 5, total);

                            if(total >= Game.expNeeded)
                            {
                                if((Game.stats[1] & 255) < 255)
                                {
                                    Game.stats[1] = (byte)((Game.stats[1] & 255) + 1);
                                }

                                Game.writeInt(Game.stats, 9, total);
                                // The next threshold is level * (level + 1) * 100; for example at
                                // level 3 it is 1200.
                                Game.expNeeded = (Game.stats[1] & 255) * ((Game.stats[1] & 255) + 1) * 100;
                                hero.updateStats();
                                Game.setStat(Game.stats, 2, (short)hero.maxEnergy);
                                hero.action = 0;
                                hero.status &= -1825;
                                // Spawns a sprite of type 9 at the player, 2 px (512) lower.
                                Game.spawnSprite(hero.posX, hero.posY + 512, 9, -1, 1028, 0, -1);
                            }
                        }
                    }

                    // The boss ends the fight: every other active sprite in pool slots 2 to 17
                    // with category 1, 10 or 11 exits with the puff, except type 8. The player is
                    // held with status bit 2 while the boss plays its 64-tick burst in case 13.
                    if((this.flags & 2) != 0)
                    {
                        Game.gameFlags |= 512;

                        for(int index = 0; index < 16; ++index)
                        {
                            Monster other;
                            // Entries of Game.sprites in slots 2 to 17 are cast to Monster here.
                            if((other = (Monster)Game.sprites[index + 2]) != this && (other.status & 16) != 0
                                    && (other.category == 1 || other.category == 10 || other.category == 11) && other.typeId != 8)
                            {
                                Game.setFocus(-1, null);
                                other.exit(true, false);
                            }
                        }

                        Game.player.status |= 2;
                        setAttributes(this, 63, 0);
                        this.action = 13;
                        this.actionTimer = 0;
                        this.phase = 1;
                        this.animLen = 64;
                        this.status |= 4;
                        Game.triggerEvent(10, 0);
                        break;
                    }

                    // Type flag 262144 plays the death jump of case 19 instead of exiting at once.
                    if((this.flags & 262144) != 0)
                    {
                        setAttributes(this, 63, 0);
                        this.action = 19;
                        this.actionTimer = 0;
                        this.phase = 1;
                        this.animLen = 64;
                        this.status |= 4;
                        this.fallSpeed = 6144;
                        break;
                    }

                    Game.setFocus(-1, this);

                    // Type 17 exits without debris; all others scatter four pieces.
                    if(this.typeId != 17)
                    {
                        this.exit(true, true);
                        break;
                    }

                    this.exit(true, false);
                    break;
                }

                default:
                    break;
            }

            // With type flag 32768 and a non-empty third box (boxes[8] to boxes[11]), overlap with
            // the player's box calls Player.interact and skips the AI and the depth refresh for
            // this tick. The test compares the player's right and bottom with the box's left and
            // top, and the reverse.
            if((this.flags & 32768) != 0 && this.boxes[8] != this.boxes[10] && Game.player.posX + Game.player.boxes[2] >= this.posX + this.boxes[8] && Game.player.posY + Game.player.boxes[3] >= this.posY + this.boxes[9] && Game.player.posX + Game.player.boxes[0] <= this.posX + this.boxes[10] && Game.player.posY + Game.player.boxes[1] <= this.posY + this.boxes[11])
            {
                Player.interact(this);
                return 0;
            }
            else
            {
                // The AI runs only for enemies that are not dying; it first clears the in-sight
                // (256) and in-range (512) bits.
                if((this.category == 1 || this.category == 2) && (this.status & 262144) == 0)
                {
                    this.status &= -769;
                    // Distances are compared squared in pixels. For example dx 30 and dy 40 give
                    // 2500, which is inside a sight byte of 60 (3600).
                    int distX = Math.abs((this.posX >> 8) - (Game.player.posX >> 8));
                    int distY = Math.abs((this.posY >> 8) - (Game.player.posY >> 8));
                    int distSquared = distX * distX + distY * distY;
                    int sight = Game.monsterData[(this.typeId << 4) + 2] & 255;

                    if(distSquared < sight * sight)
                    {
                        this.status |= 256;

                        // Type flag 1024 replaces the reach radius (byte 3) with overlap between
                        // the player's box and the third box.
                        if((this.flags & 1024) != 0)
                        {
                            if(Game.player.posX + Game.player.boxes[2] >= this.posX + this.boxes[8] && Game.player.posY + Game.player.boxes[3] >= this.posY + this.boxes[9] && Game.player.posX + Game.player.boxes[0] <= this.posX + this.boxes[10] && Game.player.posY + Game.player.boxes[1] <= this.posY + this.boxes[11])
                            {
                                this.status |= 512;
                            }
                        }
                        else
                        {
                            int reach = Game.monsterData[(this.typeId << 4) + 3] & 255;

                            if(distSquared < reach * reach)
                            {
                                this.status |= 512;
                            }
                        }
                    }

                    if((this.status & 16384) != 0)
                    {
                        this.status |= 512;
                    }

                    // The first sighting sets status 64, and the monster keeps chasing until init
                    // or startEffect replaces status; the frame is refreshed so it turns toward
                    // the player.
                    if((this.status & 256) != 0 && (this.status & 64) == 0)
                    {
                        this.status |= 64;
                        this.updateFrame();
                    }

                    if(this.cooldown < 0)
                    {
                        this.cooldown = 0;
                    }

                    if(this.action == 1)
                    {
                        // In the idle state both timers fall; when actionTimer runs out, status
                        // 32768 asks startMove for a walk leg.
                        --this.cooldown;
                        --this.actionTimer;

                        if(this.actionTimer <= 0)
                        {
                            this.status |= 32768;
                            this.startMove();
                        }
                        else if(this.cooldown <= 0 && (this.status & 512) != 0)
                        {
                            // With gameFlags bit 2048 set, monsters with flags bit 134217728 take
                            // turns. A flags-bit-2 monster attacks only while gameFlags bit 524288
                            // is clear and no projectile is active, and the others attack only
                            // while it is set. Finishing an attack in case 5/6 sets or clears that
                            // bit.
                            if((Game.gameFlags & 2048) != 0)
                            {
                                if((this.flags & 134217728) == 0)
                                {
                                    this.tryAttack(roll);
                                }
                                else if((this.flags & 2) != 0 && (Game.gameFlags & 524288) == 0 && Game.projectileCount() == 0 || (this.flags & 2) == 0 && (Game.gameFlags & 524288) != 0)
                                {
                                    this.tryAttack(roll);
                                }
                            }
                            else
                            {
                                this.tryAttack(roll);
                            }
                        }
                    }
                    else if(this.action == 2 && (this.status & 32) == 0)
                    {
                        int stepY = 0;
                        int stepX = 0;

                        if(this.waitTicks > 0)
                        {
                            // While hurt, speed is zero, so travelLeft does not shrink and the leg
                            // stalls.
                            this.speedY = 0;
                            this.speedX = 0;
                        }
                        else
                        {
                            // Example: byte 4 equal to 2 gives 512 per tick, so a 16 px tile
                            // (4096) takes 8 ticks.
                            this.speedX = this.speedY = (Game.monsterData[(this.typeId << 4) + 4] & 255) << 8;
                        }

                        // moveMask bit 1 is -y, 4 is +y, 8 is -x and 2 is +x, the same bits
                        // chooseDirection sets from dir.
                        if((this.moveMask & 1) != 0)
                        {
                            stepY = -this.speedY;
                        }
                        else if((this.moveMask & 4) != 0)
                        {
                            stepY = this.speedY;
                        }

                        if((this.moveMask & 8) != 0)
                        {
                            stepX = -this.speedX;
                        }
                        else if((this.moveMask & 2) != 0)
                        {
                            stepX = this.speedX;
                        }

                        this.travelLeft -= this.speedX;

                        if(this.travelLeft >= 0)
                        {
                            this.posX += stepX;
                            this.posY += stepY;

                            // Position is clamped to the map, with the far edge itself allowed.
                            if(this.posX < 0)
                            {
                                this.posX = 0;
                            }
                            else if(this.posX > Game.mapInfo[4] << 8)
                            {
                                this.posX = Game.mapInfo[4] << 8;
                            }

                            if(this.posY < 0)
                            {
                                this.posY = 0;
                            }
                            else if(this.posY > Game.mapInfo[5] << 8)
                            {
                                this.posY = Game.mapInfo[5] << 8;
                            }
                        }
                        else
                        {
                            // At the end of a leg: snap to the centre, attack if in range, count
                            // down legs while not chasing, then pick the next direction if still
                            // walking.
                            this.posX = tileCenterX(this.posX);
                            this.posY = tileCenterY(this.posY);
                            this.travelLeft = 0;

                            if((this.status & 512) != 0 && this.tryAttack(roll))
                            {
                                this.startMove();
                            }

                            if((this.status & 64) == 0)
                            {
                                --this.timer;

                                if(this.timer <= 0)
                                {
                                    this.timer = Game.randomRange(2, 12);
                                    this.actionTimer = Game.randomRange(0, 8);
                                    this.action = 1;
                                }
                            }

                            if(this.action == 2)
                            {
                                // dir << 2 uses the current direction's dirTable row as the
                                // wandering order.
                                this.chooseDirection(this.dir << 2, roll, this.dir);
                            }
                        }

                        this.updateFrame();
                    }
                }

                this.updateDepth();
                return 0;
            }
        }
    }

    // Picks one of the enabled attacks (melee, summon, ranged) by the seed and starts it.
    private boolean tryAttack(int seed)
    {
        // The enabled options are packed one byte each into packed: code 2 for flags 48, code 3
        // for flags 448 and code 1 for flags 512. seed % options selects one. For example with
        // flags 48 and 512 both allowed, packed is 2 | (1 << 8) = 258; seed 7 gives 7 % 2 = 1,
        // shifts by 8 and picks code 1.
        boolean started = false;
        int options = 0;
        int shift = 0;
        int packed = 0;
        boolean canShoot = Game.canSpawnProjectile();

        // The summon option (code 2, action 6) needs no active projectile, room to spawn, and
        // status 131072 clear.
        if((this.flags & 48) != 0 && Game.projectileCount() == 0 && canShoot && (this.status & 131072) == 0)
        {
            packed = 2;
            shift += 8;
            ++options;
        }

        // The shot option (code 3, action 5) needs no sprite of type 10 or 11 on the field.
        if((this.flags & 448) != 0 && Game.objectCount(10) == 0 && Game.objectCount(11) == 0 && canShoot)
        {
            packed |= 3 << shift;
            shift += 8;
            ++options;
        }

        if((this.flags & 512) != 0)
        {
            packed |= 1 << shift;
            ++options;
        }

        if(options > 0)
        {
            packed >>= (seed % options) << 3;
            packed &= 255;

            switch(packed)
            {
                case 1:
                    // If the chosen type has no row for this facing, nothing starts, cooldown
                    // keeps its value and the method returns false.
                    if(Game.animTable[this.animBase + 12 + this.dir] != -1)
                    {
                        this.action = 4;
                        started = true;
                    }
                    break;

                case 2:
                    if(Game.animTable[this.animBase + 16 + this.dir] != -1)
                    {
                        this.action = 6;
                        started = true;
                    }
                    break;

                case 3:
                    if(Game.animTable[this.animBase + 16 + this.dir] != -1)
                    {
                        this.action = 5;
                        started = true;
                    }
                    break;

                default:
                    break;
            }
        }

        if(started)
        {
            this.updateFrame();
            this.cooldown = 16 * (Game.monsterData[(this.typeId << 4) + 7] & 255);
        }

        return started;
    }

    /**
     * Maps the action to a row offset: walk and slide back 4, hurt and death 8, melee 12, attack
     * 16, anything else 0 (idle). It then picks a facing and starts the animation from animBase +
     * offset + facing; for example animBase 40 walking with facing 3 reads index 47.
     */
    private void updateFrame()
    {
        int offset = 0;
        switch(this.action)
        {
            case 2:
            case 20:
                offset = 4;
                break;

            case 3:
            case 21:
                offset = 8;
                break;

            case 4:
                offset = 12;
                break;

            case 5:
            case 6:
                offset = 16;
                break;

            case 14:
                offset = 0;
                break;
        }

        int face;
        // A chasing monster faces the player along the dominant axis unless type flag 8192 or
        // 536870912 is set; flag 536870912 always faces 1 (+x), and otherwise the walking
        // direction is used.
        if((this.status & 64) != 0 && (this.flags & 8192) == 0 && (this.flags & 536870912) == 0)
        {
            int deltaX = this.posX - Game.player.posX;
            int deltaY = this.posY - Game.player.posY;

            if(Math.abs(deltaX) < Math.abs(deltaY))
            {
                if(deltaY > 0)
                {
                    face = 0;
                }
                else
                {
                    face = 2;
                }
            }
            else if(deltaX > 0)
            {
                face = 3;
            }
            else
            {
                face = 1;
            }
        }
        else if((this.flags & 536870912) != 0)
        {
            face = 1;
        }
        else
        {
            face = this.dir;
        }

        int anim = Game.animTable[this.animBase + offset + face] & 255;

        // An entry of 255 (-1) means this action has no row for the facing, so the idle row is
        // used.
        if(anim == 255)
        {
            anim = Game.animTable[this.animBase + face] & 255;
        }

        // When the animation and transform already match, setAnimation is not called at all.
        if(this.currentAnimation() == anim && this.transform == (Game.animTable[this.transformBase + face] & 255))
        {
            return;
        }
        else
        {
            this.setAnimation(anim, this.moveMask, Game.animTable[this.transformBase + face]);
        }
    }

    // Chooses the next walking direction, either from the wander table or towards the player.
    private void chooseDirection(int base, int seed, int fallbackFacing)
    {
        // Starts each leg by clearing stuck bit 128 and setting travelLeft to one tile height,
        // which is used for both axes.
        this.blockedMask = Game.blockedDirections(0, this.posX, this.posY, false);
        this.status &= -129;
        this.travelLeft = Game.mapInfo[7] << 8;
        byte choice;
        if((this.status & 64) == 0)
        {
            // Wandering tries the four directions of a dirTable row in order; when seed % 6 is 0
            // the order starts one entry later and wraps around, for example entries 1, 2, 3, 0.
            int start = seed % 6 == 0 ? 1 : 0;
            byte first = Game.dirTable[base + start % 4];
            byte second = Game.dirTable[base + (start + 1) % 4];
            byte third = Game.dirTable[base + (start + 2) % 4];
            byte fourth = Game.dirTable[base + (start + 3) % 4];

            if((this.blockedMask & 1 << first) == 0)
            {
                choice = first;
            }
            else if((this.blockedMask & 1 << second) == 0)
            {
                choice = second;
            }
            else if((this.blockedMask & 1 << third) == 0)
            {
                choice = third;
            }
            else if((this.blockedMask & 1 << fourth) == 0)
            {
                choice = fourth;
            }
            else
            {
                choice = -1;
            }
        }
        else
        {
            int targetX = tileCenterX(Game.player.posX);
            int targetY = tileCenterY(Game.player.posY);
            int distX = Math.abs(this.posX - targetX);
            int distY = Math.abs(this.posY - targetY);

            // Chasing moves only while the player's tile is at least one tile away on some axis;
            // closer than that, the monster stops as if stuck.
            if(distX >= this.travelLeft || distY >= this.travelLeft)
            {
                int axisA;
                int axisAOpposite;
                int axisB;
                int axisBOpposite;

                // On an even seed with a larger x gap, axisB is horizontal, so the monster first
                // closes the x gap. Otherwise it first closes the y gap. The order tried is
                // toward-B, toward-A, away-A, away-B.
                if(distX > distY && (seed & 1) == 0)
                {
                    if(this.posY < Game.player.posY)
                    {
                        axisA = 2;
                        axisAOpposite = 0;
                    }
                    else
                    {
                        axisA = 0;
                        axisAOpposite = 2;
                    }

                    if(this.posX < Game.player.posX)
                    {
                        axisB = 1;
                        axisBOpposite = 3;
                    }
                    else
                    {
                        axisB = 3;
                        axisBOpposite = 1;
                    }
                }
                else
                {
                    if(this.posX < Game.player.posX)
                    {
                        axisA = 1;
                        axisAOpposite = 3;
                    }
                    else
                    {
                        axisA = 3;
                        axisAOpposite = 1;
                    }

                    if(this.posY < Game.player.posY)
                    {
                        axisB = 2;
                        axisBOpposite = 0;
                    }
                    else
                    {
                        axisB = 0;
                        axisBOpposite = 2;
                    }
                }

                if((this.blockedMask & 1 << axisB) == 0)
                {
                    choice = (byte)axisB;
                }
                else if((this.blockedMask & 1 << axisA) == 0)
                {
                    choice = (byte)axisA;
                }
                else if((this.blockedMask & 1 << axisAOpposite) == 0)
                {
                    choice = (byte)axisAOpposite;
                }
                else if((this.blockedMask & 1 << axisBOpposite) == 0)
                {
                    choice = (byte)axisBOpposite;
                }
                else
                {
                    choice = -1;
                }
            }
            else
            {
                choice = -1;
            }
        }

        // When every direction is blocked, the monster idles for 10, 15 or 20 ticks (seed % 3)
        // facing fallbackFacing, with stuck bit 128 set.
        if(choice == -1)
        {
            this.status |= 128;
            this.travelLeft = 0;
            this.facing = fallbackFacing;
            this.action = 1;
            this.actionTimer = 10 + 5 * (seed % 3);
            return;
        }

        this.dir = choice;
        this.moveMask = (byte)(1 << choice);
    }

    // Applies the knockback velocity with wall bounces and friction; true once it has come to rest.
    private boolean moveStep()
    {
        boolean stopped = false;
        // Velocity is clamped to ±4608 (18 px per tick) on each axis.
        if(this.velX >= 4608)
        {
            this.velX = 4608;
        }
        else if(this.velX <= -4608)
        {
            this.velX = -4608;
        }

        if(this.velY >= 4608)
        {
            this.velY = 4608;
        }
        else if(this.velY <= -4608)
        {
            this.velY = -4608;
        }

        int nextX = this.posX + this.velX;
        int nextY = this.posY + this.velY;

        if(this.velX != 0)
        {
            // Horizontal bounce: the velocity reverses on a solid tile or outside the band from
            // mapInfo[10] to mapInfo[10] + mapInfo[12]; type flag 268435456 ignores the band.
            if(Game.collisionAt(0, nextX, nextY) != 0 || (nextX >> 8 <= Game.mapInfo[10] && (this.flags & 268435456) == 0) || (nextX >> 8 >= Game.mapInfo[10] + Game.mapInfo[12] && (this.flags & 268435456) == 0))
            {
                nextX = this.posX;
                this.velX = -this.velX;
            }
        }

        if(this.velY != 0)
        {
            // Vertical bounce uses the already-corrected nextX and reverses on a solid tile or
            // outside 0..playfieldBottom.
            if(Game.collisionAt(0, nextX, nextY) != 0 || (nextY >= Game.playfieldBottom << 8 && (this.flags & 268435456) == 0) || (nextY <= 0 && (this.flags & 268435456) == 0))
            {
                nextY = this.posY;
                this.velY = -this.velY;
            }
        }

        // A final clamp keeps the position inside the map, up to the last pixel.
        if(nextX < 0)
        {
            nextX = 0;
        }
        else if(nextX >= Game.mapInfo[4] << 8)
        {
            nextX = Game.mapInfo[4] - 1 << 8;
        }

        if(nextY < 0)
        {
            nextY = 0;
        }
        else if(nextY >= Game.mapInfo[5] << 8)
        {
            nextY = Game.mapInfo[5] - 1 << 8;
        }

        this.posX = nextX;
        this.posY = nextY;

        // Friction acts on one axis per call: x first, and y only once velX is zero. Each call
        // removes 1536, speeds under 1792 drop to 256, and 256 or less stops. Example: 4608, 3072,
        // 1536, 256, 0, returning true on the fourth call.
        if(this.velX != 0)
        {
            if(Math.abs(this.velX) <= 256)
            {
                stopped = true;
                this.velX = 0;
            }
            else if(Math.abs(this.velX) - 1536 < 256)
            {
                this.velX = this.velX > 0 ? 256 : -256;
            }
            else
            {
                this.velX -= this.velX > 0 ? 1536 : -1536;
            }
        }
        else if(this.velY != 0)
        {
            if(Math.abs(this.velY) <= 256)
            {
                stopped = true;
                this.velY = 0;
            }
            else if(Math.abs(this.velY) - 1536 < 256)
            {
                this.velY = this.velY > 0 ? 256 : -256;
            }
            else
            {
                this.velY -= this.velY > 0 ? 1536 : -1536;
            }
        }

        return stopped;
    }

    // Steps along a line towards the target, limited by speed; true when arrived or off the map.
    private boolean moveTowards(int targetX, int targetY, int speed)
    {
        boolean arrived = false;
        int x = this.posX;
        int y = this.posY;
        int deltaX = targetX - x;
        int deltaY = targetY - y;
        int signX = deltaX < 0 ? -1 : 1;
        int signY = deltaY < 0 ? -1 : 1;
        int distX = Math.abs(deltaX);
        int distY = Math.abs(deltaY);

        // Offsets under 8 units (1/32 px) on one axis count as aligned, and the sprite moves
        // straight along the other axis at half speed.
        if(distX == 0 && distY == 0)
        {
            arrived = true;
        }
        else if(distX < 8)
        {
            int step = Math.min(distY, speed >> 1);

            if(distY != 0)
            {
                y += step * signY;
            }
        }
        else if(distY < 8)
        {
            int step = Math.min(distX, speed >> 1);

            if(distX != 0)
            {
                x += step * signX;
            }
        }
        else
        {
            // Steps along a line toward the target in whole pixels (256) over the major axis. The
            // budget is speed >> 8 pixel steps, and each diagonal step costs two. For example
            // speed 768 allows three straight steps, or one diagonal and one straight.
            int walkX = this.posX;
            int walkY = this.posY;
            int stepX = x > targetX ? -256 : 256;
            int stepY = y > targetY ? -256 : 256;
            int budget = speed >> 8;

            if(distX >= distY)
            {
                int twiceMinor = distY << 1;
                int diagonalAdjust = twiceMinor - (distX << 1);
                int error = twiceMinor - distX;

                for(; distX >= 0 && budget > 0; --distX)
                {
                    // x and y take the walk point at the start of each pass, so the result is the
                    // point before the loop's final step.
                    x = walkX;
                    y = walkY;
                    walkX += stepX;
                    --budget;

                    if(error > 0)
                    {
                        walkY += stepY;
                        --budget;
                        error += diagonalAdjust;
                    }
                    else
                    {
                        error += twiceMinor;
                    }
                }

                // Passing the target on the major axis counts as arrival, and the minor coordinate
                // snaps to the target.
                if(stepX > 0)
                {
                    if(x >= targetX)
                    {
                        arrived = true;
                        y = targetY;
                    }
                }
                else if(x <= targetX)
                {
                    arrived = true;
                    y = targetY;
                }
            }
            else
            {
                int twiceMinor = distX << 1;
                int diagonalAdjust = twiceMinor - (distY << 1);
                int error = twiceMinor - distY;

                for(; distY >= 0 && budget > 0; --distY)
                {
                    x = walkX;
                    y = walkY;
                    walkY += stepY;
                    --budget;

                    if(error > 0)
                    {
                        walkX += stepX;
                        --budget;
                        error += diagonalAdjust;
                    }
                    else
                    {
                        error += twiceMinor;
                    }
                }

                if(stepY > 0)
                {
                    if(y >= targetY)
                    {
                        arrived = true;
                        x = targetX;
                    }
                }
                else if(y <= targetY)
                {
                    arrived = true;
                    x = targetX;
                }
            }
        }

        // Reaching or passing any map edge also reports arrival, so projectiles stop at the
        // border.
        if(x <= 0)
        {
            arrived = true;
        }
        else if(x >= Game.mapInfo[4] << 8)
        {
            arrived = true;
        }

        if(y <= 0)
        {
            arrived = true;
        }
        else if(y >= Game.mapInfo[5] << 8)
        {
            arrived = true;
        }

        this.posX = x;
        this.posY = y;
        this.updateDepth();
        return arrived;
    }

    /**
     * Sprites of type 12 and action 14 take depth from the screen row of their second box's centre
     * plus viewY; all others use the map row under posY.
     */
    private int updateDepth()
    {
        if(this.typeId != 12 && this.action != 14)
        {
            this.depth = Game.depthAt(0, this.posY >> 8);
        }
        else
        {
            this.depth = Game.depthAt(0, Game.viewY + ((this.boxes[5] + this.boxes[7] >> 1) + this.screenY >> 8));
        }

        return this.depth;
    }

    public final void paint(Graphics graphics)
    {
        // Type flag 131072 marks sprites that get an icon above their box while category 2 or
        // still alive; category 11 with kind low byte 3 also gets the icon.
        boolean marked = (this.flags & 131072) != 0;

        if((this.status & 16) == 0)
        {
            return;
        }
        else
        {
            if(this.category == 2 && marked || marked && this.health > 0 || this.category == 11 && (this.kind & 255) == 3)
            {
                int iconX = Game.viewX + ((this.boxes[4] + this.boxes[6] >> 1) + this.screenX >> 8) - 12;
                int iconY = Game.viewY + ((this.boxes[5] + this.boxes[7] >> 1) + this.screenY >> 8) - 7;
                // The icon's top-left corner sits 12 px left of and 7 px above the box centre.
                graphics.drawImage(Game.imageSheets[6].images[0], iconX, iconY, Graphics.TOP | Graphics.LEFT);
            }

            // Category 1 always draws from its type's monster sheet. Category 3 with type flag
            // 33554432 draws from the alternate sheet at typeId + 63 while gameFlags bit 32768 is
            // set, and otherwise from the sheet placeAt found.
            if(this.category == 1)
            {
                this.sheet = Game.monsterSheets[this.typeId];
            }
            else if(this.category == 3 && (this.flags & 33554432) != 0)
            {
                if((Game.gameFlags & 32768) != 0)
                {
                    this.sheet = Game.monsterSheets[this.typeId + 63];
                }
                else
                {
                    this.sheet = Game.imageSheets[8 + this.imageSlot];
                }
            }

            super.paint(graphics);
        }
    }
}
