package game.ui;

import app.audio.Display;
import app.codes.TileMap;
import game.Actor;
import game.Bag;
import game.MapInfo;
import game.Player;
import game.ShopData;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    public byte quantity;

    private boolean autoAdvance;

    public int index;

    public TileMap map;

    public static Player player;

    public Actor[] bullets = new Actor[10];

    public static int bulletCount = 0;

    private static boolean cameraDirty;

    public static int cameraX;

    public static int cameraY;

    private static int lastCameraX;

    private static int lastCameraY;

    private int blinkFrame;

    private byte[] indexList;

    private int commandIndex;

    private boolean redrawNeeded;

    private Graphics canvasGraphics;

    private static String[] statLabels = new String[]{
        "等级：", "属性：", "血：", "法：", "攻：", "防：", "经验："
    };

    private static Image markerImage;

    private static int spriteW;

    private static int spriteH;

    private static int PADDING = 3;

    // Makes the off-screen graphics the current target, then draws the marker image on it.
    private void drawMarker(final int x, final int y) {
        if ((Display.graphics = canvasGraphics) == null) {
            return;
        }
        Display.graphics.drawImage(markerImage, x, y, 20);
    }

    private void drawMinimap() {
        // The minimap draws each tile as 2×2 px, centred on the 240×320 screen. A map 30 tiles
        // wide is 60 px wide and starts at (240 − 60) / 2 = 90.
        final int left = (240 - map.tiles[0].length * 2) / 2;
        // Pushed down by one font height so the map name fits above the minimap inside the frame.
        final int top = (320 - map.tiles.length * 2) / 2 + Display.fontSize;
        final int mapWidth = map.tiles[0].length * 2;
        final int mapHeight = map.tiles.length * 2;
        int boxWidth = mapWidth + 20;
        int boxLeft = left - 10;
        // Widen the frame when the map's name does not fit above the minimap.
        if (mapWidth + 20 < MapInfo.labels[GameMain.getFlag(3)].length() * (Display.fontSize + 1)) {
            // Each character takes fontSize + 1 px. With a 12 px font, a 10-character name needs
            // 130 px.
            boxWidth = MapInfo.labels[GameMain.getFlag(3)].length() * (Display.fontSize + 1);
            boxLeft = (240 - boxWidth) / 2;
        }
        Display.graphics.setColor(10244887);
        Display.graphics.fillRect(boxLeft, top - 10 - Display.fontSize, boxWidth, mapHeight + 20 + Display.fontSize);
        renderMinimapImage();
        // drawMarker leaves canvasGraphics as Display.graphics, so all drawing after this call
        // goes to that target.
        drawMarker(left, top);
        drawColoredText(MapInfo.labels[GameMain.getFlag(3)], 120, top - 10 - Display.fontSize + 2, 17, 16777215);
    
        for (int i = 0; i < bulletCount; ++i) {
            Display.graphics.setColor(13390591);
            // Dividing by 12 turns world pixels into a tile, and << 1 scales it to minimap pixels:
            // x = 60 gives 10. The +1 centres the 3×3 dot inside the 4×4 cell.
            Display.graphics.fillRect(left + (bullets[i].x / 12 << 1) + 1, top + (bullets[i].y / 12 << 1) + 1, 3, 3);
            final int kind = bullets[i].typeId;
            int n7 = 0;
            // The top effect type is only checked when the bottom type is not 1–3; either one
            // being 1–3 marks the actor.
            switch (Actor.bottomEffectTypes[kind]) {
                case 3:
                case 2:
                case 1: {
                    n7 = 1;
                    break;
                }
                default: {
                    switch (Actor.topEffectTypes[kind]) {
                        case 1:
                        case 2:
                        case 3: {
                            n7 = 1;
                            break;
                        }
                    }
                    break;
                }
            }
            // blinkFrame cycles 0–4, so the outline shows only on frames 3 and 4.
            if (n7 != 0 && blinkFrame > 2) {
                Display.graphics.setColor(1820690);
                Display.graphics.drawRect(left + (bullets[i].x / 12 << 1), top + (bullets[i].y / 12 << 1), 4, 4);
            }
        }
    
        for (int j = 0; j < map.objectCount; ++j) {
            switch (GameMain.getFlag(3)) {
                case 36:
                case 35: {
                    // On maps 35 and 36, objects whose flag is 1 are left off the minimap.
                    if (GameMain.getFlag(MapInfo.offsets[GameMain.getFlag(3)] + j) == 1) {
                        continue;
                    }
                    break;
                }
            }
            Display.graphics.setColor(658160);
            Display.graphics.fillRect(left + (map.objectX[j] / 12 << 1), top + (map.objectY[j] / 12 << 1), 4, 4);
        }
    
        // The player dot is hidden on frame 4 of every 5, which makes it blink.
        if (blinkFrame < 4) {
            Display.graphics.setColor(13697024);
            Display.graphics.fillRect(left + (player.posX / 12 << 1), top + (player.posY / 12 << 1), 4, 4);
        }
        ++blinkFrame;
        blinkFrame %= 5;
    }

    public static void markCameraDirty() {
        if (!GameScreen.cameraDirty) {
            GameScreen.cameraDirty = true;
        }
    }

    public final void pauseUpdates() {
        redrawNeeded = true;
    }

    public final void resumeUpdates() {
        redrawNeeded = false;
    }

    public final void updateCamera() {
        // lastCameraX/Y are not updated while frozen, so the next update scrolls the whole gap in
        // one step.
        if (autoAdvance) {
            return;
        }
        cameraX = player.posX - 120;
        // A dirty camera sits 3 px higher for one update only; line 184 clears the flag.
        final byte raise = (byte)(cameraDirty ? 3 : 0);
        cameraY = player.posY - 160 - player.spriteHeight / 2 - raise;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            if (cameraDirty) {
                cameraY = -3;
            }
            else {
                cameraY = 0;
            }
        }
        // This runs after the left clamp, so on a map narrower than 240 px cameraX ends up
        // negative.
        if (cameraX > map.widthPx - 240) {
            cameraX = map.widthPx - 240;
        }
        if (cameraY > map.heightPx - 320) {
            if (cameraDirty) {
                cameraY = map.heightPx - 320;
            }
            else {
                cameraY = map.heightPx - 320 - 3;
            }
        }
        cameraDirty = false;
        // The scroller takes deltas, so lastCameraX/Y must be updated only after both scroll
        // calls.
        map.scroller.scrollX(cameraX - lastCameraX);
        map.scroller.scrollY(cameraY - lastCameraY);
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    // Draws one corner image four times, mirrored, to form a frame around (x, y).
    public static void drawFrameIcon(final int x, final int y, boolean selected) {
        // Image 11 is drawn when selected and 10 otherwise. The mirrored copies overlap the
        // original by PADDING px.
        spriteW = GameMain.spriteEsp.getImage((selected ? 11 : 10)).getWidth();
        spriteH = GameMain.spriteEsp.getImage((selected ? 11 : 10)).getHeight();
        Display.graphics.drawImage(GameMain.spriteEsp.getImage(selected ? 11 : 10), x, y, 20);
        Display.drawFlippedH(GameMain.spriteEsp.getImage((selected ? 11 : 10)), x - spriteW + PADDING, y, 20);
        Display.drawFlippedV(GameMain.spriteEsp.getImage((selected ? 11 : 10)), x, y - spriteH + PADDING, 20);
        Display.drawFlippedBoth(GameMain.spriteEsp.getImage((selected ? 11 : 10)), x - spriteW + PADDING, y - spriteH + PADDING, 3);
    }

    private void handleQuantityInput(final boolean anchor) {
        int maxQty;
        // When true, the cap is the amount held in that bag category. When false, the cap is 99
        // minus the amount held, limited further by gold.
        if (anchor) {
            switch (Bag.bagItemTypes[indexList[index]]) {
                case 1: {
                    maxQty = Bag.categoryCount1;
                    break;
                }
                case 2: {
                    maxQty = Bag.categoryCount2;
                    break;
                }
                case 3: {
                    maxQty = Bag.categoryCount3;
                    break;
                }
                default: {
                    maxQty = 0;
                    break;
                }
            }
        }
        else {
            switch (index) {
                case 0: {
                    maxQty = 99 - Bag.categoryCount1;
                    break;
                }
                case 1: {
                    maxQty = 99 - Bag.categoryCount2;
                    break;
                }
                case 2: {
                    maxQty = 99 - Bag.categoryCount3;
                    break;
                }
                default: {
                    maxQty = 0;
                    break;
                }
            }
            // Limit the amount to what the player can afford.
            final int affordable = GameScreen.player.gold / ShopData.itemPrices[index];
            // With 250 gold and a price of 30, at most 8 can be bought.
            maxQty = ((affordable < maxQty) ? affordable : maxQty);
        }
        switch (GameMain.getSelectedOr(Display.keyCode)) {
            case 54:
            case -4: {
                // If maxQty is 0, this sets quantity to 0 even though decreasing floors at 1.
                if (++quantity > maxQty) {
                    quantity = (byte)maxQty;
                }
                Display.showHint(GameMain.labelChoose, true);
                return;
            }
            case 53:
            case -5:
            case -6: {
                GameMain.confirmSelection();
                return;
            }
            case 52:
            case -3: {
                if (--quantity < 1) {
                    quantity = 1;
                }
                Display.showHint(GameMain.labelChoose, true);
                return;
            }
            case 50:
            case -1: {
                // While quantity stays at most 99, adding 10 gives at most 109, which is still
                // within the byte range.
                if ((quantity += 10) > maxQty) {
                    quantity = (byte)maxQty;
                }
                Display.showHint(GameMain.labelChoose, true);
                return;
            }
            case 56:
            case -2: {
                if ((quantity -= 10) < 1) {
                    quantity = 1;
                }
                Display.showHint(GameMain.labelChoose, true);
                return;
            }
            // Unlike 53, -5 and -6, this key also resets quantity to 0 after confirming.
            case -7: {
                GameMain.confirmSelection();
                quantity = 0;
                break;
            }
        }
    }

}
