/*
 * Checks what a monster's strike costs the player through the loop. struck runs ticks until the
 * energy changes, a life starts, or mode leaves play. The cases then check the push-back, a life
 * spent, and game over followed by a restart on fire.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DamageTest
{
    // Runs the loop until the walker's strike has landed.
    private static void struck(GameCanvas canvas, int energy)
    {
        Device.put(2, 6);
        Device.place(3, 6, 1, 0);
        // The cap of 300 ticks makes a strike that never lands fail at the asserts instead of
        // hanging.
        for(int tick = 0; tick < 300 && Game.getStat(Game.stats, 2) == energy && GameCanvas.mode == 4 && Game.player.action != 6; ++tick)
        {
            Device.step(canvas, 1);
        }
    }

    @Test
    public void aStrikeCostsEnergyAndPushesBack()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        struck(canvas, 2);
        // Attack 3 against maxHealth 2 at level 1.
        assertEquals(1, Game.getStat(Game.stats, 2));
        assertTrue((Game.player.status & 128) != 0);
        assertEquals(Game.hitEffect, Game.effects[4]);
        int x = Game.player.posX;
        Device.step(canvas, 4);
        assertTrue(Game.player.posX < x);
        // Bits 64 and 128 clear together when the push's timer runs out in play.
        assertEquals(0, Game.player.status & 192);
    }

    @Test
    public void atNoEnergyALifeBringsThePlayerBack()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        // With 1 energy, the 1-point strike empties it.
        Game.setStat(Game.stats, 2, (short)1);
        struck(canvas, 1);
        assertEquals(6, Game.player.action);
        // Lives drop from the 2 that a new level gives, as the last case checks.
        assertEquals(1, Game.stats[24]);
        assertEquals(0, Game.player.status & 1);
        assertEquals(2, Game.getStat(Game.stats, 2));
        // The rising effect plays for these ticks before reset brings the player back.
        Device.step(canvas, 16);
        assertEquals(0, Game.player.action);
        assertEquals(1, Game.player.status & 1);
    }

    @Test
    public void withNoLivesTheGameEndsAndFireStartsAgain()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        // With no lives left the strike leads to mode 5, the last fall, and then 6.
        Game.stats[24] = 0;
        Game.setStat(Game.stats, 2, (short)1);
        struck(canvas, 1);
        assertEquals(5, GameCanvas.mode);
        assertEquals(4, Game.player.action);
        Device.step(canvas, 16);
        assertEquals(6, GameCanvas.mode);
        canvas.keyPressed(53);
        // The release comes before the tick, and the tap still counts through pressed.
        canvas.keyReleased(53);
        Device.step(canvas, 1);
        assertEquals(4, GameCanvas.mode);
        assertEquals(2, Game.stats[24]);
        assertEquals(2, Game.getStat(Game.stats, 2));
    }
}
