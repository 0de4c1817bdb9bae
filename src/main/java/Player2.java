/**
 * Holds one player's state and advances it one tick per update call, testing gravity, landing,
 * head bumps and walls against GameCanvas.tileMap, which has 256 columns per row and 16-pixel
 * tiles. Score and treasure are arrays of decimal digits with carry; reset allocates them, so it
 * must run before updateScore, addToScore or addTreasure. spawn places the player with a 35-tick
 * invulnerable spell, and loseLife starts respawnTimer, during which update only plays a
 * knocked-back fall.
 */
public final class Player2 {
    public Player2() {
    }

    public final void reset() {
        scoreDigits = new int[6];
        int i = 6;
        while (--i >= 0)
            scoreDigits[i] = 0;
        respawnTimer = 0;
        pixelX = -99;
        lifeCount = 3;
        treasureDigits = new int[2];
        treasureDigits[0] = 0;
        treasureDigits[1] = 0;
        lives = 2;
    }

    public final void spawn(int col, int row) {
        pixelX = col << 4;
        // Column and row are 16-pixel tiles; row 3 gives pixelY 40, 8 pixels above the row's top.
        pixelY = (row << 4) - 8;
        // Keeps only bit 5 of the column: column 40 gives 32, column 70 gives 0.
        GameCanvas.maxCamX = (pixelX >> 4 & 0x20);
        GameCanvas.scrollOffsetX = 0;
        velY = 0;
        velX = 0;
        facing = 1;
        crouching = false;
        onGround = false;
        fireCooldown = 0;
        accel = 1;
        frame = 1;
        frameDelay = 1;
        landed = false;
        invulnerable = true;
        invulnerableTimer = 35;
        GameCanvas.redraw = true;
    }

    public final void updateScore() {
        // scoreDigits[0] is the most significant digit: {0,1,2,3,4,5} gives score 12345 and
        // scoreText "012345".
        score = scoreDigits[5] + scoreDigits[4] * 10 + scoreDigits[3] * 100 + scoreDigits[2] * 1000 + scoreDigits[1] * 10000 + scoreDigits[0] * 100000;
        scoreText = new StringBuffer().append(scoreDigits[0]).append(scoreDigits[1]).append(scoreDigits[2]).append(scoreDigits[3]).append(scoreDigits[4]).append(scoreDigits[5]).toString();
    }

    public final void addToScore(int digit0, int digit1, int digit2, int digit3, int digit4, int digit5) {
        scoreDigits[5] += digit5;
        scoreDigits[4] += digit4;
        scoreDigits[3] += digit3;
        scoreDigits[2] += digit2;
        scoreDigits[1] += digit1;
        scoreDigits[0] += digit0;
        // carry overflowing digits into the next higher one
        int i = 6;
        // Runs from the lowest digit upward so a carry cascades in one pass: {0,0,0,9,9,9} plus 1
        // in digit5 becomes {0,0,1,0,0,0}. Index 0 receives carries but is not itself reduced.
        while (--i > 0)
            while (scoreDigits[i] > 9) {
                scoreDigits[i] -= 10;
                scoreDigits[i - 1]++;
            }

    }

    /**
     * treasureDigits holds a two-digit count and reaching 50 grants a life. Example: {4,8} plus
     * (0,3) becomes {5,1}, which adds a life, spawns a kind-5 sprite at the player and leaves
     * {0,0}.
     */
    public final void addTreasure(int high, int low) {
        treasureDigits[1] += low;
        treasureDigits[0] += high;
        if (treasureDigits[1] > 9) {
            treasureDigits[1] -= 10;
            treasureDigits[0]++;
        }
        if (treasureDigits[0] > 4) {
            lifeCount++;
            GameCanvas.playSound(4);
            GameCanvas.particles.add(new Sprite(pixelX, pixelY, 5));
            for (; treasureDigits[0] > 4;)
                treasureDigits[0] -= 5;

            treasureDigits[1] = 0;
        }
    }

    public final void loseLife() {
        if (invulnerable || respawnTimer > 0)
            return;
        invulnerableTimer = 40;
        lifeCount--;
        respawnTimer = 20;
        // Knockback applies only when not rising, pushing 4 pixels per tick upward and opposite
        // the facing direction.
        if (velY >= 0) {
            velY = -4;
            landed = false;
            if (facing > 0)
                velX = -4;
            else
                velX = 4;
        }
        // The last life gets a longer 64-tick fall and settles the final score.
        if (lifeCount == 0) {
            GameCanvas.playSound(2);
            respawnTimer = 64;
            updateScore();
        } else {
            GameCanvas.playSound(1);
        }
    }

    public final void update() {
        int groundTile = 0;
        // grounded comes from the previous tick; stomped is cleared so it counts for one tick
        // only.
        int grounded = (landed || stomped) ? 1 : 0;
        stomped = false;
        int dx = 0;
        int dy = 0;
        // While knocked back the player only falls: velY grows by 1 per tick, skipping 0 because
        // velY 0 would end the fall, until pixelY passes 146.
        if (respawnTimer > 0) {
            frame = 44;
            respawnTimer--;
            if (velY != 0) {
                pixelY += velY;
                velY++;
                if (velY == 0)
                    velY = 1;
                if (pixelY > 146)
                    velY = 0;
            }
            return;
        }
        int centerCol = pixelX + 8 >> 4;
        int footRow = pixelY >> 4;
        if (footRow >= -1 && footRow < 7) {
            groundTile = GameCanvas.tileMap[centerCol + (footRow + 1 << 8)] % 41;
            // A 36 underfoot turns back to 35 here, and the end of this method turns a 35 under
            // the new position into 36, so the tile reads 36 while occupied and reverts the tick
            // after the player leaves.
            if (groundTile == 36)
                GameCanvas.tileMap[centerCol + (footRow + 1 << 8)] = 35;
        }
        int leftCol;
        int rightCol = leftCol = pixelX >> 4;
        // The second column counts once the player is more than 4 pixels into a tile: pixelX 37
        // gives columns 2 and 3.
        if (pixelX % 16 > 4)
            rightCol++;
        // Looks ahead by half the vertical speed: pixelY 40 with velY 8 gives row 2.
        int nextRow = pixelY + (velY >> 1) >> 4;
        int count = 0;
        if (facing > 0)
            tileOffset = 0;
        else
        if (facing < 0)
            tileOffset = 24;
        // Walking advances frame 0, 11, 22, 33, 44, then back to 0, once every third tick because
        // frameDelay counts 2, 1, 0.
        if (velX != 0 && grounded != 0) {
            if (crouching)
                frame = 0;
            else
            if (frameDelay > 0) {
                frameDelay--;
            } else {
                frameDelay = 2;
                if (frame < 44)
                    frame += 11;
                else
                    frame = 0;
            }
        } else
        if (velX == 0 && grounded != 0)
            frame = 11;
        // Cleared every tick, so crouching must be set again before each update to keep frame 0.
        crouching = false;
        // past the end of the map: keep walking out
        if (leftCol > 252) {
            // Accelerates by 2 per tick up to 6 or 7; the sound plays only on the first tick
            // because invulnerable is set after it.
            if (velX < 6)
                velX += 2;
            pixelX += velX;
            velY = 0;
            if (!invulnerable)
                GameCanvas.playSound(3);
            invulnerable = true;
            return;
        }
        // fell out of the map or onto a deadly tile
        if ((nextRow > 6 || groundTile == 37 || groundTile == 38) && respawnTimer == 0) {
            // A pending GameCanvas.resetTimer is used up instead of a life, still starting the
            // 20-tick fall.
            if (GameCanvas.resetTimer > 0) {
                GameCanvas.resetTimer = 0;
                respawnTimer = 20;
            } else {
                loseLife();
            }
            velY = -4;
            return;
        }
        if (velY < 0) {
            if (nextRow >= 0) {
                int leftTile = GameCanvas.tileMap[leftCol + (nextRow << 8)] % 37;
                int rightTile = GameCanvas.tileMap[rightCol + (nextRow << 8)] % 37;
                // Rising: tiles up to 18 after % 37 let the player through, anything higher stops
                // upward motion; each tick adds accel, slowing the rise.
                if (leftTile <= 18 && rightTile <= 18) {
                    if (velY < 12)
                        velY += accel;
                    landed = false;
                } else {
                    velY = 0;
                }
            } else {
                if (velY < 8)
                    velY += accel;
                landed = false;
            }
        } else
        if (nextRow >= -1) {
            int leftTile = GameCanvas.tileMap[leftCol + (nextRow + 1 << 8)] % 37;
            int rightTile = GameCanvas.tileMap[rightCol + (nextRow + 1 << 8)] % 37;
            // Falling: tiles up to 14 are open, so tiles 15 to 18 can be landed on yet jumped
            // through from below.
            if (leftTile <= 14 && rightTile <= 14) {
                landed = false;
                if (velY < 8)
                    velY += accel;
            } else {
                if (grounded == 0)
                    frame = 44;
                landed = true;
                velY = 0;
                accel = 1;
                fireCooldown = 0;
                // Snaps onto the ground: nextRow 3 gives pixelY 48, resting on row 4.
                pixelY = (nextRow + 1 << 4) - 16;
            }
        } else {
            landed = false;
            if (velY < 8)
                velY += accel;
        }
        int newRow = pixelY + velY >> 4;
        if (velX < 0) {
            facing = -1;
            // Walls are tiles 19 to 36 beside the player and stop it only while it is less than 4
            // pixels into its tile; pixelX > 16 keeps leftCol - 1 at 0 or more.
            if (pixelX > 16 && newRow >= 0) {
                int sideTile = GameCanvas.tileMap[(leftCol - 1) + (newRow << 8)] % 37;
                if (sideTile > 18 && sideTile < 37 && pixelX % 16 < 4)
                    velX = 0;
            }
        }
        if (velX > 0) {
            facing = 1;
            if (newRow >= 0) {
                int sideTile = GameCanvas.tileMap[(leftCol + 1) + (newRow << 8)] % 37;
                if (sideTile > 18 && sideTile < 37 && pixelX % 16 < 4)
                    velX = 0;
            }
        }
        pixelX += velX;
        pixelY += velY;
        if (grounded == 0)
            frame = 55;
        int newCenterCol = pixelX + 8 >> 4;
        int newFootRow = pixelY >> 4;
        if (newFootRow >= -1 && newFootRow < 7) {
            int tile = GameCanvas.tileMap[newCenterCol + (newFootRow + 1 << 8)] % 37;
            if (tile == 35)
                GameCanvas.tileMap[newCenterCol + (newFootRow + 1 << 8)] = 36;
        }
        if (invulnerableTimer > 0) {
            invulnerableTimer--;
            invulnerable = true;
            return;
        } else {
            invulnerable = false;
            return;
        }
    }

    public int pixelX;
    public int pixelY;
    public int spawnCol;
    public int spawnRow;
    public byte velY;
    public byte accel;
    public byte velX;
    public byte lives;
    public boolean crouching;
    public boolean onGround;
    public byte facing;
    public int frame;
    public byte frameDelay;
    public int tileOffset;
    public int fireCooldown;
    public boolean invulnerable;
    public int invulnerableTimer;
    public byte respawnTimer;
    public int scoreDigits[];
    public int treasureDigits[];
    public int score;
    public String scoreText;
    public byte lifeCount;
    public boolean landed;
    public boolean stomped;
}
