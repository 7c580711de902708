/*
 * Interprets the stack-based byte code that drives every level object, and loads, updates and
 * draws the level. loadLevel joins shared, extra and level code into one array, builds each object
 * from the level stream and runs its init script, then sizes a 64-unit collision grid from the
 * objects' extents and links each object into the cells its hit box covers. update runs or resumes
 * object scripts, steps patrols, compacts removed objects, moves the camera and emits particles;
 * render draws layers back to front, then particles, queued draw messages and the HUD. All state
 * is static and shared, so initialise and loadLevel must run first.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LevelEngine {
    /**
     * Capacity of the value stack shared by every script and every nested run call. run does no
     * bounds check of its own, so a push past 100 slots throws ArrayIndexOutOfBoundsException;
     * update catches exceptions from a top-level script call and restores both pointers.
     */
    private static final int STACK_SIZE = 100;
    /**
     * Side length of one collision grid cell in world units. clampCell divides a coordinate by it,
     * so x = 130 lands in column 2 and x = 63 in column 0; gridWidth and gridHeight are the level
     * extents divided by it and rounded up.
     */
    private static final int COLLISION_GRID_CELL_SIZE = 64;
    /**
     * Size of messageQueue in ints, not in messages: each queued draw command takes 3, 4 or 6
     * ints, and the writer puts a -1 terminator after the last one.
     */
    private static final int MAX_MESSAGES = 20;

    /**
     * Row-major collision grid: cell (cx, cy) sits at index cx + cy * gridWidth and holds a linked
     * list of the objects whose hit box overlaps that cell, so an object spanning several cells
     * has one node in each. It is null until loadLevel has read every object, and updateGridCells
     * returns early while it is null.
     */
    private static Node[] gridCells;
    /**
     * Grid size in cells, computed by loadLevel from the largest right and bottom hit edges of the
     * loaded objects; clampCell keeps every lookup inside these bounds.
     */
    private static int gridWidth;
    private static int gridHeight;

    /**
     * Object table. Slots 0 to objectCount - 1 are live, in the order update runs them and render
     * draws them within a layer. Slots beyond may still hold instances that update moved there
     * after removal, which allocObject resets and reuses before creating new ones.
     */
    public static CollisionTile[] objects;
    /**
     * Number of live slots at the front of objects; update shrinks it when it compacts removed
     * objects, and allocObject grows it.
     */
    public static int objectCount;
    /**
     * How many objects the last render call drew, counting those drawn because they were fully on
     * screen or flagged alwaysDraw.
     */
    public static int renderedCount;

    /**
     * All script byte code: the shared block from code.dat, then the block chosen from
     * extcode.dat, then the level's own code. Script addresses stored in objects and in operands
     * are absolute offsets into this array.
     */
    private static byte[] code;

    /**
     * Operand stack shared by all scripts. stackPointer is the next free slot; framePointer is the
     * first argument slot of the current call frame, and the slot just above a frame's arguments
     * holds the caller's saved framePointer.
     */
    private static int[] stack = new int[STACK_SIZE];
    private static int stackPointer;
    private static int framePointer;

    /**
     * Address of the opcode being executed, copied on every loop pass so update's catch block can
     * report where a failing script stopped.
     */
    public static int instructionPointer;

    /**
     * Object the camera follows, set by opcode 65 and cleared by opcode 66. loadLevel reads its
     * position and type after the objects are loaded, so some init script must have run opcode 65
     * by then.
     */
    private static CollisionTile playerObject;

    /**
     * Counts render calls. Opcodes 78 and 105, the particle motion rules and the emitter spawn
     * rates all take their timing from it, so they count rendered frames rather than elapsed time.
     */
    public static int frameCounter;

    /**
     * Particle pool of 100 entries, the first particleCount live. Element 0 of each entry packs
     * position, velocity, timing, life, colour and shape into one long; element 1 packs the spawn
     * origin that wandering particles stay near. renderParticles gives the bit layout.
     */
    private static long[][] particles;
    /**
     * Live particles; updateEffects stops adding at 100 and renderParticles shrinks it as
     * particles expire.
     */
    private static int particleCount;

    /**
     * Emitter pool of 16 entries, the first effectCount live. Element 0 packs x in the high 16
     * bits and y in the low 16; element 1 packs type, size mode, colour, lifetime, rate, count and
     * direction as laid out in updateEffects.
     */
    private static int[][] effects;
    private static int effectCount;

    /**
     * One generator for script random numbers, camera shake and particles; initialise creates and
     * seeds it.
     */
    public static Random random;

    /**
     * Patrol routes read by loadLevel: patrolPaths[route][waypoint] holds x, y and a frame value.
     * update compares only the x entry and copies the frame value into patrolFrame when a waypoint
     * is reached.
     */
    public static short[][][] patrolPaths;

    /**
     * Frame drawn over each visible type-0 object by render; -1, set by reset, turns the overlay
     * off, and opcode 111 sets it.
     */
    private static int overlayFrame;
    public static int nextTypeId = 1000;

    /**
     * Draw commands built by opcode 95 during update and replayed by render while screenState is
     * 6. Each entry starts with its message id followed by its arguments, and a -1 marks the end.
     */
    private static int[] messageQueue = new int[MAX_MESSAGES];
    /**
     * Write position in messageQueue during update, reset to 0 at the start of each update; render
     * reuses it as its read position.
     */
    private static short messageIndex;
    /**
     * Generation counter for area queries. Opcode 46 increments it and stamps each candidate's
     * lastVisit, so an object linked into several scanned cells is tested only once per query.
     */
    private static int visitStamp;
    /**
     * One sprite shared by every message-8 entry; render draws all such entries with it, so they
     * all show the same animation state.
     */
    private static Sprite scratchSprite = new Sprite(0);

    /**
     * Object with typeId 999, looked up after loading and again on message 10. Its attributes are
     * read as the level's counters for the end-of-level summary, and its stats feed the HUD
     * counters.
     */
    public static CollisionTile statusObject;

    /**
     * Object with typeId 0, or typeId 1 when none exists; its stats drive the health bar and
     * weapon icons, and message 10 saves them. Null when neither exists, which skips the HUD parts
     * that read it.
     */
    public static CollisionTile hudObject;

    /**
     * Object with typeId 10; render shows its stats[10] when the health badge is enabled.
     */
    private static CollisionTile supplyObject;

    /**
     * HUD element switches. Opcode -15 turns each on by an id from 1 to 6, and reset turns all of
     * them off.
     */
    private static boolean showEnemyCounter;
    private static boolean showHostCounter;
    private static boolean showMeleeCounter;
    private static boolean showScoreBadge;
    private static boolean showHealthBadge;

    public static boolean showSpecialBadge;

    /**
     * HUD layout coordinates that render uses for icons and their numbers; hudLabelDx and
     * hudLabelDy offset a number from its icon. This class only reads them.
     */
    public static int hudY;
    public static int hudAltY;
    public static int hudX;
    public static int hudSpecialX;
    public static int hudMeleeX;
    public static int hudTimerX;
    public static int hudHostX;
    public static int hudLabelDx;
    public static int hudLabelDy;

    /**
     * Updates of camera shake left; update decrements it once per update while positive. Message
     * 12 sets it together with shakeRange.
     */
    private static int shakeTimer;
    /**
     * Shake amplitude bound. update adds random.nextInt() % shakeRange to each camera axis, which
     * gives offsets from -(shakeRange - 1) to shakeRange - 1.
     */
    private static int shakeRange;

    /**
     * Health bar blink counter. Message 13 sets it to 12 and render decrements it each frame down
     * to -1; the bar is drawn only while the value is odd, and -1 counts as odd because -1 % 2 is
     * -1, so at rest the bar is visible.
     */
    private static int flashTimer;

    /**
     * Set by removeObject so the next pass of update compacts the object table; removed objects
     * stay in their slots and are skipped until then.
     */
    private static boolean objectsRemoved;

    /** Interprets the level byte code starting at {@code start} for the given object. */
    public static final void run(final int start, final CollisionTile obj) {
        // o is the current target of object opcodes and can be redirected by opcodes 26, 28 and
        // 42, while obj stays the object the script runs for: children, refs and wait state always
        // come from obj. A redirection lasts only for this call, because nested run calls get
        // their own copy of the target.
        CollisionTile o = obj;
        // A start of -1 means no script: run returns at once, so -1 can be stored wherever a
        // script address is optional, such as the hit, miss and default scripts.
        if (start == -1) {
            return;
        }

        int ip = start;
        final int[] s = stack;

        // The loop ends only at opcode 57, at a wait opcode (19 or 53) or through an exception;
        // every opcode that neither jumps nor waits falls through to the single ip++ at the
        // bottom.
        while (true) {
            instructionPointer = ip;
            final byte op;

            // Opcode 57 ends this call only; a nested run returns to the caller's loop, which then
            // steps past its call instruction.
            if ((op = code[ip]) == 57) {
                return;
            }

            // Opcodes with a 16-bit operand add 2 themselves and let this flag add the final 1, so
            // a three-byte instruction advances by exactly 3; jumps clear the flag because they
            // set ip directly.
            boolean incIP = true;

            switch (op) {
                case -21:
                    GameEngine.playSound(s[--stackPointer], 1);
                    break;
                case -20:
                    // Pushes whether the target was fully on screen at the last render. render
                    // computes the flag, so movement made earlier in this update is not yet
                    // reflected in it.
                    s[stackPointer++] = o.onScreen ? 1 : 0;
                    break;
                case -19:
                    // Key opcodes push 1 for pressed and 0 otherwise, reading KeyState's flags as
                    // they stand when the script runs.
                    s[stackPointer++] = KeyState.key3Pressed ? 1 : 0;
                    break;
                case -18:
                    s[stackPointer++] = KeyState.key1Pressed ? 1 : 0;
                    break;
                case -17:
                    // The stack holds the value with the attribute index on top: the index becomes
                    // set's first argument and the value its second, and both are popped.
                    o.set(s[stackPointer - 1], s[stackPointer - 2]);
                    stackPointer -= 2;
                    break;
                case -16:
                    // Replaces the attribute index on top with the target's value for it, the
                    // computed form of opcode 40.
                    s[stackPointer - 1] = o.getAttr(s[stackPointer - 1]);
                    break;
                case -15:
                    // Pops a HUD element id: 1 enemy counter, 2 host counter, 3 melee counter, 4
                    // score badge, 5 health badge, 6 special badge. Any other value is popped with
                    // no effect.
                    switch (s[stackPointer - 1]) {
                        case 1:
                            showEnemyCounter = true;
                            break;
                        case 2:
                            showHostCounter = true;
                            break;
                        case 3:
                            showMeleeCounter = true;
                            break;
                        case 4:
                            showScoreBadge = true;
                            break;
                        case 5:
                            showHealthBadge = true;
                            break;
                        case 6:
                            showSpecialBadge = true;
                            break;
                        default:
                            break;
                    }
                    stackPointer--;
                    break;
                case -14:
                    // Opcodes -14 to -11 push the map limits from TileMap: bottom, right, origin y
                    // and origin x, the same limits render tests when it decides onScreen.
                    s[stackPointer++] = TileMap.limitBottom;
                    break;
                case -13:
                    s[stackPointer++] = TileMap.limitRight;
                    break;
                case -12:
                    s[stackPointer++] = TileMap.mapOriginY;
                    break;
                case -11:
                    s[stackPointer++] = TileMap.mapOriginX;
                    break;
                case -10:
                    // Pops the divisor on top and leaves below % top. Java's remainder takes the
                    // sign of the dividend, so -7 % 3 leaves -1, and a divisor of 0 throws
                    // ArithmeticException.
                    s[stackPointer - 2] = s[stackPointer - 2] % s[stackPointer - 1];
                    stackPointer--;
                    break;
                case -9:
                    // move the current object to the end of the list
                    for (int i = 0; i < objectCount; i++) {
                        if (o == objects[i]) {
                            objects[i] = objects[objectCount - 1];
                            objects[objectCount - 1] = o;
                            break;
                        }
                    }
                    break;
                case -8:
                    // Pops a new frameTop; like opcodes 87 and 103, it calls refreshBounds right
                    // after changing the target's frame fields.
                    o.frameTop = s[--stackPointer];
                    o.refreshBounds();
                    break;
                case -7:
                    s[stackPointer++] = o.getTopOffset();
                    break;
                case -6:
                    // Pops a flag; a zero makes the target inactive, and update then skips its
                    // script, wait timer, patrol and bounds refresh until something sets it active
                    // again.
                    o.active = s[--stackPointer] != 0;
                    break;
                case -5:
                    // Pops a flag. render skips invisible objects before it sets onScreen, so an
                    // invisible object keeps whatever onScreen value it last had.
                    o.visible = s[--stackPointer] != 0;
                    break;
                case -4: {
                    // line stepping setup
                    final int xs = s[stackPointer - 4];
                    final int ys = s[stackPointer - 3];
                    final int xe = s[stackPointer - 2];
                    final int ye = s[stackPointer - 1];

                    // Four inputs become six outputs, so two slots are added before writing. The
                    // start point is not among the outputs, so a script must supply the current
                    // point again below them for opcode -3.
                    stackPointer += 2;

                    final int deltax = (xe - xs);
                    final int deltay = (ye - ys);
                    final int dxabs = Math.abs(deltax);
                    final int dyabs = Math.abs(deltay);
                    final int sdx = (deltax > 0) ? 1 : (deltax < 0) ? -1 : 0;
                    final int sdy = (deltay > 0) ? 1 : (deltay < 0) ? -1 : 0;
                    int x = dxabs;
                    int y = dyabs;
                    boolean change = false;

                    // Making x the larger extent lets opcode -3 step the major axis once per step;
                    // the flag records that the major axis is y, so -3 applies the major and minor
                    // steps to the other coordinates.
                    if (y > x) {
                        int temp = x;
                        x = y;
                        y = temp;
                        change = true;
                    }

                    // err starts at 2 * minor - major. Example: a 5-by-2 line gives x = 5, y = 2
                    // and err = -1.
                    final int err = (y << 1) - x;

                    s[stackPointer - 6] = x;
                    s[stackPointer - 5] = y;
                    s[stackPointer - 4] = sdx;
                    s[stackPointer - 3] = sdy;
                    s[stackPointer - 2] = err;
                    s[stackPointer - 1] = change ? 1 : 0;
                    break;
                }
                case -3: {
                    // line stepping advance
                    int stx = s[stackPointer - 9];
                    int sty = s[stackPointer - 8];
                    final int xx = s[stackPointer - 7];
                    final int yy = s[stackPointer - 6];
                    final int lmx = s[stackPointer - 5];
                    final int lmy = s[stackPointer - 4];
                    int err = s[stackPointer - 3];
                    final int change = s[stackPointer - 2];
                    final int counter = s[stackPointer - 1];

                    stackPointer -= 6;

                    // A counter of zero or below leaves the point unchanged, but err is still
                    // written back. A line of length 0 takes no minor steps.
                    for (int i = counter; i > 0; i--) {
                        // Each major step first takes minor steps while the error is non-negative,
                        // subtracting twice the major length each time, then one major step adding
                        // twice the minor length. A 5-by-2 line from (0,0) with error -1 goes to
                        // (1,0) with error 3, then takes a minor step to y 1, error -7, and
                        // reaches (2,1) with error -3. The xx != 0 test stops a loop that
                        // subtracting 0 would never end.
                        while (xx != 0 && err >= 0) {
                            if (change != 0) {
                                stx += lmx;
                            } else {
                                sty += lmy;
                            }

                            err = err - (xx << 1);
                        }

                        if (change != 0) {
                            sty += lmy;
                        } else {
                            stx += lmx;
                        }

                        err += (yy << 1);
                    }

                    s[stackPointer - 3] = stx;
                    s[stackPointer - 2] = sty;
                    s[stackPointer - 1] = err;
                    break;
                }
                case -2:
                    // Pushes the digit 0 to 9 of the last key when a key is pressed, otherwise -1;
                    // a pressed key that is not a digit also gives -1.
                    if (KeyState.anyKeyPressed) {
                        final int lastKey;

                        switch (KeyState.lastKeyCode) {
                            case '0':
                                lastKey = 0;
                                break;
                            case '1':
                                lastKey = 1;
                                break;
                            case '2':
                                lastKey = 2;
                                break;
                            case '3':
                                lastKey = 3;
                                break;
                            case '4':
                                lastKey = 4;
                                break;
                            case '5':
                                lastKey = 5;
                                break;
                            case '6':
                                lastKey = 6;
                                break;
                            case '7':
                                lastKey = 7;
                                break;
                            case '8':
                                lastKey = 8;
                                break;
                            case '9':
                                lastKey = 9;
                                break;
                            default:
                                lastKey = -1;
                                break;
                        }

                        s[stackPointer] = lastKey;
                        stackPointer++;
                        break;
                    }
                    s[stackPointer++] = -1;
                    break;
                case 0:
                    // Pops a signed distance and moves the target along x through moveX; opcode 1
                    // does the same along y through moveY, rather than writing the position
                    // fields.
                    o.moveX(s[--stackPointer]);
                    break;
                case 1:
                    o.moveY(s[--stackPointer]);
                    break;
                case 4:
                    // Opcodes 4 and 5 push the target's raw position, unlike opcodes 81 to 84,
                    // which push its box.
                    s[stackPointer++] = o.x;
                    break;
                case 5:
                    s[stackPointer++] = o.y;
                    break;
                case 8:
                    stackPointer--;
                    // Binary arithmetic pops the top and combines it into the value below: opcode
                    // 8 leaves below + top and 9 leaves below - top, so pushing 10 then 3 and
                    // running 9 leaves 7.
                    s[stackPointer - 1] += s[stackPointer];
                    break;
                case 9:
                    stackPointer--;
                    s[stackPointer - 1] -= s[stackPointer];
                    break;
                case 10:
                    // jump if false
                    if (s[--stackPointer] == 0) {
                        ip += readShortAt(ip);
                        incIP = false;
                        break;
                    }
                    ip += 2;
                    break;
                case 11:
                    // Opcodes 11 and 12 combine the top two values like AND and OR without
                    // normalising: 11 zeroes the lower value when the top is 0 and otherwise keeps
                    // it, so 5 and 1 leaves 5; 12 sets it to 1 when the top is non-zero and
                    // otherwise keeps it.
                    stackPointer--;
                    if (s[stackPointer] == 0) {
                        s[stackPointer - 1] = 0;
                    }
                    break;
                case 12:
                    stackPointer--;
                    if (s[stackPointer] != 0) {
                        s[stackPointer - 1] = 1;
                    }
                    break;
                case 13:
                    // Logical NOT: 0 becomes 1 and any other value becomes 0.
                    s[stackPointer - 1] = (s[stackPointer - 1] == 0) ? 1 : 0;
                    break;
                case 14:
                    stackPointer--;
                    // Comparisons pop the top and leave 1 or 0 below: 14 equal, 15 below > top, 16
                    // below < top, 17 not equal. Pushing 4 then 9 and running 16 leaves 1.
                    s[stackPointer - 1] = (s[stackPointer - 1] == s[stackPointer]) ? 1 : 0;
                    break;
                case 15:
                    stackPointer--;
                    s[stackPointer - 1] = (s[stackPointer - 1] > s[stackPointer]) ? 1 : 0;
                    break;
                case 16:
                    stackPointer--;
                    s[stackPointer - 1] = (s[stackPointer - 1] < s[stackPointer]) ? 1 : 0;
                    break;
                case 17:
                    stackPointer--;
                    s[stackPointer - 1] = (s[stackPointer - 1] != s[stackPointer]) ? 1 : 0;
                    break;
                case 18:
                case 77:
                    // Pushes the operand as a sign-extended 16-bit value; opcodes 18 and 77 behave
                    // identically.
                    s[stackPointer++] = readShortAt(ip);
                    ip += 2;
                    break;
                case 19:
                    // Yields until the next update: the resume address is the next opcode, and
                    // waitTimer 1 drops to 0 on the next update, which then runs from resumePc. It
                    // is stored on obj, and inside a nested call it ends only that call while the
                    // caller carries on.
                    obj.resumePc = (short) (ip + 1);
                    obj.waitTimer = 1;
                    return;
                case 20:
                    s[stackPointer++] = KeyState.leftPressed ? 1 : 0;
                    break;
                case 21:
                    s[stackPointer++] = KeyState.rightPressed ? 1 : 0;
                    break;
                case 22:
                    s[stackPointer++] = KeyState.upPressed ? 1 : 0;
                    break;
                case 23:
                    s[stackPointer++] = KeyState.downPressed ? 1 : 0;
                    break;
                case 24:
                    // Sets the target's main script to the operand address; update runs it from
                    // its start on a later update in which the target is not waiting, while the
                    // current script keeps running.
                    o.script = readShortAt(ip);
                    ip += 2;
                    break;
                case 25:
                    // Calls the script at the operand address with the current target as its
                    // object. Target changes inside the callee do not carry back here, but values
                    // it leaves on the stack do.
                    run(readShortAt(ip), o);
                    ip += 2;
                    break;
                case 26:
                    // Makes a child of obj the target, indexed by the operand. Children come from
                    // obj, not from the current target, so repeated use selects siblings rather
                    // than descending.
                    o = obj.children[readShortAt(ip)];
                    ip += 2;
                    break;
                case 27:
                    // Stores the current target in obj's ref slot given by the operand; opcode 46
                    // writes ref 0 of its target the same way for its test and hit scripts.
                    obj.setRef(readShortAt(ip), o);
                    ip += 2;
                    break;
                case 28: {
                    // Looks up the first live object whose typeId equals the value on top. On
                    // success it becomes the target and the value is replaced by 1; otherwise the
                    // value becomes 0 and the target is unchanged, so scripts branch on the result
                    // before acting.
                    final CollisionTile found = findObject(s[stackPointer - 1]);
                    if (found != null) {
                        o = found;
                        s[stackPointer - 1] = 1;
                        break;
                    }
                    s[stackPointer - 1] = 0;
                    break;
                }
                case 29:
                    // Pushes the frame slot at framePointer plus the operand: offset 0 is the
                    // first argument, and offset argCount holds the caller's saved frame pointer.
                    s[stackPointer++] = s[framePointer + readShortAt(ip)];
                    ip += 2;
                    break;
                case 32:
                    // Places the target against obj's first child on the side given by the current
                    // frame's first argument, only when no solid object blocks the spot;
                    // tryMoveTo's boolean result is not pushed.
                    tryMoveTo(obj.children[0], o, frameArg(0), false);
                    break;
                case 33:
                    // Tries first to bring obj's first child against the target from the opposite
                    // side; if that is blocked, the target is moved against the child without any
                    // blocking test.
                    if (!tryMoveTo(o, obj.children[0], CollisionResolver.oppositeDirection(frameArg(0)), false)) {
                        tryMoveTo(obj.children[0], o, frameArg(0), true);
                    }
                    break;
                case 34:
                    // Pops a type; storing it in a byte keeps only the low 8 bits, so 300 becomes
                    // 44.
                    o.type = (byte) s[--stackPointer];
                    break;
                case 35:
                    s[stackPointer++] = o.type;
                    break;
                case 36:
                    // Pops the top into the frame slot at framePointer plus the operand, the
                    // counterpart of opcode 29.
                    s[framePointer + readShortAt(ip)] = s[--stackPointer];
                    ip += 2;
                    break;
                case 37: {
                    // Enters a call frame over argCount values already pushed: it saves
                    // framePointer on the stack and points framePointer at the first argument.
                    // With stackPointer 10 and two arguments at 8 and 9, the old pointer goes to
                    // slot 10, stackPointer becomes 11 and framePointer 11 - 2 - 1 = 8.
                    final int argCount = readShortAt(ip);
                    s[stackPointer++] = framePointer;
                    framePointer = stackPointer - argCount - 1;
                    ip += 2;
                    break;
                }
                case 38:
                    stackPointer--;
                    break;
                case 39:
                    // Pops a value into the attribute the operand names; opcode -17 is the
                    // computed form that takes the index from the stack.
                    o.set(readShortAt(ip), s[--stackPointer]);
                    ip += 2;
                    break;
                case 40:
                    s[stackPointer++] = o.getAttr(readShortAt(ip));
                    ip += 2;
                    break;
                case 41:
                    // Sets the target's sprite from the operand; opcode 125 takes the id from the
                    // stack instead.
                    o.setSprite(readShortAt(ip));
                    ip += 2;
                    break;
                case 42:
                    // Allocates a fresh or recycled object and makes it the target, so the
                    // following opcodes initialise it while obj keeps running the script.
                    o = allocObject();
                    break;
                case 43:
                    // Unlinks the target from every grid cell and marks it removed. It stays in
                    // the object table until update compacts it, but findObject, area queries and
                    // the rest of update's loop skip it from now on.
                    removeObject(o);
                    break;
                case 45:
                    // Unconditional jump by a signed 16-bit offset, relative to the opcode's
                    // address as in opcode 10.
                    ip += readShortAt(ip);
                    incIP = false;
                    break;
                case 46: {
                    // query objects in an area, pick the best hit via the test script
                    final int areaHeight = s[--stackPointer];
                    final int areaWidth = s[--stackPointer];
                    final int areaTop = s[--stackPointer];
                    final int areaLeft = s[--stackPointer];
                    final int testScript = readShortAt(ip);
                    final int hitScript = readShortAt(ip + 2);
                    final int missScript = readShortAt(ip + 4);
                    ip += 6;

                    CollisionTile selectedObject = null;
                    int selectedDirection = -1;
                    // selectedRemainder starts at -1, so the first accepted candidate whose
                    // moveRemainder is 0 or more is taken; later ones replace it only with a
                    // strictly larger remainder, so ties keep the one found first.
                    int selectedRemainder = -1;

                    // Cell bounds are clamped into the grid, so an area partly or wholly off the
                    // map still scans the edge cells nearest to it.
                    final int cxFrom = clampCell(areaLeft, gridWidth - 1);
                    final int cxTo = clampCell(areaLeft + areaWidth, gridWidth - 1);
                    final int cyFrom = clampCell(areaTop, gridHeight - 1);
                    final int cyTo = clampCell(areaTop + areaHeight, gridHeight - 1);

                    visitStamp++;

                    for (int cx = cxFrom; cx <= cxTo; cx++) {
                        for (int cy = cyFrom; cy <= cyTo; cy++) {
                            final int c = cx + cy * gridWidth;
                            Node ln = gridCells[c];

                            while (ln != null) {
                                final CollisionTile candidate = ln.value;
                                ln = ln.next;

                                // Only solid objects on layers 0 to 2 other than the target are
                                // candidates; the stamp check skips one already tested in another
                                // cell of this query.
                                if (candidate != o && candidate.layer <= 2 && candidate.solid
                                        && candidate.lastVisit != visitStamp) {
                                    final int clipDirection = CollisionResolver.clipDirection(areaLeft, areaTop,
                                            areaLeft + areaWidth, areaTop + areaHeight, candidate);

                                    // The stamp is set before the clip test, so a candidate that
                                    // does not touch the area is not tested again from another
                                    // cell either.
                                    candidate.lastVisit = visitStamp;

                                    if (clipDirection != -1) {
                                        // The clip direction becomes the only argument of a new
                                        // frame, readable by the test script at frame offset 0,
                                        // and ref slot 0 of the target points at the candidate.
                                        pushValue(clipDirection);
                                        popFrame(1);

                                        o.setRef(0, candidate);

                                        // The test script must leave exactly one value above the
                                        // frame: popBoolean takes it, non-zero meaning accepted,
                                        // and restoreFrame then expects the saved frame pointer on
                                        // top.
                                        run(testScript, o);

                                        // The remainder compared is
                                        // CollisionResolver.moveRemainder as it stands after
                                        // clipDirection and the test script have run.
                                        if (popBoolean() && CollisionResolver.moveRemainder > selectedRemainder) {
                                            selectedDirection = clipDirection;
                                            selectedRemainder = CollisionResolver.moveRemainder;
                                            selectedObject = candidate;
                                        }

                                        // restoreFrame drops the argument and saved pointer and
                                        // restores the caller's frame, leaving the stack as it was
                                        // before this candidate.
                                        restoreFrame(0);
                                    }
                                }
                            }
                        }
                    }

                    // A hit runs the hit script once with the same frame shape and ref 0 set to
                    // the best candidate; the hit script must leave the stack level above the
                    // frame unchanged, since restoreFrame reads the saved pointer from the top.
                    if (selectedDirection != -1) {
                        pushValue(selectedDirection);
                        popFrame(1);

                        o.setRef(0, selectedObject);

                        run(hitScript, o);
                        restoreFrame(0);
                        break;
                    }
                    // With no accepted candidate the miss script runs without a frame or ref
                    // update; a miss address of -1 does nothing.
                    run(missScript, o);
                    break;
                }
                case 47: {
                    // return from frame keeping the given number of values
                    final int keepCount = readShortAt(ip);
                    final int savedFramePointer = s[stackPointer - keepCount - 1];

                    for (int i = 0; i < keepCount; i++) {
                        s[framePointer + i] = s[stackPointer - keepCount + i];
                    }

                    stackPointer = framePointer + keepCount;
                    framePointer = savedFramePointer;

                    ip += 2;
                    break;
                }
                case 48:
                    // Opcodes 48, 75 and 123 write debugging output to standard out; 48 and 75 pop
                    // the printed value, while 123 prints the stack depth without changing it.
                    System.out.println("echo-pop: " + s[--stackPointer]);
                    break;
                case 50:
                    o.setOrientation(s[--stackPointer]);
                    break;
                case 51:
                    s[stackPointer++] = o.frameNumber;
                    break;
                case 53:
                    // Waits for the operand's number of updates: the resume address lies past the
                    // 3-byte instruction, and update counts waitTimer down and runs from resumePc
                    // when it reaches 0. waitTimer is a byte, so counts above 127 wrap, and a
                    // count of 0 leaves it at 0, which makes update run the main script from its
                    // start instead.
                    obj.resumePc = (short) (ip + 3);
                    obj.waitTimer = (byte) readShortAt(ip);
                    return;
                case 54:
                    s[stackPointer - 1] = -s[stackPointer - 1];
                    break;
                case 55: {
                    // Pops upper, then lower, and pushes a value from lower to upper inclusive:
                    // for 3 and 5 the modulus is 3, giving 3, 4 or 5. Upper must be at least
                    // lower, since a modulus of 0 throws.
                    final int upper = s[--stackPointer];
                    final int lower = s[--stackPointer];
                    s[stackPointer++] = Math.abs(random.nextInt()) % ((upper - lower) + 1) + lower;
                    break;
                }
                case 56:
                    s[stackPointer++] = KeyState.firePressed ? 1 : 0;
                    break;
                case 58:
                    // Stores a new sprite built from the second operand in the slot named by the
                    // first, a 5-byte instruction; ip += 4 plus the final increment covers it.
                    o.storeSprite(readShortAt(ip), new Sprite(readShortAt(ip + 2)));
                    ip += 4;
                    break;
                case 59:
                    // Arithmetic shift by one halves the top, rounding toward negative infinity: 7
                    // gives 3 and -3 gives -2, unlike opcode 122, which rounds toward zero.
                    s[stackPointer - 1] = s[stackPointer - 1] >> 1;
                    break;
                case 61:
                    // Sets the target's typeId from the operand; typeId is the key that
                    // findObject, opcode 28 and the HUD lookups search by.
                    o.typeId = readShortAt(ip);
                    ip += 2;
                    break;
                case 62:
                    s[stackPointer] = o.typeId;
                    stackPointer++;
                    break;
                case 63:
                    if (s[stackPointer - 1] < 0) {
                        s[stackPointer - 1] = -s[stackPointer - 1];
                    }
                    break;
                case 64:
                    // Skips a 16-bit operand and has no other effect.
                    ip += 2;
                    break;
                case 65:
                    // Opcode 65 makes the target the camera subject; 66 stops following and copies
                    // the current camera position into the previous-position fields.
                    playerObject = o;
                    break;
                case 66:
                    playerObject = null;
                    TileMap.prevCameraX = TileMap.cameraX;
                    TileMap.prevCameraY = TileMap.cameraY;
                    break;
                case 67:
                    // Pushes the next byte as a signed 8-bit literal; the explicit ip++ and the
                    // final increment step over the 2-byte instruction.
                    s[stackPointer++] = code[ip + 1];
                    ip++;
                    break;
                case 68:
                    // Short jump if false: like opcode 10 but with a signed byte offset from the
                    // opcode, reaching -128 to 127; a true value skips the single operand byte.
                    if (s[--stackPointer] == 0) {
                        ip += code[ip + 1];
                        incIP = false;
                        break;
                    }
                    ip++;
                    break;
                case 69:
                    // Unconditional short jump with a signed byte offset from the opcode.
                    ip += code[ip + 1];
                    incIP = false;
                    break;
                case 70:
                    // Sprite opcodes 70 to 73, 109 and 110 act on the target's sprite only when it
                    // has one; without one, 70 pushes 0 and the setters still pop their argument,
                    // keeping the stack balanced.
                    s[stackPointer] = (o.sprite != null && o.sprite.running) ? 1 : 0;
                    stackPointer++;
                    break;
                case 71:
                    stackPointer--;
                    if (o.sprite != null) {
                        o.sprite.animate = s[stackPointer] != 0;
                    }
                    break;
                case 72:
                    if (o.sprite != null) {
                        Sprite.rewind(o.sprite);
                    }
                    break;
                case 73:
                    stackPointer--;
                    if (o.sprite != null) {
                        o.sprite.playOnce = s[stackPointer] != 0;
                    }
                    break;
                case 74: {
                    // print an inline string
                    final int length = readShortAt(ip);
                    final byte[] text = new byte[length];
                    System.arraycopy(code, ip + 3, text, 0, length);
                    System.out.println(new String(text));
                    ip += length + 3;
                    incIP = false;
                    break;
                }
                case 75:
                    System.out.println("" + s[--stackPointer]);
                    break;
                case 76:
                    // Pushes the target's current main script address, which opcode 117 can
                    // restore later.
                    s[stackPointer++] = o.script;
                    break;
                case 78:
                    // Replaces the divisor on top with 0 on frames where frameCounter is a
                    // multiple of it and with 1 otherwise: with 4 on top, frames 8 and 12 give 0
                    // and frames 9 to 11 give 1. A divisor of 0 throws.
                    if (frameCounter % s[stackPointer - 1] == 0) {
                        s[stackPointer - 1] = 0;
                        break;
                    }
                    s[stackPointer - 1] = 1;
                    break;
                case 79: {
                    // Stack shuffles: 79 swaps the top two, 80 duplicates the top, 124 copies the
                    // second value over the top, and 115 rotates the third value to the top,
                    // turning a, b, c into b, c, a.
                    final int top = s[stackPointer - 1];
                    s[stackPointer - 1] = s[stackPointer - 2];
                    s[stackPointer - 2] = top;
                    break;
                }
                case 80:
                    s[stackPointer] = s[stackPointer - 1];
                    stackPointer++;
                    break;
                case 81:
                    // Opcodes 81 to 84 push the target's box as left, top, width and height, the
                    // same order opcode 46 pops for its query area.
                    s[stackPointer++] = o.getLeft();
                    break;
                case 82:
                    s[stackPointer++] = o.getTop();
                    break;
                case 83:
                    s[stackPointer++] = o.getWidth();
                    break;
                case 84:
                    s[stackPointer++] = o.getHeight();
                    break;
                case 85:
                    s[stackPointer++] = KeyState.key9Pressed ? 1 : 0;
                    break;
                case 86:
                    s[stackPointer++] = KeyState.key7Pressed ? 1 : 0;
                    break;
                case 87:
                    // Pops the mirror flag; refreshBounds follows, as with the frame-box opcodes.
                    o.mirrored = s[--stackPointer] != 0;
                    o.refreshBounds();
                    break;
                case 88: {
                    // Spawns a preset particle effect. Pops x, y and a preset id, the id on top; x
                    // and y are cut to 16 bits. Presets 1 to 4 and 8 to 15 spawn only when
                    // GameEngine.bloodEnabled is set and unknown ids spawn nothing, but all three
                    // values are popped in every case.
                    final short x = (short) s[stackPointer - 3];
                    final short y = (short) s[stackPointer - 2];

                    switch (s[stackPointer - 1]) {
                        case 0:
                            // Arguments are x, y, type, lifetime, rate, colour, size mode, count
                            // and direction. Preset 0 is one burst, lifetime 1, of 5 type-0
                            // particles in colour 6, which picks 0 or 1 at random for each
                            // particle.
                            spawnEffect(x, y, (byte) 0, (byte) 1, (byte) 0, (byte) 6, (byte) 1, (byte) 5, (byte) 0);
                            break;
                        case 1:
                            if (GameEngine.bloodEnabled) {
                                spawnEffect(x, y, (byte) 0, (byte) 1, (byte) 0, (byte) 2, (byte) 1, (byte) 2, (byte) 0);
                            }
                            break;
                        case 2:
                            if (GameEngine.bloodEnabled) {
                                spawnEffect(x, y, (byte) 0, (byte) 1, (byte) 0, (byte) 7, (byte) 1, (byte) 5, (byte) 0);
                            }
                            break;
                        case 3:
                            if (GameEngine.bloodEnabled) {
                                // Presets 3 and 4 use type 1, whose direction value, the last
                                // argument, picks one of the velocity ranges in updateEffects;
                                // with lifetime 5 the emitter spawns its 5 particles on each of 5
                                // updates.
                                spawnEffect(x, y, (byte) 1, (byte) 5, (byte) 0, (byte) 7, (byte) 1, (byte) 5, (byte) 0x07);
                            }
                            break;
                        case 4:
                            if (GameEngine.bloodEnabled) {
                                spawnEffect(x, y, (byte) 1, (byte) 5, (byte) 0, (byte) 7, (byte) 1, (byte) 5, (byte) 0x01);
                            }
                            break;
                        case 5:
                            // Preset 5 is a one-update burst of 7 type-2 wandering particles in
                            // colour 1, each living 127 frames.
                            spawnEffect(x, y, (byte) 2, (byte) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 7, (byte) 0);
                            break;
                        case 6:
                            spawnEffect(x, y, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 1, (byte) 5, (byte) 0x05);
                            break;
                        case 7:
                            // Preset 7 is a burst of 10 type-0 particles in colour 0, repeated for
                            // 5 updates.
                            spawnEffect(x, y, (byte) 0, (byte) 5, (byte) 0, (byte) 0, (byte) 1, (byte) 10, (byte) 0);
                            break;
                        case 8:
                            if (GameEngine.bloodEnabled) {
                                // Presets 8 to 15 differ only in the direction field, 0 to 7; each
                                // is a one-update burst of 5 type-1 particles in colour 7, which
                                // picks 2 or 3.
                                spawnEffect(x, y, (byte) 1, (byte) 1, (byte) 0, (byte) 7, (byte) 1, (byte) 5, (byte) 0);
                            }
                            break;
                        case 9:
                            if (GameEngine.bloodEnabled) {
                                spawnEffect(x, y, (byte) 1, (byte) 1, (byte) 0, (byte) 7, (byte) 1, (byte) 5, (byte) 0x01);
                            }
                            break;
                        case 10:
                            if (GameEngine.bloodEnabled) {
                                spawnEffect(x, y, (byte) 1, (byte) 1, (byte) 0, (byte) 7, (byte) 1, (byte) 5, (byte) 0x02);
                            }
                            break;
                        case 11:
                            if (GameEngine.bloodEnabled) {
                                spawnEffect(x, y, (byte) 1, (byte) 1, (byte) 0, (byte) 7, (byte) 1, (byte) 5, (byte) 0x03);
                            }
                            break;
                        case 12:
                            if (GameEngine.bloodEnabled) {
                                spawnEffect(x, y, (byte) 1, (byte) 1, (byte) 0, (byte) 7, (byte) 1, (byte) 5, (byte) 0x04);
                            }
                            break;
                        case 13:
                            if (GameEngine.bloodEnabled) {
                                spawnEffect(x, y, (byte) 1, (byte) 1, (byte) 0, (byte) 7, (byte) 1, (byte) 5, (byte) 0x05);
                            }
                            break;
                        case 14:
                            if (GameEngine.bloodEnabled) {
                                spawnEffect(x, y, (byte) 1, (byte) 1, (byte) 0, (byte) 7, (byte) 1, (byte) 5, (byte) 0x06);
                            }
                            break;
                        case 15:
                            if (GameEngine.bloodEnabled) {
                                spawnEffect(x, y, (byte) 1, (byte) 1, (byte) 0, (byte) 7, (byte) 1, (byte) 5, (byte) 0x07);
                            }
                            break;
                        case 16:
                            // Preset 16 uses colour 8, which picks 4 or 5 per particle, and sprays
                            // in direction 0.
                            spawnEffect(x, y, (byte) 1, (byte) 1, (byte) 0, (byte) 8, (byte) 1, (byte) 10, (byte) 0);
                            break;
                        default:
                            break;
                    }
                    stackPointer -= 3;
                    break;
                }
                case 89:
                    // Opcodes 89 to 92 drive update's patrol stepping: 89 switches it on or off,
                    // 90 selects a route and restarts at its first waypoint, 91 pushes the
                    // direction update computed (0 arrived, 1 waypoint at larger x, 2 at smaller
                    // x) or -1 without a route, and 92 pushes the frame value of the last waypoint
                    // reached.
                    o.patrolEnabled = s[stackPointer - 1] != 0;
                    stackPointer--;
                    break;
                case 90:
                    o.patrolIndex = (byte) s[stackPointer - 1];
                    stackPointer--;
                    o.patrolStep = 0;
                    break;
                case 91:
                    if (o.patrolIndex >= 0) {
                        s[stackPointer] = o.patrolDir;
                    } else {
                        s[stackPointer] = -1;
                    }
                    stackPointer++;
                    break;
                case 92:
                    s[stackPointer] = o.patrolFrame;
                    stackPointer++;
                    break;
                case 93: {
                    // squared distance to a point
                    final int pointX = s[stackPointer - 2];
                    final int pointY = s[stackPointer - 1];
                    s[stackPointer - 2] = ((o.x - pointX) * (o.x - pointX)) + ((o.y - pointY) * (o.y - pointY));
                    stackPointer--;
                    break;
                }
                case 94:
                    // Pops a flag; alwaysDraw objects are drawn by render even when they are not
                    // fully on screen.
                    o.alwaysDraw = s[stackPointer - 1] != 0;
                    stackPointer--;
                    break;
                case 95: {
                    // The operand picks an action. Ids 2, 3, 4, 6, 7 and 8 queue draw commands
                    // that render replays, while 0, 1, 5 and 9 to 13 act at once. Each case pops
                    // its own arguments, and ip skips the operand after the switch.
                    final int message = readShortAt(ip);

                    switch (message) {
                        // Id 0 builds the failed-level summary. The level score shown is always 0,
                        // and the run's total stays for the high-score table.
                        case 0: {
                            // levelResult 2 marks the failed level. Counters come from
                            // statusObject's attributes: 0 enemies killed, 1 enemy score, 4 mines
                            // score, 8 melee bonus, and 9 to 12 enemy total, host total, hosts
                            // saved and mines total.
                            GameEngine.levelResult = 2;
                            final int enemyScore = statusObject.getAttr(1);
                            final int enemiesKilled = statusObject.getAttr(0);
                            statusObject.getAttr(2);
                            final int minesScore = statusObject.getAttr(4);
                            final int meleeBonus = statusObject.getAttr(8);
                            final int enemyTotal = statusObject.getAttr(9);
                            final int hostTotal = statusObject.getAttr(10);
                            final int hostsSaved = statusObject.getAttr(11);
                            final int minesTotal = statusObject.getAttr(12);

                            // Health returns to 100 only once at least one level has been passed.
                            if (GameEngine.levelsPassed > 0) {
                                GameEngine.playerHealth = 100;
                            }

                            GameEngine.summaryCount = 0;

                            // Every total is reset to -2; only rows that pair a count with a total
                            // overwrite it.
                            for (int i = 0; i < GameEngine.summaryTotals.length; i++) {
                                GameEngine.summaryTotals[i] = -2;
                            }

                            // Rows are appended in a fixed order and only for categories the level
                            // has: enemy rows need a positive enemy total, the melee row a
                            // positive bonus, and host and mine rows positive totals.
                            if (enemyTotal > 0) {
                                GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("ENEMY_KILLED");
                                GameEngine.summaryValues[GameEngine.summaryCount] = enemiesKilled;
                                GameEngine.summaryTotals[GameEngine.summaryCount] = enemyTotal;
                                GameEngine.summaryCount++;
                                GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("ENEMY_SCORE");
                                GameEngine.summaryValues[GameEngine.summaryCount] = enemyScore;
                                GameEngine.summaryCount++;

                                if (meleeBonus > 0) {
                                    GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("MELEE_BONUS");
                                    GameEngine.summaryValues[GameEngine.summaryCount] = meleeBonus;
                                    GameEngine.summaryCount++;
                                }
                            }

                            if (hostTotal > 0) {
                                GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("HOST_SAVED");
                                GameEngine.summaryValues[GameEngine.summaryCount] = hostsSaved;
                                GameEngine.summaryTotals[GameEngine.summaryCount] = hostTotal;
                                GameEngine.summaryCount++;
                            }

                            if (minesTotal > 0) {
                                GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("MINES_DEACT");
                                GameEngine.summaryValues[GameEngine.summaryCount] = minesScore;
                                GameEngine.summaryTotals[GameEngine.summaryCount] = minesTotal;
                                GameEngine.summaryCount++;
                            }

                            GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("LEVEL_SCORE");
                            GameEngine.summaryValues[GameEngine.summaryCount] = 0;
                            GameEngine.summaryCount++;
                            GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("TOTAL_SCORE");
                            GameEngine.summaryValues[GameEngine.summaryCount] = GameEngine.totalScore;
                            GameEngine.summaryCount++;

                            // Resets the summary's row and display state to start again from the
                            // first row.
                            GameEngine.selectedRow = 0;
                            GameEngine.firstShownRow = 0;
                            GameEngine.shownValue = 0;
                            GameEngine.rowsFinished = false;

                            // Existing particles and emitters are discarded, and one emitter at
                            // the screen centre spawns a single burst of 7 type-3 particles, which
                            // wander around their origin with life -1 and so never expire.
                            effectCount = 0;
                            particleCount = 0;

                            spawnEffect((short) (GameCanvas.screenWidth / 2), (short) (GameCanvas.screenHeight / 2),
                                    (byte) 3, (byte) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 7, (byte) 0);
                            break;
                        }
                        case 1: {
                            // levelResult 1 marks the completed level; attribute 2 is read here as
                            // hosts lost.
                            GameEngine.levelResult = 1;
                            final int enemyScore = statusObject.getAttr(1);
                            final int enemiesKilled = statusObject.getAttr(0);
                            final int hostsLost = statusObject.getAttr(2);
                            final int minesScore = statusObject.getAttr(4);
                            final int meleeBonus = statusObject.getAttr(8);
                            final int enemyTotal = statusObject.getAttr(9);
                            final int hostTotal = statusObject.getAttr(10);
                            int hostsSaved = statusObject.getAttr(11);
                            final int minesTotal = statusObject.getAttr(12);
                            int healthBonus = 0;
                            int hostBonus = 0;
                            int enemyBonus = 0;

                            // When the saved-host counter is 0 it is derived as total minus lost:
                            // 5 hosts with 2 lost count as 3 saved.
                            if (hostsSaved == 0) {
                                hostsSaved = hostTotal - hostsLost;
                            }

                            // The health bonus is 100 per point of attribute 0 on the object with
                            // typeId 0, or on the one with typeId 1 when there is none; with
                            // neither it stays 0.
                            final CollisionTile player = findObject(0);

                            if (player != null) {
                                healthBonus = player.getAttr(0) * 100;
                            } else {
                                final CollisionTile altPlayer = findObject(1);

                                if (altPlayer != null) {
                                    healthBonus = altPlayer.getAttr(0) * 100;
                                }
                            }

                            // Integer percentage times 100: 7 of 9 enemies gives 700 / 9 = 77,
                            // then 7700. The division truncates before the multiply, so the bonus
                            // moves in steps of 100.
                            if (enemyTotal > 0) {
                                enemyBonus = enemiesKilled * 100 / enemyTotal * 100;
                            }

                            // Hosts use the same percentage with weight 200: 2 of 3 saved gives
                            // 200 / 3 = 66, then 13200.
                            if (hostTotal > 0) {
                                hostBonus = hostsSaved * 100 / hostTotal * 200;
                            }

                            // The raw sum is scaled by the difficulty's ratio, multiplying before
                            // dividing so no precision is lost early: a sum of 20000 with a ratio
                            // of 3 over 2 gives 30000.
                            final int levelScore = (enemyScore + enemyBonus + hostBonus + healthBonus + meleeBonus)
                                    * MenuConstants.difficultyRatios[GameEngine.difficulty][0]
                                    / MenuConstants.difficultyRatios[GameEngine.difficulty][1];

                            // The level score is added to the running total before the rows are
                            // built, so the total row already includes it.
                            GameEngine.totalScore += levelScore;
                            GameEngine.summaryCount = 0;

                            for (int i = 0; i < GameEngine.summaryTotals.length; i++) {
                                GameEngine.summaryTotals[i] = -2;
                            }

                            if (enemyTotal > 0) {
                                GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("ENEMY_KILLED");
                                GameEngine.summaryValues[GameEngine.summaryCount] = enemiesKilled;
                                GameEngine.summaryTotals[GameEngine.summaryCount] = enemyTotal;
                                GameEngine.summaryCount++;
                                GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("ENEMY_SCORE");
                                GameEngine.summaryValues[GameEngine.summaryCount] = enemyScore;
                                GameEngine.summaryCount++;

                                if (enemyBonus > 0) {
                                    GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("ENEMY_BONUS");
                                    GameEngine.summaryValues[GameEngine.summaryCount] = enemyBonus;
                                    GameEngine.summaryCount++;
                                }

                                if (meleeBonus > 0) {
                                    GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("MELEE_BONUS");
                                    GameEngine.summaryValues[GameEngine.summaryCount] = meleeBonus;
                                    GameEngine.summaryCount++;
                                }
                            }

                            if (hostTotal > 0) {
                                GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("HOST_SAVED");
                                GameEngine.summaryValues[GameEngine.summaryCount] = hostsSaved;
                                GameEngine.summaryTotals[GameEngine.summaryCount] = hostTotal;
                                GameEngine.summaryCount++;

                                if (hostBonus > 0) {
                                    GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("HOST_BONUS");
                                    GameEngine.summaryValues[GameEngine.summaryCount] = hostBonus;
                                    GameEngine.summaryCount++;
                                }
                            }

                            if (minesTotal > 0) {
                                GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("MINES_DEACT");
                                GameEngine.summaryValues[GameEngine.summaryCount] = minesScore;
                                GameEngine.summaryTotals[GameEngine.summaryCount] = minesTotal;
                                GameEngine.summaryCount++;
                            }

                            GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("HEALTH_BONUS");
                            GameEngine.summaryValues[GameEngine.summaryCount] = healthBonus;
                            GameEngine.summaryCount++;
                            GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("DIFF_COEFF");
                            GameEngine.summaryValues[GameEngine.summaryCount] = GameEngine.difficulty;
                            // The difficulty row shows the difficulty index itself and gets the
                            // total -1 instead of -2.
                            GameEngine.summaryTotals[GameEngine.summaryCount] = -1;
                            GameEngine.summaryCount++;
                            GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("LEVEL_SCORE");
                            GameEngine.summaryValues[GameEngine.summaryCount] = levelScore;
                            GameEngine.summaryCount++;
                            GameEngine.summaryLabels[GameEngine.summaryCount] = GameEngine.translations.getString("TOTAL_SCORE");
                            GameEngine.summaryValues[GameEngine.summaryCount] = GameEngine.totalScore;
                            GameEngine.summaryCount++;

                            GameEngine.selectedRow = 0;
                            GameEngine.firstShownRow = 0;
                            GameEngine.shownValue = 0;
                            GameEngine.rowsFinished = false;
                            break;
                        }
                        case 2:
                            // Ids 2 and 4 queue five popped values: x, y, width, height and a
                            // 12-bit colour code. render draws 2 as a doubled rounded outline and
                            // 4 as a filled rectangle, both at world positions shifted by the
                            // camera. The -1 after the entry marks the new end.
                            messageQueue[messageIndex] = message;
                            messageQueue[messageIndex + 1] = s[stackPointer - 5];
                            messageQueue[messageIndex + 2] = s[stackPointer - 4];
                            messageQueue[messageIndex + 3] = s[stackPointer - 3];
                            messageQueue[messageIndex + 4] = s[stackPointer - 2];
                            messageQueue[messageIndex + 5] = s[stackPointer - 1];
                            messageIndex += 6;
                            stackPointer -= 5;
                            messageQueue[messageIndex] = -1;
                            break;
                        case 3:
                        case 6:
                        case 8:
                            // Ids 3, 6 and 8 queue x, y and one more popped value: a number to
                            // print for 3, a string id for 6 and a sprite id for 8.
                            messageQueue[messageIndex] = message;
                            messageQueue[messageIndex + 1] = s[stackPointer - 3];
                            messageQueue[messageIndex + 2] = s[stackPointer - 2];
                            messageQueue[messageIndex + 3] = s[stackPointer - 1];
                            messageIndex += 4;
                            stackPointer -= 3;
                            messageQueue[messageIndex] = -1;

                            if (message == 8) {
                                // Changing the id restarts scratchSprite at frame 0 with lastFrame
                                // -1, so the first message 8 after a switch always pushes 1;
                                // repeating the same id leaves the animation running.
                                if (scratchSprite.id != messageQueue[messageIndex - 1]) {
                                    scratchSprite.id = messageQueue[messageIndex - 1];
                                    scratchSprite.frameIndex = 0;
                                    scratchSprite.lastFrame = -1;
                                }

                                // 0 once the animation reached its last frame
                                if (scratchSprite.lastFrame >= 0
                                        && scratchSprite.lastFrame == Sprite.frameCount(scratchSprite) - 2) {
                                    s[stackPointer] = 0;
                                } else {
                                    s[stackPointer] = 1;
                                }
                                // Unlike the other queued messages, 8 pushes a result, so the
                                // script must consume it.
                                stackPointer++;
                            }
                            break;
                        case 4:
                            messageQueue[messageIndex] = message;
                            messageQueue[messageIndex + 1] = s[stackPointer - 5];
                            messageQueue[messageIndex + 2] = s[stackPointer - 4];
                            messageQueue[messageIndex + 3] = s[stackPointer - 3];
                            messageQueue[messageIndex + 4] = s[stackPointer - 2];
                            messageQueue[messageIndex + 5] = s[stackPointer - 1];
                            messageIndex += 6;
                            stackPointer -= 5;
                            messageQueue[messageIndex] = -1;
                            break;
                        case 5:
                            // Pops a layer index, loads it into TileMap and snaps the camera to
                            // playerObject with its attribute 13, so a camera subject must be set.
                            TileMap.loadLayer(s[--stackPointer]);
                            TileMap.snapCamera(playerObject.x, playerObject.y, playerObject.getAttr(13));
                            break;
                        case 7:
                            // The text box is queued only while screenState is 6. The text id on
                            // top is wrapped again only when it differs from
                            // TextBox.currentTextId, so sending the same id every update keeps the
                            // wrapped text; both values are popped in any state.
                            if (GameEngine.screenState == 6) {
                                messageQueue[messageIndex] = message;
                                messageQueue[messageIndex + 1] = s[stackPointer - 2];
                                messageQueue[messageIndex + 2] = s[stackPointer - 1];
                                messageIndex += 3;
                                messageQueue[messageIndex] = -1;

                                if (TextBox.currentTextId != messageQueue[messageIndex - 1]) {
                                    TextBox.wrapText(Config.panelX, Config.textBoxY, Config.panelW,
                                            GameCanvas.screenHeight - Config.textBoxY,
                                            GameEngine.translations.getString("STR" + messageQueue[messageIndex - 1]), false, true);
                                    TextBox.currentTextId = messageQueue[messageIndex - 1];
                                }
                            }
                            stackPointer -= 2;
                            break;
                        case 9:
                            // Pops a string id, wraps it over the full screen height and switches
                            // to screen state 29. The fire, down, right and key-3 flags are
                            // cleared and Sprite.enabled is turned off, and the scroll, line and
                            // character counters restart.
                            TextBox.wrapText(Config.panelX, 0, Config.panelW, GameCanvas.screenHeight,
                                    GameEngine.translations.getString("STR" + s[--stackPointer]), false, false);
                            GameEngine.screenState = 29;
                            GameEngine.playSound(12, -1);
                            Sprite.enabled = false;
                            KeyState.firePressed = false;
                            KeyState.downPressed = false;
                            KeyState.rightPressed = false;
                            KeyState.key3Pressed = false;
                            GameEngine.scrollOffset = 0;
                            GameEngine.lineIndex = 0;
                            GameEngine.charIndex = 0;
                            break;
                        case 10:
                            // Pops the win flag, then looks statusObject up again and copies its
                            // counters, plus the player's weapon, special weapon, health and keys,
                            // into GameEngine's saved fields.
                            if (s[stackPointer - 1] == 0) {
                                GameEngine.levelWon = false;
                            } else {
                                GameEngine.levelWon = true;
                            }
                            stackPointer--;

                            statusObject = findObject(999);
                            GameEngine.savedEnemyScore = statusObject.getAttr(1);
                            GameEngine.savedEnemiesKilled = statusObject.getAttr(0);
                            GameEngine.savedHostsLost = statusObject.getAttr(2);
                            GameEngine.savedMinesScore = statusObject.getAttr(4);
                            GameEngine.savedMeleeBonus = statusObject.getAttr(8);
                            GameEngine.savedEnemyTotal = statusObject.getAttr(9);
                            GameEngine.savedHostTotal = statusObject.getAttr(10);
                            GameEngine.savedHostsSaved = statusObject.getAttr(11);
                            GameEngine.savedMinesTotal = statusObject.getAttr(12);

                            if ((hudObject = findObject(0)) == null) {
                                hudObject = findObject(1);
                            }

                            if (hudObject != null) {
                                GameEngine.savedWeapon = hudObject.getAttr(19);
                                GameEngine.savedSpecialWeapon = hudObject.getAttr(45);
                                GameEngine.savedSpecialVisible = showSpecialBadge;
                                GameEngine.playerHealth = hudObject.getAttr(0);
                                GameEngine.savedKeys = hudObject.getAttr(37);

                                // Ammo comes from attributes 50 onward: 7 values when the player's
                                // typeId is 0 and 4 otherwise; savedWeapon -1 records that no
                                // player object was found.
                                if (hudObject.typeId == 0) {
                                    GameEngine.savedAmmo = new int[7];
                                } else {
                                    GameEngine.savedAmmo = new int[4];
                                }

                                for (int i = 0; i < GameEngine.savedAmmo.length; i++) {
                                    GameEngine.savedAmmo[i] = hudObject.getAttr(i + 50);
                                }
                            } else {
                                GameEngine.savedWeapon = -1;
                            }

                            GameEngine.levelResult = 3;
                            break;
                        case 11: {
                            // Pops a page count, then that many pairs, each pair's second value
                            // nearer the top. Pairs fill from the last page back, so the deepest
                            // pair becomes page 0: with count 2 over a stack of 1, 10, 2, 20, the
                            // pages are {1, 10} and {2, 20}.
                            final int count = s[stackPointer - 1];
                            stackPointer--;
                            GameEngine.helpPages = new int[count][2];

                            for (int i = count - 1; i >= 0; i--) {
                                GameEngine.helpPages[i][1] = s[stackPointer - 1];
                                GameEngine.helpPages[i][0] = s[stackPointer - 2];
                                stackPointer -= 2;
                            }

                            // The first page's second value is the string id shown; state 30 also
                            // makes render skip the HUD.
                            TextBox.wrapText(Config.panelX, 0, Config.panelW, GameCanvas.screenHeight,
                                    GameEngine.translations.getString("STR" + GameEngine.helpPages[0][1]), false, false);
                            GameEngine.helpPageIndex = 0;
                            GameEngine.screenState = 30;
                            GameEngine.playSound(12, -1);
                            Sprite.enabled = false;
                            KeyState.firePressed = false;
                            KeyState.downPressed = false;
                            KeyState.rightPressed = false;
                            KeyState.key3Pressed = false;
                            GameEngine.scrollOffset = 0;
                            GameEngine.lineIndex = 0;
                            GameEngine.charIndex = 0;
                            break;
                        }
                        case 12:
                            // Pops the range on top and the duration below it; update then shakes
                            // the camera for that many updates.
                            shakeRange = s[stackPointer - 1];
                            shakeTimer = s[stackPointer - 2];
                            stackPointer -= 2;
                            break;
                        case 13:
                            // Starts a 12-frame health bar blink that render counts down.
                            flashTimer = 12;
                            break;
                        default:
                            // Unknown ids print a message and leave the stack untouched.
                            System.out.println("UNKNOWN MESSAGE: " + message);
                            break;
                    }
                    // Steps over the 16-bit message id in every case.
                    ip += 2;
                    break;
                }
                case 96:
                    // Calls a script whose address is popped, the computed form of opcode 25.
                    run(s[--stackPointer], o);
                    break;
                case 97:
                    // Opcodes 97 and 106 push 1 only when a key is pressed and the last key code
                    // is the star key or the zero key respectively.
                    if (KeyState.anyKeyPressed && KeyState.lastKeyCode == Canvas.KEY_STAR) {
                        s[stackPointer++] = 1;
                        break;
                    }
                    s[stackPointer++] = 0;
                    break;
                case 98:
                    // Pushes bit n of the target's flags, n being the operand. tryMoveTo ignores
                    // objects with bit 2 set when it looks for a blocker.
                    s[stackPointer] = flagBit(o, readShortAt(ip));
                    stackPointer++;
                    ip += 2;
                    break;
                case 99: {
                    // Pops a value and sets the operand's bit of flags when it is non-zero,
                    // clearing it when zero. The mask is built with an int shift, which Java
                    // limits to 5 bits, so index 33 gives bit 1.
                    final int assignValue = s[--stackPointer];
                    final int assignIndex = readShortAt(ip);
                    final int assignMask = 1 << assignIndex;
                    if (assignValue == 0) {
                        o.flags &= ~assignMask;
                    } else {
                        o.flags |= assignMask;
                    }
                    ip += 2;
                    break;
                }
                case 100:
                    // Forced placement: the target is moved against obj's first child on the
                    // frame's side without a blocking test.
                    tryMoveTo(obj.children[0], o, frameArg(0), true);
                    break;
                case 101:
                    s[stackPointer++] = KeyState.leftSoftPressed ? 1 : 0;
                    break;
                case 102:
                    s[stackPointer++] = KeyState.rightSoftPressed ? 1 : 0;
                    break;
                case 103:
                    // Pops the frame box with left deepest and bottom on top, then refreshes
                    // bounds.
                    o.frameLeft = s[stackPointer - 4];
                    o.frameTop = s[stackPointer - 3];
                    o.frameRight = s[stackPointer - 2];
                    o.frameBottom = s[stackPointer - 1];
                    stackPointer -= 4;
                    o.refreshBounds();
                    break;
                case 104:
                    KeyState.resetKeys();
                    break;
                case 105:
                    s[stackPointer++] = frameCounter;
                    break;
                case 106:
                    if (KeyState.anyKeyPressed && KeyState.lastKeyCode == Canvas.KEY_NUM0) {
                        s[stackPointer++] = 1;
                        break;
                    }
                    s[stackPointer++] = 0;
                    break;
                case 107: {
                    // table switch: count, then (value, script) pairs, then default script
                    final int value = s[--stackPointer];
                    final int count = readShortAt(ip);
                    int entry = ip + 2;
                    boolean matched = false;

                    for (int i = 0; i < count; i++) {
                        if (value == readShortAt(entry)) {
                            run(readShortAt(entry + 2), o);
                            matched = true;
                            break;
                        }
                        entry += 4;
                    }

                    final int defaultScript;

                    if (!matched && (defaultScript = readShortAt(entry)) != -1) {
                        run(defaultScript, o);
                    }

                    ip += 3 + (count << 2) + 2;
                    incIP = false;
                    break;
                }
                case 109:
                    stackPointer--;
                    if (o.sprite != null) {
                        o.sprite.frameIndex = s[stackPointer];
                    }
                    break;
                case 110:
                    stackPointer--;
                    if (o.sprite != null) {
                        o.sprite.running = s[stackPointer] != 0;
                    }
                    break;
                case 111:
                    // Sets the overlay frame render draws over type-0 objects; -1 turns it off.
                    overlayFrame = readShortAt(ip);
                    ip += 2;
                    break;
                case 112:
                    if (o.sprite == null) {
                        s[stackPointer] = -1;
                    } else {
                        // Pushes the target's sprite id, or -1 when it has no sprite.
                        s[stackPointer] = o.sprite.id;
                    }
                    stackPointer++;
                    break;
                case 113: {
                    // Pushes four values from the sprite's current frame data: the first two moved
                    // into world coordinates by the target's position, the other two as stored.
                    final byte[] bounds = Sprite.getFrameData(o.sprite);
                    s[stackPointer] = bounds[0] + o.x;
                    s[stackPointer + 1] = bounds[1] + o.y;
                    s[stackPointer + 2] = bounds[2];
                    s[stackPointer + 3] = bounds[3];
                    stackPointer += 4;
                    break;
                }
                case 114:
                    // Pushes Sprite.hasFrameData's result for the target's sprite, which scripts
                    // can test before using opcode 113.
                    s[stackPointer++] = Sprite.hasFrameData(o.sprite);
                    break;
                case 115: {
                    final int third = s[stackPointer - 3];
                    s[stackPointer - 3] = s[stackPointer - 2];
                    s[stackPointer - 2] = s[stackPointer - 1];
                    s[stackPointer - 1] = third;
                    break;
                }
                case 116:
                    TileMap.mode = s[stackPointer - 1];
                    stackPointer--;
                    break;
                case 117:
                    // Pops a new main script address for the target, the computed form of opcode
                    // 24; update runs it from its start on a later update.
                    o.script = s[--stackPointer];
                    break;
                case 118:
                    // Pops hit edges with right deepest and top on top, an order unlike opcode
                    // 103's left, top, right, bottom; render tests these fields against the view.
                    o.hitRight = s[stackPointer - 4];
                    o.hitBottom = s[stackPointer - 3];
                    o.hitLeft = s[stackPointer - 2];
                    o.hitTop = s[stackPointer - 1];
                    stackPointer -= 4;
                    break;
                case 119:
                    // Pops a solid flag; only solid objects are candidates in area queries and
                    // blockers in tryMoveTo.
                    o.solid = s[--stackPointer] != 0;
                    break;
                case 120:
                    s[stackPointer++] = GameEngine.difficulty;
                    break;
                case 121:
                    // Opcode 121 multiplies and 122 divides below by top; the division truncates
                    // toward zero, so -7 / 2 gives -3, and dividing by 0 throws.
                    s[stackPointer - 2] = s[stackPointer - 2] * s[stackPointer - 1];
                    stackPointer--;
                    break;
                case 122:
                    s[stackPointer - 2] = s[stackPointer - 2] / s[stackPointer - 1];
                    stackPointer--;
                    break;
                case 123:
                    System.out.println("stack_peak: " + stackPointer);
                    break;
                case 124:
                    s[stackPointer] = s[stackPointer - 2];
                    stackPointer++;
                    break;
                case 125:
                    o.setSprite(s[--stackPointer]);
                    break;
                case 126:
                    // Turns two corners relative to the target into an absolute area: x1, y1, x2,
                    // y2 become x1 + o.x, y1 + o.y, x2 - x1, y2 - y1 in place. A target at
                    // (100,50) with 4, 6, 20, 30 gives 104, 56, 16, 24, the left, top, width and
                    // height that opcode 46 pops.
                    s[stackPointer - 2] -= s[stackPointer - 4];
                    s[stackPointer - 1] -= s[stackPointer - 3];
                    s[stackPointer - 4] += o.x;
                    s[stackPointer - 3] += o.y;
                    break;
                case 127:
                    // Pops a layer. render draws layers 3 down to 0, so layer 0 ends up in front
                    // and other values are never drawn; area queries and blockers consider only
                    // layers 0 to 2.
                    o.layer = (byte) s[--stackPointer];
                    break;
                // Unassigned opcodes are one-byte no-ops.
                default:
                    break;
            }

            if (incIP) {
                ip++;
            }
        }
    }

    /**
     * Returns a reset object appended at objectCount. A recycled instance left past objectCount is
     * reused first; otherwise a new one is made, and a full table grows by half, 60 slots becoming
     * 90.
     */
    private static CollisionTile allocObject() {
        CollisionTile o;

        if ((objectCount < objects.length) && ((o = objects[objectCount]) != null)) {
            o.reset();
            objectCount++;

            return o;
        }

        o = new CollisionTile();

        if (objectCount >= objects.length) {
            final CollisionTile[] tmp = new CollisionTile[objects.length + (objects.length / 2)];

            System.arraycopy(objects, 0, tmp, 0, objects.length);
            objects = tmp;
        }

        objects[objectCount++] = o;
        o.reset();

        return o;
    }

    /**
     * Scans every grid cell and unlinks the object's first node in each, which is enough because
     * updateGridCells links it at most once per cell. The removed flag keeps it out of update's
     * loop and findObject until update compacts the table.
     */
    public static void removeObject(final CollisionTile o) {
        for (int i = 0; i < gridCells.length; i++) {
            Node prev = null;
            Node cur = gridCells[i];

            while ((cur != null) && (cur.value != o)) {
                prev = cur;
                cur = cur.next;
            }

            if (cur == null) {
                continue;
            }

            if (prev == null) {
                gridCells[i] = cur.next;
            } else {
                prev.next = cur.next;
            }
        }

        o.removed = true;
        objectsRemoved = true;
    }

    /**
     * Keeps an object's grid links in step with its hit box. It computes the cell range covered
     * now and returns at once if that equals the stored range; otherwise it links the object into
     * cells only in the new range and unlinks it from cells only in the old one. Moving from
     * columns 1-2 to 2-3 adds a node in column 3, removes one from column 1 and leaves column 2
     * alone.
     */
    public static final void updateGridCells(final CollisionTile o) {
        if (gridCells == null) {
            return;
        }

        // The vertical offsets are put in order before clamping, since hitOffsets[1] can exceed
        // hitOffsets[3]; the horizontal ones are used as stored.
        int collisionMinY = (o.y + o.hitOffsets[1]);
        int collisionMaxY = (o.y + o.hitOffsets[3]);

        if (collisionMinY > collisionMaxY) {
            final int tmp = collisionMinY;
            collisionMinY = collisionMaxY;
            collisionMaxY = tmp;
        }

        final int newCellMinX = clampCell(o.x + o.hitOffsets[0], gridWidth - 1);
        final int newCellMaxX = clampCell(o.x + o.hitOffsets[2], gridWidth - 1);
        final int newCellMinY = clampCell(collisionMinY, gridHeight - 1);
        final int newCellMaxY = clampCell(collisionMaxY, gridHeight - 1);

        if ((newCellMinX == o.cellMinX) && (newCellMaxX == o.cellMaxX) && (newCellMinY == o.cellMinY) && (newCellMaxY == o.cellMaxY)) {
            return;
        }

        // New nodes go at the head of each cell's list.
        for (int cx = newCellMinX; cx <= newCellMaxX; cx++) {
            for (int cy = newCellMinY; cy <= newCellMaxY; cy++) {
                if ((cx >= o.cellMinX) && (cx <= o.cellMaxX) && (cy >= o.cellMinY) && (cy <= o.cellMaxY)) {
                    continue;
                }

                final int c = cx + cy * gridWidth;
                gridCells[c] = new Node(o, gridCells[c]);
            }
        }

        // A cellMinX of -1 means the object has no links yet, so there is nothing to remove.
        if (o.cellMinX != -1) {
            for (int cx = o.cellMinX; cx <= o.cellMaxX; cx++) {
                for (int cy = o.cellMinY; cy <= o.cellMaxY; cy++) {
                    if (cx >= newCellMinX && cx <= newCellMaxX && cy >= newCellMinY && cy <= newCellMaxY) {
                        continue;
                    }

                    final int c = cx + cy * gridWidth;
                    Node prev = null;
                    Node cur = gridCells[c];

                    while ((cur != null) && (cur.value != o)) {
                        prev = cur;
                        cur = cur.next;
                    }

                    if (cur == null) {
                        continue;
                    }

                    if (prev == null) {
                        gridCells[c] = cur.next;
                    } else {
                        prev.next = cur.next;
                    }
                }
            }
        }

        // The stored range is what the next call and the overlap tests above compare against.
        o.cellMinX = newCellMinX;
        o.cellMaxX = newCellMaxX;
        o.cellMinY = newCellMinY;
        o.cellMaxY = newCellMaxY;
    }

    /**
     * Converts a world coordinate to a cell index clamped to 0..maxCell. Division truncates toward
     * zero, so -63 to 63 all give 0, 130 gives 2, and anything past the grid gives the last cell.
     */
    private static final int clampCell(final int rawCell, final int maxCell) {
        int cell = rawCell / COLLISION_GRID_CELL_SIZE;

        if (cell < 0) {
            cell = 0;
        }

        if (cell > maxCell) {
            cell = maxCell;
        }

        return cell;
    }

    /**
     * Reads the big-endian signed 16-bit value in the two bytes after p, so passing an opcode's
     * address reads its operand. Bytes 0xFF and 0xFE give -2: the high byte keeps its sign when
     * shifted and the low byte is masked to 0..255.
     */
    private static final int readShortAt(final int p) {
        return ((code[p + 1] << 8) | (code[p + 2] & 0xff));
    }

    /** Places {@code dst} against {@code src} on the given side; unless forced, only if nothing blocks it. */
    private static boolean tryMoveTo(final CollisionTile src, final CollisionTile dst, final int i, final boolean move) {
        // placeX and placeY start at dst's position, so a side the mode pair does not handle
        // leaves dst where it is. Side 0 aligns dst's hitOffsets[1] edge with src's bottom, 1 its
        // hitOffsets[3] edge with src's hitOffsets[1] edge, 2 its hitOffsets[0] edge with src's
        // hitOffsets[2] edge, and 3 its hitOffsets[2] edge with src's hitOffsets[0] edge.
        int placeX = dst.x;
        int placeY = dst.y;

        // Both in mode 0: plain box contact on any of the four sides.
        if ((src.moveMode == 0) && (dst.moveMode == 0)) {
            switch (i) {
                case 0:
                    placeY = src.getBottom() - dst.hitOffsets[1];
                    break;
                case 1:
                    placeY = (src.y + src.hitOffsets[1]) - dst.hitOffsets[3];
                    break;
                case 2:
                    placeX = (src.x + src.hitOffsets[2]) - dst.hitOffsets[0];
                    break;
                case 3:
                    placeX = (src.x + src.hitOffsets[0]) - dst.hitOffsets[2];
                    break;
                default:
                    break;
            }
        } else if ((src.moveMode == 1) && (dst.moveMode == 0)) {
            switch (i) {
                case 0:
                    placeY = (src.hitOffsets[1] + src.y) - dst.hitOffsets[3];
                    break;
                case 1:
                    // The slope term grows with how far dst's right edge is past src's left: with
                    // src 64 wide, an offset difference of 32 and dst.getRight() 16 past
                    // src.getLeft(), it is 16 * 32 / 64 = 8. Past src's right end the full
                    // difference is used; exactly at it, dst's y goes to src's hitOffsets[3] edge.
                    if (dst.getRight() < (src.x + src.hitOffsets[2])) {
                        placeY = (src.y + src.hitOffsets[1]) - ((dst.getRight() - src.getLeft()) * (src.hitOffsets[1] - src.hitOffsets[3])) / src.getWidth() - dst.hitOffsets[3] - 1;
                    } else if (dst.getRight() > (src.x + src.hitOffsets[2])) {
                        placeY = (src.y + src.hitOffsets[1]) - (src.getWidth() * (src.hitOffsets[1] - src.hitOffsets[3])) / src.getWidth() - dst.hitOffsets[3] - 1;
                    } else {
                        placeY = (src.y + src.hitOffsets[3]);
                    }

                    break;
                case 2:
                    placeX = (src.x + src.hitOffsets[2]) - dst.hitOffsets[0];
                    break;
                default:
                    break;
            }
        } else {
            // Apart from the two mode pairs above, only src mode 2 with dst mode 0 is handled; any
            // other pair returns false without moving.
            if ((src.moveMode != 2) || (dst.moveMode != 0)) {
                return false;
            }

            switch (i) {
                case 0:
                    placeY = src.getBottom() - dst.hitOffsets[1];
                    break;
                case 1:
                    // Mode 2 measures the slope from src's right edge to dst's left: with src 64
                    // wide and 32 high and dst's left 16 short of src's right, the term is 16 * 32
                    // / 64 = 8. Left of src the full height is used; exactly at src's left, dst's
                    // y goes to src's hitOffsets[1] edge.
                    if (dst.getLeft() > src.getLeft()) {
                        placeY = src.getBottom() - ((src.getRight() - dst.getLeft()) * src.getHeight()) / src.getWidth() - dst.hitOffsets[3] - 1;
                    } else if (dst.getLeft() < src.getLeft()) {
                        placeY = src.getBottom() - (src.getWidth() * src.getHeight()) / src.getWidth() - dst.hitOffsets[3] - 1;
                    } else {
                        placeY = (src.y + src.hitOffsets[1]);
                    }

                    break;
                case 3:
                    placeX = src.getLeft() - dst.hitOffsets[2];
                    break;
                default:
                    break;
            }
        }

        // A forced move places dst at once and reports success; otherwise the target spot is
        // checked for blockers first.
        if (move) {
            dst.moveTo(placeX, placeY);
            return true;
        }

        // The test box is dst's current box shifted by the planned move.
        final int deltaX = placeX - dst.x;
        final int deltaY = placeY - dst.y;

        final int collisionLeft = dst.getLeft() + deltaX;
        final int collisionTop = dst.getTop() + deltaY;
        final int collisionRight = dst.getRight() + deltaX;
        final int collisionBottom = dst.getBottom() + deltaY;
        boolean found = false;

        final int cxFrom = clampCell(collisionLeft, gridWidth - 1);
        final int cxTo = clampCell(collisionRight, gridWidth - 1);
        final int cyFrom = clampCell(collisionTop, gridHeight - 1);
        final int cyTo = clampCell(collisionBottom, gridHeight - 1);

        for (int cx = cxFrom; cx <= cxTo; cx++) {
            for (int cy = cyFrom; cy <= cyTo; cy++) {
                final int c = cx + cy * gridWidth;

                // Each cell's list is walked with the next node taken first; the checks below skip
                // dst itself, objects with flag bit 2, layers above 2 and non-solid objects. There
                // is no visit stamp here, so an object in several cells is simply tested again.
                for (Node ln = gridCells[c]; ln != null; ) {
                    final CollisionTile candidateObject = ln.value;
                    ln = ln.next;

                    if (candidateObject == dst) {
                        continue;
                    }

                    if (flagBit(candidateObject, 2) != 0) {
                        continue;
                    }

                    if (candidateObject.layer > 2) {
                        continue;
                    }

                    if (!candidateObject.solid) {
                        continue;
                    }

                    final int clipSide = CollisionResolver.clipDirection(collisionLeft, collisionTop, collisionRight, collisionBottom, candidateObject);

                    // Only a candidate clipped on the side opposite the placement side blocks;
                    // contact on any other side does not. When nothing blocks, dst moves and the
                    // result is true.
                    if (clipSide == CollisionResolver.oppositeDirection(i)) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }

            if (found) {
                break;
            }
        }

        if (!found) {
            dst.moveTo(placeX, placeY);
            return true;
        }

        return false;
    }

    /**
     * Opens a frame over the top i values, as opcode 37 does: saves framePointer on the stack and
     * points framePointer at the first of those values.
     */
    private static void popFrame(final int i) {
        pushValue(framePointer);
        framePointer = stackPointer - i - 1;
    }

    /**
     * Closes a frame whose saved pointer is on top: everything from framePointer up is dropped,
     * arguments included, and the caller's pointer comes back; no values are kept.
     */
    private static void restoreFrame(final int i) {
        final int lastFramePointer = stack[stackPointer - 1];

        stackPointer = framePointer;
        framePointer = lastFramePointer;
    }

    /**
     * Returns the first argument of the current frame.
     */
    private static final int frameArg(final int i) {
        return stack[framePointer];
    }

    /**
     * Pops the top and treats any non-zero value as true.
     */
    private static boolean popBoolean() {
        final int v = stack[--stackPointer];
        return (v != 0);
    }

    private static void pushValue(final int val) {
        stack[stackPointer++] = val;
    }

    /**
     * Allocates the fixed pools, 100 particles and 16 emitters to match the limits checked in
     * updateEffects and spawnEffect, seeds the generator from the clock and free memory, and
     * clears engine state. It must run before loadLevel, which relies on these pools.
     */
    public static final void initialise() {
        particles = new long[100][2];
        effects = new int[16][2];

        random = new Random();
        random.setSeed(System.currentTimeMillis() + Runtime.getRuntime().freeMemory());
        reset();
    }

    /**
     * Loads the level in stages: shared code, sprite sets, tile map, extra and level code, objects
     * with their init scripts, patrol routes, then the collision grid and the camera. Exceptions
     * inside a stage are printed and loading continues; an Error switches to screenState 28 and
     * stops.
     */
    public static final void loadLevel(final int levelIndex) {
        // errorText collects progress markers and sprite-set ids as loading proceeds, and each
        // Error handler appends its own tag and the error, so the text shows the stage reached.
        GameEngine.errorText = "";

        short objectTotal = 0;

        try {
            short commonLength = 0;
            byte[] commonCode = null;
            DataInputStream dis = null;
            int collisionMap_widthInCells = 0;
            int collisionMap_heightInCells = 0;

            try {
                // Dropping the code, patrol paths and grid first releases the previous level's
                // memory and keeps updateGridCells a no-op while the init scripts below run.
                LevelEngine.code = null;
                LevelEngine.patrolPaths = null;
                LevelEngine.gridCells = null;

                try {
                    // code.dat holds a 16-bit length and that many bytes of code shared by every
                    // level; a failure here is printed and loading goes on.
                    dis = new DataInputStream(Main.canvas.getClass().getResourceAsStream("/code.dat"));
                    commonLength = dis.readShort();
                    commonCode = new byte[commonLength];
                    dis.readFully(commonCode, 0, commonLength);
                    dis.close();

                    dis = null;
                    Main.canvas.refresh();
                } catch (Exception e) {
                    System.out.println("Common code file not found or corrupted.");
                    e.printStackTrace();
                }

                try {
                    // The level file is read twice: first for its sprite-set count and ids, which
                    // are loaded before anything else, then reopened and skipped past those
                    // animCount + 1 bytes to reach the tile map.
                    dis = new DataInputStream(Main.canvas.getClass().getResourceAsStream("/level" + levelIndex + ".dat"));
                    final byte animCount = dis.readByte();

                    final byte[] anim = new byte[animCount];
                    for (int i = 0; i < animCount; i++) {
                        anim[i] = dis.readByte();
                    }
                    dis.close();
                    dis = null;

                    for (int i = 0; i < animCount; i++) {
                        Sprite.loadSet("/anims", anim[i]);
                        GameEngine.errorText += "" + anim[i] + ",";
                        Main.canvas.refresh();
                    }
                    dis = new DataInputStream(Main.canvas.getClass().getResourceAsStream("/level" + levelIndex + ".dat"));
                    skipBytes(dis, animCount + 1);
                    GameEngine.errorText += "a,";

                    TileMap.load(dis);
                    Main.canvas.refresh();

                    GameEngine.errorText += "L,";

                    // After the map come a byte selecting the extra code block and the level
                    // code's 16-bit length. The final code array is common, extra, then level, so
                    // the level's own scripts start at commonLength + extraLength.
                    final byte[] array = loadExtraCode(dis.readByte());
                    final int extraLength = array.length;

                    final short levelLength = dis.readShort();
                    LevelEngine.code = new byte[commonLength + extraLength + levelLength];

                    System.arraycopy(commonCode, 0, LevelEngine.code, 0, commonLength);
                    System.arraycopy(array, 0, LevelEngine.code, commonLength, extraLength);

                    dis.readFully(LevelEngine.code, commonLength + extraLength, levelLength);
                    Main.canvas.refresh();
                } catch (Exception e) {
                    System.out.println("Levels file not found or corrupted.");
                    e.printStackTrace();
                }
            } catch (Error e) {
                GameEngine.screenState = 28;
                GameEngine.errorText += "e1 " + e.toString();
                return;
            }

            try {
                try {
                    collisionMap_widthInCells = 0;
                    collisionMap_heightInCells = 0;

                    // Then a 16-bit object count. The table gets 30 spare slots for objects
                    // created by scripts; a count above 300 is only reported.
                    objectTotal = dis.readShort();

                    if (objectTotal > 300) {
                        System.out.println("ERROR: too many objects: " + objectTotal);
                    }

                    LevelEngine.objectCount = 0;
                    LevelEngine.objects = new CollisionTile[objectTotal + 30];

                    for (int i = 0; i < objectTotal; i++) {
                        final CollisionTile o = objects[objectCount++] = new CollisionTile();
                        o.reset();

                        // Each record holds: sprite id (-1 for none), x, y, repeat x and y, hit
                        // right, bottom, left and top, a move mode byte, frame left, top, right
                        // and bottom, the init script address and a layer byte.
                        final short spriteId = dis.readShort();
                        o.x = dis.readShort();
                        o.y = dis.readShort();

                        if (spriteId > -1) {
                            o.setSprite(spriteId);
                        }

                        o.repeatX = dis.readShort();
                        o.repeatY = dis.readShort();
                        o.hitRight = dis.readShort();
                        o.hitBottom = dis.readShort();
                        o.hitLeft = dis.readShort();
                        o.hitTop = dis.readShort();
                        o.moveMode = dis.readByte();

                        o.frameLeft = dis.readShort();
                        o.frameTop = dis.readShort();
                        o.frameRight = dis.readShort();
                        o.frameBottom = dis.readShort();

                        final short initScript = dis.readShort();
                        o.layer = dis.readByte();

                        // The init script runs as soon as its record is read, before the grid
                        // exists, so findObject sees only this object and those loaded before it;
                        // an opcode 65 here makes the object the camera subject.
                        run(initScript, o);
                        o.refreshBounds();

                        // Type 0 places the camera so the object sits two thirds across and four
                        // fifths down the screen, type 16 centres it; a later such object
                        // overrides an earlier one. With a 240-wide screen, type 0 puts cameraX at
                        // x - 160.
                        if (o.type == 0) {
                            TileMap.cameraX = o.x - ((GameCanvas.screenWidth << 1) / 3);
                            TileMap.cameraY = o.y - ((GameCanvas.screenHeight << 2) / 5);
                        } else if (o.type == 16) {
                            TileMap.cameraX = o.x - GameCanvas.screenWidth / 2;
                            TileMap.cameraY = o.y - GameCanvas.screenHeight / 2;
                        }

                        // The grid extent is the largest right and bottom hit edge over all
                        // objects.
                        if (collisionMap_widthInCells < o.x + o.hitOffsets[2]) {
                            collisionMap_widthInCells = o.x + o.hitOffsets[2];
                        }

                        if (collisionMap_heightInCells < o.y + o.hitOffsets[3]) {
                            collisionMap_heightInCells = o.y + o.hitOffsets[3];
                        }

                        Main.canvas.refresh();
                    }

                    statusObject = findObject(999);

                    if ((hudObject = findObject(0)) == null) {
                        hudObject = findObject(1);
                    }

                    supplyObject = findObject(10);

                    GameEngine.errorText += "o,";
                    // Patrol routes: a route count byte, then per route a waypoint count byte, and
                    // per waypoint x and y shorts and a frame byte.
                    LevelEngine.patrolPaths = new short[dis.readByte()][][];

                    for (int i = 0; i < LevelEngine.patrolPaths.length; i++) {
                        final byte b2 = dis.readByte();
                        LevelEngine.patrolPaths[i] = new short[b2][3];
                        for (int j = 0; j < b2; j++) {
                            LevelEngine.patrolPaths[i][j][0] = dis.readShort();
                            LevelEngine.patrolPaths[i][j][1] = dis.readShort();
                            LevelEngine.patrolPaths[i][j][2] = dis.readByte();
                        }
                    }

                    Main.canvas.refresh();
                    dis.close();
                    System.gc();
                } catch (Exception e) {
                    System.out.println("Levels file not found or corrupted.");
                    e.printStackTrace();
                }

                // Extents are rounded up to whole cells: a largest right edge of 1000 gives (1000
                // + 63) / 64 = 16 columns.
                LevelEngine.gridWidth = (collisionMap_widthInCells + COLLISION_GRID_CELL_SIZE - 1) / COLLISION_GRID_CELL_SIZE;
                LevelEngine.gridHeight = (collisionMap_heightInCells + COLLISION_GRID_CELL_SIZE - 1) / COLLISION_GRID_CELL_SIZE;
                LevelEngine.gridCells = null;
                LevelEngine.gridCells = new Node[gridWidth * gridHeight];

                // Linking happens only once the grid exists, so every object loaded above enters
                // its cells here.
                for (int i = 0; i < LevelEngine.objectCount; i++) {
                    final CollisionTile o = objects[i];
                    updateGridCells(o);
                }

                Main.canvas.refresh();
                GameEngine.errorText += "v,";

                int pcy = 0;

                // The camera snaps to playerObject at once, passing its attribute 13 only when its
                // type is 0 and 0 otherwise.
                if (playerObject.type == 0) {
                    pcy = playerObject.getAttr(13);
                }

                TileMap.snapCamera(playerObject.x, playerObject.y, pcy);
                // An empty message queue and a zero visit stamp start the level.
                messageQueue[0] = -1;
                visitStamp = 0;
                return;
            } catch (Error e) {
                GameEngine.screenState = 28;
                GameEngine.errorText += LevelEngine.objectCount + "/" + objectTotal + "e2 " + e.toString();
                return;
            }
        } catch (Error e) {
            GameEngine.screenState = 28;
            GameEngine.errorText += LevelEngine.objectCount + "/" + objectTotal + "e3 " + e.toString();
            return;
        }
    }

    /**
     * Advances the level by one step: runs or resumes each object's script, steps patrols,
     * compacts removed objects, moves the camera and runs the emitters.
     */
    public static final void update() {
        // The message queue is rebuilt on every update, so a queued draw command shows for one
        // update unless a script sends it again.
        messageIndex = 0;
        messageQueue[0] = -1;

        // With the cheat toggled, the player's stats[0] is set to 101 on every update.
        if (KeyState.cheatToggled && (hudObject != null)) {
            hudObject.stats[0] = 101;
        }

        for (int i = 0; i < objectCount; i++) {
            // Inactive or removed objects get no script, timer, patrol or bounds update.
            if (!objects[i].active || objects[i].removed) {
                continue;
            }

            final CollisionTile o = objects[i];

            // A waiting object only counts down; when the timer reaches 0 it resumes at resumePc
            // within the same update. The main script runs only on updates where the object is not
            // waiting.
            if (o.waitTimer > 0) {
                o.waitTimer--;

                if (o.waitTimer == 0) {
                    run(o.resumePc, o);
                }
            } else {
                // If the script throws, both pointers return to their values before the call, so
                // the failure does not shift the shared stack for the next object; the error is
                // printed with the object's type, script and last address.
                final int savedStackPointer = stackPointer;
                final int savedFramePointer = framePointer;
                try {
                    run(o.script, o);
                } catch (final Exception e) {
                    e.printStackTrace();
                    System.out.println("o.type: " + o.type);
                    System.out.println("script: " + o.script);
                    System.out.println("ip: " + instructionPointer);
                    stackPointer = savedStackPointer;
                    framePointer = savedFramePointer;
                }
            }

            // Patrol stepping compares only x: being within 4 units of the waypoint counts as
            // arrival, which sets patrolDir 0, copies the waypoint's frame value and moves to the
            // next waypoint, wrapping to the first. Otherwise patrolDir is 1 when the waypoint has
            // larger x and 2 when smaller: o.x 90 toward 103 gives 1.
            if (o.patrolEnabled && (o.patrolIndex >= 0)) {
                if (Math.abs(o.x - patrolPaths[o.patrolIndex][o.patrolStep][0]) < 5) {
                    o.patrolDir = 0;
                    o.patrolFrame = (byte) patrolPaths[o.patrolIndex][o.patrolStep][2];

                    o.patrolStep++;

                    if (o.patrolStep >= patrolPaths[o.patrolIndex].length) {
                        o.patrolStep = 0;
                    }
                } else {
                    if (o.x < patrolPaths[o.patrolIndex][o.patrolStep][0]) {
                        o.patrolDir = 1;
                    } else {
                        o.patrolDir = 2;
                    }
                }
            }

            o.refreshBounds();

            // A non-zero depth after an object's turn is printed, as each top-level script is
            // expected to leave the stack empty.
            if (stackPointer != 0) {
                System.out.println("Stack shift after object_type:" + objects[i].type + ", peek = " + stackPointer);
            }
        }

        // Compaction moves live objects forward in their order and swaps removed ones behind
        // objectCount, where allocObject can recycle them: A, B removed, C becomes A, C, B with
        // objectCount 2.
        if (objectsRemoved) {
            int kept = 0;

            for (int i = 0; i < objectCount; i++) {
                if (!objects[i].removed) {
                    if (i != kept) {
                        final CollisionTile tmp = objects[kept];
                        objects[kept] = objects[i];
                        objects[i] = tmp;
                    }

                    kept++;
                }
            }

            objectCount = kept;
            objectsRemoved = false;
        }

        // The camera follows playerObject; during a shake each axis gets a random offset smaller
        // than shakeRange in size, and the timer drops by one per update.
        if (playerObject != null) {
            int pcy = 0;

            if (playerObject.type == 0) {
                pcy = playerObject.getAttr(13);
            }

            int sx = 0;
            int sy = 0;

            if (shakeTimer > 0) {
                sx = random.nextInt() % shakeRange;
                sy = random.nextInt() % shakeRange;
                shakeTimer--;
            }

            TileMap.moveCamera(playerObject.x + sx, playerObject.y + sy, pcy, true);
        }

        // Emitters run last, after every script has had its chance to spawn effects in this
        // update.
        updateEffects();
    }

    /**
     * Draws the map background, then objects layer by layer from 3 down to 0 in table order, then
     * particles, queued messages and the HUD, and finally advances frameCounter.
     */
    public static final void render(final Graphics g) {
        TileMap.drawBackground(g);

        System.currentTimeMillis();
        renderedCount = 0;

        for (int l = 3; l >= 0; l--) {
            for (int i = 0; i < objectCount; i++) {
                if (!objects[i].visible || objects[i].layer != l) {
                    continue;
                }

                final CollisionTile o = objects[i];

                final int x = o.x;
                final int y = o.y;
                final int clipX = TileMap.cameraX;
                final int clipY = TileMap.cameraY;

                // onScreen needs the whole hit box inside both the camera view and the map limits;
                // a partly visible object is drawn only when alwaysDraw is set. Opcode -20 reads
                // this flag during the next update.
                if (x + o.hitLeft >= clipX && y + o.hitTop >= clipY
                        && x + o.hitRight <= clipX + GameCanvas.screenWidth
                        && y + o.hitBottom <= clipY + GameCanvas.screenHeight
                        && x + o.hitLeft >= TileMap.mapOriginX && y + o.hitTop >= TileMap.mapOriginY
                        && x + o.hitRight <= TileMap.limitRight && y + o.hitBottom <= TileMap.limitBottom) {
                    o.onScreen = true;
                } else {
                    o.onScreen = false;
                }

                if (o.alwaysDraw || o.onScreen) {
                    renderedCount++;

                    if (o.sprite != null) {
                        // A repeat count of 0 on either axis draws the sprite once; otherwise it
                        // is tiled.
                        if ((o.repeatX == 0) || (o.repeatY == 0)) {
                            Sprite.draw(g, o.sprite, x - clipX, y - clipY);
                        } else {
                            // tile the sprite repeatX by repeatY times
                            int dx = x - clipX;
                            int dy = y - clipY;

                            // Tiles are spaced by the sprite's width and height at index 0, and a
                            // tile wholly outside the screen is skipped: a 16-pixel sprite
                            // repeated 3 by 2 covers 48 by 32 pixels.
                            for (int j = 0; j < o.repeatY; j++) {
                                for (int k = 0; k < o.repeatX; k++) {
                                    if ((dx <= GameCanvas.screenWidth) && ((dx + Sprite.width(o.sprite.id, 0)) > 0) && (dy <= GameCanvas.screenHeight) && ((dy + Sprite.height(o.sprite.id, 0)) > 0)) {
                                        Sprite.draw(g, o.sprite, dx, dy);
                                    }

                                    dx += Sprite.width(o.sprite.id, 0);
                                }

                                dx = x - clipX;
                                dy += Sprite.height(o.sprite.id, 0);
                            }
                        }
                    }
                }

                // For visible type-0 objects the overlay frame is drawn at the object's position
                // with its sprite's lastFrame, so such an object needs a sprite while the overlay
                // is on.
                if ((objects[i].type == 0) && (overlayFrame != -1)) {
                    Sprite.draw(g, objects[i].x - TileMap.cameraX, objects[i].y - TileMap.cameraY, overlayFrame, objects[i].sprite.lastFrame);
                }
            }
        }

        renderParticles(g);

        // Queued messages are replayed only in screen state 6, each id advancing by its own entry
        // size: 6 ints for ids 2 and 4, 4 for 3, 6 and 8, and 3 for 7.
        if (GameEngine.screenState == 6) {
            messageIndex = 0;

            while (messageQueue[messageIndex] != -1) {
                switch (messageQueue[messageIndex]) {
                    case 2:
                        // Two rounded outlines one pixel apart, with corner arcs a third of the
                        // width.
                        g.setColor(colorFromCode(messageQueue[messageIndex + 5]));

                        g.drawRoundRect(messageQueue[messageIndex + 1] - TileMap.cameraX, messageQueue[messageIndex + 2] - TileMap.cameraY, messageQueue[messageIndex + 3], messageQueue[messageIndex + 4], messageQueue[messageIndex + 3] / 3, messageQueue[messageIndex + 3] / 3);
                        g.drawRoundRect(messageQueue[messageIndex + 1] - 1 - TileMap.cameraX, messageQueue[messageIndex + 2] - 1 - TileMap.cameraY, messageQueue[messageIndex + 3] + 2, messageQueue[messageIndex + 4] + 2, (messageQueue[messageIndex + 3] + 2) / 3, (messageQueue[messageIndex + 3] + 2) / 3);
                        messageIndex += 6;
                        continue;
                    case 3:
                        BitmapFont.drawText(g, "" + messageQueue[messageIndex + 3], messageQueue[messageIndex + 1] - TileMap.cameraX, messageQueue[messageIndex + 2] - TileMap.cameraY, Graphics.BASELINE | Graphics.HCENTER);
                        messageIndex += 4;
                        continue;
                    case 4:
                        g.setColor(colorFromCode(messageQueue[messageIndex + 5]));

                        g.fillRect(messageQueue[messageIndex + 1] - TileMap.cameraX, messageQueue[messageIndex + 2] - TileMap.cameraY, messageQueue[messageIndex + 3], messageQueue[messageIndex + 4]);
                        messageIndex += 6;
                        continue;
                    case 6:
                        BitmapFont.drawText(g, GameEngine.translations.getString("STR" + messageQueue[messageIndex + 3]), messageQueue[messageIndex + 1] - TileMap.cameraX, messageQueue[messageIndex + 2] - TileMap.cameraY, Graphics.BASELINE | Graphics.LEFT);
                        messageIndex += 4;
                        continue;
                    case 7:
                        // The text box was wrapped when message 7 was sent; here it is only
                        // painted.
                        TextBox.paint(g);
                        messageIndex += 3;
                        continue;
                    case 8:
                        Sprite.draw(g, scratchSprite, messageQueue[messageIndex + 1] - TileMap.cameraX, messageQueue[messageIndex + 2] - TileMap.cameraY);
                        messageIndex += 4;
                        continue;
                    default:
                        continue;
                }
            }
        }

        // The HUD is skipped in screen state 30, the state message 11 sets for the help pages.
        if (GameEngine.screenState != 30) {
            if (hudObject != null) {
                // Health bar: frame 3 is drawn first and frame 8 over it, clipped to iconWidth
                // plus healthBarWidth * health / 100, so health 50 with a 40-pixel bar shows the
                // icon plus 20 pixels. The clip is restored to the full screen afterwards.
                Sprite.draw(g, 0, 0, 2, 3);

                if ((flashTimer % 2) != 0) {
                    g.setClip(0, 0, GameEngine.iconWidth + ((GameEngine.healthBarWidth * hudObject.stats[0]) / 100), GameCanvas.screenHeight);
                    Sprite.draw(g, 0, 0, 2, 8);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }

                if (flashTimer > -1) {
                    flashTimer--;
                }

                if (hudObject.typeId == 0) {
                    Sprite.draw(g, 0, 0, 2, 4);
                } else {
                    Sprite.draw(g, 0, 0, 2, 5);
                }

                // The weapon icon is frame stats[19] of set 7. Its number comes from the stat
                // index a lookup table gives for that weapon, keyCodes for typeId 0 or digitKeys
                // offset by 8 otherwise, and -1 there means no number is shown.
                Sprite.draw(g, hudX, hudY, 7, hudObject.stats[19]);

                final int ammoStat;

                if (hudObject.typeId == 0) {
                    ammoStat = MenuConstants.keyCodes[hudObject.stats[19]];
                } else {
                    ammoStat = MenuConstants.digitKeys[hudObject.stats[19] - 8];
                }

                if (ammoStat != -1) {
                    BitmapFont.drawText(g, "" + hudObject.stats[ammoStat], hudX + hudLabelDx, hudY + hudLabelDy, Graphics.TOP | Graphics.HCENTER);
                }

                // The enemy counter moves to the alternate row when the melee counter takes the
                // main row.
                if (showEnemyCounter) {
                    final int rowY;

                    if (showMeleeCounter) {
                        rowY = hudAltY;
                    } else {
                        rowY = hudY;
                    }

                    Sprite.draw(g, hudMeleeX, rowY, 57, 0);
                    BitmapFont.drawText(g, "" + (statusObject.stats[11] + statusObject.stats[2]) + "/" + statusObject.stats[10], hudMeleeX, rowY + hudLabelDy, Graphics.TOP | Graphics.HCENTER);
                }

                // The host counter takes the main row only when neither the melee nor the enemy
                // counter is shown.
                if (showHostCounter) {
                    final int rowY;

                    if (!showMeleeCounter && !showEnemyCounter) {
                        rowY = hudY;
                    } else {
                        rowY = hudAltY;
                    }

                    Sprite.draw(g, hudMeleeX, rowY, 57, 4);
                    BitmapFont.drawText(g, "" + (statusObject.stats[12] - statusObject.stats[4]), hudMeleeX + hudLabelDx, rowY + hudLabelDy, Graphics.TOP | Graphics.HCENTER);
                }

                if (showSpecialBadge) {
                    Sprite.draw(g, hudSpecialX, hudY, 7, hudObject.stats[45]);

                    final int specialFrame;

                    if (hudObject.typeId == 0) {
                        specialFrame = MenuConstants.keyCodes[hudObject.stats[45]];
                    } else {
                        specialFrame = MenuConstants.digitKeys[hudObject.stats[45] - 8];
                    }

                    BitmapFont.drawText(g, "" + hudObject.stats[specialFrame], hudSpecialX + hudLabelDx, hudY + hudLabelDy, Graphics.TOP | Graphics.HCENTER);
                }

                // stats[37] picks the extra icons: 10 shows frame 2, 11 shows frame 3, and 21
                // shows both.
                final short keys = hudObject.stats[37];

                if ((keys == 10) || (keys == 21)) {
                    Sprite.draw(g, hudTimerX, hudAltY, 57, 2);
                }

                if ((keys == 11) || (keys == 21)) {
                    Sprite.draw(g, hudHostX, hudAltY, 57, 3);
                }
            }

            // The melee counter and score badge read statusObject and are drawn even without a
            // player object; the score shown is stats[14] / 25.
            if (showMeleeCounter) {
                Sprite.draw(g, hudMeleeX, hudY, 57, 1);
                BitmapFont.drawText(g, "" + (statusObject.stats[9] - statusObject.stats[0]), hudMeleeX + hudLabelDx, hudY + hudLabelDy, Graphics.TOP | Graphics.HCENTER);
            }

            if (showScoreBadge) {
                Sprite.draw(g, 0, 0, 2, 9);
                BitmapFont.drawText(g, "" + statusObject.stats[14] / 25, GameEngine.scoreBadgeX, GameEngine.scoreBadgeY, Graphics.BASELINE | Graphics.HCENTER);
            }

            // The health badge shows supplyObject's stats[10] next to icon frame 10.
            if (showHealthBadge) {
                Sprite.draw(g, hudX, hudY, 7, 10);
                BitmapFont.drawText(g, "" + supplyObject.stats[10], hudX + hudLabelDx, hudY + hudLabelDy, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (GameEngine.screenState == 6) {
            Sprite.draw(g, Config.leftIconX, Config.softIconY, 2, 1);
        }

        // frameCounter advances here, once per rendered frame.
        frameCounter++;
    }

    /**
     * Returns bit index of the object's flags as 0 or 1.
     */
    private static int flagBit(final CollisionTile o, final int index) {
        return (o.flags >> index) & 1;
    }

    /**
     * Skips i bytes by reading them into a 256-byte buffer: 600 bytes is two full reads and one of
     * 88. readFully throws at the end of the stream; the exception is printed and the stream is
     * left wherever reading stopped.
     */
    private static void skipBytes(final DataInputStream dis, final int i) {
        final byte[] array = new byte[256];
        final int i2 = i / 256;
        final int i3 = i % 256;

        try {
            for (int i5 = 0; i5 < i2; i5++) {
                dis.readFully(array);
            }

            dis.readFully(array, 0, i3);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Clears per-level engine state: empties the particle and emitter pools, drops the object
     * table, replaces the stack with a fresh one, hides every HUD element, turns the overlay off
     * and restarts frameCounter. initialise calls it, and loadLevel builds a new object table.
     */
    public static void reset() {
        particleCount = 0;
        effectCount = 0;

        objects = null;
        stack = null;

        stack = new int[STACK_SIZE];
        framePointer = 0;
        stackPointer = 0;

        objectCount = 0;
        overlayFrame = -1;

        objectsRemoved = false;
        showHealthBadge = (showScoreBadge = (showMeleeCounter = (showEnemyCounter = (showHostCounter = showSpecialBadge = false))));

        GameEngine.drawPending = false;

        shakeTimer = 0;

        System.currentTimeMillis();
        frameCounter = 0;
    }

    /** Draws and advances the particles; each one is packed into two longs. */
    public static void renderParticles(final Graphics g) {
        // Element 0 layout, from bit 0: y (16 bits), x (16), vy (4), vx (4), speed divider (2),
        // motion (2), life (8), colour (3), shape (1). Element 1 holds the origin, y in the low 16
        // bits and x above. Each particle is drawn, moved, aged and written back in one pass.
        for (int i = 0; i < particleCount; i++) {
            final long l = particles[i][0];

            short py = (short) (l & 0xffffL);
            short px = (short) ((l & 0xffff0000L) >> 16);

            // Velocities are 4-bit: 0 to 7 as is, and a negative v stored as 7 - v, so -1 is 8 and
            // -3 is 10; decoding 8 gives 7 - 8 = -1.
            byte vy = (byte) ((l & 0xf00000000L) >> 32);

            if (vy > 7) {
                vy = (byte) (7 - vy);
            }

            byte vx = (byte) ((l & 0xf000000000L) >> 36);

            if (vx > 7) {
                vx = (byte) (7 - vx);
            }

            final byte speedDivider = (byte) ((l & 0x30000000000L) >> 40);
            final byte motion = (byte) ((l & 0xc0000000000L) >> 42);
            // Life is read as a signed byte, so a stored -1 stays -1 and such a particle never
            // ages.
            byte life = (byte) ((l & 0xff00000000000L) >> 44);
            final byte color = (byte) ((l & 0x70000000000000L) >> 52);
            final byte shape = (byte) ((l & 0x80000000000000L) >> 55);

            final short originY = (short) (particles[i][1] & 0xffffL);
            final short originX = (short) ((particles[i][1] & 0xffff0000L) >> 16);

            final int screenX = px - TileMap.cameraX;
            final int screenY = py - TileMap.cameraY;

            // Only particles strictly inside the screen are drawn: shape 0 as one pixel, shape 1
            // as a streak 2 pixels wide and Config.particleTrailLength tall.
            if ((screenX > 0) && (screenY > 0) && (screenX < GameCanvas.screenWidth) && (screenY < GameCanvas.screenHeight)) {
                g.setColor(MenuConstants.colors[color]);
                if (shape == 0) {
                    g.fillRect(screenX, screenY, 1, 1);
                } else {
                    g.fillRect(screenX, screenY, 2, Config.particleTrailLength);
                }
            }

            // Movement happens every speedDivider + 1 frames, so divider 1 moves on even frames
            // only.
            if ((frameCounter % (speedDivider + 1)) == 0) {
                px += vx;
                py += vy;
            }

            switch (motion) {
                // Motion 1 adds gravity and drag: every third frame vy grows by 1 up to
                // maxFallSpeed, and on other frames divisible by 4 vx steps once toward 0. Frame
                // 12 counts as a gravity frame, not a drag frame.
                case 1:
                    if ((frameCounter % 3) == 0) {
                        if (vy < MenuConstants.maxFallSpeed) {
                            vy++;
                        }
                        break;
                    }

                    if ((frameCounter % 4) == 0) {
                        if (vx < 0) {
                            vx++;
                            break;
                        }

                        if (vx > 0) {
                            vx--;
                        }
                    }
                    break;
                case 2:
                    // Motion 2 wanders: every 20 frames new random velocities are picked, a zero
                    // replaced by 1, and a particle farther from its origin than the wander range
                    // on an axis steps back and reverses on that axis.
                    if ((frameCounter % 20) == 0) {
                        if ((vx = (byte) (random.nextInt() % Config.wanderSpeed)) == 0) {
                            vx = 1;
                        }

                        if ((vy = (byte) (random.nextInt() % Config.wanderSpeed)) == 0) {
                            vy = 1;
                        }
                    }

                    if (Math.abs(px - originX) > Config.wanderRangeX) {
                        px -= vx;
                        vx = (byte) (-vx);
                    }

                    if (Math.abs(py - originY) > Config.wanderRangeY) {
                        py -= vy;
                        vy = (byte) (-vy);
                    }
                    break;
                default:
                    break;
            }

            // Life drops by one per frame unless it is -1; a particle created with life 5 is
            // removed on its fifth pass.
            if (life > -1) {
                life--;
            }

            // Negative velocities are re-encoded as 7 - v before packing.
            if (vy < 0) {
                vy = (byte) (7 - vy);
            }

            if (vx < 0) {
                vx = (byte) (7 - vx);
            }

            particles[i][0] = (py & 0xffffL) | ((px & 0xffffL) << 16) | ((vy & 0xffL) << 32) | ((vx & 0xffL) << 36) | ((life & 0xffL) << 44) | ((speedDivider & 0xffL) << 40) | ((motion & 0xffL) << 42) | ((color & 0xffL) << 52) | ((shape & 0xffL) << 55);
            particles[i][1] = (originY & 0xffffL) | ((originX & 0xffffL) << 16);

            // An expired particle swaps with the last live one and the index steps back, so the
            // swapped-in particle is still processed in this pass.
            if (life == 0) {
                if (i < (particleCount - 1)) {
                    final long[] ai = particles[i];
                    particles[i] = particles[particleCount - 1];
                    particles[particleCount - 1] = ai;
                    i--;
                }

                particleCount--;
            }
        }
    }

    /** Lets every active emitter spawn its particles and ages it. */
    public static void updateEffects() {
        // Element 1 layout, from bit 0: type (2 bits), size mode (2), colour (4), lifetime (8),
        // rate (4), count (4), direction (3). Element 0 holds y in the low 16 bits and x in the
        // high 16, recovered with its sign by the shift.
        for (int i = 0; i < effectCount; i++) {
            final short ey = (short) effects[i][0];
            final short ex = (short) (effects[i][0] >> 16);
            final byte type = (byte) (effects[i][1] & 0x3);
            final byte sizeMode = (byte) ((effects[i][1] & 0xc) >> 2);
            final byte color = (byte) ((effects[i][1] & 0xf0) >> 4);
            byte lifetime = (byte) (effects[i][1] >> 8 & 0xff);
            final byte rate = (byte) ((effects[i][1] & 0xf0000) >> 16);
            final byte count = (byte) ((effects[i][1] & 0xf00000) >> 20);
            final int direction = (effects[i][1] & 0x7000000) >> 24;

            // An emitter spawns count particles every rate + 1 frames while the pool has room;
            // particles beyond the 100th are dropped.
            if ((frameCounter % (rate + 1)) == 0) {
                byte vx = 0;
                byte vy = 0;
                byte speedDivider = 0;
                int motion = 0;
                byte life = 0;
                byte particleColor = 0;

                for (int n = 0; n < count; n++) {
                    if (particleCount < 100) {
                        final short spawnX = ex;
                        final short spawnY = ey;

                        // Colours 0 to 5 are used as is; 6, 7 and 8 pick randomly between 0 and 1,
                        // 2 and 3, or 4 and 5. Other codes leave it at 0.
                        if (color < 6) {
                            particleColor = color;
                        } else if (color == 6) {
                            particleColor = (byte) (Math.abs(random.nextInt()) % 2);
                        } else if (color == 7) {
                            particleColor = (byte) (Math.abs(random.nextInt()) % 2 + 2);
                        } else if (color == 8) {
                            particleColor = (byte) (Math.abs(random.nextInt()) % 2 + 4);
                        }

                        final byte shape;

                        // Size mode 2 picks the shape at random per particle; modes 0 and 1 give
                        // that shape directly.
                        if (sizeMode == 2) {
                            shape = (byte) (Math.abs(random.nextInt()) % 2);
                        } else {
                            shape = sizeMode;
                        }

                        final short originX = spawnX;
                        final short originY = spawnY;

                        switch (type) {
                            // Type 0 is a burst: random velocity on both axes, moved off zero when
                            // both are 0, gravity motion, life 5 to 14 frames and a random divider
                            // of 0 or 1.
                            case 0:
                                vx = (byte) (random.nextInt() % Config.particleSpeedLarge);
                                vy = (byte) (random.nextInt() % Config.particleSpeedLarge);

                                if ((vx == 0) && (vy == 0)) {
                                    vx = Config.particleSpeedSmall;
                                }

                                motion = 1;
                                life = (byte) (Math.abs(random.nextInt()) % 10 + 5);
                                speedDivider = (byte) (Math.abs(random.nextInt()) % 2);
                                break;
                            case 1:
                                // Type 1 is a spray with gravity and life 5 to 24 frames; the
                                // direction field picks one of eight velocity ranges built from
                                // the Config speeds.
                                motion = 1;
                                life = (byte) (Math.abs(random.nextInt()) % 20 + 5);
                                speedDivider = 0;

                                switch (direction) {
                                    case 0:
                                        vx = (byte) (random.nextInt() % Config.particleSpeedSmall);
                                        vy = (byte) (Math.abs(random.nextInt()) % Config.particleSpeedLarge - Config.particleSpeedLift);
                                        break;
                                    case 1:
                                        vx = (byte) (Math.abs(random.nextInt()) % Config.particleSpeedSmall + Config.particleSpeedLarge);
                                        vy = (byte) (Math.abs(random.nextInt()) % Config.particleSpeedMedium - Config.particleSpeedOffset);
                                        break;
                                    case 2:
                                        vx = (byte) (Math.abs(random.nextInt()) % Config.particleSpeedSmall + Config.particleSpeedLarge);
                                        vy = (byte) (random.nextInt() % Config.particleSpeedSmall);
                                        break;
                                    case 3:
                                        vx = (byte) (Math.abs(random.nextInt()) % Config.particleSpeedSmall + Config.particleSpeedMedium);
                                        vy = (byte) (Math.abs(random.nextInt()) % Config.particleSpeedMedium + Config.particleSpeedMedium);
                                        break;
                                    case 4:
                                        vx = (byte) (random.nextInt() % Config.particleSpeedSmall);
                                        vy = (byte) (Math.abs(random.nextInt()) % Config.particleSpeedSmall + Config.particleSpeedMedium);
                                        break;
                                    case 5:
                                        vx = (byte) (Math.abs(random.nextInt()) % Config.particleSpeedSmall - Config.particleSpeedLarge);
                                        vy = (byte) (Math.abs(random.nextInt()) % Config.particleSpeedMedium + Config.particleSpeedMedium);
                                        break;
                                    case 6:
                                        vx = (byte) (Math.abs(random.nextInt()) % Config.particleSpeedSmall - Config.particleSpeedOffset);
                                        vy = (byte) (random.nextInt() % Config.particleSpeedSmall);
                                        break;
                                    case 7:
                                        vx = (byte) (Math.abs(random.nextInt()) % Config.particleSpeedSmall - Config.particleSpeedOffset);
                                        vy = (byte) (Math.abs(random.nextInt()) % Config.particleSpeedMedium - Config.particleSpeedOffset);
                                        break;
                                    default:
                                        break;
                                }

                                break;
                            case 2:
                            // Types 2 and 3 wander around the spawn point; type 2 particles live
                            // 127 frames and type 3 ones never expire.
                            case 3:
                                vx = (byte) (random.nextInt() % Config.particleSpeedLarge);
                                vy = (byte) (random.nextInt() % Config.particleSpeedLarge);

                                if ((vx == 0) && (vy == 0)) {
                                    vx = Config.particleSpeedSmall;
                                }

                                motion = 2;

                                if (type == 3) {
                                    life = -1;
                                } else {
                                    life = Byte.MAX_VALUE;
                                }

                                speedDivider = (byte) (Math.abs(random.nextInt()) % 2);
                                break;
                            default:
                                break;
                        }

                        if (vy < 0) {
                            vy = (byte) (7 - vy);
                        }

                        if (vx < 0) {
                            vx = (byte) (7 - vx);
                        }

                        particles[particleCount][0] = (spawnY & 0xffffL) | ((spawnX & 0xffffL) << 16) | ((vy & 0xffL) << 32) | ((vx & 0xffL) << 36) | ((life & 0xffL) << 44) | ((speedDivider & 0xffL) << 40) | ((motion & 0xffL) << 42) | ((particleColor & 0xffL) << 52) | ((shape & 0xffL) << 55);
                        particles[particleCount][1] = (originY & 0xffffL) | ((originX & 0xffffL) << 16);
                        particleCount++;
                    }
                }
            }

            // Emitter lifetime drops by one per update unless it is -1; lifetime 1 spawns once and
            // is removed in the same pass.
            if (lifetime > -1) {
                lifetime--;
            }

            // Fields are packed back with the new lifetime; removal swaps with the last emitter
            // and revisits the index, as for particles.
            effects[i][0] = (ey & 0xffff) | ((ex & 0xffff) << 16);
            effects[i][1] = (type & 0xff) | ((sizeMode & 0xff) << 2) | ((color & 0xff) << 4) | ((lifetime & 0xff) << 8) | ((rate & 0xff) << 16) | ((count & 0xff) << 20) | ((direction & 0xff) << 24);

            if (lifetime == 0) {
                if (i < (effectCount - 1)) {
                    final int[] ai = effects[i];
                    effects[i] = effects[effectCount - 1];
                    effects[effectCount - 1] = ai;
                    i--;
                }

                effectCount--;
            }
        }
    }

    private static void spawnEffect(final short x, final short y, final byte type, final byte lifetime, final byte rate, final byte color, final byte sizeMode, final byte count, final byte direction) {
        // With all 16 slots in use the request is dropped.
        if (effectCount == 16) {
            return;
        }

        effects[effectCount][0] = (y & 0xffff) | ((x & 0xffff) << 16);
        // The packed word has its size-mode bits set to 1 and its rate bits left 0, whatever
        // values are passed for those two, so emitted particles get shape 1 and the emitter fires
        // every frame.
        effects[effectCount][1] = (type & 0xff) | 4 | ((color & 0xff) << 4) | ((lifetime & 0xff) << 8) | ((count & 0xff) << 20) | ((direction & 0xff) << 24);

        effectCount++;
    }

    private static byte[] loadExtraCode(final byte b) throws IOException {
        // extcode.dat starts with a count byte and that many 16-bit offsets, measured from the end
        // of that table; each block is a 16-bit length followed by its bytes. The block with index
        // b is returned.
        final DataInputStream dataInputStream = new DataInputStream(Main.canvas.getClass().getResourceAsStream("/extcode.dat"));

        final short[] offsets = new short[dataInputStream.readByte()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = dataInputStream.readShort();
        }

        skipBytes(dataInputStream, offsets[b]);

        final short length = dataInputStream.readShort();
        final byte[] buffer = new byte[length];

        dataInputStream.readFully(buffer);
        dataInputStream.close();

        return buffer;
    }

    public static CollisionTile findObject(final int type) {
        // Returns the first live object in table order with the given typeId, or null. Opcode -9
        // and compaction reorder the table, so with several matches the one returned can change.
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i].typeId == type) && !objects[i].removed) {
                return objects[i];
            }
        }

        return null;
    }

    /** Expands a 12-bit 0xRGB colour code to 24-bit RGB. */
    private static int colorFromCode(final int colCode) {
        // Multiplying a 4-bit channel by 17 spreads 0..15 evenly over 0..255: 0xF80 gives red 255,
        // green 136 and blue 0, which is 0xFF8800.
        final int r1 = ((colCode & 0xf00) >> 8) * 17;
        final int g = ((colCode & 0xf0) >> 4) * 17;
        final int b = (colCode & 0xf) * 17;

        return (r1 << 16) + (g << 8) + b;
    }

}
