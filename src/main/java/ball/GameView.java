/*
 * Runs one game in which pieces of balls are launched into a playfield. update advances a single
 * tick, paint draws the current state, and the input methods act on the falling piece. Two
 * BallAnimation objects take turns: nextSprite is the preview drawn in the side panel. When the
 * player sprite reports a launch, the preview becomes lastSprite, the piece falling into the
 * Playfield, and the other sprite is randomized as the new preview. After every unpaused tick,
 * Playfield.resolve decides whether the next launch may happen, how many points were scored, or
 * whether the game is over. reset returns everything to level 0.
 */
package ball;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameView {
    /**
     * Fixed layout size used by drawBackground, independent of the size passed to the constructor.
     */
    public static final int WIDTH = 176, HEIGHT = 144;
    private int score = 0;
    /**
     * Only height is read, as the playfield height in loadImages.
     */
    private int width = WIDTH, height = HEIGHT;
    private PlayerSprite player = null;
    private boolean turn = true;
    private Playfield playfield = null;
    /**
     * Both sprites are built from the same frames and alternate between preview and falling piece.
     */
    private BallAnimation[] sprites = { null, null };
    /**
     * The piece currently falling; null when none is in flight, which makes the move, rotate and
     * drop input do nothing.
     */
    private BallAnimation lastSprite = null;
    private BallAnimation nextSprite = null;
    /**
     * Images b0 to b4, shared by both sprites and the playfield.
     */
    private Image[] frames = { null, null, null, null, null };
    /**
     * Images n0 to n9, indexed by digit value in drawNumber.
     */
    private Image[] digitImages = { null, null, null, null, null, null, null, null, null, null };
    private Image overlayImage;
    private Image arrowImage;
    private int level = 0;
    /**
     * Launches left before the next level change, shown in the side panel.
     */
    private int stageTimer = 20;
    /**
     * Ticks that update skips after a level-up; any input clears it at once.
     */
    private int pauseFrames = 0;
    private int[] stageTimes = { 20, 30, 40, 50, 60, 70, 80, 90, 100, 900 }; // Number of drops for each level
    private boolean gameOver = false;
    /**
     * Static, so the sounds are shared by every GameView; they are created in loadImages.
     */
    private static Sound clearSound, launchSound, levelUpSound;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Passed to Sound with FORMAT_TONE in loadImages.
     */
    byte[] clearSoundData = {
        (byte) 0x02, (byte) 0x4A, (byte) 0x3A, (byte) 0x40,
        (byte) 0x04, (byte) 0x00, (byte) 0x15, (byte) 0x1C,
        (byte) 0x4E, (byte) 0x84, (byte) 0x20, (byte) 0x42,
        (byte) 0x88, (byte) 0x31, (byte) 0x42, (byte) 0x10,
        (byte) 0x21, (byte) 0x44, (byte) 0x96, (byte) 0xA0,
        (byte) 0x00
    };
    byte[] launchSoundData = {
        (byte) 0x02, (byte) 0x4A, (byte) 0x3A, (byte) 0x40,
        (byte) 0x04, (byte) 0x00, (byte) 0x11, (byte) 0x26,
        (byte) 0x46, (byte) 0x24, (byte) 0x62, (byte) 0x46,
        (byte) 0x84, (byte) 0x20, (byte) 0x42, (byte) 0x88,
        (byte) 0x23, (byte) 0x00, (byte) 0x00
    };
    byte[] levelUpSoundData = {
        (byte) 0x02, (byte) 0x4A, (byte) 0x3A, (byte) 0x40,
        (byte) 0x04, (byte) 0x00, (byte) 0x11, (byte) 0x1C,
        (byte) 0x82, (byte) 0x2C, (byte) 0x27, (byte) 0x02,
        (byte) 0x90, (byte) 0x2D, (byte) 0x03, (byte) 0x10,
        (byte) 0x37, (byte) 0x00, (byte) 0x00
    };

    public GameView(int w, int h) {
        width = w;
        height = h;
        try {
            // Any load failure is swallowed, leaving player, playfield or the sounds null, so a
            // later update or paint would throw.
            loadImages();
        } catch (Exception exception) {}
    }

    /**
     * The frames must be loaded first, because the sprites and the playfield receive the array.
     * Each sprite's path runs from the player's bottom centre to the playfield's entry point and
     * is set once here.
     */
    void loadImages() throws Exception {
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Image.createImage("/b" + i + ".png");
        }
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = Image.createImage("/n" + i + ".png");
        }
        sprites[0] = new BallAnimation(frames);
        sprites[1] = new BallAnimation(frames);
        nextSprite = null;
        player = new PlayerSprite(94, 1);
        // Only the playfield height follows the constructor arguments. The player and playfield x
        // positions and the 92-pixel width are fixed.
        playfield = new Playfield(2, 0, 92, height, frames);
        sprites[0].setStartPosition(player.getCenterX(), player.getBottomY());
        sprites[1].setStartPosition(player.getCenterX(), player.getBottomY());
        sprites[0].setEndPosition(playfield.getEntryX(), playfield.getEntryY());
        sprites[1].setEndPosition(playfield.getEntryX(), playfield.getEntryY());
        overlayImage = Image.createImage("/tk.png");
        arrowImage = Image.createImage("/up.png");
        clearSound = new Sound(clearSoundData, Sound.FORMAT_TONE);
        launchSound = new Sound(launchSoundData, Sound.FORMAT_TONE);
        levelUpSound = new Sound(levelUpSoundData, Sound.FORMAT_TONE);
    }

    /**
     * The three play methods share one gate: nothing plays when sound is off or when any of the
     * three sounds reports state 0. Otherwise the sound plays once at gain 240.
     */
    void playClearSound() {
        if (!KeyConfigCanvas.soundOn) {
            return;
        }
        if (clearSound.getState() == 0) {
            return;
        }
        if (launchSound.getState() == 0) {
            return;
        }
        if (levelUpSound.getState() == 0) {
            return;
        }
        clearSound.setGain(240);
        clearSound.play(1);
    }

    void playLaunchSound() {
        if (!KeyConfigCanvas.soundOn) {
            return;
        }
        if (clearSound.getState() == 0) {
            return;
        }
        if (launchSound.getState() == 0) {
            return;
        }
        if (levelUpSound.getState() == 0) {
            return;
        }
        launchSound.setGain(240);
        launchSound.play(1);
    }

    void playLevelUpSound() {
        if (!KeyConfigCanvas.soundOn) {
            return;
        }
        if (clearSound.getState() == 0) {
            return;
        }
        if (launchSound.getState() == 0) {
            return;
        }
        if (levelUpSound.getState() == 0) {
            return;
        }
        levelUpSound.setGain(240);
        levelUpSound.play(1);
    }

    /**
     * Returns true only on the tick that ends the game. While paused, it only counts pauseFrames
     * down and returns false.
     */
    boolean update() {
        if (pauseFrames > 0) {
            pauseFrames--;
            return false;
        }
        // A true result means a piece was just launched.
        if (player.update(turn)) {
            // Example: if nextSprite is sprites[0], it becomes lastSprite, and sprites[1] becomes
            // the new randomized preview.
            lastSprite = nextSprite;
            if (nextSprite == sprites[0]) {
                nextSprite = sprites[1];
            } else {
                nextSprite = sprites[0];
            }
            nextSprite.randomizeGrid();
            // Example at level 0: stageTimer starts at 20, and the first 20 launches count it down
            // to 0. The 21st launch raises the level to 1, pauses for 100 ticks, speeds up both
            // sprites and reloads the timer with 30.
            if (stageTimer > 0) {
                stageTimer--;
            } else {
                // Level stops at 9, so after that the timer just reloads stageTimes[9] with no
                // further level-up.
                if (level < 9) {
                    playLevelUpSound();
                    level++;
                    pauseFrames = 100;
                    sprites[0].accelerate();
                    sprites[1].accelerate();
                }
                stageTimer = stageTimes[level];
            }
            playLaunchSound();
        } else if (lastSprite != null) {
            lastSprite.stepAnimation();
            if (playfield.hasLanded(lastSprite)) {
                lastSprite = null;
            }
        }
        // -2 ends the game, -1 lets the next piece launch, positive values are points
        int result = playfield.resolve();
        // turn stays false unless resolve returns -1, so the player launches only when the board
        // allows it.
        turn = false;
        switch (result) {
        case -1:
            turn = true;
            break;
        case -2:
            // Clearing both pieces stops paint from drawing a falling piece or a preview; gameOver
            // makes it draw the end message instead.
            lastSprite = null;
            nextSprite = null;
            gameOver = true;
            return true;
        case 0:
            break;
        default:
            // A positive result is a number of points, added to the score.
            playClearSound();
            score += result;
        }
        return false;
    }

    /**
     * Draws from right to left: the units digit goes at x and each higher digit 7 pixels further
     * left. For 345, the 5 is drawn at x, the 4 at x-7 and the 3 at x-14. Zero draws a single 0.
     * number must not be negative, because its last digit indexes digitImages.
     */
    private void drawNumber(int x, int y, Graphics graphics, int number) {
        int mod10 = number % 10;
        int digitSpacing = 8;
        graphics.drawImage(digitImages[mod10], x, y, Graphics.LEFT | Graphics.TOP);
        for (mod10 = number / 10; mod10 > 0; mod10 /= 10) {
            int digit = mod10 % 10;
            x -= digitSpacing - 1;
            graphics.drawImage(digitImages[digit], x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * The preview is drawn at (110, 62). The units digit of the score is drawn at x=118, y=82. On
     * the y=104 row, the level is shown counting from 1 at x=98 and the remaining launches at
     * x=118.
     */
    private void drawHud(Graphics graphics) {
        int sx = 94;
        int sy = 46;
        int offset = 16;
        if (nextSprite != null) {
            nextSprite.drawGrid(graphics, sx + offset, sy + offset, 9);
        }
        sy += 36;
        int digitSpacing = 8;
        drawNumber(sx + digitSpacing * 3, sy, graphics, score);
        sy = 104;
        drawNumber(sx + 4, sy, graphics, level + 1);
        drawNumber(sx + digitSpacing * 3, sy, graphics, stageTimer);
    }

    /**
     * Fills the 92-pixel playfield area on the left and the side panel from x=92. The panel boxes
     * at y=46, 80 and 102 line up with the positions drawHud uses.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(11447968);
        graphics.fillRect(92, 0, 36, HEIGHT - 16);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 92, HEIGHT - 16);
        graphics.fillRect(94, 46, 32, 32);
        graphics.fillRect(94, 80, 32, 16);
        graphics.fillRect(94, 102, 32, 16);
        graphics.setColor(8741032);
        graphics.fillRect(94, 102, 12, 16);
        graphics.setColor(9445424);
        graphics.drawLine(0, 16, 92, 16);
        graphics.setColor(13668416);
        graphics.drawRect(0, 0, WIDTH - 49, HEIGHT - 17);
        graphics.drawRect(94, 46, 31, 31);
        graphics.drawRect(94, 80, 31, 15);
        graphics.drawRect(94, 102, 31, 15);
        graphics.drawLine(92, 0, 92, HEIGHT - 17);
    }

    /**
     * Draws in layers: background, falling piece (hidden during the pause), player, playfield,
     * side panel, the pause overlay, and last the game-over message on top.
     */
    void paint(Graphics graphics) throws Exception {
        drawBackground(graphics);
        if (lastSprite != null && pauseFrames <= 0) {
            lastSprite.draw(graphics);
        }
        player.draw(graphics);
        playfield.draw(graphics);
        drawHud(graphics);
        // During the level-up pause, an arrow image and a column of playfield.stats are drawn, 12
        // pixels apart. Their x depends on getStatsWidth: a width of 3 gives 10 + 30 + 4 = 44.
        if (pauseFrames > 0) {
            int x = 10;
            int y = 21;
            graphics.drawImage(arrowImage, x, y, Graphics.TOP | Graphics.LEFT);
            y += 19;
            x += 10 * playfield.getStatsWidth() + 4;
            for (int k = 0; k < playfield.stats.length; k++) {
                drawNumber(x, y, graphics, playfield.stats[k]);
                y += 12;
            }
        }
        if (gameOver) {
            drawMessage("\u6e38\u620f\u7ed3\u675f", graphics);
        }
    }

    /**
     * The overlay image is centred on (64, 64), and the text starts 5 pixels inside its top-left
     * corner. For example, a 60 by 30 overlay has its left edge at 34, and the text starts at x =
     * 64 - 25 = 39.
     */
    void drawMessage(String message, Graphics graphics) {
        int x = 64;
        int y = 64;
        graphics.drawImage(overlayImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        x -= (overlayImage.getWidth() >> 1) - 5;
        y -= (overlayImage.getHeight() >> 1) - 5;
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(message, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Must run before the sprites are used in a new game. It makes sprites[0] the first piece to
     * launch and reloads the first level's launch count.
     */
    void reset() {
        player.reset();
        playfield.reset();
        sprites[0].restart();
        sprites[1].restart();
        turn = true;
        lastSprite = null;
        nextSprite = sprites[0];
        score = 0;
        pauseFrames = 0;
        stageTimer = stageTimes[0];
        gameOver = false;
        level = 0;
    }

    int getScore() {
        return score;
    }

    /**
     * All input methods end a running pause instead of acting and always return false.
     */
    boolean moveLeft() {
        if (pauseFrames > 0) {
            pauseFrames = 0;
            return false;
        }
        // Sideways moves are made only when the playfield allows them for the falling piece.
        if (lastSprite != null && playfield.canMoveLeft(lastSprite)) {
            lastSprite.moveLeft();
        }
        return false;
    }

    boolean moveRight() {
        if (pauseFrames > 0) {
            pauseFrames = 0;
            return false;
        }
        if (lastSprite != null && playfield.canMoveRight(lastSprite)) {
            lastSprite.moveRight();
        }
        return false;
    }

    /**
     * Rotation is not checked against the playfield, unlike the sideways moves.
     */
    boolean rotate() {
        if (pauseFrames > 0) {
            pauseFrames = 0;
            return false;
        }
        if (lastSprite != null) {
            lastSprite.rotateGrid();
        }
        return false;
    }

    /**
     * Steps the piece until it lands within this single call, then stops tracking it, so update
     * will not move it again.
     */
    boolean drop() {
        if (pauseFrames > 0) {
            pauseFrames = 0;
            return false;
        }
        if (lastSprite != null) {
            while (!playfield.hasLanded(lastSprite)) {
                lastSprite.stepAnimation();
            }
            lastSprite = null;
        }
        return false;
    }

    /**
     * Pointer input only ends a pause; positions are ignored.
     */
    boolean handlePointer(int x, int y) {
        if (pauseFrames > 0) {
            pauseFrames = 0;
            return false;
        }
        return false;
    }
}
