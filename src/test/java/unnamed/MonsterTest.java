/*
 * Checks monster behaviour through the loop: chasing and resting walkers, a shooter's shot, a
 * summoner's limit, a pushed block, experience and a level-up from a kill, a boss death, an egg
 * reset by a new level, and a monster ending as an effect. Each case places sprites by grid cell
 * and steps a fixed or bounded number of ticks, then checks status bits, action, category and
 * positions. Bounded loops stop early on the awaited state, so a case fails instead of hanging.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonsterTest
{
    @Test
    public void aWalkerInSightChasesAlongTheGrid()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        // The player is three rows straight below the walker in column 3.
        Device.put(3, 9);
        Monster walker = Device.place(3, 6, 1, 0);
        int y = walker.posY;
        Device.step(canvas, 60);
        assertTrue((walker.status & 64) != 0);
        assertTrue(walker.posY > y);
        // Chasing along the grid keeps the walker in the player's column while it closes in.
        assertEquals(Game.player.posX, walker.posX);
    }

    @Test
    public void aWalkerOutOfSightRestsBetweenWalks()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        Device.put(1, 1);
        Monster walker = Device.place(7, 8, 1, 0);
        // The walker waits for action 2 to begin, then for it to end, checking that it goes back
        // to action 1 without chasing.
        for(int tick = 0; tick < 400 && walker.action != 2; ++tick)
        {
            Device.step(canvas, 1);
        }
        for(int tick = 0; tick < 400 && walker.action == 2; ++tick)
        {
            Device.step(canvas, 1);
        }
        assertEquals(0, walker.status & 64);
        assertEquals(1, walker.action);
    }

    @Test
    public void aShotFliesToThePlayerAndEndsAsASpark()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        Device.put(2, 6);
        Monster shooter = Device.place(6, 6, 1, 2);
        Monster shot = null;
        for(int tick = 0; tick < 120 && shot == null; ++tick)
        {
            Device.step(canvas, 1);
            for(int slot = 2; slot < Game.sprites.length; ++slot)
            {
                Monster sprite = (Monster)Game.sprites[slot];
                // Categories 10 and 11 are the ones strike treats as shots.
                if(sprite != shooter && (sprite.status & 16) != 0 && sprite.category == 11)
                {
                    shot = sprite;
                }
            }
        }
        assertTrue(shot != null);
        Device.step(canvas, 40);
        // After hitting the player the shot has become category 4, and energy has dropped from 2
        // to 1.
        assertEquals(4, shot.category);
        assertEquals(1, Game.getStat(Game.stats, 2));
    }

    @Test
    public void aSummonerCallsAtMostSixMinions()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        // A fixed seed makes the summoner's random choices repeat on every run.
        Game.random = new java.util.Random(2);
        Device.put(2, 6);
        Device.place(3, 6, 1, 3);
        for(int tick = 0; tick < 400 && Game.projectileCount() == 0; ++tick)
        {
            Device.step(canvas, 1);
        }
        assertEquals(6, Game.projectileCount());
        // The summoner plus its six minions.
        assertEquals(7, Game.objectCount(1));
        Device.step(canvas, 100);
        assertTrue(Game.projectileCount() <= 6);
    }

    @Test
    public void aHitPushesTheBlockATileTheWayThePlayerFaces()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        Device.put(3, 7);
        Game.player.moveBy(0, 0, 0, false);
        Monster block = Device.place(3, 6, 1, 4);
        // The block marks its own cell with tile type 3.
        assertEquals(3, Game.tileTypes[6 * Game.COLUMNS + 3] & 3);
        canvas.keyPressed(53);
        Device.step(canvas, 8);
        canvas.keyReleased(53);
        // One tile up, the way the player faces: row 5's centre is 88.
        assertEquals(5 * 16 + 8, block.posY >> 8);
        assertEquals(3 * 16 + 8, block.posX >> 8);
        // The tile mark moves with the block, so its old cell is open.
        assertEquals(0, Game.tileTypes[6 * Game.COLUMNS + 3] & 3);
        assertEquals(3, Game.tileTypes[5 * Game.COLUMNS + 3] & 3);
    }

    @Test
    public void aKillGivesExperienceAndALevel()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        Device.put(2, 6);
        Game.player.moveBy(0, 0, 1, false);
        Monster walker = Device.place(3, 6, 1, 0);
        // With 1 health the walker dies from one blow. 190 experience sits just short of a level,
        // and 1 energy shows the refill.
        walker.health = 1;
        Game.writeInt(Game.stats, 5, 190);
        Game.setStat(Game.stats, 2, (short)1);
        canvas.keyPressed(53);
        Device.step(canvas, 4);
        // The kill adds 24, which gives level 2, a next target of 600 and energy refilled to 3.
        assertEquals(214, Game.readInt(Game.stats, 5));
        assertEquals(2, Game.stats[1]);
        assertEquals(600, Game.expNeeded);
        assertEquals(3, Game.getStat(Game.stats, 2));
        assertEquals(7, walker.category);
    }

    @Test
    public void theBossDeathClearsTheFightAndFiresItsEvent()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        Device.put(1, 2);
        Game.player.moveBy(0, 0, 1, false);
        Monster boss = Device.place(3, 2, 1, 9);
        Monster walker = Device.place(8, 8, 1, 0);
        // Placing a type 9 monster sets the boss bar to its 40 health.
        assertEquals(40, Game.bossMaxHealth);
        boss.health = 1;
        assertTrue(Game.isBlocked(10));
        canvas.keyPressed(53);
        Device.step(canvas, 4);
        canvas.keyReleased(53);
        // Killing the boss sets action 13, removes the bar, and lifts the event block. It also
        // ends the other walker and holds the player with status bit 2.
        assertEquals(13, boss.action);
        assertEquals(0, Game.bossMaxHealth);
        assertFalse(Game.isBlocked(10));
        assertEquals(7, walker.category);
        assertTrue((Game.player.status & 2) != 0);
        // After 64 ticks the boss is inactive and the player is free again.
        Device.step(canvas, 64);
        assertEquals(0, boss.status & 16);
        assertEquals(0, Game.player.status & 2);
    }

    @Test
    public void anEggPlacedAgainIdlesBeforeItHatches()
    {
        GameCanvas canvas = Device.start();
        // The level places this egg in slot 7 with spawn index 5.
        Monster egg = (Monster)Game.sprites[7];
        assertEquals(5, egg.spawnIndex);
        for(int tick = 0; tick < 400 && egg.typeId == 5; ++tick)
        {
            Device.step(canvas, 1);
        }
        assertEquals(6, egg.typeId);
        // Mode 6 is forced so that fire goes through the restart path, which places the egg again
        // as type 5.
        GameCanvas.mode = 6;
        canvas.keyPressed(53);
        canvas.keyReleased(53);
        Device.step(canvas, 6);
        assertEquals(4, GameCanvas.mode);
        assertEquals(5, egg.typeId);
    }

    @Test
    public void aHealedMonsterWithNothingToTurnIntoEndsAsAnEffect()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        Device.put(1, 1);
        Monster walker = Device.place(7, 8, 1, 0);
        // The state is built by hand: flag bit 4194304, animation 2 advanced five frames, then
        // action 18. After 12 ticks the walker must be inactive.
        walker.flags |= 4194304;
        walker.setAnimation(2, (byte)0, (byte)0);
        for(int tick = 0; tick < 5; ++tick)
        {
            walker.advanceFrame();
        }
        walker.action = 18;
        Device.step(canvas, 12);
        assertEquals(0, walker.status & 16);
    }
}
