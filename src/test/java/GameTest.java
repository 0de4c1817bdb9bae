import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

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
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Startup"});
        started = GameCanvas.thread;
        GameCanvas.stopThread();
        try {
            started.join();
        } catch (InterruptedException e) {
        }
        canvas = GameCanvas.midlet.canvas;
        startState = canvas.state;
        screen = Image.createImage(176, 176);
        level1 = canvas.levels[0];
        for (int i = 0; i < 256; i++)
            plain[i + (7 << 8)] = 20;
    }

    static void frames(int n) {
        while (n-- > 0) {
            canvas.tick();
            canvas.paint(screen.getGraphics());
        }
    }

    static void tap(int action) {
        canvas.keyPressed(canvas.getKeyCode(action));
        canvas.keyReleased(canvas.getKeyCode(action));
        frames(1);
    }

    static Player2 newGame(byte level[]) {
        canvas.levels[0] = level;
        canvas.state = GameCanvas.TITLE;
        tap(Canvas.FIRE);
        frames(20);
        return GameCanvas.player;
    }

    static void fallOut(Player2 player) {
        for (int i = 0; i < 256; i++)
            GameCanvas.tileMap[i + (7 << 8)] = 0;
        for (int i = 0; i < 100 && player.respawnTimer == 0; i++)
            frames(1);
        for (int i = 0; i < 100 && player.respawnTimer > 0; i++)
            frames(1);
    }

    @Test
    public void startShowsTheTitleAndRunsTheGameThread() {
        assertNotNull(started);
        assertEquals(GameCanvas.TITLE, startState);
        assertSame(canvas, GameCanvas.midlet.display.getCurrent());
    }

    @Test
    public void fireOnTheTitleStartsLevelOneAtItsStart() {
        Player2 player = newGame(plain);
        assertEquals(GameCanvas.PLAY, canvas.state);
        assertEquals(0, canvas.level);
        assertEquals(3, player.lifeCount);
        assertEquals(1 << 4, player.pixelX);
        assertEquals(6 << 4, player.pixelY);
        assertTrue(player.hitWall);
    }

    @Test
    public void keysWalkJumpAndCrouchAndTheCameraFollows() {
        Player2 player = newGame(plain);
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        frames(60);
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals((1 << 4) + 120, player.pixelX);
        assertEquals(player.pixelX - 64, (GameCanvas.camX << 4) + GameCanvas.scrollOffsetX);
        tap(Canvas.UP);
        assertTrue(player.pixelY < 6 << 4);
        frames(30);
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        frames(1);
        assertTrue(GameCanvas.crouchHeld);
        canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
        assertEquals("000000", player.scoreText);
    }

    @Test
    public void aLostLifeRespawnsAndTheLastEndsTheGame() {
        Player2 player = newGame(plain);
        player.fallTimer = 3;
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
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        frames(5);
        assertEquals(1 << 4, player.pixelX);
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        frames(5);
        assertEquals((1 << 4) + 10, player.pixelX);
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        GameCanvas.thread = new Thread(canvas);
        canvas.commandAction(canvas.exit, canvas);
        assertNull(GameCanvas.thread);
        start();
    }
}
