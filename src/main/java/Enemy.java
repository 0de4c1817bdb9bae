/**
 * Drives every non-player actor by the behaviour number in type. The constructor places the actor
 * on a 16-pixel tile grid and reuses generic fields such as targetX, dirY and accel for
 * type-specific meanings. update runs once per frame and handles, in order, the start delay, the
 * dying fall, player contact, culling behind the camera, a ping-pong animation counter and then
 * the type's own motion. fire and explode add Bullets and Sprites to the shared GameCanvas lists.
 * All terrain checks read GameCanvas.tileMap, indexed as column + row * 256. Types 3 and 4 turn
 * into each other inside fire and update, and update returns false on the frames where it removes
 * an actor.
 */
public final class Enemy {

    int posX;
    int posY;
    /**
     * Visible height in pixels; the geyser and the nectar shrink it each frame to hide the part
     * that has sunk.
     */
    int clipHeight;
    int clipWidth;
    int targetX;
    int targetY;
    int dirX;
    int dirY;
    /**
     * Frames to wait before the velocities move the actor; contact checks and AI still run while
     * it counts down.
     */
    int delay;
    int vx;
    int vy;
    int accel;
    int speed;
    int phase;
    byte type;
    /**
     * Counts 3 down to 0 so the animation advances every fourth frame; the droppy also reads it to
     * pace its acceleration.
     */
    byte tick;
    int anim;
    int animMin;
    int animMax;
    int animStep;
    int frameOffset;

    boolean dead = false;
    /**
     * Set to 1 once explode has used up life; from then on update only applies the falling arc.
     */
    int dying = 0;

    int timer = 0;
    /**
     * Hits left. A value of 99 makes explode return at once, and for type 9 a value of 25 or 50
     * picks the reward.
     */
    int life;
    int mode;
    boolean dirty;
    /**
     * Frames until the next shot; a value of 99 makes explode fire one last shot.
     */
    byte shotTimer;

    public Enemy(int tileX, int tileY, byte type, int delay, int life, int mode) {
        this.type = type;
        // Tile coordinates become pixels: tile (3, 5) starts at (48, 80).
        posX = tileX << 4;
        posY = tileY << 4;
        clipHeight = 24;
        clipWidth = 24;

        this.mode = mode;

        // targetX and targetY start at the spawn tile, which matches type 6's centre cell, so its
        // first update begins the path search.
        targetX = posX >> 4;
        targetY = posY >> 4;
        dirX = -1;
        dirY = 1;
        vx = 0;
        vy = 0;
        tick = 0;
        frameOffset = 0;
        animMin = 0;
        anim = 0;
        animMax = 0;
        animStep = 0;
        shotTimer = 0;
        // Every type gets one hit of life except treasure, which keeps the passed value.
        this.life = 1;
        this.delay = delay;

        switch (this.type) {
            case 0: // ---------------- NORMAL
                animStep = 11;
                animMax = 44;
                vx = -2;
                break;

            case 1: // ---------------- SPINE
                tick = 6;
                shotTimer = 10;
                phase = 0;
                break;

            case 2: // ---------------- CROW
                vx = -2;
                accel = 1;
                animMax = 48;
                break;

            case 3: // ---------------- RABBIT
                // The rabbit remembers its ground Y; the jumping type 4 lands back on it.
                targetY = posY;
                break;

            case 6: // ---------------- SQRIGGAL_DN
                clipHeight = 16;
                break;

            case 7: // ---------------- DROPPY
                animMin = 0;
                animMax = 0;
                anim = 0;
                animStep = 0;
                accel = 0;
                break;

            case 9: // ---------------- TREASURE
                this.life = life;
                break;

            case 10: // ---------------- GEYSER
                this.delay = 40;
                animMin = 18;
                animMax = 19;
                anim = 18;
                animStep = 1;
                accel = 0;
                targetY = posY;
                // The geyser moves between targetY (spawn Y) and targetX, which here holds a Y
                // value 32 pixels lower.
                targetX = posY + 32;
                vy = 1;
                break;

            case 12: // ---------------- NECTAR
                this.delay = 10;
                anim = 0;
                animStep = 24;
                animMax = 24;
                // targetY is the top of the nectar's rise, taken from the spawn Y before posY is
                // moved below.
                targetY = posY + 16;

                dirY = 0;
                // Scans down from the spawn row, and the first tile valued 19..36 sets dirY to
                // that row's pixel Y. For example, spawn row 3 with the first match in row 6 gives
                // dirY 96. With no match, the resting Y is 132.
                for (int row = tileY; row < 8; row++) {
                    if ((dirY == 0) && (tileMapAt(tileX, row) > 18) && (tileMapAt(tileX, row) < 37)) {
                        dirY = row << 4;
                    }
                }

                if (dirY == 0) {
                    dirY = 132;
                }
                posY = dirY;
                break;

            case 8: 
                this.delay = 2;
                vy = 4;
                vx = -1;
                speed = -1;


                dirX = this.posX;
                dirY = 0;


                // Scans from the spawn row up to row 1 and keeps the first row valued 19..36 as
                // dirY; dirY stays 0 if none matches, and row 0 is never checked.
                for (int row = tileY; row > 0; row--) {
                    if ((dirY == 0) && (tileMapAt(tileX, row) > 18) && (tileMapAt(tileX, row) < 37)) {
                        // Convert tile row back to screen Y coordinate
                        dirY = row  << 4;
                    }
                }


                // The gargoyle appears 48 pixels (three tiles) to the right of its tile.
                this.posX += 48;
                break;

            case 5: // ---------------- GEEZER

                this.animMin = 9;
                this.animMax = 9;
                this.animStep = 0;
                this.anim = this.animMin;
                this.accel = this.vx;
                this.targetY = this.posY;

                this.vx = -2;
                this.speed = -2;
                this.phase = 0;
                // targetX counts the hops left before the geezer turns around.
                this.targetX = 2;
                break;

            case 13:
                this.dirty = true;
                break;

            case 14: // ---------------- BIRD
                this.animMin = 0;
                this.anim = 0;
                this.animStep = 24;
                this.frameOffset = 0;
                this.animMax = 24;
                this.vx = -2;
                break;

            default:
                break;
        }
    }

    private static byte tileMapAt(int x, int y) {
        // Rows are 256 tiles wide, so x must stay within 0..255 to read the intended row.
        return GameCanvas.tileMap[x + (y << 8)];
    }

    public final void fire(int fireX, int fireY, int dir) {
        switch (type) {
            case 1: // spine fires bouncing ball
                // Spine balls go on the enemies list as layer-1 bullets, and dir becomes the
                // ball's starting velX.
                GameCanvas.enemies.add(new Bullet(1, (byte)1, fireX, fireY, dir, 0));
                break;

            case 2: // crow fires a weak projectile
                GameCanvas.enemies.add(new Bullet(1, (byte)0, fireX, fireY, 0,1));
                break;

            case 3: // rabbit fires, switching to the jump state after 3 shots
                // Rabbit spray gets double horizontal speed and an upward velY of -3; the third
                // shot turns the rabbit into type 4 and resets phase for the jump count.
                GameCanvas.enemies.add(new Bullet(1, (byte)3, fireX, fireY, dir << 1, -3));
               
                phase++;
                if (phase > 2) {
                    type = 4;
                    phase = 0;
                }
                break;

            case 5: // geezer fires a ball
                // Geezer shots fall straight down at 1 pixel per frame.
                GameCanvas.enemies.add(new Bullet(1, (byte)2, fireX, fireY, 0, 1));
                break;
        }
    }

    public final void explode() {
        if (this.life == 99) {
            return;
        }
         this.life--;
        if (life <= 0) {
        this.dying = 1;
        // A killed actor is kicked up with vy -4 and given leftward drift if it had none; from
        // then on it falls under update's dying branch.
        this.vy = -4;
  
        GameCanvas.playSound(5);
        if (this.vx == 0) {
            this.vx = -4;
        }
        if (this.shotTimer == 99) {
            // Snaps posY down to its tile and aims one tile lower: posY 37 fires from Y 48.
            this.fire(this.posX + 4, (this.posY >> 4 << 4) + 16, 0);
        }
        // Treasure gives no kill score and no type 1 particle.
        if (this.type != 9) {
            GameCanvas.particles.add(new Sprite(this.posX, this.posY, 1));
            GameCanvas.player.addToScore(0, 0, 0, 1, 0, 0);
        }
        GameCanvas.particles.add(new Sprite(this.posX, this.posY, 3));
        GameCanvas.particles.add(new Sprite(this.posX, this.posY, 8));
        }else{
            // A hit the actor survives only shows the type 3 particle.
            GameCanvas.particles.add(new Sprite(this.posX, this.posY, 3));
        }
        
    }

    public final boolean update(Player2 player) {
        int tileIndex;
        byte cellValue;
        int nextTile;
        // While delay counts down, the actor holds still, but the contact and AI code below still
        // runs.
        if (this.delay > 0) {
            this.delay--;
        } else {
            this.posX += this.vx;
            this.posY += this.vy;
        }
        // Cell of the sprite's centre. The + binds tighter than >>, so posX 40 gives 48 >> 4 = 3.
        int cellX = this.posX + 8 >> 4;
        int cellY = this.posY + 8 >> 4;
        // The dying branch adds its own step, so once delay is 0 the actor moves twice per frame;
        // it returns true even on the frame it sets dead.
        if (this.dying == 1) {
            if (this.vy < 12) {
                this.vy++;
            }
            this.posY += this.vy;
            this.posX += this.vx;
            if (this.posY > 300) {
                this.dead = true;
            }
            return true;
        }
        // No contact is checked while the player is respawning.
        if (player.respawnTimer == 0) {
            if (this.type == 6) {
                // Check if player is stomping on top (falling down onto the enemy)
                if (player.pixelX <= this.posX + 24 && player.pixelX + 12 >= this.posX &&  // Horizontal overlap
                    player.pixelY >= this.posY - 20 && player.pixelY <= this.posY - 12 &&      // Player bottom hits enemy top
                    player.velY >= 0) {                                              // Player is falling

                    // Standing on type 6 pins the player 16 pixels above it and carries the player
                    // by vx.
                    player.pixelY = this.posY - 16; // Place player on top of the enemy
                    player.pixelX += this.vx; // Carry the player along with the enemy
                    player.velY = 0; // Stop vertical movement
                    player.landed = true; // Keeps player on the enemy top instead of falling through

                    // Stomp action
                    player.stomped = true;
                } 
            } else if (this.type == 7) {
                // A droppy accepts a stand only while timer is below 26; the first stand starts
                // its timer at 1.
                if (this.timer < 26) {
                    if (player.pixelX <= this.posX + 13 && player.pixelX + 13 >= this.posX &&  // Tight horizontal overlap
                        player.pixelY >= this.posY - 20 && player.pixelY <= this.posY - 12 &&      // Player bottom hits enemy top
                        player.velY >= 0) {  
                        player.pixelY = this.posY - 16;
                        player.velY = 0;
                        player.landed = true;
                        player.stomped = true;
                        if (this.timer == 0) {
                            this.timer = 1;
                         
                        }
                    }
                }
            } else if (this.type == 11) {
                if (player.pixelX <= this.posX + 32 && player.pixelX + 32 >= this.posX &&  // Wide horizontal overlap
                   player.pixelY <= this.posY + 14 && player.pixelY + 12 >= this.posY &&      // Vertical overlap
                   GameCanvas.crouchHeld) {  
                        // Crouching on type 11 stores its cell as the respawn point and sets
                        // resetTimer to 100 before the actor is removed.
                        player.spawnCol = cellX;
                        player.spawnRow = cellY;
                        GameCanvas.resetTimer = 100;
                        this.dead = true;
                        return false;
                }
            } else if (this.type == 13) {
                if (player.pixelX <= this.posX + 32 && player.pixelX + 32 >= this.posX &&  // Wide horizontal overlap
                   player.pixelY <= this.posY + 14 && player.pixelY + 12 >= this.posY) {      // Vertical overlap
                        player.crouching = true;
                }
            } else if (this.type == 8 || this.type == 12) {
                if (player.pixelX <= this.posX + 14 && player.pixelX + 24 >= this.posX &&  // Horizontal overlap
                    player.pixelY <= this.posY + 14 && player.pixelY + 12 >= this.posY) {  // Vertical overlap
                    
                    // Types 8 and 12 can't be stomped; any overlap costs a life.
                    player.loseLife();
                }
            } else if (player.pixelX <= this.posX + 14 && player.pixelX + 14 >= this.posX &&  // Horizontal overlap
                    player.pixelY <= this.posY + 14 && player.pixelY + 12 >= this.posY) {  // Vertical overlap
                if (this.type == 9) {
                    // Treasure with life 25 or 50 pays the matching reward; any other value only
                    // gives the particle.
                    if (this.life == 25) {
                        player.addToScore(0, 0, 0, 0, 1, 0);
                        GameCanvas.particles.add(new Sprite(this.posX, this.posY, 6));
                        player.addTreasure(0, 1);
                    }
                    if (this.life == 50) {
                        player.addToScore(0, 0, 0, 0, 2, 0);
                        player.addTreasure(0, 2);
                        GameCanvas.particles.add(new Sprite(this.posX, this.posY, 7));
                    }
                    GameCanvas.particles.add(new Sprite(this.posX, this.posY, 3));
                    // Zeroes the tileMap cell at the treasure's position before the treasure is
                    // removed.
                    GameCanvas.tileMap[(this.posX >> 4) + (this.posY >> 4 << 8)] = 0;
                    this.dead = true;
                    return false;
                }else{
                    // Touching while moving down is a stomp: the actor takes a hit, and the player
                    // is set 18 pixels above it with an upward bounce of -6.
                    if (player.velY > 0) {
                        this.explode();
                        player.pixelY = this.posY - 18;
                        player.velY = -6;
                    } else {
                        player.loseLife();
                    }
                }
            }
        }

        // Actors more than 3 cells left of camX are removed, except type 6.
        if (cellX < GameCanvas.camX - 3 && type != 6) {
            dead = true;
            return false;
        }



        // Types 9, 11 and 13 have no animation or movement logic.
        if (type == 9 || type == 11 || type == 13 ) {
            return true;
        }



        // Ping-pong animation: every fourth frame anim steps by animStep and reverses at animMax
        // or on reaching animMin. For example, type 14 steps from 0 to 24, clamps at 24, then
        // steps back to 0.
        if (this.tick > 0) {
            this.tick--;
        } else {
            this.tick = 3;
            this.anim += this.animStep;
            if (this.anim >= this.animMax) {
                this.animStep = -this.animStep;
                this.anim = this.animMax;
            } else if (this.anim == this.animMin) {
                this.animStep = -this.animStep;
            }
        }

        // The tile reads below use cellX ± 1, so this range guard keeps them inside the map.
        if (cellX >= 0 && cellX < 256) {
            switch (this.type) {
                case 0: // --- normal
                    // Type 0 restarts its cycle instead of ping-ponging. The 44 set above is
                    // replaced by 0 in the same call, so the values after each step run 11, 22,
                    // 33, 0.
                    if (this.animStep < 0) {
                        this.animStep = 11;
                        this.anim = 0;
                    }
                    if (this.vx < 0) {
                        if (cellX == 0) {
                            this.vx = -this.vx;
                        } else {
                            cellValue = GameCanvas.tileMap[(cellX - 1) + (cellY << 8)];
                            // Turns around when the cell ahead is valued 16..36 or 44, or the cell
                            // below and ahead is under 15; at cellX 0 it always turns.
                            if ((cellValue > 15 && cellValue < 37) || GameCanvas.tileMap[cellX - 1 + (cellY + 1 << 8)] < 15 || cellValue == 44) {
                                this.vx = -this.vx;
                            }
                        }
                    } else if (this.vx > 0) {
                        if (cellX > 254) {
                            this.vx = -this.vx;
                        } else {
                            cellValue = GameCanvas.tileMap[cellX + 1 + (cellY << 8)];
                            // Mirror of the left test, with 42 as the extra turn value; any cellX
                            // above 254 turns, so cellX + 1 stays in range.
                            if (cellValue > 15 && cellValue < 37 || GameCanvas.tileMap[cellX + 1 + (cellY + 1 << 8)] < 15 || cellValue == 42) {
                                this.vx = -this.vx;
                            }
                        }
                    }
                    // frameOffset is 0 for rightward motion and 24 for leftward; at vx 0 it keeps
                    // its old value.
                    if (this.vx > 0) {
                        this.frameOffset = 0;
                    } else if (vx < 0) {
                        this.frameOffset = 24;
                    }
                    break;

                case 1: // --- spine
                    // Spine cycle: shotTimer counts down and shows frame 24 in its last 6 frames.
                    // At 0, phases 1..3 each fire a ball with a 12-frame gap, and phase 4 rests
                    // for 32 frames and restarts, so shots come in bursts of three.
                    if (this.shotTimer > 0) {
                        this.shotTimer--;
                        if (this.shotTimer < 6) {
                            this.anim = 24;
                            this.animMax = 24;
                        }
                    } else {
                        this.phase++;
                        if (this.phase > 3) {
                            this.shotTimer = 32;
                            this.anim = 0;
                            this.animMax = 0;
                            this.phase = 0;
                        } else {
                            this.anim = 48;
                            this.animMax = 48;
                            // Fire spine bullet
                            this.fire(this.posX, this.posY + 11, -2);
                            this.shotTimer = 12;
                        }
                    }
                    break;

                case 2: // --- crow
                    if (this.shotTimer > 0) {
                        this.shotTimer--;
                    } else {
                        // Fire crow bullet
                        this.fire(this.posX + 4, this.posY, 0);
                        // The timer resets to 24 and fires at 0, so the crow shoots every 25
                        // frames.
                        this.shotTimer = 24;
                    }
                    // vy swings between -2 and 2 because accel flips sign whenever vy reaches
                    // either limit, for example 0, 1, 2, 1, 0, -1, -2, -1.
                    vy += accel;
                    if (vy >= 2 || vy <= -2) {
                        accel = -accel;
                    }
                    break;

                case 3: // --- rabbit
                    if (this.shotTimer > 0) {
                        shotTimer--;
                    }
                    // The rabbit shoots toward the player's side every 17 frames, and fire turns
                    // it into a jumper after three shots.
                    if (player.pixelX < this.posX + 8) {
                        this.anim = 20;
                        if (this.shotTimer == 0) {                  
                            // Fire rabbit bullet
                            this.fire(this.posX + 4, this.posY, -1);
                            this.shotTimer = 16;
                        }
                    } else {
                        this.anim = 22;
                        if (this.shotTimer == 0) {
                            // Fire rabbit bullet
                            this.fire(this.posX + 4, this.posY, 1);
                            this.shotTimer = 16;
                        }
                    }
                    break;

                case 6: // --- squiggal_down
                    boolean found = true;
                    // Moves 2 pixels per frame on each axis toward the target cell.
                    if (this.targetX > cellX) {
                        this.vx = 2;
                    } else if (this.targetX < cellX) {
                        this.vx = -2;
                    } else {
                        this.vx = 0;
                    }
                    if (this.targetY > cellY) {
                        this.vy = 2;
                    } else if (this.targetY < cellY) {
                        this.vy = -2;
                    } else {
                        this.vy = 0;
                    }
                    // Search for the next target only once the current one is reached
                    if (cellX == this.targetX && cellY == this.targetY) {
                        found = false;
                    }
                    // Path search walks cellY by dirY; on leaving rows 0..7 it flips dirY, steps
                    // back in and moves one column by dirX. Tiles valued 42..45 become the next
                    // waypoint and also set the direction: 45 down, 44 right, 43 up, 42 left.
                    while (!found) {
                        cellY += this.dirY;
                        if (cellY > 7 || cellY < 0) {
                            this.dirY = -this.dirY;
                            cellY += this.dirY;
                            cellX += this.dirX;
                        }
                        if (GameCanvas.tileMap[cellX + (cellY << 8)] > 41 && GameCanvas.tileMap[cellX + (cellY << 8)] < 46) {
                            this.targetX = cellX;
                            this.targetY = cellY;
                            found = true;
                        }
                        // Reaching column 0, or getting more than 16 columns past the old target,
                        // ends the search with a target off one end of the map.
                        if (cellX == 0) {
                            this.targetX = -100;
                            found = true;
                        }
                        if (cellX > this.targetX + 16) {
                            this.targetX = 256;
                            found = true;
                        }

                        tileIndex = cellX + (cellY << 8);
                        if (GameCanvas.tileMap[tileIndex] == 45) {
                            this.dirY = 1;
                        }
                        if (GameCanvas.tileMap[tileIndex] == 44) {
                            this.dirX = 1;
                        }
                        if (GameCanvas.tileMap[tileIndex] == 43) {
                            this.dirY = -1;
                        }
                        if (GameCanvas.tileMap[tileIndex] == 42) {
                            this.dirX = -1;
                        }
                    }
                    break;

                case 7: // --- droppy
                    // timer only runs after a stand has set it to 1. From 12, that is 11 frames
                    // later, the droppy falls, accel grows once per four-frame tick cycle, and the
                    // droppy is removed below Y 136.
                    if (this.timer != 0) {
                        this.timer++;
                    }
                    if (this.timer >= 12) {
                        if (this.tick == 3) {
                            this.accel++;
                        }
                        if (this.vy < 12) {
                            this.vy += this.accel;
                        }
                        if (this.posY > 136) {
                            this.dead = true;
                        }
                    }
                    break;
                case 4: // --- rabbitjump
               
                    if (vy < 4) {
                        vy++;
                    }
                    // Lands on the rabbit's original ground Y and bounces with vy -4; the sixth
                    // landing turns it back into a resting type 3.
                    if (posY > targetY) {
                        posY = targetY;
                        vy = -4;
                        phase++;
                        if (phase > 5) {
                            type = 3; // change back to rabbit
                            phase = 0;
                            vy = 0;
                        }
                    }
                    anim = 21; // jumping frame
                    break;
                case 5: // --- geezer
                    // Phase 0 is airborne, with gravity capped at 4; landing at targetY starts a
                    // 10-frame rest counted in phase.
                    if (this.phase == 0) {
                        this.anim = 10;
                        if (this.vy < 4) {
                            this.vy++;
                        }
                        if (this.posY > this.targetY) {
                            this.posY = this.targetY;
                            this.vy = 0;
                            this.vx = 0;
                            this.phase = 10;
                        }
                    } else {
                        this.anim = 9;
                        if (this.phase > 0) {
                            this.phase--;
                        }
                        // targetX counts 2, 1, 0 across landings. The landing that finds 0 resets
                        // it to 2 and flips speed, so the geezer turns on every third hop and
                        // fires on every hop.
                        if (this.phase == 0) {
                            if (this.targetX > 0) {
                                this.targetX--;
                            } else {
                                this.targetX = 2;
                                this.speed = -this.speed;
                                if (this.speed > 0) {
                                    this.frameOffset = 2;
                                } else if (this.speed < 0) {
                                    this.frameOffset = 0;
                                }
                            }
                            // phase is 0 again here, so the airborne branch runs next frame.
                            this.vx = this.speed;
                            this.vy = -6;
                            // Fire geezer bullet
                            this.fire(this.posX + 4, this.posY, 0);
                        }
                    }
                    break;

                case 8: // --- gargoyle
                    // The gargoyle only changes on even animFrame values.
                    if (GameCanvas.animFrame % 2 != 0) {
                        break; // Only update on even frames
                    }

                    // Accelerate the climb
                    if (vy > -8) { // Max climb speed clamp
                        vy--;
                    }

                    // speed -1 pushes vx from -1 toward -11; once vx is below -10, speed becomes 1
                    // for good, so vx rises on every later even frame.
                    vx += speed; // Accelerate horizontally

                    // Reverse the horizontal acceleration once moving fast enough to the left
                    if (vx < -10) {
                        speed = 1;
                    }
                    break;
                case 10: // --- geyser
                    // The geyser moves 1 pixel per frame between targetY and targetX (32 lower),
                    // so exact equality catches both ends.
                    if (this.posY == this.targetY) {
                        this.vy = 1;
                    } else if (this.posY == this.targetX) {
                        this.vy = -1;
                    }
                    // The visible height shrinks as the geyser sinks: 10 pixels below targetY
                    // gives 6, and 16 or more gives 0.
                    this.clipHeight = 16 - (this.posY - this.targetY);
                    if (this.clipHeight < 0) {
                        this.clipHeight = 0;
                    }
                    break;
                case 12:
                    // Nectar rises while accel is -1 and falls while it is +1, with vy clamped to
                    // ±6. It starts with accel 0 and posY at dirY, so the first frame flips accel
                    // to -1.
                    this.vy += this.accel;
                    if (this.vy < -6) {
                        this.vy = -6;
                    } else if (this.vy > 6) {
                        this.vy = 6;
                    }
                    if (this.vy < 0) {
                        this.frameOffset = 0;
                    } else {
                        this.frameOffset = 24;
                    }
                    this.clipHeight = 24;
                    // Hides the part below the resting line dirY: with posY 10 above dirY, 24 - 14
                    // = 10 rows stay visible.
                    if (this.posY + 24 > this.dirY) {
                        this.clipHeight = 24 - (this.posY + 24 - this.dirY);
                        if (this.clipHeight < 0) {
                            this.clipHeight = 0;
                        }
                    }
                    if (this.accel < 0) {
                        // Switches to falling when the next step would reach targetY; on the way
                        // down, it snaps to dirY and turns upward again.
                        if (this.posY + this.vy <= this.targetY) {
                            this.accel = 1;
                        }
                        break;
                    } else {
                        if (this.posY >= this.dirY) {
                            this.accel = -1;
                            this.posY = this.dirY;
                        }
                        break;
                    }
                case 14: // --- bird
                    // The bird uses the same turn rules as type 0 but keeps its own ping-pong
                    // animation.
                    if (this.vx < 0) {
                        if (cellX == 0) {
                            this.vx = -this.vx;
                        } else {
                            nextTile = GameCanvas.tileMap[(cellX - 1) + (cellY << 8)];
                            if ((nextTile > 15 && nextTile < 37) || GameCanvas.tileMap[cellX - 1 + (cellY + 1 << 8)] < 15 || nextTile == 44) {
                                this.vx = -this.vx;
                            }
                        }
                    } else if (this.vx > 0) {
                        if (cellX > 254) {
                            this.vx = -this.vx;
                        } else {
                            nextTile = GameCanvas.tileMap[cellX + 1 + (cellY << 8)];
                            if (nextTile > 15 && nextTile < 37 || GameCanvas.tileMap[cellX + 1 + (cellY + 1 << 8)] < 15 || nextTile == 42) {
                                this.vx = -this.vx;
                            }
                        }
                    }
                    if (this.vx > 0) {
                        this.frameOffset = 0;
                    } else if (vx < 0) {
                        this.frameOffset = 24;
                    }
                    break;

            }
        }
        // Only set when update runs to the end; the early returns above skip it.
        dirty = true;
        return true;
    }
}
