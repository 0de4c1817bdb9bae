/*
 * Runs a side-scrolling game on an MIDP canvas. The constructor loads the images, the level files
 * and the stored best score. A thread started by init then calls tick and repaints about every 50
 * ms until the shared thread field is cleared. tick turns the key bitmasks into player velocity,
 * advances the player, the camera, the mixed Enemy/Bullet list and the particles, and spawns
 * entries from the level's records as their columns scroll into view. It also moves between the
 * title, play, game-over and sent states, while commandAction drives score submission through a
 * name TextBox and ScoreSubmitter.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * A missing image or level resource aborts construction with an IOException naming it; the
     * best score is read only when the record store loads, so with no store it starts at 0.
     */
    public GameCanvas() throws IOException {
        ImageLoader loader = new ImageLoader("/shared.bin");
        tiles = image(loader, "/tiles.png");
        playerImage = image(loader, "/player.png");
        for (int i = 0; i < 15; i++)
            enemyImages[i] = image(loader, "/e" + i + ".png");
        shots = image(loader, "/shots.png");
        effects = image(loader, "/fx.png");
        // Level n is read from /level(n+1).bin, so levels[0] comes from /level1.bin.
        for (int i = 0; i < LEVELS; i++)
            levels[i] = read("/level" + (i + 1) + ".bin");
        RecordStorage store = new RecordStorage("best");
        if (store.load())
            best = store.input.readInt();
        store.close();
        addCommand(exit);
        setCommandListener(this);
        // OK and Back are added to the name box only, so commandAction sees them just while a name
        // is being typed.
        name.addCommand(ok);
        name.addCommand(back);
        name.setCommandListener(this);
    }

    private Image image(ImageLoader loader, String name) throws IOException {
        Image image = loader.loadImage(name);
        if (image == null)
            throw new IOException(name);
        return image;
    }

    /**
     * Copies a resource byte by byte into memory; the whole file is kept because tick reads the
     * enemy records that follow the tile map.
     */
    private byte[] read(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null)
            throw new IOException(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;)
            out.write(b);
        in.close();
        return out.toByteArray();
    }

    /**
     * Starts the game loop at most once; a call while the thread field is set does nothing.
     */
    public final void init() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void pauseGame() {
        paused = true;
    }

    /**
     * Clearing the field ends run's loop after its current frame, since run continues only while
     * the field refers to its own thread.
     */
    public static final void stopThread() {
        thread = null;
    }

    public static final void playSound(int n) {
        sound.load("/sound" + n + ".mid", (byte) 0);
        sound.play(1);
    }

    /**
     * Each pass ticks, repaints and waits for that paint before sleeping 50 ms, so the game runs
     * at about 20 frames a second and paints never pile up.
     */
    public final void run() {
        while (thread == Thread.currentThread()) {
            tick();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == exit)
            midlet.quit();
        else if (c == submit)
            midlet.display.setCurrent(name);
        else if (c == ok) {
            // The submitter's game id, client id and password are set before the submission is
            // built from the typed name, the score and the 1-based level as text.
            ScoreSubmitter.setGameId(GAME_ID);
            ScoreSubmitter.setClientId(CLIENT_ID);
            ScoreSubmitter.setClientPassword(CLIENT_PASSWORD);
            ScoreSubmitter.prepareSubmission(name.getString(), player.score, Integer.toString(level + 1));
            submitter.start();
            // Removing Submit keeps it from being chosen again for this game, and SENT makes paint
            // show progress and tick wait for the submitter before fire leads back to the title.
            removeCommand(submit);
            state = SENT;
        }
        // Both OK and Back return to the canvas; Back leaves the state alone, so the game-over
        // screen stays.
        if (c == ok || c == back)
            midlet.display.setCurrent(this);
    }

    protected final void keyPressed(int key) {
        // A key pressed while paused only unpauses and is not recorded, so it neither moves nor
        // jumps the player.
        if (paused) {
            paused = false;
            return;
        }
        // Each game action maps to one bit: keys holds what is down now, and hit collects presses
        // since the last tick, so a press and release between two ticks still counts for one
        // frame.
        int action = 1 << getGameAction(key);
        keys |= action;
        hit |= action;
    }

    protected final void keyReleased(int key) {
        keys &= ~(1 << getGameAction(key));
    }

    private void newLevel() {
        // The first 2048 bytes of a level file are its tile map; the 4-byte enemy records after
        // them are left for tick to read.
        System.arraycopy(levels[level], 0, tileMap, 0, tileMap.length);
        player.spawnCol = 1;
        player.spawnRow = 5;
        respawn();
    }

    private void gameOver() {
        state = OVER;
        addCommand(submit);
        if (player.score > best) {
            best = player.score;
            RecordStorage store = new RecordStorage("best");
            try {
                store.out.writeInt(best);
            } catch (IOException e) {
            }
            store.save();
            store.close();
        }
    }

    private void respawn() {
        // Setting next back to the end of the tile map rescans the level's records from the first,
        // so enemies come back as their columns reappear; those already behind the camera are
        // skipped.
        enemies.removeAllElements();
        particles.removeAllElements();
        next = tileMap.length;
        player.spawn(player.spawnCol, player.spawnRow);
    }

    public final synchronized void tick() {
        // hit is read and cleared before the pause and menu checks, so a press made there is used
        // up and never carried into a later frame.
        int pressed = hit;
        int held = keys | pressed;
        hit = 0;
        if (paused)
            return;
        if (state != PLAY) {
            // On the title, fire starts level 1 with a reset player; on game over, or once a
            // submission has finished, fire returns to the title.
            if ((pressed & 1 << FIRE) != 0) {
                if (state == TITLE) {
                    player.reset();
                    level = 0;
                    newLevel();
                    state = PLAY;
                } else if (state == OVER || submitter.finished) {
                    removeCommand(submit);
                    state = TITLE;
                }
            }
            return;
        }
        // The camera position in pixels is camX * 16 + scrollOffsetX.
        int cam = (camX << 4) + scrollOffsetX;
        // Walking input is read only while the player is at column 252 or before; past that velX
        // keeps its last value.
        if (player.pixelX >> 4 <= 252) {
            player.velX = 0;
            // Left is refused at the view's left edge, so the player cannot walk back off screen.
            if ((held & 1 << LEFT) != 0 && player.pixelX > cam)
                player.velX = -2;
            if ((held & 1 << RIGHT) != 0)
                player.velX = 2;
        }
        // Up or fire jumps, but only from the ground.
        if ((held & (1 << UP | 1 << FIRE)) != 0 && player.landed)
            player.velY = -10;
        crouchHeld = (held & 1 << DOWN) != 0;
        if (crouchHeld)
            player.crouching = true;
        // Whether a respawn countdown was running is taken before update, so the tick on which it
        // reaches zero is the one that respawns or ends the game.
        boolean dying = player.respawnTimer > 0;
        player.update();
        animFrame++;
        if (resetTimer > 0)
            resetTimer--;
        // redraw moves the camera to maxCamX for this one tick before the usual clamping.
        if (redraw)
            cam = maxCamX << 4;
        // The camera only moves forward: it follows once the player is more than 64 px right of
        // its left edge, capped at 4096 - 176 = 3920 px; e.g. a player at 136 px gives cam 72, so
        // camX 4 and offset 8.
        if (cam < player.pixelX - 64)
            cam = player.pixelX - 64;
        if (cam > (256 << 4) - 176)
            cam = (256 << 4) - 176;
        camX = cam >> 4;
        scrollOffsetX = cam & 15;
        redraw = false;
        byte data[] = levels[level];
        // Records are type, column, row and one more byte, taken in order while their column is
        // below camX + 12, so they must be sorted by column; e.g. at camX 3 a column-14 record
        // comes in (14 < 15).
        for (; next < data.length && (data[next + 1] & 0xff) < camX + 12; next += 4) {
            int col = data[next + 1] & 0xff;
            // Records more than two columns behind the camera are passed over, and type 9 is
            // spawned only where its tile is still nonzero.
            if (col >= camX - 2 && (data[next] != 9 || tileMap[col + (data[next + 2] << 8)] != 0))
                enemies.addElement(new Enemy(col, data[next + 2], data[next], 0, data[next + 3], 0));
        }
        // The list mixes Enemy and Bullet objects; removing at i-- keeps the next element from
        // being skipped.
        for (int i = 0; i < enemies.size(); i++) {
            Object o = enemies.elementAt(i);
            boolean gone;
            if (o instanceof Enemy) {
                Enemy e = (Enemy) o;
                gone = !e.update(player) || e.dead;
            } else {
                Bullet b = (Bullet) o;
                b.move(cam);
                // A bullet costs a life when it touches the player's 16x16 box.
                if (b.collidesWith(player.pixelX, player.pixelY, 16, 16, 1))
                    player.loseLife();
                gone = b.dead;
            }
            if (gone)
                enemies.removeElementAt(i--);
        }
        for (int i = 0; i < particles.size(); i++) {
            Sprite s = (Sprite) particles.elementAt(i);
            s.step();
            if (s.dead)
                particles.removeElementAt(i--);
        }
        player.updateScore();
        // Passing x 4060 ends the level: the next one loads, or after the last the game is over.
        if (player.pixelX > 4060) {
            if (level + 1 < LEVELS) {
                level++;
                newLevel();
            } else
                gameOver();
        } else if (dying && player.respawnTimer == 0) {
            // Lives left decide between a respawn and game over.
            if (player.lifeCount > 0)
                respawn();
            else
                gameOver();
        }
    }

    protected final synchronized void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        if (state == TITLE) {
            g.drawString("PLATFORMER", w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);
            g.drawString("best " + best, w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString("press fire", w / 2, h * 2 / 3, Graphics.TOP | Graphics.HCENTER);
        } else if (state == OVER) {
            g.drawString("GAME OVER", w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);
            g.drawString("score " + player.score, w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (state == SENT) {
            g.drawString(submitter.finished ? "sent" : "sending", w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);
        } else {
            int cam = (camX << 4) + scrollOffsetX;
            g.setColor(0x5aa0ff);
            g.fillRect(0, TOP, w, 128);
            // Twelve 16-px columns from camX are drawn, stopping at the map's last column; tile
            // values 1 to 41 pick a cell from the tiles strip, and other values draw nothing.
            for (int col = camX; col <= camX + 11 && col < 256; col++)
                for (int row = 0; row < 8; row++) {
                    int v = tileMap[col + (row << 8)];
                    if (v > 0 && v < 42)
                        draw(g, tiles, (col << 4) - cam, row << 4, 16, 16, v << 4, 0);
                }
            for (int i = 0; i < enemies.size(); i++) {
                Object o = enemies.elementAt(i);
                if (o instanceof Enemy) {
                    Enemy e = (Enemy) o;
                    draw(g, enemyImages[e.type], e.posX - cam, e.posY, e.clipWidth, e.clipHeight, e.anim, e.frameOffset);
                } else if (((Bullet) o).visible) {
                    Bullet b = (Bullet) o;
                    draw(g, shots, b.x - cam, b.y, b.spriteWidth, b.hitH, b.spriteOffsetX, b.kind << 4);
                }
            }
            for (int i = 0; i < particles.size(); i++) {
                Sprite s = (Sprite) particles.elementAt(i);
                draw(g, effects, s.posX - cam, s.posY, s.width, s.height, 0, s.kind << 4);
            }
            // The player is 24 px tall, drawn 8 px above its position, with its frame column taken
            // from frame / 11.
            draw(g, playerImage, player.pixelX - cam, player.pixelY - 8, 16, 24, player.frame / 11 << 4, player.tileOffset);
            g.setClip(0, 0, w, h);
            g.setColor(0xffffff);
            // Status line with score text, lives and the two treasure digits, above the play area.
            g.drawString(player.scoreText + "  x" + player.lifeCount + "  $" + player.treasureDigits[0] + player.treasureDigits[1], 2, 2, Graphics.TOP | Graphics.LEFT);
        }
        if (paused)
            g.drawString("paused: press a key", w / 2, h - 20, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Clips to the 128-px play area below TOP and then to the sprite's box, then draws the whole
     * sheet shifted by the source offset so only that cell shows; e.g. tile 3 uses srcX 48.
     */
    private void draw(Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY) {
        y += TOP;
        g.setClip(0, TOP, getWidth(), 128);
        g.clipRect(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Values held in state.
     */
    static final int TITLE = 0;
    static final int PLAY = 1;
    static final int OVER = 2;
    static final int SENT = 3;
    static final int LEVELS = 2;
    static final int GAME_ID = 1;
    static final int CLIENT_ID = 1;
    static final String CLIENT_PASSWORD = "platformer";
    static final int TOP = 20;

    public static Startup midlet;
    static Thread thread;
    /**
     * 256 columns by 8 rows, indexed col + row * 256.
     */
    public static byte tileMap[] = new byte[256 * 8];
    public static Player2 player = new Player2();
    public static Vector enemies = new Vector();
    public static Vector particles = new Vector();
    public static int camX;
    public static int maxCamX;
    public static int scrollOffsetX;
    /**
     * When set, the next tick starts the camera from maxCamX.
     */
    public static boolean redraw;
    public static boolean crouchHeld;
    public static int resetTimer;
    public static int animFrame;
    static SoundPlayer sound = new SoundPlayer();

    int state;
    int level;
    /**
     * Offset in the current level's data of the next record not yet considered for spawning.
     */
    int next;
    int best;
    boolean paused;
    int keys;
    int hit;
    byte levels[][] = new byte[LEVELS][];
    Image tiles;
    Image playerImage;
    Image enemyImages[] = new Image[15];
    Image shots;
    Image effects;
    Command exit = new Command("Exit", Command.EXIT, 1);
    Command submit = new Command("Submit", Command.SCREEN, 1);
    Command ok = new Command("OK", Command.OK, 1);
    Command back = new Command("Back", Command.BACK, 1);
    TextBox name = new TextBox("Name", "", 12, TextField.ANY);
    ScoreSubmitter submitter = new ScoreSubmitter();
}
