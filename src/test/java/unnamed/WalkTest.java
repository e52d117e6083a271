package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest
{
    @Test
    public void walksIntoAWallAndRoundACorner()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        Player player = Game.player;
        canvas.keyPressed(52); // 4: left
        Device.step(canvas, 12);
        canvas.keyReleased(52);
        // The start cell's left wall holds the body box's left edge on the wall's edge.
        assertEquals(16, player.posX + player.boxes[0] >> 8);
        assertEquals(2, player.transform);
        // Three pixels over the wall at column 2, row 9: walking up slides round its corner.
        player.posX = 30 << 8;
        canvas.keyPressed(50); // 2: up
        Device.step(canvas, 20);
        canvas.keyReleased(50);
        assertTrue(player.posX + player.boxes[2] >> 8 < 32);
        assertTrue(player.posY >> 8 < 9 * 16);
        assertEquals(0, player.dir);
    }

    @Test
    public void aMonsterInTheWayStopsTheMoveAndPushesBack()
    {
        GameCanvas canvas = Device.start();
        Device.clear();
        Device.put(2, 6);
        Monster block = Device.place(3, 6, 1, 4);
        int before = Game.player.posX;
        assertFalse(Game.player.moveBy(2048, 0, 1, true));
        assertEquals(before, Game.player.posX);
        // The block's flags spare the push; a walker's bump pushes back without cost.
        assertEquals(0, Game.player.status & 128);
        block.reset();
        Device.place(3, 6, 1, 0);
        assertFalse(Game.player.moveBy(2048, 0, 1, true));
        Device.step(canvas, 4);
        assertTrue(Game.player.posX < before);
        assertEquals(2, Game.getStat(Game.stats, 2));
    }
}
