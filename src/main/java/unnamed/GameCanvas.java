/*
 * Runs the game on one full-screen canvas. A thread calls tick, repaint and serviceRepaints about
 * every 60 ms. tick steps the state chosen by the static mode, and paint draws what that tick
 * left, because serviceRepaints waits for the paint. The key handlers keep two bit sets with the
 * same layout: Game.keysDown holds the keys still down, while pressed gathers presses since the
 * last tick, so a short tap of fire still counts. In play the player acts first, then each monster
 * from slot 2 updates and may strike the player. Nearly all state is in static Game fields that
 * the sprites share.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The screen and the loop. mode: 4 play, 5 the player's last fall, 6 game over, 7 a message, 8
 * the level cleared; 9 and 10 are the sprites' own (a scene, and hits that do not wound).
 */
final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Static, so other classes and the unit tests read and set it directly. tick branches on it to
     * pick the step and paint to pick the screen.
     */
    static int mode;

    /**
     * The loop keeps running only while this field holds its own thread. Clearing it ends the loop
     * at the next check, after the current sleep.
     */
    private Thread thread;
    /**
     * Keys pressed since the last tick. keyReleased never clears this, so a fire tap that is
     * released before the next tick is still seen once.
     */
    private int pressed;
    /**
     * Cached text, rebuilt only when Game.gameFlags bit 2 is set or on the first frame, so the
     * string is not rebuilt every frame.
     */
    private String statusLine;
    /**
     * Buffers for paint's insertion sort, with one entry per sprite drawn, so at most 18 sprites
     * can be drawn in a frame.
     */
    private final int[] order = new int[18];
    private final int[] depths = new int[18];

    GameCanvas()
    {
        this.setFullScreenMode(true);
        // The level is set up here, before the first tick can read Game's state.
        Game.startLevel();
    }

    void start()
    {
        // Each call makes a new thread and stores it. Any older loop sees a different thread in
        // the field and ends.
        this.thread = new Thread(this);
        this.thread.start();
    }

    void stop()
    {
        this.thread = null;
    }

    public void run()
    {
        Thread current = Thread.currentThread();
        while(this.thread == current)
        {
            long started = System.currentTimeMillis();
            this.tick();
            this.repaint();
            this.serviceRepaints();
            // Keeps each frame near 60 ms with a 10 ms floor. If the work took 15 ms the loop
            // sleeps 45 ms; if it took 55 ms, left is 5 and it still sleeps 10 ms.
            long left = 60 - (System.currentTimeMillis() - started);
            try
            {
                Thread.sleep(left > 10 ? left : 10);
            }
            catch(InterruptedException e)
            {
                return;
            }
        }
    }

    // The bit a key sets in Game.keysDown: 1 fire, 4 << direction for up, right, down and left.
    private int keyBit(int keyCode)
    {
        // Digit keys are matched before getGameAction, so keypad 2, 4, 6, 8 and 5 give the same
        // bits on any device. Any other key gives 0 and changes no bit.
        switch(keyCode)
        {
            case KEY_NUM2:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_NUM8:
                return 16;
            case KEY_NUM4:
                return 32;
            case KEY_NUM5:
                return 1;
        }
        switch(this.getGameAction(keyCode))
        {
            case UP:
                return 4;
            case RIGHT:
                return 8;
            case DOWN:
                return 16;
            case LEFT:
                return 32;
            case FIRE:
                return 1;
        }
        return 0;
    }

    protected void keyPressed(int keyCode)
    {
        int bit = this.keyBit(keyCode);
        // Both sets get the bit: keysDown for held movement and charging, pressed for a one-tick
        // edge.
        Game.keysDown |= bit;
        this.pressed |= bit;
    }

    protected void keyReleased(int keyCode)
    {
        // Only the held set is cleared; pressed keeps its bit until tick consumes it.
        Game.keysDown &= ~this.keyBit(keyCode);
    }

    void tick()
    {
        // Counts every tick in every mode, including the waiting screens.
        ++GameMain.frameTick;
        int fire = this.pressed & 1;
        // Pressed bits last exactly one tick, so a screen that waits for fire needs a fresh press
        // each time.
        this.pressed = 0;
        switch(mode)
        {
            case 4:
            case 9:
            case 10:
                // Modes 9 and 10 run the same step as normal play. play reads mode 9 to ignore the
                // keys.
                this.play();
                break;

            case 5:
                // The fall plays out for the player's actionTimer ticks before the game-over
                // screen appears.
                if(--Game.player.actionTimer <= 0)
                {
                    mode = 6;
                }
                break;

            case 6:
            case 8:
                if(fire != 0)
                {
                    // A fresh fire press on the game-over or level-cleared screen starts the level
                    // again.
                    Game.startLevel();
                }
                break;

            case 7:
                // Each fresh fire press moves on one line, and menuState counts lines from 0. For
                // "A|B", which has 2 lines, the first press gives 1 and stays, and the second
                // gives 2 and returns to play.
                if(fire != 0 && ++Game.menuState >= this.lines(Game.message(Game.dialog)))
                {
                    mode = 4;
                }
                break;
        }
    }

    private void play()
    {
        Player player = Game.player;
        // In mode 9 the keys are ignored but the player and the monsters still update.
        int keys = mode == 9 ? 0 : Game.keysDown;
        if(player.action == 6)
        {
            // A life is being used: the player comes back once the rising effect has played.
            if(--player.actionTimer <= 0)
            {
                // -65 is ~64, so only status bit 64 is cleared, just before reset.
                player.status &= -65;
                player.reset();
            }
        }
        else if((player.status & 2) == 0)
        {
            if((player.status & 128) != 0)
            {
                // Pushed back: the push rides on moveBy while actionTimer lasts.
                player.moveBy(0, 0, player.dir, false);
                if(--player.actionTimer <= 0)
                {
                    // -193 is ~192, which clears bits 64 and 128 together when the push ends.
                    player.status &= -193;
                }
            }
            else if((keys & 1) != 0 || (player.status & 4096) != 0)
            {
                if((keys & 1) != 0)
                {
                    player.status |= 8192;
                }
                player.updateState();
            }
            else
            {
                // Directions are tried in the order up, right, down, left, and only the first held
                // one moves. Up and right held together move up.
                for(int direction = 0; direction < 4; ++direction)
                {
                    if((keys & 4 << direction) != 0)
                    {
                        // Positions are fixed point with 8 fraction bits, so 512 is 2 pixels a
                        // tick.
                        int step = 512;
                        player.moveBy(direction == 1 ? step : direction == 3 ? -step : 0, direction == 2 ? step : direction == 0 ? -step : 0, direction, true);
                        break;
                    }
                }
            }
            // If canPass accepts the player's body box, the level is cleared. The return skips the
            // monster updates for this tick.
            if(player.canPass(player.posX + player.boxes[0], player.posY + player.boxes[1], player.posX + player.boxes[2], player.posY + player.boxes[3]))
            {
                mode = 8;
                return;
            }
        }
        // Slots 0 and 1 are not updated here. Every later slot is cast to Monster, updated, and
        // then checked for a strike.
        for(int slot = 2; slot < Game.sprites.length; ++slot)
        {
            Monster monster = (Monster)Game.sprites[slot];
            monster.update();
            this.strike(monster, player);
        }
    }

    // A monster's strike on its action frame, or a shot, that reaches the player's body costs
    // energy: the attacker's attack against the player's maxHealth. A shot ends there as a spark.
    private void strike(Monster monster, Player player)
    {
        // Only categories 0 to 2 strike in melee, and only in action 4 on the exact action frame,
        // so a swing wounds once. Shots (categories 10 and 11) hit on any frame.
        boolean melee = monster.category <= 2 && monster.action == 4 && BaseSprite.atActionFrame(monster);
        boolean shot = monster.category == 10 || monster.category == 11;
        // The hit needs a live monster, player status bits 1 and 64 equal to exactly 1 (bit 1 set,
        // bit 64 clear), and a player action other than 4 or 6. It also needs a monster box with
        // differing left and right edges, overlapping the player's box 0..3 with inclusive edges,
        // so touching boxes count.
        if((monster.status & 16) != 0 && (melee || shot) && (player.status & 65) == 1 && player.action != 4 && player.action != 6 && monster.boxes[4] != monster.boxes[6]
                && monster.posX + monster.boxes[6] >= player.posX + player.boxes[0] && monster.posY + monster.boxes[7] >= player.posY + player.boxes[1]
                && monster.posX + monster.boxes[4] <= player.posX + player.boxes[2] && monster.posY + monster.boxes[5] <= player.posY + player.boxes[3])
        {
            // A shot takes its type from bits 16 to 23 of kind, and a melee monster uses its own
            // typeId. monsterInfo has 4 ints per type, with the attack third: type 3 reads index
            // 14.
            int type = shot ? monster.kind >> 16 & 255 : monster.typeId;
            // With the monster flag set, only attack minus the player's maxHealth counts. An
            // attack of 3 against 2 costs 1 energy.
            player.consumeEnergy(Game.calcDamage(Game.stats[1] & 255, Game.monsterInfo[(type << 2) + 2], 0, player.maxHealth, true, 0, 0, 0), true, Game.hitEffect);
            if(shot)
            {
                // The shot's own sprite becomes the spark at its position, so it cannot strike
                // again.
                monster.startEffect(4, monster.posX, monster.posY, -1, -1, 0);
            }
        }
    }

    private int lines(String text)
    {
        // Lines are split by '|'. Text with no '|' has 1 line, and "a||b" has 3, because empty
        // lines count.
        int count = 1;
        for(int at = text.indexOf('|'); at >= 0; at = text.indexOf('|', at + 1))
        {
            ++count;
        }
        return count;
    }

    protected void paint(Graphics graphics)
    {
        int width = this.getWidth();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, this.getHeight());
        // These two screens show only text, and the return skips the scene, the HUD and any
        // message.
        if(mode == 6 || mode == 8)
        {
            graphics.setColor(0xffffff);
            graphics.drawString(mode == 6 ? "GAME OVER" : "LEVEL CLEARED", width >> 1, 80, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("Press fire", width >> 1, 100, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        graphics.drawImage(Game.background, Game.viewX, Game.viewY, Graphics.TOP | Graphics.LEFT);
        // The sprites, back to front by depth.
        int count = 0;
        for(int slot = 0; slot < Game.sprites.length; ++slot)
        {
            BaseSprite sprite = (BaseSprite)Game.sprites[slot];
            // The player in slot 0 is always drawn when present; other slots are drawn only when
            // status bit 16 is set.
            if(sprite != null && (slot == 0 || (sprite.status & 16) != 0))
            {
                // posY >> 8 turns the player's fixed-point y into pixels for depthAt; monsters
                // carry their own depth.
                int depth = slot == 0 ? Game.depthAt(0, sprite.posY >> 8) : ((Monster)sprite).depth;
                int at = count++;
                // The comparison is strict, so sprites of equal depth keep slot order. Depths 5,
                // 3, 5 in slots 0, 2, 3 draw as slots 2, 0, 3.
                while(at > 0 && this.depths[at - 1] > depth)
                {
                    this.depths[at] = this.depths[at - 1];
                    this.order[at] = this.order[at - 1];
                    --at;
                }
                this.depths[at] = depth;
                this.order[at] = slot;
            }
        }
        for(int index = 0; index < count; ++index)
        {
            Game.sprites[this.order[index]].paint(graphics);
        }
        // Effects are drawn over all sprites.
        Game.paintEffects(graphics);
        // The small font is set again for the HUD, since sprite and effect painting used the same
        // Graphics.
        graphics.setFont(font);
        if((Game.gameFlags & 2) != 0 || this.statusLine == null)
        {
            // -3 is ~2, so the flag is consumed and the line is built once per change.
            Game.gameFlags &= -3;
            // Shows the low byte of stats[1] as the level, energy against maxEnergy, the
            // experience int at stats offset 5, and stats[24], which the unit tests treat as
            // lives.
            this.statusLine = "Lv " + (Game.stats[1] & 255) + "  En " + Game.getStat(Game.stats, 2) + "/" + Game.player.maxEnergy + "  Ex " + Game.readInt(Game.stats, 5) + "  x" + Game.stats[24];
        }
        graphics.setColor(0xffffff);
        graphics.drawString(this.statusLine, 2, 1, Graphics.TOP | Graphics.LEFT);
        if(Game.bossMaxHealth > 0)
        {
            graphics.setColor(0x602020);
            graphics.fillRect(2, 18, width - 4, 6);
            graphics.setColor(0xff3030);
            // Multiplying before dividing keeps integer precision: at width 176 and 10 health of
            // 40, the bar is 172 * 10 / 40 = 43 pixels.
            graphics.fillRect(2, 18, (width - 4) * Game.bossHealth / Game.bossMaxHealth, 6);
        }
        if(mode == 7)
        {
            // The extra '|' ends the last line too, so the indexOf below always finds an end. The
            // loop skips menuState lines: "Hi|Bye|" with menuState 1 starts at 3 and shows "Bye".
            String text = Game.message(Game.dialog) + "|";
            int start = 0;
            for(int line = 0; line < Game.menuState; ++line)
            {
                start = text.indexOf('|', start) + 1;
            }
            graphics.setColor(0x000040);
            graphics.fillRect(8, 150, width - 16, 40);
            graphics.setColor(0xffffff);
            // drawRect covers width + 1 pixels, so 17 and 39 put the outline on the filled box's
            // edge.
            graphics.drawRect(8, 150, width - 17, 39);
            graphics.drawString(text.substring(start, text.indexOf('|', start)), width >> 1, 164, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
