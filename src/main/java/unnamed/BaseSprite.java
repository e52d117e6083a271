package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The sprite Player and Monster extend: position, state bits and frame animation.
 *
 * frames holds a frame set: byte 0 is the animation count, then six bytes an animation (id,
 * direction mask, first frame, frame count, action frame or -1 to loop, ticks a frame), then
 * twenty bytes a frame (image, width, height, draw offset x and y, boxes 0..11, originX, originY,
 * hitFlags), all in pixels from the sprite's position.
 */
class BaseSprite
{
    static final int ANIMATION_SIZE = 6;
    static final int FRAME_SIZE = 20;

    int slot;
    byte category;
    /** Bit 1 shown, 4 animation held, 16 active; the rest belong to Player and Monster. */
    int status = 1;
    int health;
    int posX;
    int posY;
    int dir;
    int facing;
    int action;
    int actionTimer;
    int speedX;
    int speedY;
    int screenX;
    int screenY;
    int originX;
    int originY;
    int width;
    int height;
    int[] boxes = new int[12];
    int shakeOffset;
    int spawnIndex;
    byte moveMask;
    /** As Sprite's transforms: bit 2 mirrors, bit 1 flips. */
    byte transform;
    /** Bit 65536 draws without the transform; bits 786432 keep the sprite from shaking. */
    int drawFlags;
    int traits;
    int hitFlags;
    int lockTimer;
    int angle;
    int targetAngle;
    Sheet sheet;
    byte[] frames;
    byte[] palette;

    private static Sheet[] tintedFrom = new Sheet[8];
    private static byte[][] tintedPalette = new byte[8][];
    private static int[] tints = new int[8];
    private static Sheet[] tinted = new Sheet[8];
    private static int tintCount;

    private int animation = -1;
    private int record = -1;
    private int frame;
    private int ticks;
    private boolean finished;

    final int currentAnimation()
    {
        return this.animation;
    }

    final void setAnimation(int anim, byte mask, byte newTransform)
    {
        this.moveMask = mask;
        this.transform = newTransform;
        this.setFrame(anim);
    }

    // Starts animation anim from its first frame, keeping moveMask and transform.
    final void setFrame(int anim)
    {
        this.animation = anim;
        this.record = -1;
        int count = this.frames[0];
        for(int index = 0; index < count; ++index)
        {
            int at = 1 + index * ANIMATION_SIZE;
            if((this.frames[at] & 255) == anim && (this.frames[at + 1] == 0 || (this.frames[at + 1] & this.moveMask) != 0))
            {
                this.record = at;
                break;
            }
        }
        this.frame = 0;
        this.ticks = 0;
        this.finished = false;
        this.applyFrame();
    }

    // Turns the sprite without restarting its animation.
    final void setAnimTo(byte mask, byte newTransform)
    {
        this.moveMask = mask;
        this.transform = newTransform;
        this.applyFrame();
    }

    // One tick of the animation: a looping one (action frame -1) starts over and never finishes,
    // any other holds its last frame once played.
    final void advanceFrame()
    {
        if(this.record < 0 || (this.status & 4) != 0 || this.finished)
        {
            return;
        }
        if(++this.ticks < this.frames[this.record + 5])
        {
            return;
        }
        if(this.frame + 1 < this.frames[this.record + 3])
        {
            ++this.frame;
        }
        else if(this.frames[this.record + 4] < 0)
        {
            this.frame = 0;
        }
        else
        {
            this.finished = true;
            return;
        }
        this.ticks = 0;
        this.applyFrame();
    }

    // Takes boxes, size, origin and hitFlags from the current frame, turned by the transform.
    private void applyFrame()
    {
        if(this.record < 0)
        {
            this.hitFlags = 0;
            for(int index = 0; index < 12; ++index)
            {
                this.boxes[index] = 0;
            }
            return;
        }
        int at = this.frameAt();
        this.width = this.frames[at + 1];
        this.height = this.frames[at + 2];
        for(int index = 0; index < 12; index += 4)
        {
            int left = this.frames[at + 5 + index];
            int top = this.frames[at + 6 + index];
            int right = this.frames[at + 7 + index];
            int bottom = this.frames[at + 8 + index];
            if((this.transform & 2) != 0)
            {
                int swap = left;
                left = -right;
                right = -swap;
            }
            if((this.transform & 1) != 0)
            {
                int swap = top;
                top = -bottom;
                bottom = -swap;
            }
            this.boxes[index] = left << 8;
            this.boxes[index + 1] = top << 8;
            this.boxes[index + 2] = right << 8;
            this.boxes[index + 3] = bottom << 8;
        }
        this.originX = ((this.transform & 2) != 0 ? -this.frames[at + 17] : this.frames[at + 17]) << 8;
        this.originY = ((this.transform & 1) != 0 ? -this.frames[at + 18] : this.frames[at + 18]) << 8;
        this.hitFlags = this.frames[at + 19];
    }

    private int frameAt()
    {
        return 1 + this.frames[0] * ANIMATION_SIZE + (this.frames[this.record + 2] + this.frame) * FRAME_SIZE;
    }

    // Draws the current frame with its anchor at x, y in the view.
    final void drawSprite(Graphics graphics, int x, int y)
    {
        if(this.record < 0)
        {
            return;
        }
        int at = this.frameAt();
        int offsetX = this.frames[at + 3];
        int offsetY = this.frames[at + 4];
        int turn = (this.drawFlags & 65536) != 0 ? 0 : this.transform;
        if((turn & 2) != 0)
        {
            offsetX = -offsetX - this.width;
        }
        if((turn & 1) != 0)
        {
            offsetY = -offsetY - this.height;
        }
        graphics.drawRegion(this.sheet.images[this.frames[at]], 0, 0, this.width, this.height, turn, Game.viewX + x + offsetX, Game.viewY + y + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public void paint(Graphics graphics)
    {
        this.screenX = Game.toScreenX(0, this.posX);
        this.screenY = Game.toScreenY(0, this.posY);
        if(isVisible(this))
        {
            int shake = (this.drawFlags & 786432) == 0 ? this.shakeOffset : 0;
            this.drawSprite(graphics, this.screenX + shake >> 8, this.screenY >> 8);
        }
        this.advanceFrame();
    }

    // Gives the sprite a sheet of each image of the current one, coloured half way between its
    // palette colour and tint. Tinted sheets are kept, so a sheet, palette and tint are made once.
    final void setPalette(int tint)
    {
        for(int index = 0; index < tintedFrom.length; ++index)
        {
            if(tintedFrom[index] == this.sheet && tintedPalette[index] == this.palette && tints[index] == tint)
            {
                this.sheet = tinted[index];
                return;
            }
        }
        Sheet result = new Sheet(this.sheet.images.length);
        for(int index = 0; index < result.images.length; ++index)
        {
            if(this.sheet.images[index] != null)
            {
                int color = Game.paletteColor(this.palette, index);
                int mixed = ((color >> 1 & 0x7f7f7f) + (tint >> 1 & 0x7f7f7f));
                result.images[index] = Game.makeBlock(this.sheet.images[index].getWidth(), this.sheet.images[index].getHeight(), mixed);
            }
        }
        int at = tintCount++ % tinted.length;
        tintedFrom[at] = this.sheet;
        tintedPalette[at] = this.palette;
        tints[at] = tint;
        tinted[at] = result;
        this.sheet = result;
    }

    static boolean animationFinished(BaseSprite sprite)
    {
        return sprite.finished;
    }

    // True on the first tick of the current animation's action frame.
    static boolean atActionFrame(BaseSprite sprite)
    {
        return sprite.record >= 0 && sprite.frames[sprite.record + 4] == sprite.frame && sprite.ticks == 0;
    }

    static boolean isVisible(BaseSprite sprite)
    {
        return (sprite.status & 1) != 0;
    }

    static boolean isAlive(BaseSprite sprite)
    {
        return sprite.health > 0;
    }

    static void setAttributes(BaseSprite sprite, int mask, int value)
    {
        sprite.traits = sprite.traits & ~mask | value & mask;
    }
}
