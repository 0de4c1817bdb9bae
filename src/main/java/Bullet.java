/**
 * Models one projectile or falling effect. The constructor sets its start offset, hit box and
 * timers from kind. move advances it one frame and kills it once it leaves the 200-pixel-wide
 * window starting at minX or drops below y 136. collidesWith tests box overlap on the same layer.
 * The public dead flag is set both by move and by a successful collidesWith. For kind 2 that flag
 * is also the armed state: the shot only counts as a hit after move marks it dead and grows its
 * box.
 */
public final class Bullet {

    public int velX;
    public int velY;
    public int bounceVy;
    public int x;
    public int y;
    public int spriteOffsetX;
    public int spriteWidth;
    public int hitW;
    public int hitH;
    public boolean visible;
    public byte kind;
    public int layer;
    public int timer;
    public boolean dead = false;

    public Bullet(int layer, byte kind, int posX, int posY, int velX, int velY) {

        this.kind = kind;
        this.layer = layer;
        this.velX = velX;
        this.velY = velY;
        this.spriteOffsetX = 0;
        this.hitW = 16;
        this.hitH = 16;
        this.x = posX;
        this.y = posY;
        // Rightward shots start 12 pixels further right; a zero or negative velX keeps posX as
        // given.
        if (this.velX > 0) {
            this.x += 12;
        }
        this.visible = true;
        switch (this.kind) {
            case 0: // ball (from crow)
                this.y += 4;
                this.spriteWidth = 0;
                this.spriteOffsetX = 0;
                this.hitW = 7;
                this.hitH = 9;
                break;

            case 1: // spine ball
                this.y -= 7;
                this.spriteWidth = 9;
                this.spriteOffsetX = 0;
                this.hitW = 7;
                this.hitH = 7;
                this.timer = 15;
                break;

            case 2: // geezer shot
                this.y -= 7;
                this.spriteWidth = 9;
                this.spriteOffsetX = 0;
                this.hitW = 7;
                this.hitH = 7;
                this.timer = 15;
                break;

            case 3: // rabbit jump spray
                this.spriteWidth = 8;
                this.spriteOffsetX = 9;
                this.hitW = 8;
                this.hitH = 8;
                // Upward speed for the next bounce in move; each bounce shrinks it by 2.
                this.bounceVy = -7;
                this.timer = 3;
                break;

            case 4: // broken heart
                this.spriteWidth = 16;
                this.hitW = 16;
                this.hitH = 16;
                // Kind 4 ignores the passed velocities and always rises straight up from -8.
                this.velY = -8;
                this.velX = 0;
                break;
        }
    }

    public final void move(int minX) {
        this.x += this.velX;
        this.y += this.velY;
        // Tile coordinates come from the position after the first step, before kinds 3 and 4 add
        // their second step below.
        int tileX = this.x >> 4;
        int tileY = this.y >> 4;

        // The bounds test runs before any kind logic, so a bullet that leaves the window this
        // frame gets no further update.
        if (this.y > 136 || this.x < minX || this.x > minX + 200) {
            this.dead = true;
            return;
        }

        switch (this.kind) {
            case 0: // default (crow ball)
                if (this.velY < 10) {
                    this.velY++;
                }
                break;

            case 1: // spine ball
                // Spine balls speed up by 1 per frame until the magnitude reaches 12; fired with
                // velX -2, they reach -12 after ten frames.
                if (this.velX < 0 && this.velX > -12) {
                    this.velX--;
                }
                if (this.velX > 0 && this.velX < 12) {
                    this.velX++;
                }
                break;

            case 2: // geezer shot
                if (timer > 0) {
                    timer--; // counts down to burst point
                } else {
                    // spawn burst particle
                    GameCanvas.particles.add(new Sprite(this.x, this.y - 7, 4));
                    // mark the shot as burst
                    this.dead = true;

                    // enlarge the hit box around the burst
                    this.x -= 8;
                    // The box moves 8 pixels up and left and grows by 16 on each side, so a 7x7
                    // box becomes a 23x23 box centred on the old one.
                    this.hitW += 16;
                    this.y -= 8;
                    this.hitH += 16;
                }

                // flicker visibility in last 10 frames
                if (timer < 10 && timer % 2 == 0) {
                    this.visible = false;
                } else {
                    this.visible = true;
                }
                break;

            case 3: // rabbit jump spray
                // This is a second horizontal step, so kind 3 moves 2 x velX per frame; every
                // fourth frame velX decays by one toward a magnitude of 1.
                this.x += this.velX;

                if (timer > 0) {
                    timer--;
                } else {
                    if (velX < -1) {
                        velX++;
                    } else if (velX > 1) {
                        velX--;
                    }
                    timer = 3;
                }

                if (velY < 8) {
                    velY++;
                }

                // Only rows 0..6 are probed, so tileY + 1 stays within 8 rows; rows are 256 tiles
                // wide, and any tile whose value mod 37 exceeds 18 stops a falling spray.
                if (tileY > -1 && tileY < 7 && velY > 0 && GameCanvas.tileMap[tileX + ((tileY + 1) << 8)] % 37 > 18) {
                    velY = bounceVy;
                    y = (tileY << 4) + 8; // keep it above the tile
                    // With bounceVy starting at -7, the spray bounces with -7, -5, -3 and -1; by
                    // the fourth bounce bounceVy is no longer below -2, so the spray bursts and
                    // dies.
                    if (bounceVy < -2) {
                        bounceVy += 2;
                        return;
                    }
                    GameCanvas.particles.add(new Sprite(x, y - 7, 4)); // spawn particle
                    dead = true;
                }
                break;

            case 4: // broken heart
                // Kind 4 also moves twice vertically per frame.
                this.y += this.velY;
                if (this.velY < 12) {
                    this.velY++;
                }
                if (this.y > 136) {
                    this.dead = true;
                }
                break;
        }
    }

    public final boolean collidesWith(int otherX, int otherY, int otherW, int otherH, int layer) {
        if (this.layer != layer) {
            return false;
        }

        // geezer shot (kind == 2) only hits once it has burst
        if (this.kind == 2 && !this.dead) {
            return false;
        }

        int myRight = this.x + this.hitW;
        int myBottom = this.y + this.hitH;

        // check overlap
        if (otherX > myRight || otherX + otherW < this.x || otherY > myBottom || otherY + otherH < this.y) {
            return false;
        }

        // if collided, mark bullet as dead
        if (this.kind == 4) { // broken heart
            // velY starts at -8 and move raises it by one per call, so the heart is ignored until
            // the second move brings it to -6.
            if (this.velY < -6) { // bullet is still climbing
                return false; // no collision yet
            }
            this.dead = true;
            return true;
        }

        this.dead = true;
        return true;
    }
}
