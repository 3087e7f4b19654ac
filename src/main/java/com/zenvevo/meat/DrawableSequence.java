/*
 * Holds an ordered array of frames, steps through them by looping or by bouncing back and forth,
 * and draws whichever frame is current. Each change to the frame list recomputes baseBounds as the
 * union of all frame rectangles, and copies it into currentBounds while that is still empty.
 * Callers drive playback with advance, passing a tick value, or with update, which clears
 * GameSettings.frameLock around its call to advance so the lock check passes. When a finite
 * maxCycles is used up, currentIndex becomes 65535 and draw returns false.
 */
package com.zenvevo.meat;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A sequential animation of drawable frames. */
public class DrawableSequence {
    // General animation data
    private Frame[] frames = new Frame[0];
    public boolean enabled = true;
    /**
     * Index into frames; 65535 marks a sequence that has used up its cycles, which draw treats as
     * stopped.
     */
    private int currentIndex = 0;
    boolean finished = false;
    /**
     * In bounce mode the turn at each end counts as one cycle, so a full back-and-forth counts
     * twice.
     */
    private transient int cycleCount = 0; // number of times sequence has looped
    private static final int[] emptyBounds = new int[] {0,0,0,0};
    /**
     * Filled from baseBounds only while its width and height are both 0, so once set, later frame
     * changes do not overwrite it.
     */
    int[] currentBounds = new int[] {0,0,0,0};
    /**
     * Number of distinct ticks advance must see before the frame changes; 1 or less changes it on
     * every new tick.
     */
    private int frameDelay = 1; // pause between frames
    /** 0 repeats the animation, 1 bounces it back and forth */
    private int playMode        = 0;
    /**
     * 65535 means loop forever; any other value stops the sequence once cycleCount reaches it.
     */
    private transient int maxCycles     = 65535;
    /**
     * Only read in bounce mode: 3 steps forward, 4 steps backward.
     */
    private transient int direction     = 3;
    private transient int tickCount     = 0;
    private transient boolean paused    = false;
    /**
     * While false, draw shows nothing but still returns true.
     */
    private transient boolean active    = true;
    DrawableSequence parent = null;
    static DrawableSequence defaultSequence = new DrawableSequence();

    /**
     * Starts with a single plain Drawable, and refreshState marks a one-frame sequence finished.
     */
    public DrawableSequence () {
        addFrame(new Drawable());
        computeBounds();
    }

    public DrawableSequence (Image image) {
        this(new ImageDrawable(image));
    }

    /**
     * Cuts frameCount equal frames from one row of the image, moving right by frameWidth each time
     * while startY stays fixed; each frame is an ImageDrawable at 0,0 clipped to its cell. For
     * example startX 0, frameWidth 16 and frameCount 3 give cells starting at x 0, 16 and 32.
     */
    public DrawableSequence(Image image, int startX, int startY, int frameWidth, int frameHeight, int frameCount) {
        super();

        for (int i=0; i < frameCount; i++) {
            int[] frameBounds = GameSettings.frameBounds(startX, startY, frameWidth, frameHeight);

            addFrame(new ImageDrawable(0,0, image, frameBounds, null));

            startX += frameWidth;
        }
    }

    public DrawableSequence(Frame frame) {
        super();

        addFrame(frame);
        computeBounds();
        syncCurrentBounds();
    }

    public boolean draw(Graphics g, int x, int y) {
        // 65535 is the stopped marker set by advance; false tells the caller the sequence has
        // ended.
        if (currentIndex == 65535)  return false;


        // The length check covers an index left past the end, for example after clearFrames, which
        // does not reset currentIndex.
        if (active && currentIndex < frames.length) {
            frames[currentIndex].draw(g, x, y);
        }

        return true;
    }

    public void markFinished() {
        finished = true;
    }

    public Frame getFrame(int i) {
        return frames[i];
    }

    public void setIndex(int i) {
        // Out-of-range indexes are ignored, leaving the current frame unchanged.
        if (i >= 0 && i <= frames.length - 1) currentIndex = i;
    }

    public void addFrame(Frame frame) {
        // A new array one slot larger keeps frames exactly full, so frames.length is the frame
        // count everywhere else.
        Frame[] newFrames = new Frame[frames.length+1];
        System.arraycopy(frames, 0, newFrames, 0, frames.length);
        newFrames[frames.length] = frame;
        frames = newFrames;
        refreshState();
    }

    private final void refreshState() {
        computeBounds();
        syncCurrentBounds();

        // A single frame has nothing to animate, so it counts as finished at once; any other count
        // clears the flag.
        if (frames.length == 1) finished = true;
        else finished = false;
    }

    public void setParent(DrawableSequence sequence) {
        parent = sequence;
    }

    /** Advance to the next frame if necessary. Returns true is sequence hasn't finished yet */
    public boolean update() {
        // advance returns early while frameLock is nonzero, so the lock is zeroed for this one
        // call and put back afterwards.
        int oldFrameLock = GameSettings.frameLock;
        GameSettings.frameLock = 0; // unlock to force update
        boolean result = advance(GameSettings.clampTick(Integer.MAX_VALUE));
        GameSettings.frameLock = oldFrameLock;
        return result;
    }

    private transient int lastTick;
    private boolean running = true;

    public final boolean advance(int ticks) {
        // Make sure this frame should be updated?
        if (GameSettings.frameLock != 0 || lastTick == ticks)
            return running;
        // A second call with the same tick value returns at once, so one tick moves at most one
        // frame.
        lastTick = ticks;

        // With frameDelay 3, the first two new ticks only count up and the third moves the frame
        // and resets the count.
        if (++tickCount < frameDelay) return true; // keep sequence running
        tickCount = 0;

        // advance to the next frame
        if (playMode == 0 || playMode == 1 && direction == 3) {
            // Reached in mode 0, or in mode 1 while direction is 3, since && binds before ||; the
            // other branch acts only for mode 1 going backward, so any other mode leaves the index
            // alone.
            currentIndex++;
            // reached end of sequence?
            if (currentIndex > frames.length - 1) {
                cycleCount++;
                // The 65535 sentinel skips the limit, so the sequence wraps or turns instead of
                // stopping.
                if (cycleCount >= maxCycles && maxCycles != 65535) {
                    // reached end of sequence
                    currentIndex = 65535;
                    running = false;
                    return false;
                } else if (playMode == 0) {  // go back to beginning?
                    currentIndex = 0;
                } else if (playMode == 1) { // turn around and reverse?
                    direction = 4;   // bounce off the bottom
                    // Stepping back 2 from one past the end lands on the second-to-last frame, so
                    // the last frame is not shown twice: with 4 frames the order is
                    // 0,1,2,3,2,1,0,1,2. With one frame the index is 1 here and falls back to 0.
                    if (currentIndex >= 2) // keep keyframes from repeating themselves
                        currentIndex -= 2;
                    else
                        currentIndex = 0;
                }
            }
        } else {  // backwards direction
            if (playMode == 1 && direction == 4) {
                currentIndex--;
                if (currentIndex < 0) {
                    // Bounce off the top
                    cycleCount++;
                    if (cycleCount >= maxCycles && maxCycles != 65535) {
                                    // reached end of sequence?
                        currentIndex = 65535;
                        running = false;
                        return false;
                    }
                    direction = 3;
                    // From -1 this gives 1, so frame 0 is not shown twice; the else case is
                    // reached only when there are no frames.
                    if (currentIndex <= frames.length - 2){ // keep keyframes from repeating themselves
                        currentIndex += 2;
                    } else {
                        currentIndex = 0 ;
                    }
                }
            }

        }

        return true;
    }

    public Frame[] getFrames() {
        return frames;
    }

    public void setFrames(Frame[] newFrames) {
        frames = newFrames;
        refreshState();
    }

    /** maxCycles takes an int, 65535 for infinite repetition */
    public void setMaxCycles(int cycles) {
        // cycleCount restarts so the new limit counts from now.
        maxCycles = cycles;
        cycleCount = 0;
    }

    public void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    public void setCurrentBounds(int[] bounds) {
        // Copies four values into the existing array, so references from getCurrentBounds keep
        // seeing the update.
        System.arraycopy(bounds, 0, currentBounds, 0, 4);
    }

    /** Rewind this animation and all its keyframes to a default state */
    public void reset() {
        // Rewinds each frame's own state and bounds; currentIndex, cycleCount and direction keep
        // their values.
        resetFrames();
        computeBounds();
        syncCurrentBounds();
    }

    public final void syncCurrentBounds() {
        // Width and height both 0 mean the bounds were never set, so base bounds are copied in;
        // any other current bounds are kept.
        if (currentBounds[2] == 0 && currentBounds[3] == 0)
            System.arraycopy(getBaseBounds(), 0, currentBounds, 0, 4);
    }

    public int[] getCurrentBounds() {
        return currentBounds;
    }

    public final int[] getBaseBounds() {
        if (baseBounds == null) return null;
        return baseBounds;
    }

    public void setBaseBounds(int[] bounds) {
        // Writes into the array computeBounds allocated; the next computeBounds call with frames
        // present replaces these values.
        baseBounds[0] = bounds[0];
        baseBounds[1] = bounds[1];
        baseBounds[2] = bounds[2];
        baseBounds[3] = bounds[3];
    }

    private int[] baseBounds;

    public void resetFrames() {
        // rewind keyframes
        for (int i = 0; i < frames.length; i++) {
            frames[i].rewind();
        }

        computeBounds();
    }

    /**
     * Grows the first frame's rectangle (x, y, width, height) to enclose every other frame. For
     * frames {0,0,10,10} and {-5,2,10,20}, x moves to -5 and width grows to 15, then the bottom
     * edge 2+20 gives height 22, so the result is {-5,0,15,22}.
     */
    private final void computeBounds() {
        if (baseBounds == null) {
            baseBounds = new int[4];
        }

        if (frames.length == 0) {
            baseBounds[0] = 0;
            baseBounds[1] = 0;
            baseBounds[2] = 0;
            baseBounds[3] = 0;

            return;
        }

        int[] frameBounds = frames[0].getBounds();

        // If the first frame reports no bounds, the previous base bounds are kept.
        if (frameBounds == null) return;

        baseBounds[0] = frameBounds[0];
        baseBounds[1] = frameBounds[1];
        baseBounds[2] = frameBounds[2];
        baseBounds[3] = frameBounds[3];

        for (int i = 1; i < frames.length; i++) {
            frameBounds = frames[i].getBounds();

            // Moving the left edge out widens the box by the same amount, so the right edge stays
            // where it was.
            if (frameBounds[0] < baseBounds[0]) {
                baseBounds[2] += baseBounds[0] - frameBounds[0];
                baseBounds[0] = frameBounds[0];
            }

            if (frameBounds[1] < baseBounds[1]) {
                baseBounds[3] += baseBounds[1] - frameBounds[1];
                baseBounds[1] = frameBounds[1] ;
            }

            if (frameBounds[0] + frameBounds[2] - baseBounds[0] > baseBounds[2]) {
                baseBounds[2] = frameBounds[0] + frameBounds[2] - baseBounds[0];
            }

            if (frameBounds[1] + frameBounds[3] - baseBounds[1] > baseBounds[3]) {
                baseBounds[3] = frameBounds[1] + frameBounds[3] - baseBounds[1] ;
            }
        }
    }

    public void clearFrames() {
        // With no frames, bounds become all zeros and finished is cleared.
        frames = new Frame[0];
        computeBounds();
        refreshState();
    }
}
