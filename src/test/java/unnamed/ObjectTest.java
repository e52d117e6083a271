/*
 * Drives the game frame by frame through Device: each test starts a canvas, sets up the player,
 * sprites or a dialog, holds keys, steps frames and then checks sprite fields, the canvas mode,
 * stats or flags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class ObjectTest
{
    @Test
    public void theDoorOpensOnlyWithItsItem()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        // A fixed seed makes each random draw repeat from run to run, so the 60 ticks below behave
        // the same every time.
        Game.random = new Random(7);
        Device.put(2, 6);
        Monster door = Device.place(3, 6, 3, 1);
        canvas.keyPressed(54); // 6: right
        boolean blinked = false;
        for(int tick = 0; tick < 60; ++tick)
        {
            Device.step(canvas, 1);
            for(int slot = 2; slot < Game.sprites.length; ++slot)
            {
                // Latches true once any sprite from slot 2 up has category 12 and status bit 16 on
                // some tick.
                blinked |= (((Monster)Game.sprites[slot]).status & 16) != 0 && ((Monster)Game.sprites[slot]).category == 12;
            }
        }
        assertTrue(blinked);
        assertEquals(2, door.getFacing());
        // Positions carry 8 fraction bits, so 8 << 8 is 2048, eight pixels: the player stays at
        // least that far left of the door.
        assertTrue(Game.player.posX < door.posX - (8 << 8));
        // With right still held, setting the stat that itemTable[1] indexes lets 30 more frames
        // turn the door to facing 0 and carry the player past it.
        Game.stats[Game.itemTable[1]] = 1;
        Device.step(canvas, 30);
        canvas.keyReleased(54);
        assertEquals(0, door.getFacing());
        assertTrue(Game.player.posX > door.posX);
    }

    @Test
    public void aTouchPicksUpTheGem()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        Device.put(2, 6);
        Monster gem = Device.place(3, 6, 3, 0);
        canvas.keyPressed(54);
        Device.step(canvas, 6);
        canvas.keyReleased(54);
        assertEquals(7, gem.category);
    }

    @Test
    public void theExitEndsTheLevelOnlyAfterTheBossEvent()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        Device.put(8, 3);
        canvas.keyPressed(50);
        Device.step(canvas, 12);
        assertEquals(4, GameCanvas.mode);
        // After 12 frames of up the player is above pixel row 48, yet the mode stays 4 until event
        // 10 fires.
        assertTrue(Game.player.posY >> 8 < 3 * 16);
        Game.triggerEvent(10, 0);
        Device.step(canvas, 1);
        canvas.keyReleased(50);
        assertEquals(8, GameCanvas.mode);
    }

    @Test
    public void theTouchAreaSparkles()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        Device.put(4, 10);
        Device.step(canvas, 8);
        assertTrue((Game.gameFlags & 32768) != 0);
        assertEquals(1, Game.objectCount(6));
        Device.put(6, 10);
        Device.step(canvas, 1);
        assertFalse((Game.gameFlags & 32768) != 0);
    }

    @Test
    public void aMessageStaysUntilFireIsPressedPastItsLastLine()
    {
        GameCanvas canvas = Device.start();
        Game.showDialog(214);
        Device.step(canvas, 3);
        assertEquals(7, GameCanvas.mode);
        canvas.keyPressed(53);
        Device.step(canvas, 1);
        assertEquals(1, Game.menuState);
        assertEquals(7, GameCanvas.mode);
        // Fire is not released between the two presses; the second one returns the mode to 4.
        canvas.keyPressed(53);
        Device.step(canvas, 1);
        canvas.keyReleased(53);
        assertEquals(4, GameCanvas.mode);
    }
}
