/**
 * Short-lived sprite whose constructor picks size, speed, accel, phase and timing by type, folding
 * types 2, 6 and 7 into kind 1 with their own values. Each step call counts frameDelay down and,
 * when it reaches 0, reloads it to 3, adds accel to speed and applies the kind's end rule; kinds
 * 1, 5 and 9 also move vertically every call, and kind 9 sways sideways. step returns false only
 * when kinds 0, 3, 4 or 8 expire; other kinds set dead and return true.
 */
public final class Sprite {
    public Sprite(int px, int py, int type) {
        posX = px;
        posY = py;
        width = 16;
        height = 16;
        kind = type;
        frameDelay = 2;
        switch (kind) {
            case 0:
                speed = 80;
                accel = 8;
                phase = 25;
                width = 8;
                height = 8;
                break;

            case 1:
                speed = 22;
                frameDelay = 16;
                height = 10;
                accel = 0;
                phase = 0;
                vertVel = 6;
                break;

            case 2:
                speed = 3;
                frameDelay = 16;
                height = 8;
                accel = 8;
                phase = 0;
                vertVel = 0;
                kind = 1;
                break;

            case 3:
                speed = 0;
                accel = 16;
                phase = 25;
                break;

            case 4:
                speed = 0;
                accel = 1;
                phase = 16;
                break;

            case 8:
                speed = 0;
                accel = 16;
                phase = 41;
                break;

            case 5:
                speed = 64;
                accel = 0;
                frameDelay = 25;
                phase = 9;
                width = 32;
                height = 16;
                vertVel = 0;
                break;

            case 6:
                speed = 0;
                frameDelay = 25;
                phase = 0;
                width = 10;
                height = 10;
                accel = 0;
                vertVel = 6;
                kind = 1;
                break;

            case 7:
                speed = 10;
                frameDelay = 25;
                phase = 0;
                width = 12;
                height = 10;
                accel = 0;
                vertVel = 6;
                kind = 1;
                break;

            case 9:
                speed = 38;
                accel = 12;
                phase = 0;
                vertVel = 0;
                timer = 0;
                // Even posX starts the sway rightward, odd leftward.
                if (posX % 2 == 0)
                    dir = 1;
                else
                    dir = -1;
                life = 25;
                width = 12;
                height = 12;
                break;
        }
        dead = false;
    }

    public final boolean step() {
        if (frameDelay > 0) {
            frameDelay--;
        } else {
            // After the first advance, the next comes every fourth call as frameDelay counts 3, 2,
            // 1, 0.
            frameDelay = 3;
            speed += accel;
            switch (kind) {
                case 0:
                    speed -= 8;
                    phase += 8;
                    // Speed stays at 80 because accel 8 is taken back, while phase climbs 33, 41,
                    // 49, 57, ending on the fourth advance.
                    if (phase > 49) {
                        dead = true;
                        return false;
                    }
                    break;

                case 1:
                    dead = true;
                    break;

                case 5:
                    dead = true;
                    break;

                case 3:
                    // Starting at 0 with accel 16, speed goes 16, 32, 48, 64 and ends at 80 on the
                    // fifth advance.
                    if (speed > 64) {
                        dead = true;
                        return false;
                    }
                    break;

                case 4:
                    if (speed > 3) {
                        dead = true;
                        return false;
                    }
                    break;

                case 8:
                    // Same steps as kind 3, but 64 ends it on the fourth advance.
                    if (speed > 48) {
                        dead = true;
                        return false;
                    }
                    break;

                case 9:
                    // Speed alternates 50 and 62, which is reset to 38, so height flips between 8
                    // and 12 on each advance.
                    if (speed > 38)
                        height = 8;
                    if (speed > 61) {
                        speed = 38;
                        height = 12;
                    }
                    break;

                default:
                    dead = true;
                    break;
            }
        }
        // vertVel drops by 1 per call to a floor of -12 and moves posY by that amount, so with a
        // start of 6 posY first grows, then shrinks.
        if (kind == 1) {
            if (vertVel > -12)
                vertVel--;
            posY += vertVel;
        }
        if (kind == 5) {
            if (vertVel > -4)
                vertVel--;
            posY += vertVel;
        }
        if (kind == 9) {
            // Dies after 25 further calls, but still moves on the call that sets dead.
            if (life > 0)
                life--;
            else
                dead = true;
            if (vertVel > -4)
                vertVel--;
            // sway sideways between -3 and 3
            timer += dir;
            if (timer > 3)
                dir = -1;
            if (timer < -3)
                dir = 1;
            posY += vertVel;
            posX += timer;
        }
        return true;
    }

    public int posX;
    public int posY;
    public int width;
    public int height;
    public int vertVel;
    public int timer;
    public int dir;
    public int life;
    public byte frameDelay;
    public byte speed;
    public byte accel;
    public int phase;
    public boolean dead;
    public int kind;
}
