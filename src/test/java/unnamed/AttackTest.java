/*
 * Checks the player's attack through the real loop. Each case places the player and a monster with
 * Device, presses fire through the canvas's key handlers, runs ticks, and checks wounds,
 * knockback, broken tiles and charging. The last case calls calcDamage directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackTest
{
    @Test
    public void fireNextToAMonsterWoundsShowsTheNumberAndKnocksItBack()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        Device.put(2, 6);
        // A zero step only sets the facing: 1 is right, as in play's direction order.
        Game.player.moveBy(0, 0, 1, false);
        Monster walker = Device.place(3, 6, 1, 0);
        int x = walker.posX;
        // Pressing alone is enough, because pressed keeps the fire bit for the next tick.
        canvas.keyPressed(53); // 5: fire
        Device.step(canvas, 3);
        assertTrue(walker.health < walker.limit);
        assertTrue(walker.posX > x);
        // effects[1] is expected to hold the damage number shown, equal to the health lost.
        assertEquals(walker.limit - walker.health, Game.effects[1]);
        assertEquals(3, Game.player.action);
        // Held fire charges; a direction key ends the attack.
        Device.step(canvas, 5);
        assertTrue(Game.player.charge > 15);
        assertTrue(Game.player.stage > 0);
        canvas.keyReleased(53);
        // 56 is the 8 key, which moves down.
        canvas.keyPressed(56);
        Device.step(canvas, 1);
        assertEquals(0, Game.player.status & 4096);
        assertEquals(0, Game.player.charge);
    }

    @Test
    public void aBlowToTheLeftStrikesWithTheMirroredBox()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        Device.put(4, 6);
        Game.player.moveBy(0, 0, 3, false);
        Monster walker = Device.place(3, 6, 1, 0);
        canvas.keyPressed(53);
        Device.step(canvas, 3);
        canvas.keyReleased(53);
        assertTrue(walker.health < walker.limit);
        // + binds before <<, so this is (56) << 8 = 14336, the walker's starting x.
        assertTrue(walker.posX < 3 * 16 + 8 << 8);
    }

    @Test
    public void aHitBreaksTheTileAndThePlayerWalksThrough()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        Device.put(3, 5);
        Game.player.moveBy(0, 0, 0, false);
        // Row-major index of row 4, column 3, the tile just above the player, who faces up from
        // row 5.
        int cell = 4 * Game.COLUMNS + 3;
        assertEquals(2, Game.tileTypes[cell] & 3);
        canvas.keyPressed(53);
        Device.step(canvas, 3);
        canvas.keyReleased(53);
        assertEquals(0, Game.tileTypes[cell] & 3);
        assertEquals(38, Game.mapTiles[cell]);
        // 50 is the 2 key, which moves up. From y = 88 at 2 pixels a tick, passing below 64 takes
        // 13 ticks, so the 16 ticks leave room.
        canvas.keyPressed(50);
        Device.step(canvas, 16);
        assertTrue(Game.player.posY >> 8 < 4 * 16);
    }

    @Test
    public void damageRule()
    {
        // The player's blow: attack, level and charge / 20, less defence and weight / 50.
        assertEquals(2 + 1 + 2 - 1 - 1, Game.calcDamage(1, 2, 60, 1, false, 40, 0, 0));
        // A monster's blow leaves the player's level, charge and weapon out.
        assertEquals(4 - 2, Game.calcDamage(9, 4, 0, 2, true, 100, 3, 0));
        // A swing (mode 1) lands half as hard again, before defence.
        assertEquals(6 - 4, Game.calcDamage(0, 4, 0, 4, false, 0, 0, 1));
        // Defence past the blow goes below zero.
        assertTrue(Game.calcDamage(1, 2, 0, 9, false, 0, 0, 0) < 0);
    }
}
