/*
 * Implements the game's full-screen 240 by 320 canvas and its frame loop. The constructor builds a
 * GameScreen around this canvas and starts a thread whose run method calls the game's updateState,
 * repaints, waits for the paint to finish and sleeps so that each frame lasts at least 60 ms. Each
 * paint call stores its Graphics in a static field and then calls the game's updateScene. The
 * drawing helpers here, static and instance alike, draw through that stored field. Menus and shops
 * are UiData tables that drawScreenParts interprets row by row, sprites are assembled part by part
 * in drawSpriteLayer, and chooseEffect followed by repeated updateEffect calls animates wipe
 * transitions. Key and visibility callbacks are passed straight on to the game object.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas the game runs inside. It owns the {@link GameScreen}
 * state, drives the frame loop on its own thread, forwards key events to the
 * game state and implements the drawing routines for menus, dialogs, screen
 * transitions and sprite layers.
 */
public final class GameScreen2 extends FullCanvas implements Runnable {
    /**
     * Game object created in the constructor with this canvas as its argument. run, paint and the
     * key and visibility callbacks all delegate to it, and several drawing methods read its camera
     * offset, flags and phase fields.
     */
    private GameScreen game;
    /** The {@link GameMIDlet} that owns this display; destroyed when the game thread exits. */
    private GameMIDlet midlet;
    /** Set to ask the game loop to exit. */
    private boolean stopped;
    /** Wall-clock time at the start/end of the current frame, used for frame pacing. */
    private long frameStart;
    /**
     * Paired with frameStart, the difference is the work time subtracted from the 60 ms budget in
     * run. For example, a frame that took 25 ms leads to a 35 ms sleep.
     */
    private long frameEnd;
    private static DirectGraphics directGraphics;
    /**
     * Drawing context replaced on every paint call. It is static so the static helpers can draw
     * too. It stays null until the first paint, and only drawImageCentered and paint check for
     * null before using it.
     */
    private static Graphics graphics;
    /**
     * run writes the start time of updateState to index 0 and how long that call took, in
     * milliseconds, to index 1. The other two slots are not written in this class.
     */
    private long[] frameTimes;
    /**
     * Labels picked by drawItemName's itemIndex, so that index must lie in 0..5 or the array
     * access throws.
     */
    private String[] menuItems;
    /**
     * Current wipe, 0..20 after chooseEffect. updateEffect sets it to -1 when the wipe completes.
     * Any value outside 0..20 makes updateEffect draw nothing.
     */
    int effectType;
    /**
     * Horizontal target of the wipe: the strip width for effects 0, 2 and 20, half the screen
     * width for the centred effects, or the full screen width for effects 5, 6, 15 to 19.
     */
    private int effectWidth;
    /**
     * Number of strips per axis for effects 0, 1 and 2. Effect 2 uses it for rows and columns
     * alike, giving an 8 by 8 grid.
     */
    private int effectCount;
    /**
     * Horizontal extent grown on each updateEffect call. Effects that do not use effectWidth as
     * their target read it only as the width of their fills.
     */
    private int effectProgress;
    /**
     * Vertical target of the wipe: the row height for effects 1, 2 and 19, half the screen height
     * for the centred effects, or the full height otherwise.
     */
    private int effectHeight;
    /**
     * Vertical extent grown on each updateEffect call.
     */
    private int effectY;
    /**
     * Added to effectProgress and then incremented by one on every tick, so horizontal wipes speed
     * up as they run.
     */
    private int effectSpeedX;
    /**
     * Added to effectY and then incremented on every tick, the vertical counterpart of
     * effectSpeedX.
     */
    private int effectSpeedY;
    /**
     * Number of alternating horizontal bands in effect 19.
     */
    private int effectBands;
    /**
     * Number of alternating vertical columns in effect 20.
     */
    private int effectColumns;
    /**
     * Set to 240 in the constructor and not reassigned in this class, so every width comparison
     * against 176 or 128 in chooseEffect falls through to its last branch.
     */
    private int screenWidth;
    /**
     * Half of screenWidth. The centred wipes grow out from or close in on this x.
     */
    private int centerX;
    private int screenHeight;
    /**
     * Half of screenHeight, the vertical centre for the wipes. Drawing code outside the effects
     * uses the literals 240 and 320 instead of these fields.
     */
    private int centerY;
    private int scrollOffset;
    /**
     * Sprite frame of the row icon, recomputed for each visible row in drawPriceList.
     */
    private int iconFrame;
    /**
     * x of the row's count digits: 20 for a single digit, 15 for two or more, so that wider
     * numbers start further left.
     */
    private int countX;
    /**
     * x of the row's price digits, moved left as the shown price grows from two to four digits.
     */
    private int priceX;
    public int[] colors;
    /**
     * Shown, blinking, by drawBlinkMessage.
     */
    private String msgAmmoEmpty;
    /**
     * Shown by drawBlinkByState when kind is 0.
     */
    private String msgAmmoFull;
    /**
     * Public so other classes can set it. drawBlinkByState with kind 0 clears it once the message
     * duration runs out.
     */
    public boolean showAmmoEmpty;
    /**
     * drawBlinkByState with kind 1 clears it once the message duration runs out.
     */
    public boolean showFullHealth;
    /**
     * Shown by drawBlinkByState when kind is 1, 20 px higher than the kind 0 message.
     */
    private String msgFullHealth;
    /**
     * Index into the entity's frameData for type 1 rows of drawScreenParts. It is reset to 0 at
     * the start of each call, so those rows take entries 0, 1, 2 and so on in table order.
     */
    private int textOffset;
    /**
     * Eight anchor combinations indexed by column 4 of text rows in drawScreenParts, index 0 being
     * TOP|LEFT and index 7 BOTTOM|RIGHT. The table has no VCENTER|HCENTER entry, and an index
     * above 7 throws.
     */
    private static int[] anchors;
    /**
     * Wrap width for drawDialog messages. With dialogX 20 it leaves a 20 px margin on both sides
     * of the 240 px screen.
     */
    private static int dialogWidth;
    /**
     * Left edge of most drawDialog messages.
     */
    private int dialogX;
    /**
     * Top of the first line of most drawDialog messages. Lines below it advance by the font
     * height.
     */
    private int dialogTextY;
    /**
     * Indexed by GameScreen.sceneIndex for type 0 dialogs. Entry 1 is empty and not selected
     * there, and entry 7 is used by type 5.
     */
    private static String[] rewardMessages;
    /**
     * Entries 0 to 5 are picked by dialog types 1 to 4, partly depending on sceneIndex.
     */
    private static String[] dialogMessages;

    /**
     * Constructs the canvas, creates its {@link GameScreen}, then spawns and
     * starts the game loop {@link Thread} (this object is the Runnable).
     */
    public GameScreen2(final GameMIDlet midlet) {
        directGraphics = null;
        // Four slots, of which run writes the first two.
        this.frameTimes = new long[4];
        this.menuItems = new String[] { "Trò chơi mới", "Tiếp tục trò chơi", "Thiết lập", "Trợ giúp", "Giới thiệu", "Thoát khỏi trò chơi" };
        // The screen geometry is fixed here rather than read from getWidth and getHeight, so every
        // effect size derives from 240 by 320.
        this.screenWidth = 240;
        // Kept equal to half of screenWidth by hand. Change both together.
        this.centerX = 120;
        this.screenHeight = 320;
        // Kept equal to half of screenHeight by hand.
        this.centerY = 160;
        this.scrollOffset = 0;
        this.colors = new int[] { 14348732, 10018047, 14743769, 12367770, 7983100, 1315860 };
        this.msgAmmoEmpty = "L\u1ef1u \u0111\u1ea1n ph\u00edm 0!";
        this.msgAmmoFull = "L\u1ef1u \u0111\u1ea1n \u0111\u00e3 \u0111\u1ee7!";
        // Both message flags start off, so neither message shows until some other code sets these
        // public fields.
        this.showAmmoEmpty = false;
        this.showFullHealth = false;
        this.msgFullHealth = "\u0110\u00e3 \u0111\u1ee7 m\u00e1u!";
        this.textOffset = 0;
        // Static tables are rebuilt on every construction, so a second canvas overwrites them with
        // identical values.
        GameScreen2.anchors = new int[] {
            Graphics.TOP | Graphics.LEFT, Graphics.VCENTER | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT,
            Graphics.TOP | Graphics.HCENTER, Graphics.BOTTOM | Graphics.HCENTER,
            Graphics.TOP | Graphics.RIGHT, Graphics.VCENTER | Graphics.RIGHT, Graphics.BOTTOM | Graphics.RIGHT };
        // The dialog width and the other static message tables are also static and reassigned on
        // each construction.
        GameScreen2.dialogWidth = 200;
        this.dialogX = 20;
        this.dialogTextY = 40;
        GameScreen2.rewardMessages = new String[] { "1) Không giới hạn đạn đang chờ bạn!  2) miễn phí 10 000 tiền! 3) Ấn OK để gian lận nốt lần này!!!", "", "Muốn trang bị vũ khí mạnh mẽ hơn để đánh bại kẻ thù! Đây là lần gian lận thứ...", "Bạn cần đến vũ khí mạnh mẽ? Nhấn OK để có nó! Chúng tôi không khuyến khích việc gian lận!!", "Bạn có muốn gian lận để tăng sức mạnh? Chúng tôi không khuyến khích hãy thử chơi mà không gian lận!!", "Nhiệm vụ của người lính là phải hoàn thành nhiệm vụ! Đây là lần cuối tôi gian lận! Nhấn OK để hồi sinh báo thù!", "Không đủ tiền! Bạn muốn có 50.000 tiền ngay lập tức? Hãy gian lận nốt lần này!!", "Đã mua!" };
        GameScreen2.dialogMessages = new String[] { "Chúng tôi không khuyến khích gian lận!!", "Bạn đang muốn mua đồ? Chúng tôi không khuyến khích gian lận!!", "Xin vui lòng chờ...", "Bạn đã hoàn thành vụ gian lận này!", "Bạn đã gian lân lần thứ...Hãy trở lại và chiến đấu!", "Bạn đã không gian lận!! Hãy quay lại và chiến đấu đúng nghĩa" };
        // The midlet must be set before the thread starts, because run calls destroyApp on it when
        // the loop ends, including after an exception.
        this.midlet = midlet;
        // The game is created before the thread starts, so run and paint never see a null game
        // field.
        this.game = new GameScreen(this);
        // The thread starts last, so every field above is assigned before run can read it. The
        // loop may begin before the caller has shown the canvas.
        new Thread(this).start();
    }

    /**
     * The game loop: while not stopped, advances game state
     * ({@code updateState}) unless paused and repaints, pacing the frames to
     * at least 60 ms via sleep. Any exception is printed; on exit the MIDlet
     * is destroyed.
     */
    @Override
    public final void run() {
        // One try block surrounds the whole loop, so any exception from updateState, the paint or
        // sleep ends the game instead of skipping a single frame.
        try {
            while (!this.stopped) {
                // Taken before the update, so the update and the paint both count toward the 60 ms
                // frame budget.
                this.frameStart = System.currentTimeMillis();
                // While paused, the state is not advanced, but the screen is still repainted every
                // frame.
                if (!this.game.paused) {
                    this.frameTimes[0] = System.currentTimeMillis();
                    this.game.updateState();
                    // Elapsed time of updateState alone, in milliseconds.
                    this.frameTimes[1] = System.currentTimeMillis() - this.frameTimes[0];
                }
                // repaint only queues a paint; serviceRepaints blocks until paint has returned, so
                // the drawing time is also measured before frameEnd.
                this.repaint();
                serviceRepaints();
                this.frameEnd = System.currentTimeMillis();
                // Frames that take 60 ms or longer skip the sleep and start the next frame at
                // once. For example, 42 ms of work leads to an 18 ms sleep, which caps the loop
                // near 16 frames per second.
                if (this.frameEnd - this.frameStart < 60L) {
                    Thread.sleep(60L - (this.frameEnd - this.frameStart));
                }
            }
        }
        catch (Exception ex) {
            // The stack trace is printed and execution falls through to destroyApp, so an error
            // closes the application.
            ex.printStackTrace();
        }
        // Reached both after stop or stopRunning and after an exception.
        this.midlet.destroyApp(true);
    }

    /**
     * Sets the flag that run checks before each frame, so the loop ends after the frame in
     * progress has finished.
     */
    public final void stop() {
        this.stopped = true;
    }

    /** MIDP paint callback: stores the shared {@link Graphics}, then lets the scene update draw. */
    @Override
    public final void paint(final Graphics screenGraphics) {
        // Stored even when null, which keeps the static field in step with the latest paint call.
        GameScreen2.graphics = screenGraphics;
        if (screenGraphics != null) {
            // The game draws the scene during this call, through the Graphics just stored.
            this.game.updateScene();
        }
    }

    /**
     * Fills the full 240 px width from y down through height rows, then restores the full-screen
     * clip so that later drawing is not cut to the band.
     */
    public static void fillBand(final int x, final int y, final int width, final int height, final int color) {
        graphics.setClip(0, y, 240, height);
        graphics.setColor(color);
        graphics.fillRect(0, y, 240, height);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Converts world coordinates to screen coordinates: x minus cameraX, and y flipped as 320
     * minus y plus cameraY. The sprite frame is column 1 of anims[anim][frame], and the clip is
     * the top 310 rows of the full width.
     */
    public final void drawFrame(final int sprite, final int anim, final int frame, final int facing, final int x, final int y, final Image[] images, final short[][] parts, final short[][][] frames, final short[][][] anims, final int cameraX, final int cameraY, final int clipHeight) {
        this.drawSpriteLayer(images, frames, parts, x - cameraX, 320 - y + cameraY, sprite, anims[anim][frame][1], facing, 0, 0, 240, 310);
    }

    /**
     * Same conversion as drawFrame, but the clip height comes from clipHeight instead of the fixed
     * 310.
     */
    public final void drawFrameAlt(final int sprite, final int anim, final int frame, final int facing, final int x, final int y, final Image[] images, final short[][] parts, final short[][][] frames, final short[][][] anims, final int cameraX, final int cameraY, final int clipHeight) {
        this.drawSpriteLayer(images, frames, parts, x - cameraX, 320 - y + cameraY, sprite, anims[anim][frame][1], facing, 0, 0, 240, clipHeight);
    }

    /**
     * Takes position, sprite kind, animation, frame and facing from the entity. The clip is the
     * full width with height clipHeight, starting at the origin.
     */
    public final void drawActor(final Entity entity, final Image[] images, final short[][] parts, final short[][][] frames, final short[][][] anims, final int cameraX, final int cameraY, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        this.drawSpriteLayer(images, frames, parts, entity.x - cameraX, 320 - entity.y + cameraY, entity.kind, anims[entity.animIndex[0]][entity.frame][1], entity.facing, 0, 0, 240, clipHeight);
    }

    /**
     * Blits every part of one sprite frame at (x, y) shifted by the camera,
     * mirrored when {@code mirror} is 1, inside the given clip rectangle.
     * Parts whose bounds lie outside the clip are skipped.
     */
    public final void drawSpriteLayer(final Image[] images, final short[][][] frames, final short[][] parts, final int x, final int y, final int sprite, final int frame, final int mirror, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        // Each row of the frame is one part: column 0 indexes parts, columns 1 and 2 are the
        // part's x and y offset, and column 3 is its transform.
        final short[][] frameParts = frames[frame];
        // cameraOffset[0] is added here and subtracted again when drawX is computed, so it
        // cancels, and the horizontal position is x plus the part offset plus clipX.
        final int baseX = x + this.game.cameraOffset[0];
        // cameraOffset[1] also cancels: drawY works out to clipHeight - 320 + y + part y offset +
        // clipY. For example, x 75, y 200, offsets 3 and -10 with clip 23,121,190,116 give drawX
        // 101 and drawY 107.
        final int baseY = 320 - y + this.game.cameraOffset[1];
        // The clip is left in place after the loop, so drawing that follows this call stays
        // limited to this rectangle until someone resets it.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        for (int i = 0; i < frameParts.length; ++i) {
            int transform;
            // Only mirror value 1 flips. Callers that pass 2 draw the parts with their stored
            // transforms.
            if (mirror == 1) {
                // The part's transform is mapped through GameUtil.inverseTransform, and the x
                // position is reflected below, so the whole frame mirrors around x.
                transform = GameUtil.inverseTransform[frameParts[i][3]];
            }
            else {
                transform = frameParts[i][3];
            }
            short width;
            short height;
            // rotated transforms swap the part's width and height
            if (transform != 0 && transform != 2 && transform != 4 && transform != 6) {
                // Part rows hold the image slot in column 0, the source x and y in columns 1 and
                // 2, and the width and height in columns 3 and 4. These swapped values size the
                // drawn area and the overlap test.
                width = parts[frameParts[i][0]][4];
                height = parts[frameParts[i][0]][3];
            }
            else {
                width = parts[frameParts[i][0]][3];
                height = parts[frameParts[i][0]][4];
            }
            int drawX;
            if (mirror == 1) {
                // Mirrored parts are reflected about the base x: the part's right edge goes to
                // offset x plus width to the left of the base.
                drawX = baseX - (frameParts[i][1] + width) - this.game.cameraOffset[0] + clipX;
            }
            else {
                drawX = baseX + frameParts[i][1] - this.game.cameraOffset[0] + clipX;
            }
            final int drawY = clipHeight - (baseY - frameParts[i][2] - this.game.cameraOffset[1]) + clipY;
            // Parts entirely outside the clip rectangle skip the draw call.
            if (GameUtil.rectsOverlap(drawX, drawY, width, height, clipX, clipY, clipWidth, clipHeight)) {
                // drawX and drawY are the part's top-left corner.
                GameUtil.drawTransformed(images[GameBase.imageMap[sprite][parts[frameParts[i][0]][0]]], parts[frameParts[i][0]][1], parts[frameParts[i][0]][2], parts[frameParts[i][0]][3], parts[frameParts[i][0]][4], drawX, drawY, Graphics.TOP | Graphics.LEFT, transform, GameScreen2.graphics);
            }
        }
    }

    /**
     * objects is a flat list of six shorts per object: tile x, tile y, a value that hides the
     * object when negative, a part index, a transform whose odd values swap width and height, and
     * the transform passed to the draw call.
     */
    public static void drawObjectList(final short[] objects, final Image[] images, final int cameraX, final int cameraY, final short[][] parts, final int viewWidth, final int viewHeight, final int sprite) {
        // All objects are clipped to the top 310 rows.
        graphics.setClip(0, 0, 240, 310);
        for (int i = 0; i < objects.length; i += 6) {
            if (objects[i + 2] >= 0) {
                // Tiles are 20 px, so a camera x of 250 is tile 12. The value is the same for
                // every object, though it is recomputed each iteration.
                final int tileX = cameraX / 20;
                final int tileY = cameraY / 20;
                short width;
                short height;
                if (objects[i + 4] % 2 == 1) {
                    width = parts[objects[i + 3]][4];
                    height = parts[objects[i + 3]][3];
                }
                else {
                    width = parts[objects[i + 3]][3];
                    height = parts[objects[i + 3]][4];
                }
                // Visible tiles span 12 columns from tileX and 16 rows from tileY. The part size
                // divided by 20 extends the test, so an object whose left or bottom tile is off
                // screen still draws while part of it shows. With a camera at x 400 (tile 20), an
                // object at tile 33 fails the test.
                if (objects[i] + width / 20 >= tileX && objects[i] <= tileX + 12 && objects[i + 1] + height / 20 >= tileY && objects[i + 1] <= tileY + 15 + 1) {
                    // The object's tile row gives its bottom edge.
                    GameUtil.drawTransformed(images[GameBase.imageMap[sprite][parts[objects[i + 3]][0]]], parts[objects[i + 3]][1], parts[objects[i + 3]][2], parts[objects[i + 3]][3], parts[objects[i + 3]][4], objects[i] * 20 - cameraX, 310 - (objects[i + 1] * 20 - cameraY), Graphics.BOTTOM | Graphics.LEFT, objects[i + 5], GameScreen2.graphics);
                }
            }
        }
    }

    public final void drawMonsterHud(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY, final Party[] parties, final short selected) {
        // With no parties, nothing is drawn.
        if (parties == null) {
            return;
        }
        // A selected party that is alive, has item flag 2 set and has hit points left gets screen
        // 5 drawn without any update to its bar value. selected is -1 when no party is chosen.
        if (selected > -1 && parties[selected].alive && parties[selected].itemFlags[2]) {
            if (parties[selected].hp[0] > 0) {
                this.drawScreenParts(screens[5], images, entities, GameScreen2.graphics, offsetX, offsetY);
                return;
            }
        }
        for (int i = 0; i < parties.length; ++i) {
            // Without a usable selection, the first party of kinds 47 through 56 inclusive that
            // passes the same tests is drawn, and the scan stops there.
            if (parties[i].kind >= 47 && parties[i].kind <= 56) {
                if (parties[i].alive && parties[i].itemFlags[2]) {
                    if (parties[i].hp[0] > 0) {
                        this.drawScreenParts(screens[5], images, entities, GameScreen2.graphics, offsetX, offsetY);
                        // Bar width scaled to 214 px: 30 of 120 hit points gives 30 * 214 / 120 =
                        // 53. Multiplying before dividing keeps the integer result from collapsing
                        // to 0. The value is written after drawScreenParts has run, so the new
                        // width shows on the next draw.
                        screens[5].dataTable[0][4] = parties[i].hp[0] * 214 / parties[i].hp[1];
                        this.game.redrawNeeded = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * A press is first reported as an event, then recorded as key state 1 until keyReleased sets
     * it back to 0.
     */
    @Override
    public final void keyPressed(final int keyCode) {
        this.game.pressKey(keyCode);
        this.game.setKeyState(keyCode, 1);
    }

    @Override
    public final void keyReleased(final int keyCode) {
        this.game.setKeyState(keyCode, 0);
    }

    /**
     * Fills the screen black and draws {@code images[0]} centered on the
     * screen. Does nothing while no graphics context is available.
     */
    public final void drawImageCentered(final Image[] images) {
        // Returns before the first paint has stored a context.
        if (null == GameScreen2.graphics) {
            return;
        }
        fillBlack();
        final int width = images[0].getWidth();
        final int height = images[0].getHeight();
        // Shift binds looser than minus, so this is (240 - width) / 2: an image 200 px wide sits
        // at x 20. Images larger than the screen get negative coordinates and are cropped on both
        // sides.
        final int x = 240 - width >> 1;
        final int y = 320 - height >> 1;
        GameScreen2.graphics.setClip(0, 0, 240, 320);
        GameScreen2.graphics.drawImage(images[0], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Like most scene methods, it clears the whole screen to color 0 and then draws one UiData
     * screen. drawScreenParts also applies that screen's variant.
     */
    public final void drawScene51(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        this.drawScreenParts(screens[51], images, entities, GameScreen2.graphics, offsetX, offsetY);
    }

    /**
     * Screens are drawn in order, so later ones (57, then 70) paint over screen 44.
     */
    public final void drawScene44(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        this.drawScreenParts(screens[44], images, entities, GameScreen2.graphics, offsetX, offsetY);
        this.drawScreenParts(screens[57], images, entities, GameScreen2.graphics, offsetX, offsetY);
        this.drawScreenParts(screens[70], images, entities, GameScreen2.graphics, offsetX, offsetY);
    }

    public final void drawScene45(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        this.drawScreenParts(screens[45], images, entities, GameScreen2.graphics, offsetX, offsetY);
        this.drawScreenParts(screens[71], images, entities, GameScreen2.graphics, offsetX, offsetY);
    }

    public final void drawScene46(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        this.drawScreenParts(screens[46], images, entities, GameScreen2.graphics, offsetX, offsetY);
        this.drawScreenParts(screens[57], images, entities, GameScreen2.graphics, offsetX, offsetY);
    }

    /**
     * selected picks the marker row at index selected + 25 of screen 47's table, so it must stay
     * within that table.
     */
    public final void drawScene47(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY, final int selected) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        this.drawScreenParts(screens[47], images, entities, GameScreen2.graphics, offsetX, offsetY);
        // Columns 3 and 4 of the marker row hold its screen position.
        final int markerX = screens[47].dataTable[selected + 25][3];
        final int markerY = screens[47].dataTable[selected + 25][4];
        final Graphics g = GameScreen2.graphics;
        // cross-hair lines from the selected marker to the frame edges
        g.setColor(65535);
        // Each line starts 2 px from the marker, leaving a small gap around it, and runs to a
        // fixed frame edge: x 23 on the left, x 215 on the right, y 54 at the top.
        g.drawLine(markerX - 2, markerY, 23, markerY);
        g.drawLine(markerX + 2, markerY, 215, markerY);
        g.drawLine(markerX, markerY - 2, markerX, 54);
        // The lower line stops at y 177 for selections below 10 and at y 151 otherwise.
        if (selected < 10) {
            g.drawLine(markerX, markerY + 2, markerX, 177);
        }
        else {
            g.drawLine(markerX, markerY + 2, markerX, 151);
        }
    }

    public final void drawScene48(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        this.drawScreenParts(screens[48], images, entities, GameScreen2.graphics, offsetX, offsetY);
    }

    /**
     * Only the comparison of mode with 5 matters. Every mode draws in the same color.
     */
    public static void drawStyledText(final String text, final int mode, final int x, final int y) {
        GameScreen2.graphics.setColor(65535);
        // Modes below 5 are anchored TOP | LEFT, and the rest TOP | RIGHT. The 2 px
        // shift moves the text toward the inside of the anchor.
        if (mode < 5) {
            GameScreen2.graphics.drawString(text, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        else {
            GameScreen2.graphics.drawString(text, x - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws text pages over a black screen; a {@code #n} marker inside a line
     * switches the color mode of the text that follows. A percentage of
     * {@code progress / total} is shown at the bottom.
     */
    public final void drawLoadingScreen(final Entity entity, final Font font, final StringBuffer[] lines, final int progress, final int total) {
        // Clears the full screen before anything else, so the page does not show through from the
        // previous frame.
        GameScreen2.graphics.setColor(0);
        GameScreen2.graphics.setClip(0, 0, 240, 320);
        GameScreen2.graphics.fillRect(0, 0, 240, 320);
        // Part 0 of the entity's frame data is drawn beneath the text.
        this.game.drawEntityPart(entity.frameData[0], 0, 0, 0, 0, true, 320);
        GameScreen2.graphics.setFont(font);
        for (int i = 0; i < lines.length; ++i) {
            final String line = lines[i].toString();
            // A color mode of -1 matches no case in drawColoredText, so text before the first
            // marker uses that method's default pair.
            byte color = -1;
            // Lines are 18 px apart from y 30, and each starts at x 30 plus the width drawn so far
            // on that line.
            final int lineY = 30 + i * 18;
            byte start = 0;
            short offset = 0;
            byte mark;
            do {
                // A marker is '#' followed by one digit. For example, "Hi #1Go" draws "Hi " in the
                // default mode, then "Go" in mode 1 just after it.
                if ((mark = (byte)line.indexOf("#", start)) != -1) {
                    final String part = line.substring(start, mark);
                    this.drawColoredText(part, offset + 30, lineY, Graphics.TOP | Graphics.LEFT, color, 0);
                    // The advance is measured with GameBase.fonts[2], not with the font argument,
                    // so the two should match or the segments overlap or leave gaps.
                    offset += GameBase.fonts[2].stringWidth(part);
                    // The single digit after '#' is parsed as the new mode, and scanning resumes
                    // two characters past the '#'.
                    color = (byte)Integer.parseInt(line.substring(mark + 1, mark + 2));
                    start = (byte)(mark + 2);
                }
                else {
                    // Draws the rest of the line after the last marker. This also ends the loop,
                    // because mark is -1.
                    this.drawColoredText(line.substring(start, line.length()), offset + 30, lineY, Graphics.TOP | Graphics.LEFT, color, 0);
                }
            } while (mark != -1);
        }
        GameScreen2.graphics.setColor(16777215);
        // Integer percentage: 7 of 20 shows "35 % ". total must not be 0, or the division throws.
        GameScreen2.graphics.drawString("" + progress * 100 / total + " % ", 120, 290, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawControlsHelp(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY, final int state) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        // State 0 uses screen 55, state 1 screen 53, and any other state only the black background
        // before the help text.
        if (state == 0) {
            this.drawScreenParts(screens[55], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 1) {
            this.drawScreenParts(screens[53], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        // Each '$' in the text marks a line break for drawWrappedText. Lines start at (14, 36), 18
        // px apart, wrapped to 212 px.
        drawWrappedText(GameScreen2.graphics, "Phím 1,3 để nhảy lên；$2 Phím 2 để bật cao$Các phím 1,2,3 nhảy di chuyển$Phím 4,6 để di chuyển$Phím 8 nằm xuống, nhặt đồ$Phím 5 để bắn$Phím 7 để chuyển vũ khí$9Phím 9 để nhào về phía trước$Phím 0 Để ném lựu đạn", 8454143, 14, 36, 18, 212, 20, GameBase.fonts[2]);
    }

    /**
     * Clears the screen without setting a clip, so the current clip limits the clearing. The two
     * options are anchored to the bottom-left and bottom-right at y 285.
     */
    public static void drawSoundSetting(final Font font) {
        GameScreen2.graphics.setColor(0);
        GameScreen2.graphics.fillRect(0, 0, 240, 320);
        GameScreen2.graphics.setFont(font);
        GameScreen2.graphics.setColor(16773806);
        GameScreen2.graphics.drawString("Bật âm thanh?", 120, 140, Graphics.TOP | Graphics.HCENTER);
        GameScreen2.graphics.drawString("Tắt nhạc game sẽ mượt hơn", 120, 180, Graphics.TOP | Graphics.HCENTER);
        GameScreen2.graphics.drawString("Bật", 35, 285, Graphics.BOTTOM | Graphics.LEFT);
        GameScreen2.graphics.drawString("Tắt", 205, 285, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void drawSettingsMenu(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY, final Font font, final int state) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        // State 0 uses screen 56, state 1 screen 54, and other states draw only the heading and
        // the meter.
        if (state == 0) {
            this.drawScreenParts(screens[56], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 1) {
            this.drawScreenParts(screens[54], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        GameScreen2.graphics.setFont(font);
        drawOutlinedText("Thiết lập Tùy chọn", 120, 60, Graphics.TOP | Graphics.HCENTER, GameScreen2.graphics, 12434071, 0, 4);
        drawOutlinedText("Nhạc nền:", 60, 100, Graphics.TOP | Graphics.LEFT, GameScreen2.graphics, 12434071, 0, 4);
        // The meter starts just after the label "Nhạc nền:" drawn at x 60, using the same font for
        // the measurement.
        final int left = font.stringWidth("Nhạc nền:") + 60;
        final int bars = 5;
        // Reads the level of sound channel 1. The fill loop draws one bar per level.
        final byte volume = SoundPlayer.getVolume((byte)1);
        final int outlineColor = 16777215;
        final int fillColor = 16770443;
        final int top = 95;
        // volume meter: outlined bars of rising height, filled up to the current volume
        GameScreen2.graphics.setColor(outlineColor);
        // Four outlines, 8 px apart. Bar i sits at y 95 + (5 - i) * 3 with height 3i + 3, so every
        // bar ends at y 113: bar 1 spans 107 to 113 and bar 4 spans 98 to 113, giving a rising
        // staircase.
        for (int i = 1; i < bars; ++i) {
            GameScreen2.graphics.drawRect(left + (i << 3), top + (bars - i) * 3, 5, i * 3 + 3);
        }
        GameScreen2.graphics.setColor(fillColor);
        // Filled bars reuse the outline geometry, so a volume of 3 fills the first three outlines.
        for (int j = 1; j <= volume; ++j) {
            GameScreen2.graphics.fillRect(left + (j << 3), top + (bars - j) * 3, 5, j * 3 + 3);
        }
    }

    public final void drawAbout(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        this.drawScreenParts(screens[55], images, entities, GameScreen2.graphics, offsetX, offsetY);
        GameScreen2.graphics.setColor(8454143);
        // Four centred lines, 20 px apart from y 40, over screen 55.
        final String[] lines = { "Khủng bố Jones - Shaheen hành động", "Nhà phát triển: mobilegames.example", "Liên Hệ: mobilegames.example", "Hỗ trợ Email: support@mobilegames.example" };
        GameScreen2.graphics.setClip(0, 0, 240, 320);
        GameScreen2.graphics.setFont(GameBase.fonts[2]);
        for (int i = 0; i < lines.length; ++i) {
            GameScreen2.graphics.drawString(lines[i], 120, 40 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void drawNewGameConfirm(final Image[] images, final short[][] parts, final short[][][] frames, final Font font) {
        GameScreen2.graphics.setFont(font);
        GameScreen2.graphics.setColor(0);
        // Clears only the band from y 213 to y 305. Nothing above it is erased, so the
        // confirmation overlays the current scene.
        GameScreen2.graphics.fillRect(0, 213, 240, 92);
        // Frame 75 of sprite 165 at the origin, unmirrored. drawSpriteLayer leaves a full-screen
        // clip for the text that follows.
        this.drawSpriteLayer(images, frames, parts, 0, 0, 165, 75, 2, 0, 0, 240, 320);
        GameScreen2.graphics.setColor(968658);
        GameScreen2.graphics.drawString("Trò chơi mới sẽ xóa bản lưu", 120, 234, Graphics.TOP | Graphics.HCENTER);
        GameScreen2.graphics.drawString("Đã lưu trữ, Tiếp tục?", 120, 254, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawVictoryBanner(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY, final int clipWidth) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        // The clip covers rows 140 to 320 and clipWidth pixels from the left. Row types that set
        // their own clip in drawScreenParts (sprite frames and text kinds 2 to 4) replace it.
        // Entity parts, hint text and rectangles stay inside it.
        GameScreen2.graphics.setClip(0, 140, clipWidth, 180);
        this.drawScreenParts(screens[52], images, entities, GameScreen2.graphics, offsetX, offsetY);
    }

    public final void drawItemName(final Entity entity, final Font font, final int itemIndex, final short showLabel) {
        // The entity's part 0 is always drawn. The menu label is added only when showLabel is 1.
        this.game.drawEntityPart(entity.frameData[0], 0, 0, 0, 0, true, 320);
        if (showLabel == 1) {
            GameScreen2.graphics.setFont(font);
            GameScreen2.graphics.setColor(16777215);
            GameScreen2.graphics.setClip(0, 0, 240, 320);
            // Bottom-centred at y 300. itemIndex must be 0..5.
            GameScreen2.graphics.drawString(this.menuItems[itemIndex], 120, 300, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Sets a full-screen clip first, so the pause screen always covers everything.
     */
    public static void drawPausedText(final Font font) {
        GameScreen2.graphics.setClip(0, 0, 240, 320);
        GameScreen2.graphics.setFont(font);
        GameScreen2.graphics.setColor(0);
        GameScreen2.graphics.fillRect(0, 0, 240, 320);
        GameScreen2.graphics.setColor(837587);
        GameScreen2.graphics.drawString("Tạm dừng trò chơi", 120, 140, Graphics.TOP | Graphics.HCENTER);
        GameScreen2.graphics.drawString("Bấm 5 để trở về trò chơi", 120, 180, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawScene10(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        this.drawScreenParts(screens[10], images, entities, GameScreen2.graphics, offsetX, offsetY);
    }

    /**
     * Randomly chooses one of 21 screen-transition ("wipe") effects and seeds
     * its animation state (sizes, speeds, counters) from the screen size;
     * {@link #updateEffect()} then animates it.
     */
    public final void chooseEffect() {
        // The remainder keeps the type in 0..20 for nonnegative random values. Each case sets only
        // the fields its animation in updateEffect reads.
        this.effectType = GameUtil.randomBelow(42) % 21;
        switch (this.effectType) {
            case 0: {
                // 240 >> 4 = 15, so effect 0 covers the width with 16 strips 15 px wide.
                this.effectWidth = this.screenWidth >> 4;
                this.effectCount = 16;
                this.effectProgress = 0;
                this.effectHeight = 0;
                this.effectY = 0;
                if (this.screenWidth == 176) {
                    this.effectSpeedX = 2;
                    break;
                }
                if (this.screenWidth == 128) {
                    this.effectSpeedX = 2;
                    break;
                }
                // At 240 px wide, the initial speed is 3. The 176 and 128 branches in this switch
                // apply only to those widths.
                this.effectSpeedX = 3;
                break;
            }
            case 1: {
                // 320 >> 4 = 20, so 16 rows of 20 px cover the height.
                this.effectHeight = this.screenHeight >> 4;
                this.effectCount = 16;
                this.effectY = 0;
                this.effectProgress = 0;
                this.effectWidth = 0;
                if (this.screenWidth == 176) {
                    this.effectSpeedY = 2;
                    break;
                }
                if (this.screenWidth == 128) {
                    this.effectSpeedY = 2;
                    break;
                }
                this.effectSpeedY = 3;
                break;
            }
            case 2: {
                // An 8 by 8 grid of 30 by 40 px cells. The wipe ends when the cell height is
                // reached, with the vertical speed starting at 9.
                this.effectWidth = this.screenWidth >> 3;
                this.effectHeight = this.screenHeight >> 3;
                this.effectProgress = 0;
                this.effectY = 0;
                this.effectCount = 8;
                if (this.screenWidth == 176) {
                    this.effectSpeedX = 2;
                    this.effectSpeedY = 2;
                    break;
                }
                if (this.screenWidth == 128) {
                    this.effectSpeedX = 4;
                    this.effectSpeedY = 4;
                    break;
                }
                this.effectSpeedX = 8;
                this.effectSpeedY = 9;
                break;
            }
            case 3:
            case 4: {
                // Half sizes (120 by 160): effect 3 grows from the centre, and effect 4 closes in
                // from the edges.
                this.effectWidth = this.screenWidth >> 1;
                this.effectHeight = this.screenHeight >> 1;
                this.effectProgress = 0;
                this.effectY = 0;
                if (this.screenWidth == 176) {
                    this.effectSpeedX = 9;
                    this.effectSpeedY = 11;
                    break;
                }
                if (this.screenWidth == 128) {
                    this.effectSpeedX = 4;
                    this.effectSpeedY = 4;
                    break;
                }
                this.effectSpeedX = 9;
                this.effectSpeedY = 11;
                break;
            }
            case 5:
            case 6: {
                this.effectProgress = 0;
                // Full width with a starting speed of 16: progress runs 16, 33, 51, 70, 90, 111,
                // 133, 156, 180, 205, 231, 258, covering the screen in 12 ticks.
                this.effectWidth = this.screenWidth;
                if (this.screenWidth == 176) {
                    this.effectSpeedX = 16;
                    break;
                }
                if (this.screenWidth == 128) {
                    this.effectSpeedX = 16;
                    break;
                }
                this.effectSpeedX = 16;
                break;
            }
            case 7:
            case 8: {
                this.effectY = 0;
                // Full height at speed 16 takes 15 ticks to pass 320.
                this.effectHeight = this.screenHeight;
                this.effectSpeedY = 16;
                break;
            }
            case 9:
            case 10: {
                this.effectY = 0;
                // Targets half the height: effect 9 closes from the top and the bottom, effect 10
                // opens from the centre.
                this.effectHeight = this.centerY;
                this.effectSpeedY = 8;
                break;
            }
            case 11:
            case 12: {
                this.effectProgress = 0;
                // Targets half the width: effect 11 closes from both sides, effect 12 opens from
                // the centre.
                this.effectWidth = this.centerX;
                this.effectSpeedX = 8;
                break;
            }
            case 13:
            case 14: {
                this.effectProgress = 0;
                this.effectY = 0;
                // Both targets are at half size. Effect 13 ends on the vertical target and effect
                // 14 on the horizontal one.
                this.effectWidth = this.centerX;
                this.effectHeight = this.centerY;
                if (this.screenWidth == 176) {
                    this.effectSpeedX = 4;
                    this.effectSpeedY = 6;
                    break;
                }
                if (this.screenWidth == 128) {
                    this.effectSpeedY = 8;
                    this.effectSpeedX = 8;
                    break;
                }
                this.effectSpeedX = 11;
                this.effectSpeedY = 13;
                break;
            }
            case 15:
            case 16:
            case 17:
            case 18: {
                this.effectProgress = 0;
                this.effectY = 0;
                // Full-screen targets for the corner wipes 15 to 18. They end when effectY reaches
                // the height.
                this.effectWidth = this.screenWidth;
                this.effectHeight = this.screenHeight;
                if (this.screenWidth == 176) {
                    this.effectSpeedX = 8;
                    this.effectSpeedY = 10;
                    break;
                }
                if (this.screenWidth == 128) {
                    this.effectSpeedY = 8;
                    this.effectSpeedX = 8;
                    break;
                }
                this.effectSpeedX = 11;
                this.effectSpeedY = 13;
                break;
            }
            case 19: {
                this.effectProgress = 0;
                this.effectWidth = this.screenWidth;
                // Sixteen bands of 320 >> 4 = 20 rows, each growing to the full width.
                this.effectHeight = this.screenHeight >> 4;
                this.effectBands = 16;
                if (this.screenWidth == 176) {
                    this.effectSpeedX = 22;
                    break;
                }
                if (this.screenWidth == 128) {
                    this.effectSpeedX = 8;
                    break;
                }
                this.effectSpeedX = 8;
                break;
            }
            case 20: {
                this.effectY = 0;
                this.effectHeight = this.screenHeight;
                // Sixteen columns of 15 px, each growing to the full height.
                this.effectWidth = this.screenWidth >> 4;
                this.effectColumns = 16;
                if (this.screenWidth == 176) {
                    this.effectSpeedY = 22;
                    break;
                }
                if (this.screenWidth == 128) {
                    this.effectSpeedY = 8;
                    break;
                }
                this.effectSpeedY = 8;
                break;
            }
        }
    }

    /**
     * Animation tick for the current screen wipe ({@link #effectType}): grows
     * the covering shape each frame and sets {@code effectType} to {@code -1}
     * (no effect) once it is complete.
     */
    public final void updateEffect() {
        // The clip and the color are set once for every case. An effect type of -1 therefore does
        // nothing beyond these two calls. Each tick redraws the whole covering shape at its new
        // size rather than adding to what was drawn before.
        GameScreen2.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        GameScreen2.graphics.setColor(0);
        switch (this.effectType) {
            case 0: {
                // The limit is checked before growing, so the last drawn tick may overshoot and
                // fully cover the screen. The next call then only sets -1. With speed 3 and a 15
                // px strip, progress goes 3, 7, 12, 18: four draws, then the end on the fifth
                // call.
                if (this.effectProgress < this.effectWidth) {
                    this.effectProgress += this.effectSpeedX++;
                    int column = this.effectCount;
                    while (--column >= 0) {
                        // Each of the 16 strips grows rightward from its own left edge.
                        GameScreen2.graphics.fillRect(column * this.effectWidth, 0, this.effectProgress, this.screenHeight);
                    }
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 1: {
                if (this.effectY < this.effectHeight) {
                    this.effectY += this.effectSpeedY++;
                    int row = this.effectCount;
                    while (--row >= 0) {
                        // Each row band grows downward from its own top edge.
                        GameScreen2.graphics.fillRect(0, row * this.effectHeight, this.screenWidth, this.effectY);
                    }
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 2: {
                if (this.effectY < this.effectHeight) {
                    this.effectY += this.effectSpeedY++;
                    this.effectProgress += this.effectSpeedX++;
                    int row = this.effectCount;
                    while (--row >= 0) {
                        int column = this.effectCount;
                        while (--column >= 0) {
                            // Every cell grows from its top-left corner. Width and height both
                            // accelerate, and only effectY decides when the wipe ends.
                            GameScreen2.graphics.fillRect(column * this.effectWidth, row * this.effectHeight, this.effectProgress, this.effectY);
                        }
                    }
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 3: {
                if (this.effectY < this.effectHeight) {
                    this.effectY += this.effectSpeedY++;
                    this.effectProgress += this.effectSpeedX++;
                    // A rectangle centred on the screen, twice the progress wide and twice effectY
                    // tall.
                    GameScreen2.graphics.fillRect(this.centerX - this.effectProgress, this.centerY - this.effectY, this.effectProgress << 1, this.effectY << 1);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 4: {
                if (this.effectY < this.effectHeight) {
                    this.effectY += this.effectSpeedY++;
                    this.effectProgress += this.effectSpeedX++;
                    GameScreen2.graphics.fillRect(0, 0, this.screenWidth, this.effectY);
                    GameScreen2.graphics.fillRect(0, this.screenHeight - this.effectY, this.screenWidth, this.effectY);
                    // Bars of effectY height at the top and bottom, plus side bars in the gap
                    // between them, whose height is (centerY - effectY) * 2, because shift binds
                    // looser than minus. The open middle shrinks toward the centre.
                    GameScreen2.graphics.fillRect(0, this.effectY, this.effectProgress, this.centerY - this.effectY << 1);
                    GameScreen2.graphics.fillRect(this.screenWidth - this.effectProgress, this.effectY, this.effectProgress, this.centerY - this.effectY << 1);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 5: {
                if (this.effectProgress < this.effectWidth) {
                    this.effectProgress += this.effectSpeedX++;
                    // Grows from the left edge. Effect 6 mirrors it from the right.
                    GameScreen2.graphics.fillRect(0, 0, this.effectProgress, this.screenHeight);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 6: {
                if (this.effectProgress < this.effectWidth) {
                    this.effectProgress += this.effectSpeedX++;
                    GameScreen2.graphics.fillRect(this.screenWidth - this.effectProgress, 0, this.effectProgress, this.screenHeight);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 7: {
                if (this.effectY < this.effectHeight) {
                    this.effectY += this.effectSpeedY++;
                    // Grows down from the top. Effect 8 grows up from the bottom.
                    GameScreen2.graphics.fillRect(0, 0, this.screenWidth, this.effectY);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 8: {
                if (this.effectY < this.effectHeight) {
                    this.effectY += this.effectSpeedY++;
                    GameScreen2.graphics.fillRect(0, this.screenHeight - this.effectY, this.screenWidth, this.effectY);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 9: {
                if (this.effectY < this.effectHeight) {
                    this.effectY += this.effectSpeedY++;
                    GameScreen2.graphics.fillRect(0, 0, this.screenWidth, this.effectY);
                    // The top and bottom bars meet at the centre when effectY reaches 160.
                    GameScreen2.graphics.fillRect(0, this.screenHeight - this.effectY, this.screenWidth, this.effectY);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 10: {
                if (this.effectY < this.effectHeight) {
                    this.effectY += this.effectSpeedY++;
                    // effectHeight is centerY here, so the band is centred and grows up and down
                    // by effectY.
                    GameScreen2.graphics.fillRect(0, this.effectHeight - this.effectY, this.screenWidth, this.effectY << 1);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 11: {
                if (this.effectProgress < this.effectWidth) {
                    this.effectProgress += this.effectSpeedX++;
                    GameScreen2.graphics.fillRect(0, 0, this.effectProgress, this.screenHeight);
                    // Bars from both sides meet at the centre once the progress reaches 120.
                    GameScreen2.graphics.fillRect(this.screenWidth - this.effectProgress, 0, this.effectProgress, this.screenHeight);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 12: {
                if (this.effectProgress < this.effectWidth) {
                    this.effectProgress += this.effectSpeedX++;
                    // effectWidth is centerX, so this band is centred horizontally and grows by
                    // the progress on each side.
                    GameScreen2.graphics.fillRect(this.effectWidth - this.effectProgress, 0, this.effectProgress << 1, this.screenHeight);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 13: {
                if (this.effectY < this.effectHeight) {
                    this.effectY += this.effectSpeedY++;
                    this.effectProgress += this.effectSpeedX++;
                    // A centred horizontal band plus a centred vertical band above and below it,
                    // forming a growing cross.
                    GameScreen2.graphics.fillRect(0, this.effectHeight - this.effectY, this.screenWidth, this.effectY << 1);
                    GameScreen2.graphics.fillRect(this.effectWidth - this.effectProgress, 0, this.effectProgress << 1, this.effectHeight - this.effectY);
                    GameScreen2.graphics.fillRect(this.effectWidth - this.effectProgress, this.effectHeight + this.effectY, this.effectProgress << 1, this.effectHeight - this.effectY);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 14: {
                // Unlike most vertical cases, this one ends when the horizontal progress reaches
                // half the width. The four rectangles grow from the corners.
                if (this.effectProgress < this.effectWidth) {
                    this.effectY += this.effectSpeedY++;
                    this.effectProgress += this.effectSpeedX++;
                    GameScreen2.graphics.fillRect(0, 0, this.effectProgress, this.effectY);
                    GameScreen2.graphics.fillRect(0, this.screenHeight - this.effectY, this.effectProgress, this.effectY);
                    GameScreen2.graphics.fillRect(this.screenWidth - this.effectProgress, 0, this.effectProgress, this.effectY);
                    GameScreen2.graphics.fillRect(this.screenWidth - this.effectProgress, this.screenHeight - this.effectY, this.effectProgress, this.effectY);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 15: {
                if (this.effectY < this.effectHeight) {
                    this.effectY += this.effectSpeedY++;
                    this.effectProgress += this.effectSpeedX++;
                    // Grows from the bottom-left corner. Cases 16 to 18 grow from the other
                    // corners.
                    GameScreen2.graphics.fillRect(0, this.screenHeight - this.effectY, this.effectProgress, this.effectY);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 16: {
                if (this.effectY < this.effectHeight) {
                    this.effectY += this.effectSpeedY++;
                    this.effectProgress += this.effectSpeedX++;
                    // effectWidth and effectHeight are the full screen here, so the rectangle is
                    // anchored at the bottom-right corner.
                    GameScreen2.graphics.fillRect(this.effectWidth - this.effectProgress, this.effectHeight - this.effectY, this.effectProgress, this.effectY);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 17: {
                if (this.effectY < this.effectHeight) {
                    this.effectY += this.effectSpeedY++;
                    this.effectProgress += this.effectSpeedX++;
                    GameScreen2.graphics.fillRect(0, 0, this.effectProgress, this.effectY);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 18: {
                if (this.effectY < this.effectHeight) {
                    this.effectY += this.effectSpeedY++;
                    this.effectProgress += this.effectSpeedX++;
                    GameScreen2.graphics.fillRect(this.screenWidth - this.effectProgress, 0, this.effectProgress, this.effectY);
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 19: {
                if (this.effectProgress < this.effectWidth) {
                    this.effectProgress += this.effectSpeedX++;
                    int band = this.effectBands;
                    while (--band >= 0) {
                        // Even bands grow from the left and odd bands from the right,
                        // interleaving.
                        if ((band & 0x1) == 0x0) {
                            GameScreen2.graphics.fillRect(0, band * this.effectHeight, this.effectProgress, this.effectHeight);
                        }
                        else {
                            GameScreen2.graphics.fillRect(this.screenWidth - this.effectProgress, band * this.effectHeight, this.effectProgress, this.effectHeight);
                        }
                    }
                    return;
                }
                this.effectType = -1;
                return;
            }
            case 20: {
                if (this.effectY < this.effectHeight) {
                    this.effectY += this.effectSpeedY++;
                    int column = this.effectColumns;
                    while (--column >= 0) {
                        // Even columns grow down from the top, odd columns up from the bottom.
                        if ((column & 0x1) == 0x0) {
                            GameScreen2.graphics.fillRect(column * this.effectWidth, 0, this.effectWidth, this.effectY);
                        }
                        else {
                            GameScreen2.graphics.fillRect(column * this.effectWidth, this.effectHeight - this.effectY, this.effectWidth, this.effectY);
                        }
                    }
                    return;
                }
                this.effectType = -1;
                return;
            }
        }
    }

    /**
     * Unlike most scene methods, this one draws no background first, so screen 72 overlays the
     * current content.
     */
    public final void drawScene72(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY) {
        this.drawScreenParts(screens[72], images, entities, GameScreen2.graphics, offsetX, offsetY);
    }

    /**
     * Also draws without clearing: screen 60 goes on top of screen 4, over whatever is already on
     * screen.
     */
    public final void drawScene4And60(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY) {
        this.drawScreenParts(screens[4], images, entities, GameScreen2.graphics, offsetX, offsetY);
        this.drawScreenParts(screens[60], images, entities, GameScreen2.graphics, offsetX, offsetY);
    }

    /**
     * Even frame numbers fill the screen, and odd ones leave it untouched, so calls with a rising
     * counter alternate. A negative odd frame gives a remainder of -1 and counts as odd.
     */
    public static void clearScreen(final int frame) {
        GameScreen2.graphics.setClip(0, 0, 240, 320);
        if (frame % 2 == 0) {
            GameScreen2.graphics.setColor(16777215);
            GameScreen2.graphics.fillRect(0, 0, 240, 320);
        }
    }

    public final void drawTextLine(final String text, final int x, final int y, final int anchor, final Font font, final int color, final int outlineColor, final int outlineCount, final int width, final int height, final boolean outlined) {
        GameScreen2.graphics.setFont(font);
        GameScreen2.graphics.setClip(0, 0, 240, 320);
        GameScreen2.graphics.setColor(color);
        // Always draws at the bottom-right corner, whatever x and y are.
        GameScreen2.graphics.drawString(text, 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * No clip is set, so only the currently clipped area is filled.
     */
    public static void fillBlack() {
        GameScreen2.graphics.setColor(0);
        GameScreen2.graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Visibility changes are forwarded to the game.
     */
    @Override
    public final void showNotify() {
        this.game.onShow();
    }

    /**
     * After onHide, a paint is forced and waited for, so the game's updated state is drawn before
     * the canvas is hidden.
     */
    @Override
    public final void hideNotify() {
        this.game.onHide();
        this.repaint();
        serviceRepaints();
    }

    /**
     * Same effect as stop: the loop exits before its next frame.
     */
    public final void stopRunning() {
        this.stopped = true;
    }

    public final void drawUpgradeShop(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY, final int state, final int option) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        // State 0 uses screens 27 and 64. State 1 picks screen 28 or 29 by option, with 65. States
        // 2 and 3 both use 30 and 65. Any other state, or state 1 with another option, shows only
        // the cleared screen.
        if (state == 0) {
            this.drawScreenParts(screens[27], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[64], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 1) {
            if (option == 1) {
                this.drawScreenParts(screens[28], images, entities, GameScreen2.graphics, offsetX, offsetY);
                this.drawScreenParts(screens[65], images, entities, GameScreen2.graphics, offsetX, offsetY);
            }
            else if (option == 0) {
                this.drawScreenParts(screens[29], images, entities, GameScreen2.graphics, offsetX, offsetY);
                this.drawScreenParts(screens[65], images, entities, GameScreen2.graphics, offsetX, offsetY);
            }
        }
        else if (state == 2) {
            this.drawScreenParts(screens[30], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[65], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 3) {
            this.drawScreenParts(screens[30], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[65], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
    }

    public final void drawDealerBuyPage(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY, final int state) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        // State 0 layers screens 21, 58 and 78. State 1 uses 22 with 61. States 2 to 8 all use 23
        // with 61, and state 9 uses 7 with 61. Other values leave only the black background.
        if (state == 0) {
            this.drawScreenParts(screens[21], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[58], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[78], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 1) {
            this.drawScreenParts(screens[22], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 2) {
            this.drawScreenParts(screens[23], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 3) {
            this.drawScreenParts(screens[23], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 4) {
            this.drawScreenParts(screens[23], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 5) {
            this.drawScreenParts(screens[23], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 6) {
            this.drawScreenParts(screens[23], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 7) {
            this.drawScreenParts(screens[23], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 8) {
            this.drawScreenParts(screens[23], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 9) {
            this.drawScreenParts(screens[7], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
    }

    public final void drawDealerSellPage(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY, final int state) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        // States 1, 2 and 5 use a sell screen with 61. State 3 uses screens 3 and 59 and state 4
        // uses screens 7 and 61, the same pairs as the help page.
        if (state == 0) {
            this.drawScreenParts(screens[24], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[58], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 1) {
            this.drawScreenParts(screens[25], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 2) {
            this.drawScreenParts(screens[26], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 3) {
            this.drawScreenParts(screens[3], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[59], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 4) {
            this.drawScreenParts(screens[7], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 5) {
            this.drawScreenParts(screens[26], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
    }

    public final void drawLuckyDraw(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY, final int state, final short[][] items, final int scrollSpeed, final int[] rowY) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        // States 1 and 2 draw one screen without a companion, and states 10 and 11 share screen
        // 41. Numbers above 14 leave just the black background.
        if (state == 0) {
            this.drawScreenParts(screens[31], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[66], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 1 || state == 2) {
            this.drawScreenParts(screens[33], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 3) {
            this.drawScreenParts(screens[34], images, entities, GameScreen2.graphics, offsetX, offsetY);
            // In states 3 and 4, every draw also moves the price rows through drawPriceList, so
            // the scrolling advances once per call.
            this.drawPriceList(images, entities, items, scrollSpeed, rowY);
        }
        else if (state == 4) {
            this.drawScreenParts(screens[35], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawPriceList(images, entities, items, scrollSpeed, rowY);
        }
        else if (state == 5) {
            this.drawScreenParts(screens[36], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[69], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 6) {
            this.drawScreenParts(screens[37], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[65], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 7) {
            this.drawScreenParts(screens[38], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[65], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 8) {
            this.drawScreenParts(screens[39], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[65], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 9) {
            this.drawScreenParts(screens[40], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[65], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 10 || state == 11) {
            this.drawScreenParts(screens[41], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[65], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 12) {
            this.drawScreenParts(screens[42], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[65], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 13) {
            this.drawScreenParts(screens[43], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[65], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 14) {
            this.drawScreenParts(screens[32], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[67], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
    }

    /**
     * Scrolls the item rows upward by {@code scrollSpeed}: rows below 100 are
     * re-queued after the previous row, rows inside the visible band draw
     * their count, icon and price.
     */
    private void drawPriceList(final Image[] images, final Entity[] entities, final short[][] items, final int scrollSpeed, final int[] rowY) {
        for (int i = 0; i < items.length; ++i) {
            // With flag 91 at 11, the first row found exactly at y 172 stops the scroll: flag 91
            // becomes 12, flags 93 and 94 are cleared, flag 95 records the row, and the method
            // returns before any later row is drawn or moved. A row reaches 172 exactly only when
            // its distance to 172 is a multiple of scrollSpeed: from 200 at speed 4, that takes
            // seven calls.
            if (this.game.gameFlags[91] == 11 && rowY[i] == 172) {
                this.game.gameFlags[91] = 12;
                this.game.gameFlags[93] = 0;
                this.game.gameFlags[94] = 0;
                this.game.gameFlags[95] = (short)i;
                return;
            }
            // Rows that scroll above y 100 are moved 39 px below the row before them. Row 0
            // follows row 9, so rowY and items need at least ten entries.
            if (rowY[i] < 100) {
                // For rows after the first, the previous row has already been moved in this call,
                // so scrollSpeed is added back. For example, row 2 moved to 300 places row 3 at
                // 343, and after its own move row 3 sits at 339, which keeps the 39 px gap.
                rowY[i] = rowY[((i - 1 < 0) ? 9 : (i - 1))] + 39 + ((i > 0) ? scrollSpeed : 0);
            }
            else if (rowY[i] < 240) {
                if (items[i][21] < 10) {
                    this.countX = 20;
                }
                else {
                    this.countX = 15;
                }
                // Prices are shown divided by 10. The start moves left as the number grows: 99 at
                // x 155, 500 at x 150, 1500 at x 145.
                if (items[i][17] / 10 < 100) {
                    this.priceX = 155;
                }
                else if (items[i][17] / 10 < 1000) {
                    this.priceX = 150;
                }
                else {
                    this.priceX = 145;
                }
                // Column 1 selects a group of six icon frames from frame 63, and column 3 selects
                // the frame within that group.
                this.iconFrame = 63 + items[i][1] * 6 + items[i][3];
                // Column 21 is the count, drawn 12 px per digit with sprite 167.
                this.drawDigits("" + items[i][21], this.countX, rowY[i] + 83, 0, 12, images, entities[167].partRects, entities[167].frameParts, 167, 47, 23, 121, 190, 116);
                this.drawSpriteLayer(images, entities[96].frameParts, entities[96].partRects, 75, rowY[i] + 83, 96, this.iconFrame, 2, 23, 121, 190, 116);
                this.drawDigits("" + items[i][17] / 10, this.priceX, rowY[i] + 83, 0, 10, images, entities[167].partRects, entities[167].frameParts, 167, 47, 23, 121, 190, 116);
            }
            // Every row that was not stopped above moves up by scrollSpeed, including rows that
            // were just placed again.
            rowY[i] -= scrollSpeed;
        }
    }

    public final void drawEquipmentMenu(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY, final int state) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        // Each state maps to one main screen, usually with a companion: 58 for the first two
        // states, 59 or 61 for confirmations, 62 or 63 for states 4 to 7. States 8 to 10 draw
        // screen 13 alone, and values past 12 show only the background.
        if (state == 0) {
            this.drawScreenParts(screens[11], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[58], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 1) {
            this.drawScreenParts(screens[18], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[58], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 2) {
            this.drawScreenParts(screens[12], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[59], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 3) {
            this.drawScreenParts(screens[73], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 4) {
            this.drawScreenParts(screens[14], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[62], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 5) {
            this.drawScreenParts(screens[16], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[63], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 6) {
            this.drawScreenParts(screens[15], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[63], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 7) {
            this.drawScreenParts(screens[17], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[63], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 8 || state == 9 || state == 10) {
            this.drawScreenParts(screens[13], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 11) {
            this.drawScreenParts(screens[3], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[59], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 12) {
            this.drawScreenParts(screens[7], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
    }

    public final void drawScene0(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        this.drawScreenParts(screens[0], images, entities, GameScreen2.graphics, offsetX, offsetY);
    }

    public final void drawScene1(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        this.drawScreenParts(screens[1], images, entities, GameScreen2.graphics, offsetX, offsetY);
        this.drawScreenParts(screens[58], images, entities, GameScreen2.graphics, offsetX, offsetY);
    }

    public final void drawHelpPage(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY, final int state) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        // Any state below 2, including negative values, uses screens 3 and 59. States 2 to 4 use
        // screens 7 and 61, and higher states leave the screen black.
        if (state < 2) {
            this.drawScreenParts(screens[3], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[59], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state < 5) {
            this.drawScreenParts(screens[7], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
    }

    public final void drawScene2(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        this.drawScreenParts(screens[2], images, entities, GameScreen2.graphics, offsetX, offsetY);
    }

    public final void drawScene49(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY, final int state) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        // Other states show only the cleared screen.
        if (state == 0) {
            this.drawScreenParts(screens[49], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 1) {
            this.drawScreenParts(screens[50], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
    }

    /**
     * Stamps the text once per outline offset in the outline color, then once at (x, y) in the
     * main color, and finally restores the caller's color. outlineCount must not exceed the number
     * of rows in GameBase.outlineOffsets, and 0 draws just the main text.
     */
    private static void drawOutlinedText(final String text, final int x, final int y, final int anchor, final Graphics graphics, final int outlineColor, final int color, final int outlineCount) {
        final int previousColor = graphics.getColor();
        if (outlineCount > 0) {
            graphics.setColor(outlineColor);
            for (int i = 0; i < outlineCount; ++i) {
                graphics.drawString(text, x + GameBase.outlineOffsets[i][0], y + GameBase.outlineOffsets[i][1], anchor);
            }
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(previousColor);
    }

    /** Draws outlined text with an outline/fill color pair picked by {@code colorMode}. */
    private void drawColoredText(final String text, final int x, final int y, final int anchor, final int colorMode, final int outlineCount) {
        // These defaults apply to every mode outside 0 to 2, including the -1 passed before any
        // '#' marker.
        int outlineColor = 12434071;
        int textColor = 837587;
        switch (colorMode) {
            case 0: outlineColor = 837587; textColor = 837587; break;
            case 1: outlineColor = 16711680; textColor = 16711680; break;
            case 2: outlineColor = 141824; textColor = 16777215; break;
            default: break;
        }
        // Every call in this class passes an outline count of 0, so only textColor is visible in
        // those calls.
        drawOutlinedText(text, x, y, anchor, GameScreen2.graphics, outlineColor, textColor, outlineCount);
    }

    /**
     * Renders {@code text} with digit sprites of sprite sheet 167 (and a slash
     * sprite for '/'), advancing {@code advance} pixels per sprite; any other
     * character is drawn as text.
     */
    private void drawDigits(final String text, final int x, final int y, final int anchor, final int advance, final Image[] images, final short[][] parts, final short[][][] frames, final int sprite, final int firstFrame, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        // An empty string returns here, before the charAt inside the do-while.
        if (text.length() == 0) {
            return;
        }
        byte index = 0;
        short offset = 0;
        do {
            final byte step = (byte)advance;
            byte frame = -1;
            char ch;
            // Digits map to frames 47 to 56 and '/' to frame 73. For example, "12/5" with advance
            // 10 at x 20 puts frames 48, 49, 73 and 52 at x 20, 30, 40 and 50.
            if ((ch = text.charAt(index)) >= '0' && ch <= '9') {
                frame = (byte)(ch - '0' + 47);
            }
            else if (ch == '/') {
                frame = 73;
            }
            if (frame != -1) {
                // Digits are drawn with sprite 167 and a fixed clip at 23,121 of size 190 by 116,
                // the same box as the price list rows.
                this.drawSpriteLayer(images, frames, parts, x + offset, y, 167, frame, 2, 23, 121, 190, 116);
                offset += step;
            }
            else {
                // Other characters are drawn as text 5 px lower, and the offset advances only for
                // sprite characters, so the next digit starts at the same x.
                this.drawColoredText("" + ch, x + offset, y + 5, Graphics.BOTTOM | Graphics.LEFT, -1, 0);
            }
        } while (++index < text.length());
    }

    /**
     * Renders the digits of {@code text} with sprite sheet 79, using frame
     * {@code firstFrame + frameStep * digit}; other characters are drawn as text.
     */
    public final void drawScaledDigits(final String text, final int x, final int y, final int anchor, final int advance, final Image[] images, final short[][] parts, final short[][][] frames, final int sprite, final int firstFrame, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final int frameStep) {
        if (text.length() == 0) {
            return;
        }
        byte index = 0;
        short offset = 0;
        do {
            final byte step = (byte)advance;
            short frame = -1;
            char ch;
            if ((ch = text.charAt(index)) >= '0' && ch <= '9') {
                // For example, firstFrame 10 with frameStep 2 draws '3' as frame 16.
                frame = (short)(frameStep * (ch - '0') + firstFrame);
            }
            if (frame != -1) {
                // Sprite 79 with a full-screen clip, so these digits are not cut to the price box.
                this.drawSpriteLayer(images, frames, parts, x + offset, y, 79, frame, 2, 0, 0, 240, 320);
                offset += step;
            }
            else {
                this.drawColoredText("" + ch, x + offset, y + 5, Graphics.BOTTOM | Graphics.LEFT, -1, 0);
            }
        } while (++index < text.length());
    }

    public final void drawReturnPrompt(final Image[] images, final short[][] parts, final short[][][] frames, final int selection) {
        // The clip keeps the prompt to rows 208 to 320. Then drawSpriteLayer resets the clip to
        // the full screen before the text is drawn.
        GameScreen2.graphics.setClip(0, 208, 240, 112);
        GameScreen2.graphics.setColor(0);
        GameScreen2.graphics.fillRect(0, 213, 240, 92);
        this.drawSpriteLayer(images, frames, parts, 0, 0, 166, 109, 2, 0, 0, 240, 320);
        GameScreen2.graphics.setColor(968658);
        GameScreen2.graphics.drawString("Trở về menu chính?", 120, 240, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the bottom message box with the lines of message {@code messageIndex};
     * for message 6 a blinking frame is drawn, using {@code state[8]} as the
     * blink counter and {@code state[9]} as its period.
     */
    public final void drawStringList(final Image[] images, final short[][] parts, final short[][][] frames, final int selection, final int messageIndex, final Font font, final int[] state) {
        GameScreen2.graphics.setClip(0, 208, 240, 112);
        GameScreen2.graphics.setColor(0);
        GameScreen2.graphics.fillRect(0, 213, 240, 92);
        this.drawSpriteLayer(images, frames, parts, 0, 0, 172, 109, 2, 0, 0, 240, 320);
        // Each entry of hintLines is a list of lines, centred 18 px apart from y 220.
        final String[] lines = GameBase.hintLines[messageIndex];
        final Graphics g = GameScreen2.graphics;
        g.setFont(font);
        g.setColor(968658);
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 120, 220 + i * 18, Graphics.TOP | Graphics.HCENTER);
        }
        if (messageIndex == 6) {
            // Incremented before it is tested, so counter values 1 to 3 select the first frame
            // color and 4 to 7 the second. From 8 on, the frame keeps the text color set above.
            ++state[8];
            if (state[8] / 4 == 0) {
                GameScreen2.graphics.setColor(16711680);
            }
            else if (state[8] / 4 == 1) {
                GameScreen2.graphics.setColor(16776960);
            }
            GameScreen2.graphics.drawRect(58, 12, 180, 15);
            // Resets after the counter passes the period. With state[9] at 7, the counter runs 1
            // to 8, and the frame drawn at 8 already uses the text color.
            if (state[8] > state[9]) {
                state[8] = 0;
            }
        }
    }

    /**
     * Draws the blinking grenade-key hint: hidden every 7th frame of counter
     * {@code state[4]} (period {@code state[5]}); after {@code state[7]} frames
     * of {@code state[6]} the hint is switched off via game flag 71.
     */
    public final void drawBlinkMessage(final Font font, final int[] state) {
        GameScreen2.graphics.setFont(font);
        // The text is hidden whenever state[4] is a multiple of 7, which includes right after each
        // reset to 0, so it blinks off briefly every cycle.
        if (state[4] % 7 != 0) {
            drawOutlinedText(this.msgAmmoEmpty, 120, 160, Graphics.TOP | Graphics.HCENTER, GameScreen2.graphics, 16711680, 16777215, 4);
        }
        ++state[4];
        // state[6] counts frames shown in total and is not reset with the blink counter.
        ++state[6];
        if (state[4] > state[5]) {
            state[4] = 0;
        }
        if (state[6] > state[7]) {
            state[6] = 0;
            // Clearing game flag 71 ends the message. The duration counter is reset, ready for the
            // next showing.
            this.game.gameFlags[71] = 0;
        }
    }

    /** Like {@link #drawBlinkMessage}, for the message selected by {@code kind} (0: grenades full, 1: health full). */
    public final void drawBlinkByState(final Font font, final int[] state, final int kind) {
        GameScreen2.graphics.setFont(font);
        switch (kind) {
            // Same blink and duration rules as drawBlinkMessage. When the duration ends, the flag
            // cleared is showAmmoEmpty.
            case 0: {
                if (state[4] % 7 != 0) {
                    drawOutlinedText(this.msgAmmoFull, 120, 160, Graphics.TOP | Graphics.HCENTER, GameScreen2.graphics, 16711680, 16777215, 4);
                }
                ++state[4];
                ++state[6];
                if (state[4] > state[5]) {
                    state[4] = 0;
                }
                if (state[6] > state[7]) {
                    state[6] = 0;
                    this.showAmmoEmpty = false;
                    return;
                }
                break;
            }
            // Drawn at y 140 rather than 160. When the duration ends, showFullHealth is cleared.
            case 1: {
                if (state[4] % 7 != 0) {
                    drawOutlinedText(this.msgFullHealth, 120, 140, Graphics.TOP | Graphics.HCENTER, GameScreen2.graphics, 16711680, 16777215, 4);
                }
                ++state[4];
                ++state[6];
                if (state[4] > state[5]) {
                    state[4] = 0;
                }
                if (state[6] > state[7]) {
                    state[6] = 0;
                    this.showFullHealth = false;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Renders a {@link UiData} screen: each enabled row of its data table is a
     * draw command selected by column 0 (sprite frame, entity part, text,
     * horizontally scrolling text, clipped text, hint text, rectangle outline,
     * filled rectangle). Afterwards the screen's variant is applied.
     */
    private void drawScreenParts(final UiData uiData, final Image[] images, final Entity[] entities, final Graphics graphics, final int offsetX, final int offsetY) {
        // Row layout: column 0 is the command, column 1 must be 0 for the row to draw, and the
        // remaining columns are the command's parameters.
        final int[][] dataTable = uiData.dataTable;
        final String[] labels = uiData.labels;
        // Reset on every call, so type 1 rows draw frameData entries from 0 in table order.
        this.textOffset = 0;
        if (dataTable != null) {
            for (int i = 0; i < dataTable.length; ++i) {
                if (dataTable[i][1] == 0) {
                    switch (dataTable[i][0]) {
                        case 0: {
                            // Frame in column 2, position in columns 3 and 4, taken from the
                            // entity at the screen's own index.
                            this.drawSpriteLayer(images, entities[uiData.index].frameParts, entities[uiData.index].partRects, dataTable[i][3], dataTable[i][4], uiData.index, dataTable[i][2], 2, 0, 0, 240, 320);
                            break;
                        }
                        case 1: {
                            this.game.drawEntityPart(entities[uiData.index].frameData[this.textOffset], offsetX, offsetY, offsetX, offsetY, true, 320);
                            ++this.textOffset;
                            break;
                        }
                        case 2: {
                            graphics.setClip(0, 0, 240, 320);
                            // Columns 2 and 3 give the position and column 4 the anchor index.
                            // Columns 5, 7 and 6 are passed to drawOutlinedString in that order.
                            GameUtil.drawOutlinedString(labels[i], dataTable[i][2], dataTable[i][3], GameScreen2.anchors[dataTable[i][4]], graphics, GameUtil.fonts[2], dataTable[i][5], dataTable[i][7], dataTable[i][6]);
                            break;
                        }
                        case 3: {
                            // The clip spans column 9 to column 9 plus column 10 horizontally,
                            // over the full height.
                            graphics.setClip(dataTable[i][9], 0, dataTable[i][10], 320);
                            GameUtil.drawOutlinedString(labels[i], dataTable[i][2], dataTable[i][3], GameScreen2.anchors[dataTable[i][4]], graphics, GameUtil.fonts[2], dataTable[i][5], dataTable[i][7], dataTable[i][6]);
                            // The x in column 2 is changed in place by column 8 each draw, so the
                            // scroll position persists in the shared table across frames.
                            dataTable[i][2] -= dataTable[i][8];
                            // wrap around once the text has scrolled out on the left
                            if (dataTable[i][2] < dataTable[i][9] - GameUtil.fonts[2].stringWidth(labels[i])) {
                                dataTable[i][2] = dataTable[i][10];
                                break;
                            }
                            break;
                        }
                        case 4: {
                            // Column 9 is the top and column 10 the height of a full-width clip
                            // band.
                            graphics.setClip(0, dataTable[i][9], 240, dataTable[i][10]);
                            GameUtil.drawOutlinedString(labels[i], dataTable[i][2], dataTable[i][3], GameScreen2.anchors[dataTable[i][4]], graphics, GameUtil.fonts[2], dataTable[i][5], dataTable[i][7], dataTable[i][6]);
                            break;
                        }
                        case 5: {
                            // Always the same heading at y 160, followed by the row's label at y
                            // 180, both centred.
                            GameUtil.drawOutlinedString("Rút kinh nhiệm từ các sai lầm:", 120, 160, Graphics.TOP | Graphics.HCENTER, graphics, GameUtil.fonts[2], 16711680, 2, 0);
                            GameUtil.drawOutlinedString(labels[i], 120, 180, Graphics.TOP | Graphics.HCENTER, graphics, GameUtil.fonts[2], 16711680, 2, 0);
                            break;
                        }
                        case 6: {
                            graphics.setColor(dataTable[i][6]);
                            // Columns 2 to 5 give x, y, width and height, and column 6 the color.
                            graphics.drawRect(dataTable[i][2], dataTable[i][3], dataTable[i][4], dataTable[i][5]);
                            break;
                        }
                        case 7: {
                            // Filled rectangle with the same layout as the outline in type 6.
                            fillRectColor(dataTable[i][2], dataTable[i][3], dataTable[i][4], dataTable[i][5], dataTable[i][6], graphics);
                            break;
                        }
                    }
                }
            }
        }
        // Runs even when the table is null, so every screen's variant is applied.
        this.game.applySceneVariant(uiData.variant);
    }

    /**
     * Does not touch the clip, so the caller's current clip limits the fill.
     */
    private static void fillRectColor(final int x, final int y, final int width, final int height, final int color, final Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Draws lines 0..{@code lastLine} from y=140 with 18 px spacing; the last
     * line is clipped to {@code revealed * charWidth + charWidth} pixels so it
     * appears to be typed out.
     */
    public static void drawLines(final String[] lines, final int x, final int y, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final Font font, final int lineHeight, final int color, final int lastLine, final int revealed, final int charWidth) {
        GameScreen2.graphics.setFont(font);
        GameScreen2.graphics.setColor(color);
        // lines needs at least lastLine + 1 entries.
        for (int i = 0; i <= lastLine; ++i) {
            if (i == lastLine) {
                // The clip width is (revealed + 1) * charWidth, so revealed 3 with charWidth 8
                // shows 32 px of the last line.
                GameScreen2.graphics.setClip(2, 140 + lastLine * 18, revealed * charWidth + charWidth, 20);
                GameScreen2.graphics.drawString(lines[i], 2, 140 + i * 18, Graphics.TOP | Graphics.LEFT);
            }
            else {
                // Earlier lines are drawn in full inside a band from y 140.
                GameScreen2.graphics.setClip(0, 140, 240, 160 + lastLine * 18);
                GameScreen2.graphics.drawString(lines[i], 2, 140 + i * 18, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Resets the clip so later drawing is not limited to the typed line.
        GameScreen2.graphics.setClip(0, 0, 240, 320);
    }

    public final void drawScrollText(final String text, final int x, final int y, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final Font font, final int lineHeight, final int color, final int[] state) {
        GameScreen2.graphics.setFont(font);
        GameScreen2.graphics.setColor(color);
        // Text is shown only inside the box at 95,190 of size 134 by 100.
        GameScreen2.graphics.setClip(95, 190, 134, 100);
        // The first line starts at y 290 minus the counter, so the text rises one pixel per call
        // from the bottom edge of the box.
        drawWrappedText(GameScreen2.graphics, text, color, 95, 290 - state[10], 18, 134, 20, font);
        GameScreen2.graphics.setClip(0, 0, 240, 320);
        // Loops: the counter climbs to state[11] and then restarts at 0. With state[11] at 200,
        // the first line reaches y 90, well above the box, before the text jumps back to the
        // bottom.
        if (state[10] < state[11]) {
            ++state[10];
        }
        else {
            state[10] = 0;
        }
    }

    /**
     * Word-wraps {@code text} to {@code maxWidth} pixels and draws each line at
     * ({@code x}, {@code y + line * lineHeight}). A {@code '$'} starts a new
     * line; punctuation that would overflow is kept on the current line.
     */
    private static void drawWrappedText(final Graphics graphics, final String text, final int color, final int x, final int y, final int lineHeight, final int maxWidth, final int indent, final Font font) {
        // Full-width and ASCII punctuation allowed to overhang the width limit instead of starting
        // a new line.
        final char[] punctuation = { '，', '。', '！', '？', '…', '—', '：', ',', '.', '!', '?', ':' };
        int lineWidth = 0;
        final StringBuffer stringBuffer = new StringBuffer();
        graphics.setColor(color);
        graphics.setFont(font);
        final char[] chars = text.toCharArray();
        int index = 0;
        int line = 0;
        // Width of '$' itself, the smallest width a buffered line must exceed to be drawn at a
        // '$'.
        final int markerWidth = font.charWidth('$');
        while (index < chars.length) {
            char ch;
            if ((ch = chars[index]) == '$') {
                // A '$' after text no wider than '$' itself clears the buffer without drawing it
                // and without advancing the line, so consecutive '$' marks do not produce blank
                // lines.
                if (lineWidth > markerWidth) {
                    graphics.drawString(stringBuffer.toString(), x, y + line * lineHeight, Graphics.TOP | Graphics.LEFT);
                    lineWidth = 0;
                    ++line;
                    stringBuffer.delete(0, stringBuffer.length());
                }
                else {
                    lineWidth = 0;
                    stringBuffer.delete(0, stringBuffer.length());
                }
            }
            else if (lineWidth + font.charWidth(ch) >= maxWidth) {
                if (GameUtil.indexOfChar(ch, punctuation) >= 0) {
                    stringBuffer.append(ch);
                }
                else {
                    // Steps back so the same character is read again at the start of the next
                    // line. maxWidth must exceed the widest such character, or a character that
                    // reaches maxWidth on an empty line is retried forever.
                    --index;
                }
                graphics.drawString(stringBuffer.toString(), x, y + line * lineHeight, Graphics.TOP | Graphics.LEFT);
                lineWidth = 0;
                ++line;
                stringBuffer.delete(0, stringBuffer.length());
            }
            else {
                stringBuffer.append(ch);
                lineWidth += font.charWidth(ch);
            }
            ++index;
            // Draws whatever is left once the last character has been processed.
            if (index >= chars.length) {
                graphics.drawString(stringBuffer.toString(), x, y + line * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Counts the lines {@code text} wraps into at a width of 134 pixels, using
     * the same rules as {@link #drawWrappedText}.
     */
    public static int measureWrappedLines(final String text, final int color, final int maxWidth, final Font font) {
        final char[] punctuation = { '，', '。', '！', '？', '…', '—', '：', ',', '.', '!', '?', ':' };
        int lineWidth = 0;
        final StringBuffer stringBuffer = new StringBuffer();
        // Sets color and font on the shared context even though it only counts, so it too needs a
        // prior paint.
        graphics.setColor(color);
        graphics.setFont(font);
        final char[] chars = text.toCharArray();
        int index = 0;
        int lines = 0;
        final int markerWidth = font.charWidth('$');
        while (index < chars.length) {
            char ch;
            if ((ch = chars[index]) == '$') {
                if (lineWidth > markerWidth) {
                    lineWidth = 0;
                    ++lines;
                    stringBuffer.delete(0, stringBuffer.length());
                }
                else {
                    lineWidth = 0;
                    stringBuffer.delete(0, stringBuffer.length());
                }
            }
            else if (lineWidth + font.charWidth(ch) >= 134) {
                if (GameUtil.indexOfChar(ch, punctuation) >= 0) {
                    stringBuffer.append(ch);
                }
                else {
                    --index;
                }
                lineWidth = 0;
                ++lines;
                stringBuffer.delete(0, stringBuffer.length());
            }
            else {
                stringBuffer.append(ch);
                lineWidth += font.charWidth(ch);
            }
            ++index;
        }
        // Counts breaks, plus one for the last line: a text that never breaks counts as one line,
        // and "ab$cd" with narrow characters counts as two.
        return lines + 1;
    }

    /**
     * Draws the dialog frame, then the message chosen by {@code type} and the
     * current scene index; type 1 also switches to the next scene once the
     * armed five-second timeout has elapsed.
     */
    public final void drawDialog(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY, final byte type) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        // Type 1 uses frame screen 77 and every other type screen 74.
        if (type == 1) {
            this.drawScreenParts(screens[77], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else {
            this.drawScreenParts(screens[74], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        if (type == 0) {
            // Scene 1 and any scene index not listed get the frame with no message.
            switch (GameScreen.sceneIndex) {
                case 0: {
                    this.drawWrappedString(GameScreen2.rewardMessages[0], GameScreen2.dialogWidth, this.dialogX, this.dialogTextY);
                    break;
                }
                case 2: {
                    this.drawWrappedString(GameScreen2.rewardMessages[2], GameScreen2.dialogWidth, this.dialogX, this.dialogTextY);
                    break;
                }
                case 3: {
                    this.drawWrappedString(GameScreen2.rewardMessages[3], GameScreen2.dialogWidth, this.dialogX, this.dialogTextY);
                    break;
                }
                case 4: {
                    this.drawWrappedString(GameScreen2.rewardMessages[4], GameScreen2.dialogWidth, this.dialogX, this.dialogTextY);
                    break;
                }
                case 5: {
                    this.drawWrappedString(GameScreen2.rewardMessages[5], GameScreen2.dialogWidth, this.dialogX, this.dialogTextY);
                    break;
                }
                case 6: {
                    this.drawWrappedString(GameScreen2.rewardMessages[6], GameScreen2.dialogWidth, this.dialogX, this.dialogTextY);
                    break;
                }
            }
        }
        else if (type == 1) {
            if (this.game.gamePhase == 1) {
                // When the armed timeout has run for more than 5000 ms, the dialog disarms it,
                // requests scene 3, moves the game to phase 2 and skips the text for this frame.
                if (this.game.timeoutArmed && System.currentTimeMillis() - this.game.timeoutStart > 5000L) {
                    this.game.timeoutArmed = false;
                    GameScreen.nextScene = 3;
                    this.game.gamePhase = 2;
                }
                else {
                    // Font.getSize returns the MIDP size constant (0 medium, 8 small, 16 large),
                    // so the x is 120, 88 or 56.
                    this.drawWrappedString(GameScreen2.dialogMessages[2], GameScreen2.dialogWidth, 120 - 4 * GameScreen2.graphics.getFont().getSize(), 160);
                }
            }
            else {
                this.drawWrappedString(GameScreen2.dialogMessages[2], GameScreen2.dialogWidth, 120 - 4 * GameScreen2.graphics.getFont().getSize(), 160);
            }
        }
        else if (type == 2) {
            if (GameScreen.sceneIndex == 0) {
                this.drawWrappedString(GameScreen2.dialogMessages[3], GameScreen2.dialogWidth, this.dialogX, this.dialogTextY);
            }
            else {
                this.drawWrappedString(GameScreen2.dialogMessages[4], GameScreen2.dialogWidth, this.dialogX, this.dialogTextY);
            }
        }
        else if (type == 3) {
            // Type 3 draws a message only while the game is in phase 2.
            if (this.game.gamePhase == 2) {
                if (GameScreen.sceneIndex == 0) {
                    this.drawWrappedString(GameScreen2.dialogMessages[0], GameScreen2.dialogWidth, this.dialogX, this.dialogTextY);
                }
                else {
                    this.drawWrappedString(GameScreen2.dialogMessages[1], GameScreen2.dialogWidth, this.dialogX, this.dialogTextY);
                }
            }
        }
        else if (type == 4) {
            this.drawWrappedString(GameScreen2.dialogMessages[5], GameScreen2.dialogWidth, this.dialogX, this.dialogTextY);
        }
        else if (type == 5) {
            // Type 5 uses the same font-size-based x as type 1.
            this.drawWrappedString(GameScreen2.rewardMessages[7], GameScreen2.dialogWidth, 120 - 4 * GameScreen2.graphics.getFont().getSize(), 160);
        }
    }

    /**
     * Draws the shop screens selected by {@code state}; state 2 also shows a
     * notice when the store is full.
     */
    public final void drawShopScreen(final UiData[] screens, final Image[] images, final Entity[] entities, final JumpController jumpController, final int offsetX, final int offsetY, final short state) {
        fillRectColor(0, 0, 240, 320, 0, GameScreen2.graphics);
        // Each state draws one main screen, and several add companion screen 58, 59 or 61. States
        // above 7 leave the screen black.
        if (state == 0) {
            this.drawScreenParts(screens[75], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 1) {
            this.drawScreenParts(screens[76], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[58], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 2) {
            this.drawScreenParts(screens[74], images, entities, GameScreen2.graphics, offsetX, offsetY);
            // The notice appears only once the store count has reached its capacity.
            if (this.game.storeCount >= this.game.storeCapacity) {
                GameScreen2.graphics.setColor(8454143);
                GameScreen2.graphics.drawString("Nhà kho đã đầy!", 120, 150, Graphics.TOP | Graphics.HCENTER);
                GameScreen2.graphics.drawString("Bạn muốn bán vũ khí trong kho?", 120, 170, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if (state == 3) {
            this.drawScreenParts(screens[6], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[58], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 4) {
            this.drawScreenParts(screens[3], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[59], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 5) {
            this.drawScreenParts(screens[7], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 6) {
            this.drawScreenParts(screens[25], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
        else if (state == 7) {
            this.drawScreenParts(screens[26], images, entities, GameScreen2.graphics, offsetX, offsetY);
            this.drawScreenParts(screens[61], images, entities, GameScreen2.graphics, offsetX, offsetY);
        }
    }

    /**
     * Clears the full screen without setting a clip, then draws the question in the centre.
     */
    public static void drawQuitConfirm() {
        GameScreen2.graphics.setColor(0);
        GameScreen2.graphics.fillRect(0, 0, 240, 320);
        GameScreen2.graphics.setColor(16777215);
        GameScreen2.graphics.drawString("Bạn muốn thoát khỏi game?", 120, 160, Graphics.TOP | Graphics.HCENTER);
        // The two labels go at the bottom-left and bottom-right of the screen.
        GameScreen2.graphics.drawString("Xác định", 10, 320, Graphics.BOTTOM | Graphics.LEFT);
        GameScreen2.graphics.drawString("Quay trở lại", 230, 320, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Draws the two outlined "Rời khỏi" arrow labels at the left and right of the screen. */
    public final void drawLeaveLabels() {
        final String s = "R\u1eddi kh\u1ecfi";
        // Centred on x 20 and x 220, so each label extends past the screen edge when it is wider
        // than 40 px.
        drawOutlinedText("<<<" + s, 20, 80, Graphics.TOP | Graphics.HCENTER, GameScreen2.graphics, 5513789, 16705845, 4);
        drawOutlinedText(s + ">>>", 220, 80, Graphics.TOP | Graphics.HCENTER, GameScreen2.graphics, 5513789, 16705845, 4);
    }

    /**
     * Word-wraps {@code text} to {@code maxWidth} pixels with the current font
     * and draws each line at x={@code x}, advancing y by the font height; a
     * {@code '\n'} forces a line break.
     */
    private void drawWrappedString(String text, final int maxWidth, final int x, int y)
    {
      // Every dialog line is drawn in this one color. The font is whatever the context currently
      // holds.
      GameScreen2.graphics.setColor(8454143);
      while (true)
      {
        final Font font = GameScreen2.graphics.getFont();
        // The width and the scan restart from the beginning of the remaining text for each line.
        int lineWidth = 0;
        int index = 0;
        int breakAt;
        for (;;)
        {
          if (index >= text.length())
          {
            // 0 means the remaining text fits and is drawn whole.
            breakAt = 0;
            break;
          }
          char ch;
          if ((ch = text.charAt(index)) == '\n')
          {
            // The break falls just after the newline, so the newline ends this line and is left
            // out of it.
            breakAt = index + 1;
            break;
          }
          // The break goes before the first character that makes the width exceed maxWidth. With
          // 10 px characters and a width of 200, 20 characters fit and the 21st starts the next
          // line.
          if ((lineWidth += font.charWidth(ch)) > maxWidth)
          {
            breakAt = index;
            break;
          }
          index++;
        }
        // A first character already wider than maxWidth also gives 0, so the remaining text is
        // drawn on one line, which keeps the loop from repeating.
        if (breakAt == 0)
        {
          // Anchor 0 is drawn as TOP|LEFT by MIDP drawString.
          GameScreen2.graphics.drawString(text, x, y, 0);
          return;
        }
        String line;
        if (text.charAt(breakAt - 1) == '\n') { line = text.substring(0, breakAt - 1); } else { line = text.substring(0, breakAt); }
        GameScreen2.graphics.drawString(line, x, y, 0);
        // The loop continues with the rest of the text, one font height lower. A trailing newline
        // leaves an empty remainder, which the next pass draws as an empty line before returning.
        text = text.substring(breakAt, text.length());
        y += GameScreen2.graphics.getFont().getHeight();
      }
    }
}
