/*
 * Drives the real game through MicroEmulator's headless launcher. The launch's game thread is
 * stopped and joined once, and from then on the tests step the shared canvas by calling tick and
 * paint themselves, so frames are deterministic. Each game test starts with newGame, which swaps
 * in level data, starts play from the title and lets the player land. Helpers simulate taps and
 * holds through the canvas's key handlers, and the submission test answers the score post itself
 * through a local socket used as HTTP proxy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
    static GameCanvas canvas;
    static Thread started;
    static Image screen;
    static int startState;
    static byte plain[] = new byte[256 * 8];
    static byte level1[];

    @BeforeClass
    public static void start() {
        // Launching the MIDlet starts its game thread; it is stopped and joined so only the tests
        // call tick from here on.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Startup"});
        started = GameCanvas.thread;
        GameCanvas.stopThread();
        try {
            started.join();
        } catch (InterruptedException e) {
        }
        canvas = GameCanvas.midlet.canvas;
        startState = canvas.state;
        // Offscreen image that paint draws into, so the drawing code runs on each simulated frame.
        screen = Image.createImage(176, 176);
        level1 = canvas.levels[0];
        // plain has only row 7 filled, with tile 20, and no bytes after the map, so no enemies
        // spawn from it.
        for (int i = 0; i < 256; i++)
            plain[i + (7 << 8)] = 20;
    }

    static void frames(int n) {
        while (n-- > 0) {
            canvas.tick();
            canvas.paint(screen.getGraphics());
        }
    }

    /**
     * Press and release both happen before the tick; the canvas's hit mask keeps the press so it
     * acts for that one frame.
     */
    static void tap(int action) {
        canvas.keyPressed(canvas.getKeyCode(action));
        canvas.keyReleased(canvas.getKeyCode(action));
        frames(1);
    }

    /**
     * keys stays set for all n frames.
     */
    static void hold(int action, int n) {
        canvas.keyPressed(canvas.getKeyCode(action));
        frames(n);
        canvas.keyReleased(canvas.getKeyCode(action));
    }

    /**
     * Forcing TITLE and tapping fire starts level 0 with the given data; 40 frames let the player
     * drop from row 5 onto row 6, at y 96.
     */
    static Player2 newGame(byte level[]) {
        canvas.levels[0] = level;
        canvas.state = GameCanvas.TITLE;
        tap(Canvas.FIRE);
        frames(40);
        return GameCanvas.player;
    }

    static void assertShown(Object screen) throws InterruptedException {
        // Polls up to 100 times 10 ms before asserting, since the display may switch after the
        // call returns.
        for (int i = 0; i < 100 && GameCanvas.midlet.display.getCurrent() != screen; i++)
            Thread.sleep(10);
        assertSame(screen, GameCanvas.midlet.display.getCurrent());
    }

    static Enemy find(int type) {
        for (int i = 0; i < GameCanvas.enemies.size(); i++) {
            Object o = GameCanvas.enemies.elementAt(i);
            if (o instanceof Enemy && ((Enemy) o).type == type)
                return (Enemy) o;
        }
        return null;
    }

    /**
     * Clearing the floor makes the player fall out; the loops wait, at most 100 frames each, for
     * the respawn countdown to start and then to end.
     */
    static void fallOut(Player2 player) {
        for (int i = 0; i < 256; i++)
            GameCanvas.tileMap[i + (7 << 8)] = 0;
        for (int i = 0; i < 100 && player.respawnTimer == 0; i++)
            frames(1);
        for (int i = 0; i < 100 && player.respawnTimer > 0; i++)
            frames(1);
    }

    @Test
    public void startShowsTheTitleAndRunsTheGameThread() throws Exception {
        assertNotNull(started);
        assertEquals(GameCanvas.TITLE, startState);
        assertShown(canvas);
    }

    @Test
    public void fireOnTheTitleStartsLevelOneAtItsStart() {
        Player2 player = newGame(plain);
        assertEquals(GameCanvas.PLAY, canvas.state);
        assertEquals(0, canvas.level);
        assertEquals(3, player.lifeCount);
        assertEquals(1 << 4, player.pixelX);
        assertEquals(6 << 4, player.pixelY);
        assertTrue(player.landed);
    }

    @Test
    public void keysWalkJumpAndCrouchAndTheCameraFollows() {
        Player2 player = newGame(plain);
        // Walking is 2 px a frame, so 60 frames add 120 px, and the camera by then keeps the
        // player 64 px from the view's left edge.
        hold(Canvas.RIGHT, 60);
        assertEquals((1 << 4) + 120, player.pixelX);
        assertEquals(player.pixelX - 64, (GameCanvas.camX << 4) + GameCanvas.scrollOffsetX);
        tap(Canvas.UP);
        assertTrue(player.pixelY < 6 << 4);
        frames(30);
        hold(Canvas.DOWN, 1);
        assertTrue(GameCanvas.crouchHeld);
        assertEquals("000000", player.scoreText);
    }

    @Test
    public void aLostLifeRespawnsAndTheLastEndsTheGame() {
        Player2 player = newGame(plain);
        // Moving the spawn column shows that a respawn uses it: the player comes back at x 48.
        player.spawnCol = 3;
        fallOut(player);
        assertEquals(2, player.lifeCount);
        assertEquals(3 << 4, player.pixelX);
        assertEquals(GameCanvas.PLAY, canvas.state);
        fallOut(player);
        fallOut(player);
        assertEquals(0, player.lifeCount);
        assertEquals(GameCanvas.OVER, canvas.state);
        tap(Canvas.FIRE);
        assertEquals(GameCanvas.TITLE, canvas.state);
    }

    @Test
    public void walkingOffTheMapLoadsTheNextLevelAndTheLastEndsTheGame() {
        Player2 player = newGame(level1);
        // Column 253 is past where input is read; within 10 frames the player is expected to cross
        // x 4060 so level 2 starts at column 1, and crossing it again on the last level ends the
        // game.
        player.pixelX = 253 << 4;
        frames(10);
        assertEquals(1, canvas.level);
        assertEquals(1 << 4, player.pixelX);
        player.pixelX = 253 << 4;
        frames(10);
        assertEquals(GameCanvas.OVER, canvas.state);
    }

    @Test
    public void pauseWaitsForAKeyAndExitQuits() {
        Player2 player = newGame(plain);
        canvas.pauseGame();
        // This press only unpauses, so 5 frames leave the player at x 16; the next press is held,
        // and 5 frames at 2 px give 26.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        frames(5);
        assertEquals(1 << 4, player.pixelX);
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        frames(5);
        assertEquals((1 << 4) + 10, player.pixelX);
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        // A fresh unstarted thread lets the test see Exit clear the thread field; start() then
        // launches the MIDlet again and re-reads the canvas for later tests.
        GameCanvas.thread = new Thread(canvas);
        canvas.commandAction(canvas.exit, canvas);
        assertNull(GameCanvas.thread);
        start();
    }

    @Test
    public void enemiesComeAsTheirColumnComesIntoViewAndGoWhenLeftBehind() {
        newGame(level1);
        // With the camera at column 0, level1's records below column 12 give four entries at once.
        assertEquals(4, GameCanvas.enemies.size());
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        while (find(0) == null)
            frames(1);
        // A type-0 record at column 14 comes in once camX + 12 first exceeds 14, which is at camX
        // 3.
        assertEquals(14 - 11, GameCanvas.camX);
        // Jumping to column 60 drags the camera ahead; the entries left behind are expected to
        // drop out while the type-6 one remains.
        GameCanvas.player.pixelX = 60 << 4;
        frames(1);
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        assertNull(find(0));
        assertNull(find(9));
        assertNotNull(find(6));
    }

    @Test
    public void stompingAnEnemyScoresAndExplodesIt() {
        Player2 player = newGame(plain);
        // Enemy at column 1, row 6, directly below the player, who is lifted to y 60 so it falls
        // onto it.
        Enemy enemy = new Enemy(1, 6, (byte) 0, 0, 1, 0);
        GameCanvas.enemies.addElement(enemy);
        player.pixelY = 60;
        for (int i = 0; i < 20 && enemy.dying == 0; i++)
            frames(1);
        assertEquals(1, enemy.dying);
        assertTrue(player.velY < 0);
        // A stomp scores 100, bounces the player upward and leaves three particles; the enemy is
        // gone within 60 frames and no life is lost.
        assertEquals("000100", player.scoreText);
        assertEquals(3, GameCanvas.particles.size());
        frames(60);
        assertFalse(GameCanvas.enemies.contains(enemy));
        assertEquals(3, player.lifeCount);
    }

    @Test
    public void aSpinesShotCostsALife() {
        Player2 player = newGame(plain);
        // A type-1 enemy five columns ahead is expected to shoot the player within 60 frames,
        // leaving only itself in the list.
        GameCanvas.enemies.addElement(new Enemy(6, 6, (byte) 1, 0, 1, 0));
        for (int i = 0; i < 60 && player.respawnTimer == 0; i++)
            frames(1);
        assertEquals(2, player.lifeCount);
        assertEquals(1, GameCanvas.enemies.size());
    }

    @Test
    public void aGeezersShotHitsOnlyInTheFrameItBursts() {
        Player2 player = newGame(plain);
        // A type-2 bullet at the player must not hurt during its first 15 frames, only on the
        // 16th, after which it is removed.
        GameCanvas.enemies.addElement(new Bullet(1, (byte) 2, player.pixelX + 4, player.pixelY + 7, 0, 0));
        frames(15);
        assertEquals(3, player.lifeCount);
        frames(1);
        assertEquals(2, player.lifeCount);
        assertEquals(0, GameCanvas.enemies.size());
    }

    @Test
    public void aRabbitJumpsWhereItStands() {
        newGame(plain);
        Enemy rabbit = new Enemy(8, 6, (byte) 3, 0, 1, 0);
        GameCanvas.enemies.addElement(rabbit);
        // Waits up to 100 frames for type 3 to become type 4, then checks its y stays above 64 and
        // at most 96 for 30 frames.
        for (int i = 0; i < 100 && rabbit.type != 4; i++)
            frames(1);
        assertEquals(4, rabbit.type);
        for (int i = 0; i < 30; i++) {
            frames(1);
            assertTrue(rabbit.posY > 4 << 4 && rabbit.posY <= 6 << 4);
        }
    }

    @Test
    public void treasureCountsUpToAnExtraLife() {
        Player2 player = newGame(plain);
        // A type-9 record counts only while its tile is set; the test sets both, starts the
        // treasure count at 48 and raises the score so one frame's pickup clears the tile, reaches
        // 1000000, adds a life and wraps the count to 0.
        GameCanvas.tileMap[1 + (6 << 8)] = 9;
        GameCanvas.enemies.addElement(new Enemy(1, 6, (byte) 9, 0, 50, 0));
        player.treasureDigits[0] = 4;
        player.treasureDigits[1] = 8;
        player.addToScore(9, 9, 9, 9, 8, 0);
        frames(1);
        assertEquals(0, GameCanvas.tileMap[1 + (6 << 8)]);
        assertEquals(0, GameCanvas.enemies.size());
        assertEquals("1000000", player.scoreText);
        assertEquals(4, player.lifeCount);
        assertEquals(0, player.treasureDigits[0] * 10 + player.treasureDigits[1]);
    }

    @Test
    public void crouchingOnASpotMakesItTheRespawnSpotForAFreeFall() {
        Player2 player = newGame(plain);
        // Crouching over a type-11 entry at column 2 takes it and makes column 2 the spawn point;
        // the next fall then costs no life.
        GameCanvas.enemies.addElement(new Enemy(2, 6, (byte) 11, 0, 1, 0));
        hold(Canvas.DOWN, 1);
        assertEquals(0, GameCanvas.enemies.size());
        fallOut(player);
        assertEquals(3, player.lifeCount);
        assertEquals(2 << 4, player.pixelX);
    }

    /**
     * Scores the given thousands, loses all three lives, then builds a new canvas, whose
     * constructor reads the stored best.
     */
    static int bestAfterGameOver(int thousands) throws Exception {
        Player2 player = newGame(plain);
        player.addToScore(0, 0, thousands, 0, 0, 0);
        fallOut(player);
        fallOut(player);
        fallOut(player);
        assertEquals(GameCanvas.OVER, canvas.state);
        return new GameCanvas().best;
    }

    @Test
    public void theBestScoreIsKeptForTheNextStart() throws Exception {
        // Deleting the store first makes the first canvas read 0; a later lower score leaves the
        // kept 2000 alone, since only a higher score is written.
        try {
            RecordStore.deleteRecordStore("best");
        } catch (Exception e) {
        }
        assertEquals(0, new GameCanvas().best);
        assertEquals(2000, bestAfterGameOver(2));
        assertEquals(2000, bestAfterGameOver(1));
    }

    @Test
    public void losingALifePlaysASound() {
        Player2 player = newGame(plain);
        // Releasing the player first makes isDone true, so a false after the fall shows that
        // losing the life started a sound.
        GameCanvas.sound.release();
        assertTrue(GameCanvas.sound.isDone());
        fallOut(player);
        assertFalse(GameCanvas.sound.isDone());
    }

    @Test
    public void aSubmittedScoreIsPostedToTheScoreServer() throws Exception {
        // The submitter's request reaches this local socket through the proxy settings; the 10 s
        // accept timeout fails the test if no request comes.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getLocalPort()));
        bestAfterGameOver(1);
        canvas.commandAction(canvas.submit, canvas);
        assertShown(canvas.name);
        // Back from the name box keeps the game-over screen; only OK with a name sends.
        canvas.commandAction(canvas.back, canvas.name);
        assertShown(canvas);
        assertEquals(GameCanvas.OVER, canvas.state);
        canvas.commandAction(canvas.submit, canvas);
        canvas.name.setString("Ann");
        canvas.commandAction(canvas.ok, canvas.name);
        assertEquals(GameCanvas.SENT, canvas.state);
        Socket client = server.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        int length = 0;
        // Headers end at the first empty line; Content-Length gives how many chars of form body to
        // read, and 15 is the length of its header name with the colon.
        for (String line; (line = in.readLine()).length() > 0;)
            if (line.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(line.substring(15).trim());
        char form[] = new char[length];
        for (int read = 0; read < length;)
            read += in.read(form, read, length - read);
        OutputStream out = client.getOutputStream();
        // Reply body in the form the submitter reads: three digits, a space, a message.
        out.write("HTTP/1.0 200 OK\r\n\r\n000 score kept".getBytes());
        client.close();
        server.close();
        // The body carries the ids, the name, score 1000, the 1-based level and the further fields
        // the submitter adds.
        assertEquals("gid=1&cid=1&cpw=platformer&pid=Ann&score=1000&scp=1&rxv=11&dump=", new String(form));
        // Fire leaves SENT for the title only after the submitter reports finished, so the test
        // waits for that first.
        for (int i = 0; i < 100 && !canvas.submitter.finished; i++)
            Thread.sleep(50);
        tap(Canvas.FIRE);
        assertEquals(GameCanvas.TITLE, canvas.state);
    }
}
