/*
 * Holds one world object's position, motion and action, and turns them into a screen position.
 * Positions and speed are fixed point with 10 fractional bits, and angles are whole degrees handed
 * to Trig. move() advances the sprite or discards it when far from the target. project() sets
 * visibility, screen and radar coordinates and a depth-based frame offset relative to a viewer
 * sprite, and draw() uses those fields, so project must run before draw in a frame. The action id
 * picks both the behaviour class, through getAction, and the image frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    public int prevX;
    public int prevY;
    public int x;
    public int y;
    public int altitude;
    public int screenX;
    public int screenY;
    public int frameOffset;
    public int radarX;
    public int radarY;
    public boolean visible;
    public boolean dirty;
    public byte  action;
    public int phase;
    public int speed;
    public int heading;
    public int climb;
    public int health;

    /**
     * Negative actions, such as the -2 set by kill(), report -2; otherwise the id times 3 selects
     * a 3-bit class from the constant.
     */
    public int getAction() {
        if (action < 0) {
            return -2;
        }
        // packed 3-bit action class for each action id
        return (int)(1152875560728109640L >> (action * 3) & 0x7L);
    }

    /**
     * Places the sprite at a random offset of -128 to 127 units on each axis from src, using two
     * separate 8-bit fields of one random value. The new action id also becomes its starting
     * health.
     */
    public void init(Sprite src) {
        int       r = GameScreen.randomInt();
        action = (byte) GameScreen.randomRange(1, 12);
        health = action;
        x = ((r >> 2) & 0xff) - 128;
        x <<= 10;
        y = ((r >> 12) & 0xff) - 128;
        y <<= 10;
        x += src.x;
        y += src.y;
        heading = r % 360;
        altitude = 0;
        speed     = 0;
        climb   = 0;
        dirty = true;
        phase   = 0;  
    }

    /**
     * Class 4 launches from par along par's heading, and class 5 launches from src aimed at par.
     * Class 6 launches from par, higher and climbing 8 per move. Other classes keep their position
     * and motion.
     */
    public void setAction(Sprite par, Sprite src, int act) {
        action = (byte)act;
        switch (getAction()) {
        case 4:
            x  = par.x;
            y  = par.y;
            altitude  = 128;
            heading  = par.heading;
            speed = 6 << 10;
            break;  
        case 5:
            x = src.x;
            y = src.y;
            altitude = 128;
            heading = Trig.atan2(par.x - src.x, par.y - src.y);
            speed = 6 << 10;
            break;
        case 6:
            x = par.x;
            y = par.y;
            altitude = 140;
            heading = par.heading;
            speed = 5 << 10;
            climb = 8;
            break;
        }
        phase   = 0;
        dirty = true;
    }

    /**
     * Rounds action down to the first id of its group of four, then adds dir. Action 7 gives 6 &
     * 12 = 4, plus 1 is 5, then 5 + dir.
     */
    public void advanceFrame(int dir) {
        --action;
        action &= 0xc;
        ++action;
        action += dir;
    }

    /**
     * Returns true only on the hit that kills. A killed class-3 sprite is reset by advanceFrame(0)
     * to 1, 5, 9 or 13, whose low two bits are 01, so later hits fail the check below.
     */
    public boolean onHit(int hitType) {
        boolean isKilled = false;

        switch (getAction()) {
        case 1:
            if (action == 3)
                action = 16;
            break;
        case 3:
            if ((action & 3) != 1)
                switch (hitType) {
                case 4:
                    // Type 4 costs 3 health; type 7 kills at once.
                    health -= 3;
                    if (health <= 0) {
                        advanceFrame(0);
                        speed = 0;
                        phase = 0;
                        isKilled  = true;
                    }
                    break;
                case 7:
                    health  = 0;
                    advanceFrame(0);
                    speed = 0;
                    phase = 0;
                    isKilled  = true;
                    break;
                }
            break;
        }
        return isKilled;
    }

    public void kill() {
        action = -2;
        visible = false;
    }

    public void move(Sprite target) {
        // Long arithmetic keeps the squared distance from overflowing; beyond 2^36, a distance of
        // 256 units, the sprite is killed.
        long relY = y - target.y;
        long relX = x - target.x;
        long dist  = relX * relX + relY * relY;
        if (dist > 0x1000000000L) {
            kill();
            return;
        }
        if (speed != 0) {
            prevX = x;
            prevY = y;
            // The heading must already lie in 0 to 359 for Trig. At heading 0 with speed 6 << 10,
            // x grows by 1024 * 6144 >> 10 = 6144, which is six units per call.
            x += Trig.sin(heading) * speed >> 10;
            y += Trig.cos(heading) * speed >> 10;
        }
        altitude += climb;
        dirty = false;
    }

    // transforms the sprite into the viewer's space and computes its screen position
    public void project(Sprite self) {
        visible = true;
        int relY = y - self.y;
        int relX = x - self.x;
        int r;
        int ry = 0, rx = 0;
        int tmp;
        r = self.heading;
        // The four axis headings take their own cases, so the default branch, which divides by sin
        // through tan and csc, never runs at 90 or 270, where sin is zero.
        switch (r) {
        case 0:
        case 180:
            relX = relX * Trig.sin(r) >> 10;
            rx    = relX;
            ry    = -(relY * Trig.sin(r)) >> 10;
            break;
        case 90:
        case 270:
            relY = relY * Trig.cos(r) >> 10;
            rx    = relY;
            ry    = relX * Trig.cos(r) >> 10;
            break;
        default:
            tmp = (Trig.tan(r) * relX - (relY << 10)) >> 10;
            int ctmp = relX * Trig.csc(r) >> 10;
            ctmp -= ((Trig.cos(r)) * tmp >> 10);
            rx = ctmp;
            ry = (tmp * Trig.sin(r)) >> 10;
            break;  
        }

        // After rotation, rx is the depth ahead and ry the sideways offset; shifting by 14 gives
        // radar cells of 16 units.
        radarX = ry >> 14;
        radarY = -(rx >> 14);

        // Only depths of 1 to 127 whole units are drawn.
        int dist = relX = rx  >> 10;
        if (dist <= 0) {
            visible = false;
            return;
        }
        if (dist >= 128) {
            visible = false;
            return;
        }
        int z = scale(relX);
        // The sideways offset shrinks with distance and is centred at x = 64, with a 20-pixel
        // margin either side before culling.
        int sx = damp(z, ry) + 64;
        if (sx < -20) {
            visible = false;
            return;
        }
        if (sx > 148) {
            visible = false;
            return;
        }

        int dy  = this.altitude << 10;
        dy = damp(z, dy);
        dy >>= 5;
        // Picks frame 0 to 3 by depth: depth 1 gives 0, 32 gives 1, and 64 and beyond give 3.
        frameOffset = (128 * 128  - (128 - relX) * (128 - relX)) * 4 / (128 * 128);
        
        screenY = 128 - z - dy;
        screenX = sx;   
    }

    public int frameIndex(int dir) {
        int i = 0;
        // Four frames per action id, so action 1 uses frames 0 to 3 and action 2 uses frames 4 to
        // 7.
        i += (action << 2) - 4 + dir;
        return i;
    }

    public void draw(Graphics g, ResourcePack pak) {
        if (!visible)
            return;
        // selectFrame must run first so that pak.image holds this frame's picture.
        pak.selectFrame(frameIndex(frameOffset));

        g.drawImage(pak.image, screenX, screenY, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public int halfWidth(ResourcePack pak) {
        return pak.getFrameWidth(frameIndex(frameOffset)) >> 1;
    }

    /**
     * A piecewise curve keyed on |i| / 32: 20 maps to 28, 64 to 56 and 100 to 61, so distant
     * depths change the result less.
     */
    public static int scale(int i) {
        switch (Math.abs(i) >> 5) {
        case 0:
            return (7 * i << 1) / 10;
        case 1:
            return ((7 * i << 2) + ((i > 0 ? 42 : -42) << 6)) / 80;
        case 2:
            return ((7 * i << 2) + ((i > 0 ? 126 : -126) << 6)) / 176;
        default:
            return ((i << 1) + ((i > 0 ? 18 : -18) << 6)) / 22;
        }
    }

    /**
     * Multiplies y by 448 - 6 * scale and divides by 65536. At scale 28 the factor is 280, and
     * farther objects, with a larger scale, get a smaller factor.
     */
    public static int damp(int scale, long y) {
        return (int)((y * (448 - scale * 6)) >> 16);
    }

    public static long distSq(long x1, long y1, long x2, long y2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }
}
