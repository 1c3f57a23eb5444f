package game;

import app.audio.Display;
import app.codes.frame.FrameRenderer;
import app.render.SpriteDrawer;
import game.ui.GameScreen;
import game.ui.GameScreen2;
import javax.microedition.lcdui.Graphics;
import calrevo.ScriptRunner;

/**
 * Enemy fills its stats from the CreatureTable row given by creatureType and is driven by per-tick
 * hooks. It keeps two drop slots that take turns on each kill.
 */
public final class Enemy extends Sprite
{
    private int remainingSteps;
    private int spawnX;
    private int spawnY;
    private byte animId;
    private static int clipPadX = 20;
    private static int clipPadY = 20;
    /**
     * These statics are scratch values shared by every enemy. Each think call overwrites them.
     */
    private static int playerCenterX;
    private static int playerCenterY;
    private static int enemyCenterX;
    private static int enemyCenterY;
    private boolean hitEffectActive;
    private int hitTimer;
    private int targetX;
    private int targetY;
    private int frameCounter;
    /**
     * The drawing offsets below are static scratch shared by all enemies. They mean something only
     * during the draw call that sets them.
     */
    private static int shadowHeight;
    private static int shadowOffsetX;
    private static int overlayOffsetX;
    private static int overlayHeight;
    private static int overlayOffsetY;
    private static int overlayNudgeX;
    private static boolean clipping = false;
    private static int bodyFrame;
    private int dropSlot;
    /**
     * For each drop slot this holds the chosen table index and the table's code (11 to 14). -1
     * means the slot is empty.
     */
    private byte[] dropEquipment = new byte[2];
    private byte[] dropKind = new byte[2];
    /**
     * rareEquipmentOut and rarePotionOut are shared by all enemies, so at most one tier-3 entry and
     * one level-3 potion are out at a time.
     */
    public static boolean rareEquipmentOut;
    private static boolean rarePotionOut;
    private boolean flashing;
    private int flashFrame;

    /**
     * creatureType must be a valid index into every CreatureTable array. setVelocity is called
     * directly because setFacing only updates X and Y when the direction changes (and not at all
     * while status is 5).
     */
    public Enemy(byte type, byte reserved, int row, int col, byte dir, GameScreen g)
    {
        super(g);

        creatureType = type;
        setTile(row, col);
        spawnX  = row;
        spawnY  = col;
        setFacing(dir);
        state = 0;
        setVelocity(direction);
        spriteWidth  = CreatureTable.spriteWidths[creatureType];
        spriteHeight = CreatureTable.spriteHeights[creatureType];
        hitWidth     = CreatureTable.hitWidths[creatureType];
        hitHeight    = CreatureTable.hitHeights[creatureType];
        side  = 2;
        // maxHp keeps the starting value and hp the current one. takeTurn treats
        // hp <= 0 as a kill, and the respawn copies maxHp back. An hpValues entry of
        // 5 gives 20.
        maxHp = hp = CreatureTable.hpValues[creatureType] << 2;
        element = CreatureTable.elements[creatureType];
        level= CreatureTable.levels[creatureType];
        label = CreatureTable.monsterNames[creatureType];
        money  = CreatureTable.moneyValues[creatureType];
        killExp   = CreatureTable.expValues[creatureType];
        attack    = CreatureTable.attackValues[creatureType];
        defense    = CreatureTable.defenseValues[creatureType];
        agility = CreatureTable.agilityValues[creatureType];
        // resistKinds 13 and 14 set physicalResist and magicResist. attackGroups 1 and 3 start not
        // visible.
        physicalResist          = (CreatureTable.resistKinds[creatureType] == 13);
        magicResist            = (CreatureTable.resistKinds[creatureType] == 14);
        visible         = (CreatureTable.attackGroups[creatureType] != 1 && CreatureTable.attackGroups[creatureType] != 3);
    }

    /**
     * Writes x, y, width and height into the caller's array, which needs at least 4 entries, and
     * returns that same array. Directions 2 and 3 share the side columns. Any other direction
     * leaves the array untouched.
     */
    public final int[] bodyRect(int[] rect)
    {
        switch(direction)
        {
        case 0:
        case 1:
            rect[2] = CreatureTable.bodyWidths[creatureType];
            rect[3] = CreatureTable.bodyHeights[creatureType];
            rect[1] = posY + CreatureTable.bodyOffsetY[creatureType];
            rect[0] = posX + CreatureTable.bodyOffsetX[creatureType];
            break;

        case 2:
            rect[2] = CreatureTable.sideBodyWidths[creatureType];
            rect[3] = CreatureTable.sideBodyHeights[creatureType];
            rect[1] = posY + CreatureTable.sideBodyOffsetY[creatureType];
            rect[0] = posX + CreatureTable.sideBodyOffsetX[creatureType];
            break;

        case 3:
            rect[2] = CreatureTable.sideBodyWidths[creatureType];
            rect[3] = CreatureTable.sideBodyHeights[creatureType];
            rect[1] = posY + CreatureTable.sideBodyOffsetY[creatureType];
            rect[0] = posX + CreatureTable.sideBodyOffsetX[creatureType];
            break;
        }
        return rect;
    }

    private boolean canAttackPlayer()
    {
        // An enemy more than 5 levels below the player never attacks unless provoked. For
        // example, 3 + 5 < 9 refuses a player at 9.
        if(level + 5 < GameScreen.player.level && !provoked)
            return false;

        // Each facing runs two tests. The first checks a reach box of reachLengths by reachWidths at
        // the enemy's facing edge, with the sides swapped for up and down. It tests that box
        // against a player band trimmed by 15 at the top and by hitHeight + 30 in height. The
        // second checks direct hitbox contact, with the player nudged one pixel toward the enemy
        // and the centres within 20 pixels on the cross axis.
        if(relativeDirection(GameScreen.player, direction) == 1 || relativeDirection(GameScreen.player, direction) == 2)
        {
            switch(direction)
            {
            default:
                break;

            case 2:
                if(GameScreen.intersects(GameScreen.player.posX, GameScreen.player.posY - GameScreen.player.spriteHeight + 15, GameScreen.player.spriteWidth, GameScreen.player.spriteHeight - GameScreen.player.hitHeight - 30, posX - CreatureTable.reachLengths[creatureType], (posY - spriteHeight) - (CreatureTable.reachWidths[creatureType] - spriteHeight) / 2 + CreatureTable.sideReachOffsetY[creatureType], CreatureTable.reachLengths[creatureType], CreatureTable.reachWidths[creatureType]))
                    return true;
                if(GameScreen.intersects(GameScreen.player.posX + 1, GameScreen.player.posY - GameScreen.player.hitHeight, GameScreen.player.hitWidth, GameScreen.player.hitHeight, posX, posY - hitHeight, hitWidth, hitHeight) && Math.abs(GameScreen.player.posY - GameScreen.player.hitHeight / 2 - (posY - hitHeight / 2)) < 20)
                    return true;
                break;

            case 3:
                if(GameScreen.intersects(GameScreen.player.posX, GameScreen.player.posY - GameScreen.player.spriteHeight + 15, GameScreen.player.spriteWidth, GameScreen.player.spriteHeight - GameScreen.player.hitHeight - 30, posX + spriteWidth, (posY - spriteHeight) - (CreatureTable.reachWidths[creatureType] - spriteHeight) / 2 + CreatureTable.sideReachOffsetY[creatureType], CreatureTable.reachLengths[creatureType], CreatureTable.reachWidths[creatureType]))
                    return true;
                if(GameScreen.intersects(GameScreen.player.posX - 1, GameScreen.player.posY - GameScreen.player.hitHeight + 1, GameScreen.player.hitWidth, GameScreen.player.hitHeight, posX, posY - hitHeight, hitWidth, hitHeight) && Math.abs(GameScreen.player.posY - GameScreen.player.hitHeight / 2 - (posY - hitHeight / 2)) < 20)
                    return true;
                break;

            case 1:
                if(GameScreen.intersects(GameScreen.player.posX, GameScreen.player.posY - GameScreen.player.spriteHeight + 15, GameScreen.player.spriteWidth, GameScreen.player.spriteHeight - GameScreen.player.hitHeight - 30, posX + (spriteWidth - CreatureTable.reachWidths[creatureType]) / 2, posY + CreatureTable.downReachOffsetY[creatureType], CreatureTable.reachWidths[creatureType], CreatureTable.reachLengths[creatureType]))
                    return true;
                if(GameScreen.intersects(GameScreen.player.posX, GameScreen.player.posY - GameScreen.player.hitHeight - 1, GameScreen.player.hitWidth, GameScreen.player.hitHeight, posX, posY - hitHeight, hitWidth, hitHeight) && Math.abs(GameScreen.player.posX + GameScreen.player.hitWidth / 2 - (posX + hitWidth / 2)) < 20)
                    return true;
                break;

            case 0:
                if(GameScreen.intersects(GameScreen.player.posX, GameScreen.player.posY - GameScreen.player.spriteHeight + 15, GameScreen.player.spriteWidth, GameScreen.player.spriteHeight - GameScreen.player.hitHeight - 30, posX + (spriteWidth - CreatureTable.reachWidths[creatureType]) / 2, (posY - spriteHeight) - CreatureTable.reachLengths[creatureType] + CreatureTable.upReachOffsetY[creatureType], CreatureTable.reachWidths[creatureType], CreatureTable.reachLengths[creatureType]))
                    return true;
                if(GameScreen.intersects(GameScreen.player.posX, GameScreen.player.posY - GameScreen.player.hitHeight + 1, GameScreen.player.hitWidth, GameScreen.player.hitHeight, posX, posY - hitHeight, hitWidth, hitHeight) && Math.abs(GameScreen.player.posX + GameScreen.player.hitWidth / 2 - (posX + hitWidth / 2)) < 20)
                    return true;
                break;
            }
        }
        return false;
    }

    /**
     * Draws the group-3 hit effect at the stored target while hitEffectActive is set. Frames 118
     * and 119 each last two hitTimer steps. Layers are drawn from last to first.
     */
    public final void drawEffect()
    {
        if(!hitEffectActive)
            return;
        Animation.select((118 + hitTimer / 2));
        for(int layer = Animation.frame.count - 1; layer >= 0; layer--)
        {
            int k = Animation.frame.tiles[layer] & 0xfff;
            selectAnimVariant(k);

            FrameRenderer.prepareTinted(k, animId);

            SpriteDrawer.draw(FrameRenderer.image, Animation.frame.xs[layer], Animation.frame.ys[layer], Tables.toScreenX(targetX - Animation.anchorX()), Tables.toScreenY((targetY + 10) - Animation.anchorY()), Animation.frame.width, Animation.frame.height, Animation.frame.tiles[layer] >> 12 & 7, 0);
        }
    }

    /**
     * hitEffectActive lasts four calls. The player is woken on the first call, and the fourth
     * resets hitTimer and clears hitEffectActive.
     */
    public final void updateEffect()
    {
        if(!hitEffectActive)
            return;
        hitTimer++;
        if(hitTimer == 1)
            GameScreen.player.requestFlash();
        if(hitTimer > 3)
        {
            hitTimer = 0;
            hitEffectActive = false;
        }
    }

    /**
     * The order matters here. The state-1/status-5 reset and the status-1 freeze come before the
     * cooldown, so attackTimer does not count down while status is 1. A player state of 20 or more
     * suppresses every reaction.
     */
    private void think()
    {
        if(state == 1 && status == 5)
        {
            setState((byte)0);
            return;
        }
        if(status == 1)
            return;
        attackTimer--;
        if(attackTimer > 0)
            return;
        if(GameScreen.player.state >= 20)
            return;
        if(canAttackPlayer())
        {
            setState((byte)2);
            return;
        }
        byte aggroRange = CreatureTable.aggroRanges[creatureType];
        playerCenterX = GameScreen.player.posX + GameScreen.player.spriteWidth / 2;
        playerCenterY = GameScreen.player.posY - GameScreen.player.spriteHeight / 2;
        enemyCenterX = posX + spriteWidth / 2;
        enemyCenterY = posY - spriteHeight / 2;
        boolean inRange = Math.abs(playerCenterX - enemyCenterX) * Math.abs(playerCenterX - enemyCenterX) + Math.abs(playerCenterY - enemyCenterY) * Math.abs(playerCenterY - enemyCenterY) < aggroRange * aggroRange;
        // Chasing uses the same level rule as canAttackPlayer: the player may be at most 5
        // above this enemy unless provoked.
        if(inRange && (level + 5 >= GameScreen.player.level || provoked) && !canAttackPlayer())
        {
            if(state != 1 && status != 5)
                setState((byte)1);
            // The chase picks the dominant axis, and ties go vertical. A player 30 to the right
            // and 10 below gives direction 3. A player 10 right and 10 below gives direction 1.
            int i = GameScreen.player.posX + GameScreen.player.spriteWidth / 2 - (posX + spriteWidth / 2);
            int j = GameScreen.player.posY - GameScreen.player.spriteHeight / 2 - (posY - spriteHeight / 2);
            if(Math.abs(i) <= Math.abs(j))
            {
                if(j > 0)
                    setFacing((byte)1);
                else
                    setFacing((byte)0);
            } else
            if(i > 0)
                setFacing((byte)3);
            else
                setFacing((byte)2);
        } else
        {
            // Idle wandering: every 15th call picks a random direction and then, with even odds,
            // walks or stands. Walking is not started while status is 5.
            stateTicks++;
            stateTicks %= 15;
            if(stateTicks == 0)
            {
                setFacing((byte)Display.random(0, 3));
                if(Display.random(0, 1) == 0)
                {
                    if(status != 5)
                        setState((byte)1);
                } else
                {
                    setState((byte)0);
                }
            }
        }
    }

    /**
     * Draws frame shadowFrames of spriteSd raised by two thirds of its height, so an image 30 tall
     * sits 20 above posY. The offset flips for the same facing and flying pairs that drawFrame
     * mirrors.
     */
    public final void drawShadow()
    {
        GameScreen2.spriteSd.getImage(CreatureTable.shadowFrames[creatureType]);
        shadowHeight = GameScreen2.spriteSd.image.getHeight();
        shadowOffsetX = CreatureTable.shadowOffsets[creatureType];
        switch(direction)
        {
        case 0:
        case 1:
        default:
            break;

        case 2:
            if(CreatureTable.isFlying[creatureType])
                shadowOffsetX = -(spriteWidth / 2) - CreatureTable.shadowOffsets[creatureType];
            break;

        case 3:
            if(!CreatureTable.isFlying[creatureType])
                shadowOffsetX = -(spriteWidth / 2) - CreatureTable.shadowOffsets[creatureType] + (creatureType == 12 || creatureType == 15 ? -20 : 0);
            break;
        }
        Display.graphics.drawImage(GameScreen2.spriteSd.image, Tables.toScreenX(posX + shadowOffsetX), Tables.toScreenY(posY - (shadowHeight << 1) / 3), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Skipped when overlayFrames is negative. frameCounter alternates between two frames per call,
     * so overlayFrames 2 shows frames 7 and 8. animId picks a variant for statuses 15 to 18, 20 and
     * 21, and is -1 for the rest.
     */
    public final void drawOverlay()
    {
        if(CreatureTable.overlayFrames[creatureType] < 0)
            return;
        overlayOffsetY = 0;
        animId = -1;
        switch(creatureType)
        {
        case 15:
            animId = 69;
            break;

        case 16:
            animId = 70;
            break;

        case 18:
            animId = 71;
            break;

        case 17:
            animId = 72;
            break;

        case 20:
            animId = 73;
            break;

        case 21:
            animId = 74;
            break;
        }
        GameScreen2.spriteSd.getTintedImage(3 + (CreatureTable.overlayFrames[creatureType] << 1) + frameCounter % 2, animId);
        overlayHeight = GameScreen2.spriteSd.image.getHeight();
        overlayOffsetX = CreatureTable.overlayOffsets[creatureType] - 14;
        switch(direction)
        {
        case 0:
        case 1:
        default:
            break;

        case 2:
            if(CreatureTable.isFlying[creatureType])
                overlayOffsetX = -(spriteWidth / 2) - CreatureTable.overlayOffsets[creatureType] - (creatureType == 19 ? 8 : 14);
            break;

        case 3:
            if(!CreatureTable.isFlying[creatureType])
                overlayOffsetX = -(spriteWidth / 2) - CreatureTable.overlayOffsets[creatureType] + (creatureType == 12 || creatureType == 15 ? -30 : 0) - 14;
            if(creatureType == 22)
                overlayOffsetX += 12;
            break;
        }
        if(creatureType == 20)
            overlayOffsetX += 4;
        if(creatureType == 18)
        {
            overlayOffsetX += 4;
            overlayOffsetY = 2;
        }
        overlayNudgeX = 0;
        switch(creatureType)
        {
        case 15:
            if(direction == 3)
                overlayNudgeX = 20;
            break;

        case 21:
            if(direction == 2)
                overlayNudgeX = 6;
            break;

        case 16:
            if(direction == 2)
                overlayNudgeX = 5;
            break;
        }
        Display.graphics.drawImage(GameScreen2.spriteSd.image, Tables.toScreenX(posX + overlayOffsetX + overlayNudgeX), Tables.toScreenY(posY + overlayOffsetY - (overlayHeight << 1) / 3), Graphics.TOP | Graphics.LEFT);
        frameCounter++;
    }

    public final void takeTurn()
    {
        // Runs once per kill, because state 3 (dying) and state 5 (waiting to respawn) block
        // re-entry.
        if(state != 5 && hp <= 0 && state != 3)
        {
            // When register 2 is 1, the kill is only counted in tutorialKills. No experience and no drops are
            // produced.
            if(ScriptRunner.registers[2] == 1)
                GameScreen2.tutorialKills++;
            setStatus((byte)0);
            setState((byte)3);
            if(ScriptRunner.registers[2] != 1)
            {
                // The slots take turns, so the previous kill's drop stays out while this one is
                // rolled. The new slot is cleared to -1 first.
                dropSlot++;
                dropSlot %= 2;
                dropMoney[dropSlot] = false;
                dropPotion[dropSlot] = -1;
                dropLife[dropSlot] = -1;
                dropEquipment[dropSlot] = -1;
                dropKind[dropSlot] = -1;

                GameScreen.player.addExpWithLog(killExp * (GameScreen.expBoostUnlocked ? 4 : 1));

                // showMenu multiplies the dice part by 4. A roll of 5 gives an argument of 55
                // instead of 40.
                if(GameScreen.chance(35 + GearSets.getSetPower(6) * (GameScreen.showMenu ? 4 : 1)))
                    dropMoney[dropSlot] = true;

                // With showMenu set, the roll is multiplied by 4, so the thresholds below are met
                // less often. A raw 3 counts as 12.
                int rareLevel = Display.random(0, 99) * (GameScreen.showMenu ? 4 : 1);
                boolean claimed = false;
                // Tiers cascade from 3 down to 1, each with its own threshold plus a roll. A lower
                // tier is tried only when the higher one found no entry. Tier 3 is skipped while
                // rareEquipmentOut is set.
                if(rareLevel < 2 + GearSets.getSetPower(7) && !rareEquipmentOut)
                    claimed = claimAnySlot((byte)3);
                if(!claimed)
                if(rareLevel < 7 + GearSets.getSetPower(7))
                    claimed = claimAnySlot((byte)2);
                if(!claimed)
                if(rareLevel < 15 + GearSets.getSetPower(7))
                    claimAnySlot((byte)1);

                claimed = false;
                if(GameScreen.chance((20 * (GameScreen.showMenu ? 4 : 1))))
                {
                    // A level-3 potion needs all of these: the bag lacks item 7, no other level-3
                    // potion is out, element is 3, level is at least 10, and a further
                    // chance(10) succeeds. Otherwise level 1 or 2 is rolled.
                    if(!BagStore.hasItem((byte)7) && !rarePotionOut && element == 3 && level >= 10 && GameScreen.chance(10))
                    {
                        rarePotionOut = true;
                        dropPotion[dropSlot] = 3;
                        claimed = true;
                    }
                    if(!claimed)
                        dropPotion[dropSlot] = (byte)Display.random(1, 2);
                }
                // Only a slot that received something gets a position (the hitbox centre) and a
                // 200-tick lifetime. Otherwise dropLife stays -1 and drawDrops draws nothing for
                // it.
                if(dropMoney[dropSlot] || dropPotion[dropSlot] > 0 || dropEquipment[dropSlot] > 0)
                {
                    dropX[dropSlot] = posX + hitWidth / 2;
                    dropY[dropSlot] = posY - hitHeight / 2;
                    dropLife[dropSlot] = 200;
                }
            }
        }
        switch(state)
        {
        default:
            break;

        // State 5 counts respawnTimer down, then waits until the player no longer overlaps this
        // hitbox. It then restores maxHp and moves back to the spawn tile. Clearing
        // provoked brings back the level rule in canAttackPlayer.
        case 5:
            respawnTimer--;
            if(respawnTimer <= 0)
            if(!GameScreen.intersects(posX, posY - hitHeight, hitWidth, hitHeight, GameScreen.player.posX, GameScreen.player.posY - GameScreen.player.hitHeight, GameScreen.player.hitWidth, GameScreen.player.hitHeight))
            {
                provoked = false;
                respawnTimer = 0;
                hp = maxHp;
                setState((byte)0);
                setStatus((byte)0);
                setTile(spawnX, spawnY);
                return;
            }
            break;

        case 1:
            // Movement happens only while walkTick is 0, which animate and step leave in place
            // only on a call that advances a frame.
            if(walkTick == 0)
            {
                computeMove(true);
                clipAgainstObjects();
                clipAgainstTiles();
                clipAgainstRect(GameScreen.player.posX, GameScreen.player.posY, GameScreen.player.hitWidth, GameScreen.player.hitHeight);
                if(GameScreen.unitCount > 0)
                {
                    int offset = 0;
                    search:
                    switch(direction)
                    {
                    // Each case walks the pending offset one pixel at a time from 0 and stops at
                    // the first position touching a bullet, keeping the last free pixel. For
                    // example, offsetY -3 with a bullet first touched at -2 gives -1. A bullet
                    // already touching at 0 gives +1.
                    case 0:
                        offset = 0;
                        while(offset >= moveY) 
                        {
                            for(int i = 0; i < GameScreen.unitCount; i++)
                                if(GameScreen.intersects(posX, posY - spriteHeight + offset, spriteWidth, spriteHeight, screen.units[i].posX, screen.units[i].posY - screen.units[i].height(), screen.units[i].width(), screen.units[i].height()))
                                {
                                    moveY = offset + 1;
                                    break search;
                                }

                            offset--;
                        }
                        break;

                    case 1:
                        offset = 0;
                        while(offset <= moveY) 
                        {
                            for(int j = 0; j < GameScreen.unitCount; j++)
                                if(GameScreen.intersects(posX, posY - spriteHeight + offset, spriteWidth, spriteHeight, screen.units[j].posX, screen.units[j].posY - screen.units[j].height(), screen.units[j].width(), screen.units[j].height()))
                                {
                                    moveY = offset - 1;
                                    break search;
                                }

                            offset++;
                        }
                        break;

                    case 2:
                        offset = 0;
                        while(offset >= moveX) 
                        {
                            for(int k = 0; k < GameScreen.unitCount; k++)
                                if(GameScreen.intersects(posX + offset, posY - spriteHeight, spriteWidth, spriteHeight, screen.units[k].posX, screen.units[k].posY - screen.units[k].height(), screen.units[k].width(), screen.units[k].height()))
                                {
                                    moveX = offset + 1;
                                    break search;
                                }

                            offset--;
                        }
                        break;

                    case 3:
                        offset = 0;
                        while(offset <= moveX) 
                        {
                            for(int unit = 0; unit < GameScreen.unitCount; unit++)
                                if(GameScreen.intersects(posX + offset, posY - spriteHeight, spriteWidth, spriteHeight, screen.units[unit].posX, screen.units[unit].posY - screen.units[unit].height(), screen.units[unit].width(), screen.units[unit].height()))
                                {
                                    moveX = offset - 1;
                                    break search;
                                }

                            offset++;
                        }
                        break;
                    }
                }
                posX += moveX;
                posY += moveY;
            }
            break;
        }
        // updateShake here pairs with stopShake at the start of animate.
        updateShake();
    }

    public final void animate()
    {
        stopShake();
        switch(state)
        {
        case 0:
            idleTick++;
            // stepSizes sets the frame delay: 2 advances every third call, 3 every second
            // call, and any other value every call. moveFrameCounts must be nonzero for the modulo.
            if(idleTick > (CreatureTable.stepSizes[creatureType] == 2 ? 2 : CreatureTable.stepSizes[creatureType] != 3 ? 0 : 1))
            {
                idleTick = 0;
                idleStep++;
            }
            idleStep %= CreatureTable.moveFrameCounts[creatureType];
            think();
            break;

        case 1:
            walkTick++;
            if(walkTick > (CreatureTable.stepSizes[creatureType] == 2 ? 2 : CreatureTable.stepSizes[creatureType] != 3 ? 0 : 1))
            {
                walkTick = 0;
                walkStep++;
            }
            walkStep %= CreatureTable.moveFrameCounts[creatureType];
            think();
            return;

        case 3:
            // Dying advances one frame every two calls. Reaching frame eventFrames marks the camera
            // dirty once. Wrapping to 0 after deathFrameCounts frames (which must be nonzero) hands
            // over to state 5.
            if(deathStep == CreatureTable.eventFrames[creatureType] && deathTick == 0)
                GameScreen.markCameraDirty();
            deathTick++;
            if(deathTick > 1)
            {
                deathStep++;
                deathTick = 0;
            }
            deathStep %= CreatureTable.deathFrameCounts[creatureType];
            if(deathStep == 0 && deathTick == 0)
            {
                setState((byte)5);
                return;
            }
            break;

        case 2:
            // Groups 1 and 2 strike on frame 1, first sub-tick, and only if the player is still in
            // reach. Group 3 instead starts the hit effect on frame 0 at a random spot near the
            // player, with no reach check. attackPlayer runs only when checkMiss returns
            // false.
            if(CreatureTable.attackGroups[creatureType] == 1)
            {
                if(attackStep == 1 && attackTick == 0)
                if(canAttackPlayer())
                if(!GameScreen.player.checkMiss(CombatCalc.hitChance(this, GameScreen.player)))
                {
                    GameScreen.player.burstActive = true;
                    GameScreen.player.burstFrame = 0;
                    attackPlayer();
                }
            }
            if(CreatureTable.attackGroups[creatureType] == 2)
            {
                if(attackStep == 1 && attackTick == 0)
                if(canAttackPlayer())
                if(!GameScreen.player.checkMiss(CombatCalc.hitChance(this, GameScreen.player)))
                {
                    GameScreen.player.sparkType = creatureType;
                    GameScreen.player.sparkTimer = 0;
                    attackPlayer();
                }
            }
            if(CreatureTable.attackGroups[creatureType] == 3)
            {
                if(attackStep == 0 && attackTick == 0)
                {
                    hitEffectActive = true;
                    targetX = GameScreen.player.posX + Display.random(0, 20);
                    targetY = GameScreen.player.posY + Display.random(-10, 5);
                    if(!GameScreen.player.checkMiss(CombatCalc.hitChance(this, GameScreen.player)))
                        attackPlayer();
                }
            }
            if(attackStep == CreatureTable.eventFrames[creatureType] && attackTick == 0)
                GameScreen.markCameraDirty();
            attackTick++;
            if(attackTick > 1)
            {
                attackTick = 0;
                attackStep++;
            }
            attackStep %= CreatureTable.attackFrameCounts[creatureType];
            // Once the attackFrameCounts frames are done, think waits 10 to 20 calls before it can
            // attack again.
            if(attackStep == 0 && attackTick == 0)
            {
                attackTimer = Display.random(10, 20);
                if(state != 0)
                {
                    setState((byte)0);
                    return;
                }
            }
            break;
        }
    }

    public final void setRemainingSteps(int steps)
    {
        remainingSteps = steps;
    }

    /**
     * A tick without think. In state 1 it moves stepSizes pixels per frame advance in the
     * facing direction (0 up, 1 down, 2 left, 3 right). It stops and plays the effect after
     * the steps set by setRemainingSteps.
     */
    public final void step()
    {
        switch(state)
        {
        case 0:
            idleTick++;
            if(idleTick > (CreatureTable.stepSizes[creatureType] == 2 ? 2 : CreatureTable.stepSizes[creatureType] != 3 ? 0 : 1))
            {
                idleTick = 0;
                idleStep++;
            }
            idleStep %= CreatureTable.moveFrameCounts[creatureType];
            return;

        case 1:
            if(++walkTick > (CreatureTable.stepSizes[creatureType] == 2 ? 2 : CreatureTable.stepSizes[creatureType] != 3 ? 0 : 1))
            {
                switch(direction)
                {
                case 0:
                    posY -= CreatureTable.stepSizes[creatureType];
                    break;

                case 1:
                    posY += CreatureTable.stepSizes[creatureType];
                    break;

                case 2:
                    posX -= CreatureTable.stepSizes[creatureType];
                    break;

                case 3:
                    posX += CreatureTable.stepSizes[creatureType];
                    break;
                }
                walkTick = 0;
                walkStep++;
                remainingSteps--;
                if(remainingSteps <= 0)
                {
                    setState((byte)0);
                    screen.continueScript();
                }
            }
            walkStep %= CreatureTable.moveFrameCounts[creatureType];
            return;

        case 3:
            deathTick++;
            if(deathTick > 1)
            {
                deathStep++;
                deathTick = 0;
            }
            deathStep %= CreatureTable.deathFrameCounts[creatureType];
            if(deathStep == 0 && deathTick == 0)
            {
                screen.continueScript();
                setState((byte)5);
                return;
            }
            break;
        }
    }

    /**
     * The frame is the base column for the state and direction plus that state's frame counter.
     * Passive idle enemies stay on the base frame. States other than 0 to 3 draw nothing here.
     */
    public final void drawBody()
    {
        bodyFrame = -1;
        switch(state)
        {
        case 0:
            switch(direction)
            {
            case 0:
                bodyFrame = CreatureTable.upFrames[creatureType] + (CreatureTable.isPassive[creatureType] ? 0 : idleStep);
                break;

            default:
                break;

            case 1:
                bodyFrame = CreatureTable.downFrames[creatureType] + (CreatureTable.isPassive[creatureType] ? 0 : idleStep);
                break;

            case 2:
            case 3:
                bodyFrame = CreatureTable.sideFrames[creatureType] + (CreatureTable.isPassive[creatureType] ? 0 : idleStep);
                break;
            }
            drawFrame(bodyFrame);
            break;

        case 1:
            switch(direction)
            {
            case 0:
                bodyFrame = CreatureTable.upFrames[creatureType] + walkStep;
                break;

            default:
                break;

            case 1:
                bodyFrame = CreatureTable.downFrames[creatureType] + walkStep;
                break;

            case 2:
            case 3:
                bodyFrame = CreatureTable.sideFrames[creatureType] + walkStep;
                break;
            }
            drawFrame(bodyFrame);
            break;

        case 2:
            switch(direction)
            {
            case 0:
                bodyFrame = CreatureTable.attackUpFrames[creatureType] + attackStep;
                break;

            default:
                break;

            case 1:
                bodyFrame = CreatureTable.attackDownFrames[creatureType] + attackStep;
                break;

            case 2:
            case 3:
                bodyFrame = CreatureTable.attackSideFrames[creatureType] + attackStep;
                break;
            }
            drawFrame(bodyFrame);
            break;

        case 3:
            switch(direction)
            {
            case 0:
                bodyFrame = CreatureTable.deathUpFrames[creatureType] + deathStep;
                break;

            default:
                break;

            case 1:
                bodyFrame = CreatureTable.deathDownFrames[creatureType] + deathStep;
                break;

            case 2:
            case 3:
                bodyFrame = CreatureTable.deathSideFrames[creatureType] + deathStep;
                break;
            }
            drawFrame(bodyFrame);
            break;
        }
        // Started by startFlash. The map shows on every third call, and the flash ends with
        // continueScript after 11 calls.
        if(flashing)
        {
            GameScreen2.spriteTitle.getImage(23 + flashFrame % 2);
            Display.drawTransformed(GameScreen2.spriteTitle.image, Tables.toScreenX((posX + hitWidth / 2) - GameScreen2.spriteTitle.image.getHeight() / 2), Tables.toScreenY(posY - GameScreen2.spriteTitle.image.getWidth()), 20, 5);
            if(flashFrame % 3 == 1)
                screen.map.dim();
            else
                screen.map.undim();
            flashFrame++;
            if(flashFrame > 10)
            {
                screen.continueScript();
                screen.map.undim();
                flashFrame = 0;
                flashing = false;
            }
        }
    }

    /**
     * The off-screen return comes before setClip. Only the drawn path needs the clip reset to the
     * full 240x320 screen.
     */
    private void drawFrame(int frame)
    {
        clipping = false;
        // Dying enemies without their own death frames reuse the walk frame, wiped out by a shrinking clip.
        if(state == 3 && CreatureTable.deathUpFrames[creatureType] == -1)
        {
            switch(direction)
            {
            case 0:
                frame = CreatureTable.upFrames[creatureType];
                break;

            default:
                break;

            case 1:
                frame = CreatureTable.downFrames[creatureType];
                break;

            case 2:
            case 3:
                frame = CreatureTable.sideFrames[creatureType];
                break;
            }
            clipping = true;
        }
        Animation.select(frame);
        if(!isOnScreen(Animation.frame.width, Animation.frame.height))
            return;
        if(clipping)
            Display.graphics.setClip(Tables.toScreenX(posX - clipPadX), Tables.toScreenY((posY - spriteHeight - clipPadY) + ((spriteHeight + (clipPadY << 1)) * deathStep) / CreatureTable.deathFrameCounts[creatureType]), spriteWidth + (clipPadX << 1), spriteHeight + (clipPadY << 1));
        for(int k = 0; k < Animation.frame.count; k++)
        {
            int layer = Animation.frame.count - 1 - k;
            // The low 12 bits of a frame code pick the image. Bits 12 to 14 are the transform
            // passed to SpriteDrawer.
            int i = Animation.frame.tiles[layer] & 0xfff;
            selectAnimVariant(i);
            FrameRenderer.prepareTinted(i, animId);
            // Right-facing walkers and left-facing flyers use transform 2. Their x is measured
            // from the frame's far edge plus two thirds of spriteWidth.
            if(direction == 3 && !CreatureTable.isFlying[creatureType] || direction == 2 && CreatureTable.isFlying[creatureType])
                SpriteDrawer.draw(FrameRenderer.image, Animation.frame.xs[layer], Animation.frame.ys[layer], shakeOffset + Tables.toScreenX(posX - (Animation.frameWidth() - Animation.anchorX())) + (spriteWidth << 1) / 3, Tables.toScreenY(posY - Animation.anchorY()), Animation.frame.width, Animation.frame.height, Animation.frame.tiles[layer] >> 12 & 7, 2);
            else
                SpriteDrawer.draw(FrameRenderer.image, Animation.frame.xs[layer], Animation.frame.ys[layer], shakeOffset + Tables.toScreenX(posX - Animation.anchorX()), Tables.toScreenY(posY - Animation.anchorY()), Animation.frame.width, Animation.frame.height, Animation.frame.tiles[layer] >> 12 & 7, 0);
        }
        Display.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Sets animId, the variant passed to FrameRenderer.prepareTinted, from the status and image
     * index. -1 means none. flashRequested overrides everything with 21 and sets flashDrawn. Where
     * several ifs follow each other, the later match wins.
     */
    private void selectAnimVariant(int frame)
    {
        animId = -1;
        if(flashRequested)
        {
            animId = 21;
            flashDrawn = true;
            return;
        }
        switch(creatureType)
        {
        case 2:
            if(frame >= 183 && frame <= 187)
                animId = 19;
            else
            if(frame == 167 || frame == 169 || frame == 171)
                animId = 17;
            else
            if(frame == 168 || frame == 170)
                animId = 16;
            else
                animId = 18;
            break;

        case 13:
        case 15:
            switch(frame)
            {
            case 124: 
            case 125: 
            case 126: 
                animId = 54;
                break;

            default:
                break;

            case 135: 
            case 136: 
            case 137: 
            case 132: 
                animId = 56;
                break;

            case 143: 
                animId = 57;
                break;

            case 121: 
            case 144: 
            case 160: 
            case 161: 
                animId = 55;
                break;

            case 120: 
            case 138: 
            case 139: 
            case 150: 
            case 151: 
            case 164: 
            case 165: 
                animId = 52;
                break;

            case 122: 
            case 123: 
            case 140: 
            case 141: 
            case 142: 
            case 149: 
                animId = 53;
                break;
            }
            break;

        case 21:
        case 5:
            if(frame == 0)
                animId = 30;
            if(frame == 1)
                animId = 31;
            if(frame == 4)
                animId = 32;
            if(frame == 23 || frame >= 7 && frame <= 11)
                animId = 33;
            if(frame == 5 || frame == 6)
                animId = 36;
            if(frame == 2 || frame == 3)
                animId = 35;
            break;

        case 6:
        case 16:
            if(frame == 7 || frame == 23)
                animId = 44;
            else
            if(frame >= 6 && frame <= 9)
                animId = 37;
            break;

        case 7:
            if(frame == 7 || frame == 23)
                animId = 45;
            else
            if(frame >= 6 && frame <= 9)
                animId = 38;
            if(frame >= 95 && frame <= 97)
                animId = 39;
            if(frame >= 98 && frame <= 103)
                animId = 40;
            break;

        case 18:
        case 8:
            if(frame >= 98 && frame <= 103)
                animId = 41;
            if(frame == 9)
                animId = 42;
            if(frame == 8)
                animId = 43;
            break;

        case 4:
            if(frame == 9)
                animId = 34;
            break;

        case 11:
            if(frame == 218)
                animId = 46;
            if(frame == 219)
                animId = 47;
            if(frame >= 220 && frame <= 222)
                animId = 48;
            if(frame >= 223 && frame <= 225)
                animId = 49;
            if(frame >= 226 && frame <= 227)
                animId = 50;
            if(frame >= 233 && frame <= 234)
                animId = 51;
            break;

        case 14:
            switch(frame)
            {
            case 143: 
                animId = 58;
                break;

            case 140: 
                animId = 58;
                break;
            }
            break;
        }
    }

    private boolean claimArmor(byte tier)
    {
        byte top = -1;
        switch(tier)
        {
        case 3:
            // The byte cast wraps if the table has more than 128 entries. Tier 2 starts at 14 and
            // tier 1 at 13. Any other tier starts at -1 and finds nothing.
            top = (byte)(EquipSets.maxDropLevels.length-1);
            break;

        case 2:
            top = 14;
            break;

        case 1:
            top = 13;
            break;
        }
        // Takes the first entry from the top whose index fits the tier (index % 4 equals the tier,
        // and tier 3 also takes any index above 14). The entry must not be unlocked yet and must
        // satisfy minDropLevels <= level <= maxDropLevels.
        for(byte entry = top; entry >= 0; entry--)
        {
            if(entry % 4 != (tier != 3 ? tier != 2 ? 1 : 2 : 3) && (tier != 3 || entry <= 14) || EquipSets.unlocked[entry] || EquipSets.maxDropLevels[entry] < level || EquipSets.minDropLevels[entry] > level)
                continue;
            dropEquipment[dropSlot] = entry;
            dropKind[dropSlot] = 12;
            // The lock is released when the drop expires in updateDrops or is collected in takeEquipment.
            if(tier == 3)
                rareEquipmentOut = true;
            return true;
        }
        return false;
    }

    private boolean claimWeapon(byte tier)
    {
        // Same search as claimArmor, over WeaponSlots from the last entry, with kind 11.
        for(int slot = WeaponSlots.weaponMaxDropLevels.length-1; slot >= 0; slot--)
        {
            if(slot % 4 != (tier != 3 ? tier != 2 ? 1 : 2 : 3) && (tier != 3 || slot <= 14) || WeaponSlots.weaponUnlocked[slot] || WeaponSlots.weaponMaxDropLevels[slot] < level || WeaponSlots.weaponMinDropLevels[slot] > level)
                continue;
            dropEquipment[dropSlot] = (byte)slot;
            dropKind[dropSlot] = 11;
            if(tier == 3)
                rareEquipmentOut = true;
            return true;
        }
        return false;
    }

    private boolean claimItem(byte tier)
    {
        for(int slot = ItemSlots.itemMaxDropLevels.length-1; slot >= 0; slot--)
        {
            if(slot % 4 != (tier != 3 ? tier != 2 ? 1 : 2 : 3) && (tier != 3 || slot <= 14) || ItemSlots.itemUnlocked[slot] || ItemSlots.itemMaxDropLevels[slot] < level || ItemSlots.itemMinDropLevels[slot] > level)
                continue;
            dropEquipment[dropSlot] = (byte)slot;
            dropKind[dropSlot] = 14;
            if(tier == 3)
                rareEquipmentOut = true;
            return true;
        }
        return false;
    }

    private boolean claimShoes(byte tier)
    {
        for(int slot = ShoeCatalog.shoeMaxDropLevels.length-1; slot >= 0; slot--)
        {
            if(slot % 4 != (tier != 3 ? tier != 2 ? 1 : 2 : 3) && (tier != 3 || slot <= 14) || ShoeCatalog.shoeUnlocked[slot] || ShoeCatalog.shoeMaxDropLevels[slot] < level || ShoeCatalog.shoeMinDropLevels[slot] > level)
                continue;
            dropEquipment[dropSlot] = (byte)slot;
            dropKind[dropSlot] = 13;
            if(tier == 3)
                rareEquipmentOut = true;
            return true;
        }
        return false;
    }

    /**
     * Tries a random table first, then the rest in a fixed rotation (shoes, armour, weapons,
     * items), so every table is searched before giving up.
     */
    private boolean claimAnySlot(byte tier)
    {
        switch(Display.random(0, 3))
        {
        case 0:
            if(claimShoes(tier))
                return true;
            if(claimArmor(tier))
                return true;
            if(claimWeapon(tier))
                return true;
            if(claimItem(tier))
                return true;
            break;

        case 1:
            if(claimArmor(tier))
                return true;
            if(claimWeapon(tier))
                return true;
            if(claimItem(tier))
                return true;
            if(claimShoes(tier))
                return true;
            break;

        case 2:
            if(claimWeapon(tier))
                return true;
            if(claimItem(tier))
                return true;
            if(claimShoes(tier))
                return true;
            if(claimArmor(tier))
                return true;
            break;

        case 3:
            if(claimItem(tier))
                return true;
            if(claimShoes(tier))
                return true;
            if(claimArmor(tier))
                return true;
            if(claimWeapon(tier))
                return true;
            break;
        }
        return false;
    }

    public final void drawDrops()
    {
        // Draws the icon of each slot that still has lifetime left.
        for(int i = 0; i < 2; i++)
            if(dropLife[i] > 0)
                Display.graphics.drawImage(GameScreen2.spriteUi.getImage(6), Tables.toScreenX(dropX[i]), Tables.toScreenY(dropY[i]), Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void updateDrops()
    {
        // Counts each drop's lifetime down. Once it has expired, this releases rareEquipmentOut for
        // a tier-3 pattern entry and rarePotionOut for a level-3 potion, and keeps doing so on
        // every later call.
        for(int i = 0; i < 2; i++)
            if(dropLife[i] > 0)
            {
                dropLife[i]--;
            } else
            {
                if(dropEquipment[i] > 14 || dropEquipment[i] % 4 == 3)
                {
                    dropEquipment[i] = -1;
                    rareEquipmentOut = false;
                }
                if(dropPotion[i] == 3)
                    rarePotionOut = false;
            }
    }

    /**
     * The slot is retired only once all four parts are empty. Since dropMoney was just cleared,
     * the other three decide.
     */
    public final void takeMoney(int slot)
    {
        dropMoney[slot] = false;
        if(!dropMoney[slot] && dropPotion[slot] < 0 && dropEquipment[slot] < 0 && dropKind[slot] < 0)
            dropLife[slot] = -1;
    }

    public final void takeItem(int slot)
    {
        dropPotion[slot] = -1;
        if(!dropMoney[slot] && dropPotion[slot] < 0 && dropEquipment[slot] < 0 && dropKind[slot] < 0)
            dropLife[slot] = -1;
    }

    /**
     * Collects the slot's item. Tier-3 pattern entries (index above 14, or index % 4 == 3) are
     * unlocked in their table and release rareEquipmentOut. The flag passed to BagStore is false for
     * these and for index % 4 == 2. Codes: 11 weapons, 12 armour, 13 shoes, 14 items.
     */
    public final void takeEquipment(int slot)
    {
        if(dropEquipment[slot] == -1 || dropKind[slot] == -1)
            return;
        boolean claim = true;
        if (dropEquipment[slot] > 14 || (dropEquipment[slot] % 4 == 3))
        {
            rareEquipmentOut = false;
            claim = false;
            switch(dropKind[slot])
            {
            case 11:
                WeaponSlots.weaponUnlocked[dropEquipment[slot]] = true;
                break;

            case 14:
                ItemSlots.itemUnlocked[dropEquipment[slot]] = true;
                break;

            case 13:
                ShoeCatalog.shoeUnlocked[dropEquipment[slot]] = true;
                break;

            case 12:
                EquipSets.unlocked[dropEquipment[slot]] = true;
                break;
            }
        }
        boolean identified = dropEquipment[slot] % 4 != 2 && claim;
        switch(dropKind[slot])
        {
        case 12:
            GameScreen.player.addMessage((byte)4, EquipSets.names[dropEquipment[slot]], (byte)dropEquipment[slot]);
            break;

        case 13:
            GameScreen.player.addMessage((byte)4, ShoeCatalog.shoeNames[dropEquipment[slot]], (byte)dropEquipment[slot]);
            break;

        case 11:
            GameScreen.player.addMessage((byte)4, WeaponSlots.weaponNames[dropEquipment[slot]], (byte)dropEquipment[slot]);
            break;

        case 14:
            GameScreen.player.addMessage((byte)4, ItemSlots.itemNames[dropEquipment[slot]], (byte)dropEquipment[slot]);
            break;
        }
        BagStore.setItemSlot(dropKind[slot], dropEquipment[slot], identified);
        dropEquipment[slot] = -1;
        dropKind[slot] = -1;
        if(!dropMoney[slot] && dropPotion[slot] < 0 && dropEquipment[slot] < 0 && dropKind[slot] < 0)
            dropLife[slot] = -1;
    }

    /**
     * X and Y come from stepSizes, negated for up and left. This is the same step size
     * that step uses.
     */
    private void setVelocity(byte dir)
    {
        switch(dir)
        {
        case 0:
            speedX = 0;
            speedY = (byte)-CreatureTable.stepSizes[creatureType];
            break;

        case 1:
            speedX = 0;
            speedY = CreatureTable.stepSizes[creatureType];
            break;

        case 2:
            speedX = (byte)-CreatureTable.stepSizes[creatureType];
            speedY = 0;
            break;

        case 3:
            speedX = CreatureTable.stepSizes[creatureType];
            speedY = 0;
            break;
        }
    }

    /**
     * Turning is ignored while status is 5. The velocity is only recomputed on an actual change of
     * direction.
     */
    public final void setFacing(byte dir)
    {
        if(status == 5)
            return;
        if(direction != dir)
        {
            direction = dir;
            setVelocity(dir);
        }
    }

    public final void startFlash()
    {
        flashing = true;
    }
}
