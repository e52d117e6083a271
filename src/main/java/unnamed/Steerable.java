package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What the loop asks of every sprite in Game.sprites: the player and the pooled monsters.
 */
interface Steerable
{
    void reset();

    void paint(Graphics graphics);
}
