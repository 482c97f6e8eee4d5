/*
 * Models one board entity whose kind number, and sometimes the level, fixes its flag bitfield,
 * box, hit points and speed, and whose update(delta) runs timers, death, target choice and
 * grid-aligned steering each frame. Positions are fixed-point with the map cell above bit 16, and
 * headings are 0 up, 2 right, 4 down and 6 left. Only state 1 gives nonzero velocity, and state 3
 * is final because setState and setDirection refuse every change once it is reached. Each change
 * of state, heading, engagement or target ends in refreshAnim, which updates the animFrame and
 * animTick fields. Targets, waypoints and group masks live in the shared BoardView.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

    /**
     * Kind-specific switches: when one is false, refreshAnim skips that kind's own animation
     * table, setMode stops toggling kinds 14 or 16, and normalizeKind folds kind 14 into 16 or
     * maps 21 to -1.
     */
    private static boolean typeFourteenOn = true;
    private static boolean typeSixteenOn = true;
    private static boolean typeTwentyOneOn = true;
    
    private BoardView world;
    
    /**
     * Chooses the animation row in selectAnimSet (only 0 and 1 matter there) and the wait after
     * engaging (500 ms for 1 and 2, 1000 ms for 3); setMode only ever stores values 0 to 5.
     */
    public int mode;
    /**
     * Milliseconds since engage(); update uses it in mode 1 to raise an alert at 250 and to
     * disengage after 500.
     */
    private int holdTime;
    /**
     * True between engage() and disengage(); while it is set, setMode does nothing and directionTo
     * always takes the dominant horizontal axis instead of rolling for it.
     */
    private boolean engaged;
    
    /**
     * Index into world.actors of the current target, or -1; setTarget turns every negative value
     * into -1.
     */
    public int targetIndex;
    public int scaleX, scaleY;
    /**
     * Collision box: centerX/centerY add half of boundsW/boundsH and subtract half of padX/padY,
     * while boundsWidth/boundsHeight add the pad; groupMask is what freeze and unfreeze merge into
     * the world masks.
     */
    public int boundsW, padX, padY, boundsH, groupMask;
    
    public int kind, state;
    
    /**
     * Row-major map cell (row times map width plus column), recomputed by setX and setY from the
     * bits of posY and posX above bit 16.
     */
    public int cellIndex;
    public int posX, posY;
    
    /**
     * Heading 0, 2, 4 or 6; refreshAnim divides it by 2 to pick one of four columns in its tables.
     */
    public int direction;
    /**
     * speed is returned with a sign by horizontalVelocity/verticalVelocity; activateBoost can
     * triple it once.
     */
    public int hp, maxHp, speed;
    /**
     * Countdown in milliseconds to the next decision for actors with flag 0x80000; setting it to 0
     * makes the very next update decide again.
     */
    private int attackTimer;

    
    /**
     * Behaviour bitfield. Bits read here include 0x20 (following waypoints), 0x40 (dead-slide and
     * 15 s freeze handling), 0x2000 (frozen: update and paint return at once), 0x20000 (alerted),
     * 0x40000 (set by engage; makes adjustForSpeed divide by 3 instead of taking two thirds) and
     * 0x80000 (makes timed decisions).
     */
    public int flags = 0;
    public int faction;
    public int spawnSlot = -1;

    
    /**
     * spawnTable row being walked to; starts at 1, the first row seekWaypoint considers.
     */
    private int waypoint = 1;
    /**
     * prevWaypoint is the row just reached, 0 until the first path step, which unlocks the
     * sideways alignment branches in update; stuckTimer counts down an obstacle detour; pendingDir
     * is the heading to resume or try once the detour opens.
     */
    private int prevWaypoint, stuckTimer, pendingDir;
    /**
     * Point being steered to, in the same fixed-point units as posX/posY: a waypoint centre or the
     * target's position.
     */
    private int targetX, targetY;
    /**
     * Main travel heading towards the target or waypoint; obstacle detours leave it and return to
     * it.
     */
    private int lastDir;
    
    /**
     * Point a dead actor with flag 0x40 slides back to in update; damage sets it to the spot of
     * death.
     */
    public int homeX;
    public int homeY;
    /**
     * Countdown started by startAlarm; while it is positive, update returns before the steering
     * section.
     */
    private int delayTimer;
    /**
     * Milliseconds; while positive, the sideways alignment branches in update are skipped. This
     * class only decrements it.
     */
    public int cooldown;

    
    /**
     * Current animation index and elapsed time for up to three layers; index -1 means no
     * animation, and refreshAnim zeroes a layer's time when its index changes.
     */
    public int animFrameA, animTickA, animFrameB, animTickB, animFrameC, animTickC;
    /**
     * Milliseconds in the current state, reset by setState; compared with an animation frame count
     * in some dead branches and with 700, 1000 and 15000 elsewhere.
     */
    private int stateTicks;
    /**
     * Milliseconds since the last hit; damage resets it to 0.
     */
    public int attackTick;
    
    /**
     * probeFree sets bit (1 << direction) when that side is open, so up is 1, right 4, down 16 and
     * left 64; isFree reads it.
     */
    private int freeMask;
    
    
    /**
     * Builds an actor at grid cell (startX, startY); setDirection, setTarget and setState all run
     * refreshAnim, which reads kind, state, mode and direction, so those are set up around these
     * calls.
     */
    public Actor(BoardView world, int kind, int startX, int startY) {
    
        delayTimer = 0;
        cooldown = 0;
        
        this.world = world;
        this.kind = kind;
        
        // 65536 per cell plus 256 places the actor just inside the cell's top-left corner; startX
        // 3 gives 196864, whose >> 16 is 3.
        setX(65536 * startX + 256);
        setY(65536 * startY + 256);
        
        // cellIndex is reset to -1 after setX/setY computed it, so it stays -1 until the next
        // move; state and direction start at -1 so the first setDirection and setState see a
        // change.
        cellIndex = -1;
        state = -1;
        direction = -1;
        
        setDirection(0);
        
        // Set to -1 after setDirection's refreshAnim already stored indices, so later refreshAnim
        // calls see a change and restart each layer's time.
        animFrameA = -1;
        animFrameB = -1;
        animFrameC = -1;
        
        // hp is still 0 here, so setTarget only sets targetIndex to -1 and returns.
        setTarget(-1);
        
        // Flag words per kind, some varied by level; kinds not listed keep 0.
        int actorFlags = 0;
        switch (this.kind) {
            case 0:
                actorFlags = 134480458;
                break;
            case 2:
                actorFlags = 6;
                break;
            case 11:
            case 13:
                actorFlags = 2097386;
                break;
            case 12:
                actorFlags = 2097386;
                if (this.world.level == 24) {
                    actorFlags = 65770;
                }
                break;
            case 14:
            case 15:
                actorFlags = 134742378;
                if (this.world.level == 29) {
                    actorFlags = 2687594;
                } else if (this.world.level == 19) {
                    actorFlags = 134775146;
                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                actorFlags = 134775914;
                break;
            case 20: {
                actorFlags = 134808170;
                if (this.world.level == 26 || this.world.level == 28 || this.world.level == 29) {
                    actorFlags = 134775914;
                } else if (this.world.level == 27) {
                    actorFlags = 134824554;
                } else if (this.world.level == 19) {
                    actorFlags = 134824554;
                } else if (this.world.level == 7) {
                    actorFlags = 2687594;
                }
                break;
            }
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                actorFlags = 134217962;
                break;
            case 26:
            case 27:
                actorFlags = 159383558;
                break;
            case 28:
            case 29:
                actorFlags = 134217734;
                break;
            case 30:
                actorFlags = 2097158;
                break;
            case 31:
            case 32:
                actorFlags = 159383558;
                break;
            case 33:
                actorFlags = 134217734;
                break;
            case 34:
                actorFlags = 27262982;
                break;
            case 35:
            case 36:
                actorFlags = 159383558;
                break;
            case 37:
                actorFlags = 142606342;
                break;
            case 38:
                actorFlags = 159383558;
                break;
            case 39:
                actorFlags = 134217734;
                break;
            case 40:
                actorFlags = 150994950;
                break;
            case 41:
                actorFlags = 159383558;
                break;
            case 42:
            case 50:
            case 53:
                actorFlags = 134217730;
                break;
            case 43:
                actorFlags = 2097158;
                break;
            case 44:
                actorFlags = 134217734;
                break;
            case 45:
                actorFlags = 2097158;
                break;
            case 46:
            case 47:
                actorFlags = 142606342;
                break;
            case 48:
                actorFlags = 2097158;
                break;
            case 49:
                actorFlags = 142606342;
                break;
            case 51:
                actorFlags = 159383558;
                break;
            case 52:
                actorFlags = 142606342;
                break;
            case 54:
                actorFlags = 142606342;
                if (this.world.level == 0) {
                    actorFlags = 8388614;
                }
                break;
            case 55:
                actorFlags = 159383558;
                break;
            case 56:
            case 57:
                actorFlags = 150994950;
                break;
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
                actorFlags = 134217754;
                if (this.world.level >= 27) {
                    actorFlags = 2097178;
                }
                break;
            case 64:
                actorFlags = 2097210;
                break;
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
                actorFlags = 4098;
                break;
            case 70:
                actorFlags = 4194306;
                break;
        }
        
        flags = actorFlags;
        
        // Runs after flags are set because setMode reads bits 0x40 and 0x80: an actor with 0x40
        // but not 0x80 is forced into mode 1.
        setMode(0);

        int initState = 0;
        switch (this.kind) {
            case 2:
                initState = 9;
                break;
        }
        
        // Kind 2 starts in state 9 and every other kind in 0; since state was -1, this always runs
        // refreshAnim.
        setState(initState);
        
        // Only the listed kinds get a collision box; all others keep zero bounds and scale, so
        // their centre equals their position.
        switch (this.kind) {
            case 0:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                scaleX = 1;
                scaleY = 1;
                boundsW = 26214;
                padX = 26214;
                padY = 26214;
                boundsH = 26214;
                break;
            case 11:
            case 12:
            case 13:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                scaleX = 1;
                scaleY = 1;
                boundsW = 16383;
                padX = 16383;
                padY = 16383;
                boundsH = 16383;
                break;
            case 65:
            case 67:
            case 68:
            case 69:
                scaleX = 1;
                scaleY = 1;
                boundsW = 65535;
                padX = 0;
                padY = 0;
                boundsH = 65535;
                break;
        }
        
        // Kinds not listed get 999999 hit points; kind 14 reads its value from Tuning.
        int calculatedHp = 999999;
        switch (this.kind) {
            case 14:
                calculatedHp = Tuning.kind14Hp;
                break;
            case 0:
                calculatedHp = 35000;
                break;
            case 20:
                calculatedHp = 15000;
                break;
            case 12:
            case 13:
            case 11:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                calculatedHp = 1000;
                break;
            case 15:
                calculatedHp = 16000;
                break;
            case 16:
                calculatedHp = 10000;
                break;
            case 18:
                calculatedHp = 15000;
                break;
            case 17:
                calculatedHp = 12000;
                break;
            case 19:
                calculatedHp = 15000;
                break;
            case 33:
                calculatedHp = 5000;
                break;
            case 27:
                calculatedHp = 15000;
                break;
            case 28:
            case 29:
                calculatedHp = 50000;
                break;
            case 31:
            case 32:
            case 47:
                calculatedHp = 10000;
                break;
            case 30:
                calculatedHp = 999999;
                break;
            case 34:
                calculatedHp = 999999;
                break;
            case 35:
            case 36:
                calculatedHp = 15000;
                break;
            case 37:
                calculatedHp = 30000;
                break;
            case 38:
            case 49:
                calculatedHp = 20000;
                break;
            case 39:
                calculatedHp = 10000;
                break;
            case 41:
                calculatedHp = 15000;
                break;
            case 43:
            case 44:
            case 45:
            case 46:
                calculatedHp = 20000;
                break;
            case 51:
                calculatedHp = 15000;
                break;
            case 52:
                calculatedHp = 25000;
                break;
            case 55:
                calculatedHp = 3000;
                break;
            case 56:
                calculatedHp = 3000;
                break;
            case 57:
                calculatedHp = 3000;
                break;
            case 54:
                calculatedHp = 20000;
                break;
            case 58:
            case 59:
            case 60:
                calculatedHp = 70000;
                break;
            case 61:
            case 62:
                calculatedHp = 80000;
                break;
            case 63:
                calculatedHp = 80000;
                break;
        }         
            
        hp = maxHp = calculatedHp;
        
        // Kinds not listed keep speed 0, so their velocities stay 0 even in state 1.
        int calculatedSpeed = 0;
        switch (this.kind) {
            case 0:
                calculatedSpeed = 200;
                break;
            case 13:
            case 11:
                calculatedSpeed = 160;
                break;
            case 12:
            case 24:
            case 21:
            case 22:
            case 23:
            case 25:
                calculatedSpeed = 100;
                break;
            case 15:
            case 14:
                calculatedSpeed = 100;
                break;
            case 16:
                calculatedSpeed = 100;
                break;
            case 17:
                calculatedSpeed = 100;
                break;
            case 18:
                calculatedSpeed = 100;
                break;
            case 19:
                calculatedSpeed = 100;
                break;
            case 20:
                calculatedSpeed = 100;
                break;
        }            
        speed = calculatedSpeed;
        
        // Advances the random sequence for these kinds.
        if ((flags & 16) == 0) {
            // Draws are discarded; kinds 58 and 59 always take one, 61 and 62 only on levels up to
            // 26, and none is taken when flag bit 16 is set.
            switch (this.kind) {
                case 61:
                case 62:
                    if (this.world.level <= 26) {
                        Rng.next(20);
                    }
                    break;
                case 58:
                case 59:
                    Rng.next(20);
                    break;
            }
        }
        
        // Final pass with hp, flags and state in place.
        refreshAnim();
        
    }

    /**
     * Draws from time 0 with animIndex as the frame; frozen actors (0x2000) draw nothing.
     */
    public final void paint(Graphics graphics, Animation anim, int anX, int anY, int animIndex) {
        if ((flags & 8192) != 0) {
            return;
        }
        
        anim.setTime(0);
        
        if (state == 3 || state == 4 || state == 7) {
            // Hold on the last frame instead of looping.
            animIndex = Math.min(anim.frameCount() - 1, animIndex);
        } else {
            // Loops: with 5 frames, index 12 shows frame 2, whereas states 3, 4 and 7 would hold
            // at frame 4.
            animIndex %= anim.frameCount();
        }
        
        anim.setFrame(animIndex);
        anim.draw(graphics, anX, anY);
    }

    /**
     * For kinds other than 0 with hp left and no target, stands the actor (state 0) and starts a
     * 1500 ms delay after which update switches it to state 1.
     */
    public final void startAlarm() {
        if (kind == 0 || hp <= 0 || targetIndex >= 0) {
            return;
        }
        
        delayTimer = 1500;
        setState(0);
    }

    /**
     * Advances the actor by delta. Order: counters, the dead branch (which always returns),
     * engagement timing, the 0x80000 decision step, the startAlarm delay, then grid steering,
     * which runs only for actors following waypoints or chasing a target while alerted.
     */
    public final void update(int delta) {
        if ((flags & 8192) != 0) {
            return;
        }

        stateTicks += delta;
        
        animTickA += delta;
        animTickB += delta;
        animTickC += delta;
        
        attackTick += delta;
        
        
        // stuckTimer may go below 0; only its sign is tested.
        if (stuckTimer > 0) {
            stuckTimer -= delta;
        }
        
        // Kind 0 with a nonzero mode lets the world pick or pursue a target on every update,
        // independent of the decision timer.
        if (kind == 0 && mode != 0 && hp > 0) {
            world.chaseTarget(this);
        }
        
        // Slide back to the home position while dead.
        if (state == 3 && (flags & 64) != 0) {
            // Moves at most delta*200 per axis and never overshoots: with home 1000 units away and
            // delta 16, the step is min(1000, 3200) = 1000.
            if (homeX > posX) {
                setX(posX + Math.min(homeX - posX, delta * 200));
            } else if (homeX < posX) {
                setX(posX - Math.min(posX - homeX, delta * 200));
            }
            
            if (homeY > posY) {
                setY(posY + Math.min(homeY - posY, delta * 200));
            } else if (homeY < posY) {
                setY(posY - Math.min(posY - homeY, delta * 200));
            }
        }
        
        // Dead branch: every path through it ends in the return below, so a dead actor does none
        // of the targeting or steering.
        if (hp <= 0) {
            // Actors with 0x40 enter state 3 once; the 1000 ms and animation rules below skip
            // them, so only the 15000 ms check freezes them.
            if ((flags & 64) != 0) {
                if (state != 3) {
                    disengage();
                    setTarget(-1);
                    stuckTimer = 0;
                    
                    setState(3);
                }
            } else if (kind == 71) {
            
                // Kind 71 plays state 4, then 8, then returns to 0 and freezes; each step waits
                // until stateTicks exceeds the layer A animation's frame count.
                if (state == 4) {
                    if (stateTicks > world.anims[animFrameA].frameCount()) {
                        setState(8);
                    }
                } else if (state == 8) {
                    if (stateTicks > world.anims[animFrameA].frameCount()) {
                        setState(0);
                        freeze();
                    }
                }
            } else if (state != 3) {
                // First update after death: drop engagement and target, end any detour and enter
                // the final state 3.
                disengage();
                setTarget(-1);
                stuckTimer = 0;
                
                setState(3);
                // Kinds 68 and 67 call world.placeSprite at their position with actors[0] and mark
                // actors[0] with 0x4000 or 0x10000; the calls differ only in the last two
                // booleans. maxSize is the larger box side in whole cells, e.g. 65535 >> 16 = 0.
                if (kind == 68) {
                    int maxSize = Math.max(boundsW, boundsH) >> 16;
                    
                    world.placeSprite(
                        posX, 
                        posY, 
                        world.actors[0], 
                        maxSize, 
                        true, 
                        false
                    );
                    
                    world.actors[0].flags |= 0x4000;
                }
                if (kind == 67) {
                    int maxSize = Math.max(boundsW, boundsH) >> 16;
                    
                    world.placeSprite(
                        posX, 
                        posY, 
                        world.actors[0], 
                        maxSize, 
                        false, 
                        true
                    );
                    
                    world.actors[0].flags |= 0x10000;
                }
            } else if (state == 3 && (flags & 4096) != 0) {
                // Freeze once the current animation has played through.
                if ((flags & 8192) == 0 && (animFrameA < 0 || world.anims[animFrameA] == null || stateTicks >= world.anims[animFrameA].frameCount())) {
                    freeze();
                }
            } else if (state == 3 && stateTicks > 1000 && (flags & 8192) == 0) {
                freeze();
            }
            
            // Any actor still unfrozen after 15000 ms in state 3 freezes here, which covers the
            // 0x40 branch above.
            if (state == 3 && stateTicks > 15000 && (flags & 8192) == 0) {
                freeze();
            }
            
            return;
        }
        
        // engage resets holdTime, so the 250 ms alert fires at most once per engagement: with
        // delta 100, going from 200 to 300 triggers it.
        if (engaged) {
            holdTime += delta;
            
            int oldTime = holdTime - delta;
            
            if (mode == 1) {
                if (oldTime < 250 && holdTime >= 250) {
                    world.notifyAlert(this);
                }
                
                if (holdTime > 500) {
                    disengage();
                }
            }
        }
        
        attackTimer -= delta;
        
        // Decision step for actors with 0x80000, run each time the timer runs out.
        if ((flags & 0x80000) != 0 && attackTimer <= 0) {
            // Calm actors with no target re-think after 500 plus Rng.next(500) ms; alerted or
            // targeting ones after 200 plus Rng.next(200), and leave mode 0 via setMode(-1), which
            // (unless engaged) cycles kind 0, toggles kinds 14 and 16, and otherwise only
            // disengages.
            if ((flags & 0x20000) == 0 && targetIndex < 0) {
                attackTimer = 500 + Rng.next(500);
            } else {
                attackTimer = 200 + Rng.next(200);
                if (mode == 0) {
                    setMode(-1);
                }
            }
            
            if (targetIndex >= 0) {
                
                // A live target is kept while stuckTimer runs even if attackScore is negative, so
                // a detour is not dropped midway.
                if (world.actors[targetIndex].hp <= 0 || (world.attackScore(this, world.actors[targetIndex]) < 0 && stuckTimer <= 0)) {
                    // Target is dead or out of reach.
                    setTarget(-1);
                    setState(0);
                    stuckTimer = 0;
                    
                    if (engaged) {
                        disengage();
                    }
                } else {
                    // Re-targeting the same index refreshes targetX/targetY and lastDir, since
                    // this block only runs for 0x80000 actors.
                    setTarget(targetIndex);
                    
                    // When Rng.next(3) returns 0, the actor faces the target and tests whether it
                    // can attack; on other draws it disengages.
                    if (Rng.next(3) == 0) {
                        int oldDirection = direction;
                        
                        setDirection(
                            directionTo(
                                world.actors[targetIndex].posX,
                                world.actors[targetIndex].posY
                            )
                        );
                        
                        // Set before the attackScore test and cleared again in the branch where
                        // the attack is not possible.
                        flags |= 0x40000;
                        
                        // Modes 1 and 2 wait 500 ms and mode 3 1000 ms before the next decision;
                        // other modes keep the timer rolled above.
                        if (world.attackScore(this, world.actors[targetIndex]) >= 0) {
                        
                            engage();
                            
                            if (mode == 1) {
                                attackTimer = 500;
                            }
                            
                            if (mode == 2) {
                                attackTimer = 500;
                            }
                            
                            if (mode == 3) {
                                attackTimer = 1000;
                            }
                        } else {
                            
                            flags &= ~0x40000;
                            
                            // While detouring, or when chaseTarget returns false, the old heading
                            // is restored; otherwise the chase succeeded and a zero timer makes
                            // the next update decide again with the new heading.
                            if (stuckTimer > 0 || !world.chaseTarget(this)) {
                                setDirection(oldDirection);
                            } else {
                                stuckTimer = 0;
                                
                                if (targetIndex >= 0) {
                                    attackTimer = 0;
                                }
                            }
                        }
                    } else {
                        disengage();
                    }
                }
                
            } else {
                // No target: let the world look for one; if it sets targetIndex, decide again on
                // the next update.
                world.chaseTarget(this);
                
                if (targetIndex >= 0) {
                    attackTimer = 0;
                } else if ((flags & 32) == 0) {
                    // Wander when not following a path.
                    if (Rng.next(2) == 0) {
                        if ((flags & 0x2000000) != 0) {
                            setDirection(directionTo(world.actors[0].posX, world.actors[0].posY));
                        } else {
                            // Turns by -2, 0 or +2 when Rng.next(3) gives 0, 1 or 2; the +8 keeps
                            // the sum non-negative, e.g. heading 0 with draw 0 gives (0+8+0-2)%8 =
                            // 6, left.
                            setDirection((direction + 8 + (Rng.next(3) << 1) - 2) % 8);
                        }
                    }
                    
                    // Alerted actors walk (state 1) for 500 plus Rng.next(1000) ms when
                    // Rng.next(5) returns 0 and otherwise stand; calm ones always stand.
                    if ((flags & 0x20000) != 0) {
                        if ((flags & 0x2000000) != 0) {
                            setDirection(directionTo(world.actors[0].posX, world.actors[0].posY));
                        }
                        
                        if (Rng.next(5) == 0) {
                            setState(1);
                            attackTimer = 500 + Rng.next(1000);
                        } else {
                            setState(0);
                        }
                    } else {
                        setState(0);
                    }
                }
                
                // Engagement is not kept in mode 3 without a target.
                if (mode == 3 && engaged) {
                    disengage();
                }
                
            }
            
        }
        
        if (cooldown > 0) {
            cooldown -= delta;
        }


        // Both exits return, so steering waits for the next call; at expiry the actor switches to
        // state 1.
        if (delayTimer > 0) {
            delayTimer -= delta;
            if (delayTimer <= 0) {
                delayTimer = 0;
                
                setState(1);
                
                return;
            }
            return;
        }
        
        // Steering runs only for actors following waypoints (0x20) or alerted ones (0x20000) that
        // have a target.
        if ((flags & 32) == 0 &&
            ((flags & 0x20000) == 0 || targetIndex < 0)) { return; }
        
        
        // hp is positive here because dead actors returned earlier, so this only excludes kind 0.
        if (kind == 0 || hp <= 0) { return; }
        
        // Steering works on the box centre, not posX/posY.
        final int centerX = centerX();
        final int centerY = centerY();
        
        int newDirection = direction;
        
        // Arrival tolerance per axis: 196605 units when chasing a target, otherwise half the box
        // size capped at 65535; e.g. kinds 14-20 have 26214 + 26214 = 52428, half 26214.
        int rightPartialTarget = targetIndex >= 0 ? 0x2FFFD : Math.min(65535, boundsWidth()  / 2);
        int leftPartialTarget  = targetIndex >= 0 ? 0x2FFFD : Math.min(65535, boundsHeight() / 2);
        
        // Arrived at targetX/targetY on both axes.
        if (Math.abs(targetX - centerX) < rightPartialTarget && Math.abs(targetY - centerY) < leftPartialTarget) {
            if (targetIndex >= 0) {
                
                setState(0);
                
                if (!engaged) {
                    // In reach: face the target, keep it and decide on the next update. Out of
                    // reach: face it when Rng.next(2) returns 0, drop it, then walk for 500 ms
                    // before the next decision.
                    if (world.canReach(this, world.actors[targetIndex], 0xA)) {
                        attackTimer = 0;
                        
                        newDirection = directionTo(world.actors[targetIndex].posX, world.actors[targetIndex].posY);
                        setTarget(targetIndex);
                    } else {
                        if (Rng.next(2) == 0) {
                            newDirection = directionTo(
                                world.actors[targetIndex].posX,
                                world.actors[targetIndex].posY
                            );
                        }
                        setTarget(-1);
                        attackTimer = 500;
                        setState(1);
                    }
                }
            } else {
                
                // findPath returns {next waypoint, heading, targetX, targetY}; getting the current
                // waypoint back means the path has ended, so following stops.
                int[] pathData = world.findPath(this, prevWaypoint, waypoint, faction, direction);
                
                if (pathData[0] == waypoint) {
                    flags &= ~0x20;
                    setState(0);
                } else {
                    prevWaypoint = waypoint;
                    
                    waypoint   = pathData[0];
                    lastDir    = pathData[1];
                    newDirection = lastDir;
                    
                    targetX = pathData[2];
                    targetY = pathData[3];
                }
            }
            
            // Arriving always ends a detour.
            stuckTimer = 0;
        } else if (stuckTimer > 0) { // currently going around an obstacle.
        
            // Detour in progress: take pendingDir as soon as it is open, keep the current heading
            // while that is open, and end the detour when both are blocked.
            newDirection = direction;
            
            probeFree();
            
            if (isFree(pendingDir)) {
                newDirection = pendingDir;
            } else if (!isFree(direction)) {
                stuckTimer = 0;
            }
            
            // The detour also ends once the actor has passed the target coordinate along
            // pendingDir, e.g. pendingDir 2 with posX at or beyond targetX.
            if (
                (pendingDir == 2 && posX >= targetX) ||
                (pendingDir == 6 && posX <= targetX) ||
                (pendingDir == 4 && posY >= targetY) ||
                (pendingDir == 0 && posY <= targetY)
            ) {
                stuckTimer = 0;
            }
            
        } else if (targetIndex >= 0) {
            
            // Chasing a target without arriving: follow lastDir, and when it is blocked step onto
            // the other axis towards the target's side (or any free side) for up to 8000 ms,
            // keeping lastDir in pendingDir to resume.
            probeFree();
            
            final int defaultStuckTimer = 8000;
            
            // Horizontal travel: the sidestep goes up or down.
            if (lastDir == 2 || lastDir == 6) {
                
                if (isFree(lastDir)) {
                    newDirection = lastDir;
                } else if (targetY < posY && isFree(0)) { // up(0)
                    newDirection = 0;
                    
                    stuckTimer = defaultStuckTimer;
                    
                    pendingDir = lastDir;
                } else if (targetY > posY && isFree(4)) { // down(4)
                    newDirection = 4;
                    
                    stuckTimer = defaultStuckTimer;
                    
                    pendingDir = lastDir;
                } else if (isFree(0)) { // up(0)
                    newDirection = 0;
                    
                    stuckTimer = defaultStuckTimer;
                    
                    pendingDir = lastDir;
                } else if (isFree(4)) { // down(4)
                    newDirection = 4;
                    
                    stuckTimer = defaultStuckTimer;
                    
                    pendingDir = lastDir;
                } else {
                    // Turn back and later try one of the perpendicular directions.
                    newDirection = (lastDir + 4) % 8;
                    
                    // Turn-back is a 1000 ms detour whose pendingDir is perpendicular, e.g.
                    // lastDir 2 gives (2+2+0)%8 = 4 or (2+2+4)%8 = 0 depending on Rng.next(2).
                    stuckTimer = 1000;
                    
                    pendingDir = (lastDir + 2 + (Rng.next(2) << 2)) % 8;
                }
                
            } else if (lastDir == 0 || lastDir == 4) { // moving vertical.
                
                // Vertical travel mirrors the horizontal case with left and right.
                if (isFree(lastDir)) {
                    newDirection = lastDir;
                } else if (targetX < posX && isFree(6)) { // left(6)
                    newDirection = 6;
                    
                    stuckTimer = defaultStuckTimer;
                    
                    pendingDir = lastDir;
                } else if (targetX > posX && isFree(2)) { // right(2)
                    newDirection = 2;
                    
                    stuckTimer = defaultStuckTimer;
                    
                    pendingDir = lastDir;
                } else if (isFree(6)) { // left(6)
                    newDirection = 6;
                    
                    stuckTimer = defaultStuckTimer;
                    
                    pendingDir = lastDir;
                } else if (isFree(2)) { // right(2)
                    newDirection = 2;
                    
                    stuckTimer = defaultStuckTimer;
                    
                    pendingDir = lastDir;
                } else {
                    // Turn back and later try one of the perpendicular directions.
                    newDirection = (lastDir + 4) % 8;
                    
                    stuckTimer = 1000;
                    
                    pendingDir = (lastDir + 2 + (Rng.next(2) << 2)) % 8;
                }
            }
            
        } else if (prevWaypoint > 0 && cooldown <= 0 && (lastDir == 0 || lastDir == 4)
                && Math.abs(targetX - centerX) > rightPartialTarget) {
            // vertical
            
            if (centerX < targetX - rightPartialTarget) {
                // After the first waypoint step, with cooldown over: vertical travel that is off
                // the waypoint column by more than the tolerance moves sideways first to line up.
                newDirection = 2;
            } else if (centerX > targetX + rightPartialTarget) {
                newDirection = 6;
            }
            
        } else if (prevWaypoint > 0 && cooldown <= 0 && (lastDir == 6 || lastDir == 2)
                && Math.abs(targetY - centerY) > leftPartialTarget) {
            // horizontal
            
            if (centerY > targetY + leftPartialTarget) {
                // Same for horizontal travel that is off the waypoint row.
                newDirection = 0;
            } else if (centerY < targetY - leftPartialTarget) {
                newDirection = 4;
            }
            
        } else {
            
            // Keep the current heading while it still leads towards the target.
            boolean keepHeading = false;

            // With both axes off, the current heading is kept while it still reduces its own
            // offset; only otherwise is a new axis chosen.
            if (direction == 2 && centerX < targetX - rightPartialTarget) {
                keepHeading = true;
            } else if (direction == 6 && centerX > targetX + rightPartialTarget) {
                keepHeading = true;
            } else if (direction == 0 && centerY > targetY + leftPartialTarget) {
                keepHeading = true;
            } else if (direction == 4 && centerY < targetY - leftPartialTarget) {
                keepHeading = true;
            }
                
            if (!keepHeading) {
                
                // X is checked before Y, so with both offsets beyond tolerance a fresh choice is
                // always horizontal.
                if (centerX < targetX - rightPartialTarget) {
                    newDirection = 2;
                } else if (centerX > targetX + rightPartialTarget) {
                    newDirection = 6;
                } else if (centerY > targetY + leftPartialTarget) {
                    newDirection = 0;
                } else if (centerY < targetY - leftPartialTarget) {
                    newDirection = 4;
                }
            }
        }
        
        // Applies the inverse of centerX/centerY, which gives back the same posX/posY, then
        // re-clamps them and recomputes cellIndex after the turn.
        if (newDirection != direction) {
            setDirection(newDirection);

            setX(centerX - boundsW / 2 + padX / 2);
            setY(centerY - boundsH / 2 + padY / 2);
        }
    }
    
    /**
     * Finds the closest waypoint in the current direction.
     *
     * @param any pick a waypoint in any direction
     */
    public final void seekWaypoint(boolean any) {

        if (kind == 0 || hp <= 0) { return; }

        int closestWaypoint = -1;
        int closestDist     = 99999;
        
        final int cellY = posY >> 16;
        final int cellX = posX >> 16;
    
        for (int wpIndex = 1; wpIndex < world.spawnTable.length; wpIndex++) {
    
            // Column 0 is a row-major cell index: with mapWidth 10, cell 23 is x 3, y 2.
            int waypointX = world.spawnTable[wpIndex][0] %
                world.map.mapWidth;
                
            int waypointY = world.spawnTable[wpIndex][0] /
                world.map.mapWidth;
    
            int dist = Math.abs(cellX - waypointX) +
                Math.abs(cellY - waypointY);
                
            if (dist < closestDist && faction >= 0 && (faction == 0 || world.spawnTable[wpIndex][6] == 0 || faction == world.spawnTable[wpIndex][6]) && (
                any || (
                    (direction == 2 && cellX <= waypointX) ||
                    (direction == 6 && cellX >= waypointX) ||
                    (direction == 0 && cellY >= waypointY) ||
                    (direction == 4 && cellY <= waypointY)
                )
            )) {
                
                closestWaypoint = wpIndex;
                closestDist = dist;
            }
        }
        
        if (closestWaypoint > 0) {
            waypoint = closestWaypoint;
            
            // Aims at the cell centre: cell x 3 gives 3*65535+32767 = 229372.
            targetX = world.spawnTable[waypoint][0] % world.map.getMapWidth() * 65535 + 32767;
            targetY = world.spawnTable[waypoint][0] / world.map.getMapWidth() * 65535 + 32767;
            
            setState(1);
        } else {
            // No waypoint qualifies: stop following and stand.
            flags &= ~0x20;
            setState(0);
        }
    }
    
    
    /**
     * Chooses up to three animation indices from the kind, selectAnimSet's row and direction / 2;
     * kinds without a branch here keep their current indices. A layer's time restarts only when
     * its index changes.
     */
    private void refreshAnim() {
    
        int animsetA = animFrameA;
        int animsetB = animFrameB;
        int animsetC = animFrameC;
        
        int animSet = 0;
        if (kind == 0) {
            
            int[][][] animSets = {
                { { 0, 8 }, { 1, 9 }, { 2, 10 }, { 3, 11 } },
                { { 4, 24 }, { 5, 25 }, { 6, 26 }, { 7, 27 } },
                { { 531, 104 }, { 532, 105 }, { 533, 106 }, { 534, 107 } },
                new int[0][],
                { { 0, 12 }, { 1, 13 }, { 2, 14 }, { 3, 15 } },
                { { 0, 16 }, { 1, 17 }, { 2, 18 }, { 3, 19 } },
                { { 0, 20 }, { 1, 21 }, { 2, 22 }, { 3, 23 } },
                { { 0, 76, 510 }, { 1, 77, 511 }, { 2, 78, 512 }, { 3, 79, 513 } },
                { { 0, 76, 515 }, { 1, 77, 516 }, { 2, 78, 517 }, { 3, 79, 518 } },
                { { 4, 28 }, { 5, 29 }, { 6, 30 }, { 7, 31 } },
                { { 4, 32 }, { 5, 33 }, { 6, 34 }, { 7, 35 } },
                { { 4, 36 }, { 5, 37 }, { 6, 38 }, { 7, 39 } },
                { { 4, 76, 510 }, { 5, 77, 511 }, { 6, 78, 512 }, { 7, 79, 513 } },
                { { 4, 76, 515 }, { 5, 77, 516 }, { 6, 78, 517 }, { 7, 79, 518 } },
                { { 0, 80 }, { 1, 81 }, { 2, 82 }, { 3, 83 } },
                { { 0, 40, 470 }, { 1, 43, 473 }, { 2, 46, 476 }, { 3, 49, 479 } },
                { { 0, 41, 471 }, { 1, 44, 474 }, { 2, 47, 477 }, { 3, 50, 480 } },
                { { 0, 42, 472 }, { 1, 45, 475 }, { 2, 48, 478 }, { 3, 51, 481 } },
                { { 0, 52, 482 }, { 1, 55, 485 }, { 2, 58, 488 }, { 3, 61, 491 } },
                { { 0, 53, 483 }, { 1, 56, 486 }, { 2, 59, 489 }, { 3, 62, 492 } },
                { { 0, 54, 484 }, { 1, 57, 487 }, { 2, 60, 490 }, { 3, 63, 493 } },
                { { 0, 64, 494 }, { 1, 67, 497 }, { 2, 70, 500 }, { 3, 73, 503 } },
                { { 0, 65, 495 }, { 1, 68, 498 }, { 2, 71, 501 }, { 3, 74, 504 } },
                { { 0, 66, 496 }, { 1, 69, 499 }, { 2, 72, 502 }, { 3, 75, 505 } },
                { { 0, 80, 509 }, { 1, 81, 509 }, { 2, 82, 509 }, { 3, 83, 509 } },
                { { 0, 80, 514 }, { 1, 81, 514 }, { 2, 82, 514 }, { 3, 83, 514 } },
                { { 4, 80 }, { 5, 81 }, { 6, 82 }, { 7, 83 } },
                { { 4, 40, 470 }, { 5, 43, 473 }, { 6, 46, 476 }, { 7, 49, 479 } },
                { { 4, 41, 471 }, { 5, 44, 474 }, { 6, 47, 477 }, { 7, 50, 480 } },
                { { 4, 42, 472 }, { 5, 45, 475 }, { 6, 48, 478 }, { 7, 51, 481 } },
                { { 4, 52, 482 }, { 5, 55, 485 }, { 6, 58, 488 }, { 7, 61, 491 } },
                { { 4, 53, 483 }, { 5, 56, 486 }, { 6, 59, 489 }, { 7, 62, 492 } },
                { { 4, 54, 484 }, { 5, 57, 487 }, { 6, 60, 490 }, { 7, 63, 493 } },
                { { 4, 64, 494 }, { 5, 67, 497 }, { 6, 70, 500 }, { 7, 73, 503 } },
                { { 4, 65, 495 }, { 5, 68, 498 }, { 6, 71, 501 }, { 7, 74, 504 } },
                { { 4, 66, 496 }, { 5, 69, 499 }, { 6, 72, 502 }, { 7, 75, 505 } },
                { { 4, 80, 509 }, { 5, 81, 509 }, { 6, 82, 509 }, { 7, 83, 509 } },
                { { 4, 80, 514 }, { 5, 81, 514 }, { 6, 82, 514 }, { 7, 83, 514 } },
                { { 84, -1, -1 }, { 85, -1, -1 }, { 86, -1, -1 }, { 87, -1, -1 } },
                { { 88, -1, -1 }, { 89, -1, -1 }, { 90, -1, -1 }, { 91, -1, -1 } },
                { { 92, -1, -1 }, { 93, -1, -1 }, { 94, -1, -1 }, { 95, -1, -1 } },
                { { 96, -1, -1 }, { 97, -1, -1 }, { 98, -1, -1 }, { 99, -1, -1 } },
                { { -1, 84, 509 }, { -1, 85, 509 }, { -1, 86, 509 }, { -1, 87, 509 } },
                { { -1, 84, 514 }, { -1, 85, 514 }, { -1, 86, 514 }, { -1, 87, 514 } },
                { { 100, -1 }, { 101, -1 }, { 102, -1 }, { 103, -1 } }
            };
            
            animSet = selectAnimSet();
        
            animsetA = animSets[animSet][direction / 2][0];
            animsetB = animSets[animSet][direction / 2][1];
            
            // When only one of A and B changes, it is stored directly so the checks below do not
            // restart its time; both restart only when both change.
            if (animFrameA == animsetA) { animFrameB = animsetB; }
            if (animFrameB == animsetB) { animFrameA = animsetA; }
            
            // Rows with a third column drive layer C; shorter rows turn it off with -1.
            if (animSets[animSet][direction / 2].length >= 3) {
                animsetC = animSets[animSet][direction / 2][2];
            } else {
                animsetC = -1;
            }
            
        } else if (typeFourteenOn && kind == 14) {
        
            int[][][] animSets = {
                { { 128, 136 }, { 129, 137 }, { 130, 138 }, { 131, 139 } },
                { { 132, 144 }, { 133, 145 }, { 134, 146 }, { 135, 147 } },
                { { 531, 164 }, { 532, 165 }, { 533, 166 }, { 534, 167 } },
                new int[0][],
                { { 128, 140 }, { 129, 141 }, { 130, 142 }, { 131, 143 } },
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                { { 132, 148 }, { 133, 149 }, { 134, 150 }, { 135, 151 } },
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                { { 128, 152, 470 }, { 129, 155, 473 }, { 130, 158, 476 }, { 131, 161, 479 } },
                { { 128, 153, 471 }, { 129, 156, 474 }, { 130, 159, 477 }, { 131, 162, 480 } },
                { { 128, 154, 472 }, { 129, 157, 475 }, { 130, 160, 478 }, { 131, 163, 481 } },
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                { { 132, 152, 470 }, { 133, 155, 473 }, { 134, 158, 476 }, { 135, 161, 479 } },
                { { 132, 153, 471 }, { 133, 156, 474 }, { 134, 159, 477 }, { 135, 162, 480 } },
                { { 132, 154, 472 }, { 133, 157, 475 }, { 134, 160, 478 }, { 135, 163, 481 } }
            };
            
            animSet = selectAnimSet();
        
            animsetA = animSets[animSet][direction / 2][0];
            animsetB = animSets[animSet][direction / 2][1];
            
            if (animFrameA == animsetA) { animFrameB = animsetB; }
            if (animFrameB == animsetB) { animFrameA = animsetA; }
            
            if (animSets[animSet][direction / 2].length >= 3) {
                animsetC = animSets[animSet][direction / 2][2];
            } else {
                animsetC = -1;
            }
            
        } else if (typeSixteenOn && kind == 16) {
        
            int[][][] animSets = {
                { { 208, 216 }, { 209, 217 }, { 210, 218 }, { 211, 219 } },
                { { 212, 224 }, { 213, 225 }, { 214, 226 }, { 215, 227 } },
                { { 531, 244 }, { 532, 245 }, { 533, 246 }, { 534, 247 } },
                new int[0][],
                { { 208, 220 }, { 209, 221 }, { 210, 222 }, { 211, 223 } },
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                { { 212, 228 }, { 213, 229 }, { 214, 230 }, { 215, 231 } },
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                { { 208, 232, 470 }, { 209, 235, 473 }, { 210, 238, 476 }, { 211, 241, 479 } },
                { { 208, 233, 471 }, { 209, 236, 474 }, { 210, 239, 477 }, { 211, 242, 480 } },
                { { 208, 234, 472 }, { 209, 237, 475 }, { 210, 240, 478 }, { 211, 243, 481 } },
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                new int[0][],
                { { 212, 232, 470 }, { 213, 235, 473 }, { 214, 238, 476 }, { 215, 241, 479 } },
                { { 212, 233, 471 }, { 213, 236, 474 }, { 214, 239, 477 }, { 215, 242, 480 } },
                { { 212, 234, 472 }, { 213, 237, 475 }, { 214, 240, 478 }, { 215, 243, 481 } }
            };
        
            animSet = selectAnimSet();
        
            animsetA = animSets[animSet][direction / 2][0];
            animsetB = animSets[animSet][direction / 2][1];
            
            if (animFrameA == animsetA) { animFrameB = animsetB; }
            if (animFrameB == animsetB) { animFrameA = animsetA; }
            
            if (animSets[animSet][direction / 2].length >= 3) {
                animsetC = animSets[animSet][direction / 2][2];
            } else {
                animsetC = -1;
            }
            
        } else if (typeTwentyOneOn && kind == 21) {
            
            // Rows here have one or two columns, so layer B may also be -1.
            int[][][] animSets = {
                { { 410 }, { 411 }, { 412 }, { 413 } },
                { { 414 }, { 415 }, { 416 }, { 417 } },
                { { 531, 418 }, { 532, 419 }, { 533, 420 }, { 534, 421 } },
                new int[0][]
            };
            
            animSet = selectAnimSet();
        
            animsetA = animSets[animSet][direction / 2][0];
            
            if (animSets[animSet][direction / 2].length >= 2) {
                animsetB = animSets[animSet][direction / 2][1];
            } else {
                animsetB = -1;
            }
            
            if (animSets[animSet][direction / 2].length >= 3) {
                animsetC = animSets[animSet][direction / 2][2];
            } else {
                animsetC = -1;
            }
        } else if (kind == 65) {
        
            // Kinds 65 and 71 show one fixed animation until dead, then nothing.
            if (state == 3) {
                animsetA = -1;
            } else {
                animsetA = 611;
            }
            
            animsetB = -1;
            
        } else if (kind == 71) {
            if (state == 3) {
                animsetA = -1;
            } else {
                animsetA = 526;
            }
        }
    
        if (animsetA != animFrameA) {
            animFrameA = animsetA;
            animTickA = 0;
        }
        
        if (animsetB != animFrameB) {
            animFrameB = animsetB;
            animTickB = 0;
        }
        
        if (animsetC != animFrameC) {
            animFrameC = animsetC;
            animTickC = 0;
        }
    }
    
    /**
     * Row per state, mode and engagement: state 0 gives 0 or 14 engaged in mode 0, 4 or 16 in mode
     * 1; state 1 gives 1 or 26 in mode 0, 9 or 28 in mode 1; state 3 gives 2. Anything else falls
     * back to 0.
     */
    private int selectAnimSet() {
        int animSet = 0;

        if (state == 0) {
            if (mode == 0) {
            
                if (engaged) {
                    animSet = 14;
                } else {
                    animSet = 0;
                }
                
            } else if (mode == 1) {
                if (engaged) {
                    animSet = 16;
                } else {
                    animSet = 4;
                }
            }
        } else if (state == 1) {
            if (mode == 0) {
                if (engaged) {
                    animSet = 26;
                } else {
                    animSet = 1;
                }
            } else if (mode == 1) {
                if (engaged) {
                    animSet = 28;
                } else {
                    animSet = 9;
                }
            }
        } else if (state == 3) {
            animSet = 2;
        }
        
        return animSet;
    }

    /**
     * State 3 is final; a change resets stateTicks and refreshes animations, and setting the same
     * state again does nothing.
     */
    public final void setState(int newState) {
        if (state == 3) { return; }
    
        if (state != newState) {
            stateTicks = 0;
            
            state = newState;
            
            refreshAnim();
        }
    }
    
    /**
     * Locked once dead. While engaged, setTarget runs again so target data follows the turn.
     */
    public final void setDirection(int dir) {
        if (state == 3) { return; }
    
        if (direction != dir) {
            direction = dir;
            
            if (engaged) {
                setTarget(targetIndex);
            }
            
            refreshAnim();
        }
    }
    
    /**
     * Ignored while engaged. Values 0-5 are stored; any other value advances the mode: kind 0
     * cycles to the next mode with a positive world.modeEnabled entry (one must exist, or the loop
     * never ends), kinds 14 and 16 toggle 0 and 1. E.g. kind 0 in mode 5 with modeEnabled[0] 0 and
     * modeEnabled[1] 1 moves to 1.
     */
    public final void setMode(int newMode) {
    
        if (engaged) { return; }
        
        // Actors with 0x40 but not 0x80 are pinned to mode 1 whatever is asked.
        if ((flags & 64) != 0 &&
            (flags & 128) == 0) {
        
            mode = 1;
            disengage();
            return;
        }
        
        if (newMode >= 0 && newMode < 6) {
            mode = newMode;
        } else if (kind == 0) {
            mode = (mode + 1) % 6;
            
            // Skip disabled modes.
            while (world.modeEnabled[mode] <= 0) {
                mode = (mode + 1) % 6;
            }
        } else if (typeFourteenOn && kind == 14) {
            if (mode == 0) {
                mode = 1;
            } else {
                mode = 0;
            }
        } else if (typeSixteenOn && kind == 16) {
            if (mode == 0) {
                mode = 1;
            } else {
                mode = 0;
            }
        }
        
        disengage();
    }
    
    /**
     * Does nothing if already engaged. Leaves state 2 for 0, refreshes the target, then restarts
     * hold time and all animation times and sets 0x40000.
     */
    public final void engage() {
        if (engaged) {
            return;
        }
        
        if (state == 2) {
            setState(0);
        }
        
        setTarget(targetIndex);
        
        engaged = true;
        refreshAnim();
        
        holdTime = 0;
        
        animTickA = 0;
        animTickC = 0;
        animTickB = 0;
        
        flags |= 0x40000;
    }
    
    /**
     * Always refreshes animations and, except for kind 0, clears 0x40000 even if the actor was not
     * engaged; times reset only when engagement actually ends.
     */
    public final void disengage() {
        if (engaged) {
            engaged = false;
            holdTime = 0;
            
            animTickA = 0;
            animTickB = 0;
            animTickC = 0;
        }
        
        if (kind != 0) {
            flags &= ~0x40000;
        }
        
        refreshAnim();
    }
    
    /**
     * Signed per-axis speed, nonzero only in state 1; up is negative, and right and left give 0
     * here.
     */
    public final int verticalVelocity() {
        if (state != 1) {
            return 0;
        }
        
        if (direction == 0) {
            return -speed;
        } else if (direction == 4) {
            return speed;
        }
        
        return 0;
    }
    
    public final int horizontalVelocity() {
        if (state != 1) {
            return 0;
        }
        
        if (direction == 6) {
            return -speed;
        } else if (direction == 2) {
            return speed;
        }
        
        return 0;
    }
    
    /**
     * Box centre: kind 65 with boundsW 65535 and padX 0 gives posX + 32767; kinds 14-20 have equal
     * bounds and pad, so the centre equals posX.
     */
    public final int centerX() {
        return posX       + boundsW / 2 - padX / 2;
    }
    
    public final int centerY() {
        return posY       + boundsH / 2 - padY / 2;
    }
    
    public final int boundsWidth() {
        return boundsW + padX;
    }
    
    public final int boundsHeight() {
        return boundsH + padY;
    }

    /**
     * Ignored when 0x200000 is set. Any hit alerts the actor via activateBoost before hp drops, hp
     * stops at 0, and on death targetX/targetY and homeX/homeY are pinned to the spot, so the dead
     * slide in update has no distance to cover while home stays there.
     */
    public final void damage(int damage) {
        if ((flags & 0x200000) != 0) { return; }
        
        activateBoost();
        
        hp -= damage;
        
        hp = Math.max(0, hp);
        
        attackTick = 0;
        
        if (hp <= 0) {
            targetX = posX;
            targetY = posY;
            
            homeX = posX;
            homeY = posY;
        }
    }

    /**
     * Clamps x to 0..mapWidth*65535-1 and returns false when clamping was needed; a 20-wide map
     * allows up to 1310699.
     */
    public final boolean setX(int x) {
    
        boolean success = true;
    
        final int maxWidth = world.map.getMapWidth() * 65535 - 1;
    
        if (x < 0 || x > maxWidth) {
            success = false;
        }
        
        x = Math.max(0, Math.min(maxWidth, x));
        
        posX = x;
        
        // E.g. posX 196864 and posY 131328 on a 20-wide map: row 2 * 20 + column 3 = 43.
        cellIndex = (posY >> 16) * world.map.getMapWidth() +
            (posX >> 16);
        
        return success;
    }
    
    /**
     * Same as setX for the vertical axis, bounded by the map height.
     */
    public final boolean setY(int y) {
    
        boolean success = true;
    
        final int maxHeight = world.map.getMapHeight() * 65535 - 1;
    
        if (y < 0 || y > maxHeight) {
            success = false;
        }
    
        y = Math.max(0, Math.min(maxHeight, y));
        
        posY = y;
        
        cellIndex = (posY >> 16) * world.map.getMapWidth() +
            (posX >> 16);
        
        return success;
    }
    
    /**
     * Only bit 0x01 of f is read; it sets 0x800, and nothing here clears it.
     */
    public final void applyFlags(int f) {
        if ((f & 0x01) != 0) {
            flags |= 0x800;
        }
    }
    
    /**
     * Stops update and paint for this actor and adds its groupMask to world.maskA (flag 8) and/or
     * world.maskB (flag 0x1000); unfreeze reverses both.
     */
    public final void freeze() {
        flags |= 0x2000; // disable

        if ((flags & 8) != 0) {
            world.maskA = BoardView.addMask(groupMask,
                world.maskA);
        }
        
        if ((flags & 0x1000) != 0) {
            world.maskB = BoardView.addMask(groupMask,
                world.maskB);
        }
    }
    
    public final void unfreeze() {
        flags &= ~0x2000; // enable

        if ((flags & 8) != 0) {
            world.maskA = BoardView.removeMask(groupMask,
                world.maskA);
        }

        if ((flags & 0x1000) != 0) {
            world.maskB = BoardView.removeMask(groupMask,
                world.maskB);
        }
    }
    
    /**
     * Range capped at 10: 2 * screen side / 36, using the longer side for kind 0 and the shorter
     * otherwise; 176x208 gives 352/36 = 9 for other kinds and 416/36 = 11, capped to 10, for kind
     * 0.
     */
    public final int viewRange() {
        if (kind == 0) {
            return Math.min(10, 
                2 * Math.max(Platform.getWidth(), Platform.getHeight()) / 36
            );
        }
        
        return Math.min(10, 2 * Math.min(Platform.getWidth(), Platform.getHeight()) / 36);
    }
    
    /**
     * Integer scaling by a third with 0x40000 set and two thirds otherwise: 300 becomes 100 or
     * 200.
     */
    public final int adjustForSpeed(int v) {
        if ((flags & 0x40000) != 0) {
            return v / 3;
        }
        
        return (v * 2) / 3;
    }
    
    /**
     * 0 with 0x40000 set, otherwise a quarter: 400 becomes 100.
     */
    public final int scaleDelay(int v) {
        if ((flags & 0x40000) != 0) {
            return 0;
        }
        
        return v / 4;
    }
    
    /**
     * Rebuilds freeMask from scratch by testing four strips with isAreaFree: right and left strips
     * span the box height centred on posY, down and up strips span the box width centred on posX,
     * all measured from posX/posY rather than the centre.
     */
    private void probeFree() {
        freeMask = 0;
        
        // The probe reaches further in the direction taken to get around an obstacle.
        int rightW = stuckTimer > 0 && pendingDir == 2 ? 131070 : 43690;
            
        if (world.isAreaFree(
            posX,
            
            posY - boundsHeight() / 2,
            
            rightW,
            boundsHeight(),
            
            this, true
        )) {
        
            freeMask |= 4; // right(2)
        }

        int leftW = stuckTimer > 0 && pendingDir == 6 ? 131070 : 43690;
        
        if (world.isAreaFree(
                        
            posX - leftW,
            
            posY - boundsHeight() / 2,
            
            leftW, 
            boundsHeight(),
            
            this, true
        )) {
        
            freeMask |= 64; // left(6)
        }

        int downH = stuckTimer > 0 && pendingDir == 4 ? 131070 : 43690;
        
        if (world.isAreaFree(
            posX - boundsWidth() / 2,
            
            posY,
            
            boundsWidth(), 
            downH,
            
            this, 
            true
        )) {
            
            freeMask |= 16; // down(4)
        }
        
        int upH = stuckTimer > 0 && pendingDir == 0 ? 131070 : 43690;
        
        if (world.isAreaFree(
            posX - boundsWidth() / 2,
            
            posY - upH,
            
            boundsWidth(), 
            upH,
            
            this, 
            true
        )) {
        
            freeMask |= 1; // up(0)
        }
    }
    
    /**
     * Only meaningful after probeFree in the same step; reads bit (1 << dir), so right (2) reads
     * 4.
     */
    private boolean isFree(int dir) {
        if ((freeMask & (1 << dir)) == 0) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns the direction (0, 2, 4 or 6) in which the given point lies.
     */
    public final int directionTo(int pTargetX, int pTargetY) {
        int newDir;
    
        if (Math.abs(pTargetX - posX) > Math.abs(pTargetY - posY) &&
            (Rng.next(20) < 15 || engaged)) {
            
            if (pTargetX > posX) {
                newDir = 2;
            } else {
                newDir = 6;
            }
        } else if (pTargetY > posY) {
            newDir = 4;
        } else {
            newDir = 0;
        }

        return newDir;
    }
    
    /**
     * Sets the target; a negative index clears it.
     *
     * @param index index into the actor array
     */
    public final void setTarget(int index) {
        if (hp <= 0) { targetIndex = -1; return; }
    
        if (index >= 0 && world.actors[index] != null && world.actors[index].hp > 0
            && (((flags & 0x200) != 0
                    && (world.actors[index].flags & 0x200) != 0)
                || ((flags & 0x100) != 0
                    && (world.actors[index].flags & 0x100) != 0)
                || ((flags & 0x400) != 0
                    && (world.actors[index].flags & 0x400) != 0))
        ) {
            // Same group; don't target it.
            return;
        }
        
        targetIndex = index;
        
        if (targetIndex < 0) {
            refreshAnim();
            
            targetIndex = -1;
            return;
        }
        
        Actor actor = world.actors[targetIndex];
        
        refreshAnim();
        
        // Timed-decision actors copy the target position, pick lastDir by the dominant axis unless
        // detouring, become alerted, leave waypoint following and start moving.
        if ((flags & 0x80000) != 0) {
        
            targetX    = actor.posX;
            targetY    = actor.posY;
            
            if (stuckTimer <= 0) {
                if (Math.abs(targetX - posX) > Math.abs(targetY - posY)) {
                    if (targetX > posX) {
                        lastDir = 2; // right(2)
                    } else {    
                        lastDir = 6; // left(6)
                    }
                } else if (targetY > posY) {
                    lastDir = 4; // down(4)
                } else {
                    lastDir = 0; // up(0)
                }
            }
            
            flags |= 0x20000;

            flags &= ~0x20;
            
            setState(1);
        }
        
        // Targeting a member of a group this actor is outside marks that on this actor (0x4000,
        // 0x8000 or 0x10000) and, if the target is not yet alerted, alerts it with a 2000 ms
        // timer.
        if ((actor.flags & 0x100) != 0 && (flags & 0x100) == 0) {
            flags |= 0x4000;
            
            if ((actor.flags & 0x20000) == 0) {
                actor.flags |= 0x20000;
                actor.attackTimer = 2000;
            }
        }
        
        if ((actor.flags & 0x200) != 0 && (flags & 0x200) == 0) {
            flags |= 0x8000;
            
            if ((actor.flags & 0x20000) == 0) {
                actor.flags |= 0x20000;
                actor.attackTimer = 2000;
            }
        }
        
        if ((actor.flags & 0x400) != 0 && (flags & 0x400) == 0) {
            flags |= 0x10000;
            
            if ((actor.flags & 0x20000) == 0) {
                actor.flags |= 0x20000;
                actor.attackTimer = 2000;
            }
        }
        
        // Group 0x100 and 0x400 actors that target kind 0 gain 0x2000000, which makes wandering in
        // update face actors[0].
        if ((flags & 0x100) != 0 && actor.kind == 0 && (flags & 0x2000000) == 0) {
            flags |= 0x2000000;
        }
        if ((flags & 0x400) != 0 && actor.kind == 0 && (flags & 0x2000000) == 0) {
            flags |= 0x2000000;
        }
    }
    
    /**
     * Returns false for kinds 12 and 13 and when 0x200000 is set. Otherwise alerts the actor and,
     * unless engaged, forces a decision on the next update. Actors with 0x80 get a one-time boost
     * marked by 0x100000: faction 0, waypoint following from the nearest waypoint in any direction
     * unless already following, and triple speed; only that call returns true.
     */
    public final boolean activateBoost() {
        if ((flags & 0x200000) != 0) { return false; }
        if (kind == 12 || kind == 13) { return false; }
        flags |= 0x20000;
        
        if (!engaged) {
            attackTimer = 0;
        }
        
        if ((flags & 0x80) != 0 && (flags & 0x100000) == 0) {
        
            flags |= 0x100000;
            
            if ((flags & 0x20) == 0) {
                flags |= 0x20;
                faction = 0;

                seekWaypoint(true);
            }
            
            speed *= 3;
            
            return true;
        }
        
        return false;
    }
    
    /**
     * False for kind 2, in state 3, and for dead 0x40 actors.
     */
    public final boolean canAct() {
        if (kind == 2) { return false; }
    
        if (state == 3) { return false; }
        if ((flags & 0x40) != 0 && hp <= 0) { return false; }
        return true;
    }
    
    /**
     * Frozen actors never are. 0x40 actors stay targetable for the first 700 ms of state 3 and not
     * in states 4 or 6; 0x1000 actors always are, except kind 65 facing 0, 2 or 3; others stop
     * being targetable in state 3.
     */
    public final boolean isTargetable() {
        if ((flags & 0x2000) != 0) { return false; }
        
        if ((flags & 0x40) != 0) {
        
            if (state == 3) {
               if (stateTicks < 700) {
                    return true;
               }
                
                return false;
            } else if (state == 4 || state == 6) {
                return false;
            }

            return true;
        } else if ((flags & 0x1000) != 0) {
        
            if (kind == 65 && (direction == 0 || direction == 2 || direction == 3)) {
                return false;
            }
        
            return true;
        }
        
        if (state == 3) {
        
            return false;
        }
        
        return true;
    }
    
    /**
     * Folds related kinds onto one representative and returns -1 for 11-13, 20 and 26-63. Steps
     * apply in order: 18 becomes 17, then 16; 25 becomes 22, then 21; 15 becomes 14, or 16 when
     * typeFourteenOn is false. Kinds outside these cases come back unchanged.
     */
    public static int normalizeKind(int kind) {
        if (kind == 58 || kind == 59 ||
            kind == 60 || kind == 61 ||
            kind == 63 || kind == 62) {
            
            return -1;
        }
        
        switch (kind) {
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return -1;
        }
        
        if (kind == 20) {
            return -1;
        } else if (kind == 18) {
            kind = 17;
        }
            
        if (kind == 15) {
            kind = 14;
        }
            
        if (kind == 19) {
            kind = 17;
        }
            
        if (kind == 17) {
            kind = 16;
        }
            
        if (!typeFourteenOn && kind == 14) {
            kind = 16;
        }
            
        if (kind == 24) {
        
            kind = 23;
            
        } else if (kind == 25) {
        
            kind = 22;
            
        }
            
        if (kind == 23) {
            kind = 21;
        } else if (kind == 22) {
            kind = 21;
        }

        if (!typeTwentyOneOn && kind == 21) {
            return -1;
        }
        
        if (kind == 12 || kind == 11 || kind == 13) {
            return -1;
        }
        
        return kind;
    }
}
