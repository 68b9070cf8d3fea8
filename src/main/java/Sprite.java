/*
 * Frame-based sprite made of an image plus tables of source rectangles, frames built from placed
 * rectangle parts, and animations listing frame indices. load fills these tables either by parsing
 * a big-endian byte file or by taking a cached parsed sheet. setAnimation picks an animation,
 * update steps its frame cursor every frameDelay calls, and handleEnd wraps or hides it at the
 * end. draw renders the current frame with optional lock icons and seat labels. update and
 * handleEnd assume animations is loaded and draw assumes frameParts is, so load must succeed
 * before either is used.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    /**
     * Rectangles inside image, indexed by the first entry of each frame part.
     */
    Hand[] sourceRects;
    Animation[] animations;
    /**
     * For each frame, a list of parts {rect index, dx, dy, transform} plus collision and attack
     * rectangles read from the data.
     */
    SpritePart[] frameParts;

    byte[] data;
    private int[] labelRects = null;
    private int readPosition;
    boolean visible;
    /**
     * Set true whenever an animation reaches its end and not cleared by any method here.
     */
    boolean finished;
    boolean shakeOnPlay;
    Image image;

    int frameCursor;
    int animIndex;
    private int frameIndex;

    // 帧动画的总数
    int frameCount;
    /**
     * Counts update calls between frame advances; starting at 2 means that with a delay of 3 the
     * very first update already advances.
     */
    byte tickCount = 2;
    byte frameDelay;
    boolean showLocks;
    /**
     * Cursor position an animation resumes from after its last frame; handleEnd clamps it to the
     * last valid index.
     */
    int loopFrame;
    boolean loop;

    public Sprite() {
        this.tickCount = 2;
        this.readPosition = 0;
        this.loop = true;
        this.visible = true;
        this.finished = false;
        this.showLocks = false;
    }

    public Sprite(String imagePath, String dataPath, int loadFlag) {
        this.tickCount = 2;
        this.readPosition = 0;
        this.load(imagePath, dataPath, loadFlag);
        this.loop = true;
        this.visible = true;
        this.finished = false;
        this.showLocks = false;
    }

    /**
     * Only the player rect is stored, and slots 0 and 2 are forced to -1, so draw labels only
     * parts that use playerRect, with 玩家.
     */
    public final void setSeatLabels(int leftRect, int playerRect, int rightRect) {
        if (this.labelRects == null) {
            this.labelRects = new int[3];
        }

        for (int i = 0; i < this.labelRects.length; ++i) {
            this.labelRects[i] = -1;
        }

        labelRects[0] = -1;
        labelRects[1] = playerRect;
        labelRects[2] = -1;
    }

    public final void load(String imagePath, String dataPath, int loadType) {
        this.readPosition = 0;
        StringBuffer path = (new StringBuffer("/sprite")).append(imagePath);
        StringBuffer dataFile = (new StringBuffer("/sprite")).append(dataPath);

        try {
            if (loadType == 1) {
                this.image = GameCanvas.loadImageSafe(path.toString());
                this.data = GameCanvas.readResource(dataFile.toString());
                if (this.data != null) {
                    this.parseData();
                }
            } else {
                // Cached sheets share their arrays with this sprite instead of parsing the data
                // again.
                this.image = GameCanvas.getCachedImage(path.toString());
                AnimationData sheet = GameCanvas.getAnimationData(dataFile.toString());
                if (sheet != null) {
                    this.data = sheet.data;
                    this.sourceRects = sheet.rects;
                    this.frameParts = sheet.parts;
                    this.animations = sheet.animations;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // frameDelay is reset to 1 even after a failure, so update advances one frame per call
        // until a caller changes it.
        this.frameDelay = 1;
    }

    public final void setAnimation(int index) {
        if (this.animations == null) {
            return;
        }

        // 越界时使用第一个动画
        if (index < 0 || index >= this.animations.length) {
            index = 0;
        }

        this.animIndex = index;

        // The cursor is kept when it fits the new animation and restarted otherwise: a cursor of 5
        // switching to a 3-frame animation goes to 0. The chosen animation must have at least one
        // frame.
        if (this.frameCursor >= this.animations[this.animIndex].frames.length) {
            this.frameCursor = 0;
        }

        this.frameIndex = this.animations[this.animIndex].frames[this.frameCursor];
        this.frameCount = this.animations[this.animIndex].frames.length;
    }

    void parseData() {
        short count;
        // Layout, all big-endian shorts: a rect count, then x, y, width and height per rect. Next
        // comes a frame count, then per frame a part count, the collision rect, the attack rect
        // and four values per part. Last comes an animation count, then per animation a frame
        // count and its frame indices. Short data throws ArrayIndexOutOfBoundsException, and a
        // count of 0x8000 or more reads as negative; both are caught in load.
        sourceRects = new Hand[count = this.readShort()];

        int index;
        for (index = 0; index < count; ++index) {
            this.sourceRects[index] = new Hand();
            sourceRects[index].x = this.readShort();
            sourceRects[index].y = this.readShort();
            sourceRects[index].width = this.readShort();
            sourceRects[index].height = this.readShort();
        }

        frameParts = new SpritePart[count = this.readShort()];

        for (index = 0; index < count; ++index) {
            short partCount = this.readShort();
            this.frameParts[index] = new SpritePart();
            frameParts[index].collisionRect.x = this.readShort();
            frameParts[index].collisionRect.y = this.readShort();
            frameParts[index].collisionRect.width = this.readShort();
            frameParts[index].collisionRect.height = this.readShort();
            frameParts[index].attackRect.x = this.readShort();
            frameParts[index].attackRect.y = this.readShort();
            frameParts[index].attackRect.width = this.readShort();
            frameParts[index].attackRect.height = this.readShort();
            this.frameParts[index].parts = new int[partCount][];

            for (int part = 0; part < partCount; ++part) {
                this.frameParts[index].parts[part] = new int[4];
                frameParts[index].parts[part][0] = this.readShort();
                this.frameParts[index].parts[part][1] = this.readShort();
                this.frameParts[index].parts[part][2] = this.readShort();
                frameParts[index].parts[part][3] = this.readShort();
            }
        }

        animations = new Animation[count = this.readShort()];

        for (index = 0; index < count; ++index) {
            this.animations[index] = new Animation();
            animations[index].frames = new int[this.readShort()];

            for (int frame = 0; frame < this.animations[index].frames.length; ++frame) {
                animations[index].frames[frame] = this.readShort();
            }
        }

    }

    public final void draw(Graphics g, int x, int y) { // 画精灵
        if (!this.visible) {
            return;
        }

        // 帧索引须在[0, length)之内
        if (this.frameIndex < 0 || this.frameIndex >= this.frameParts.length || this.image == null) {
            return;
        }

        try {
            // 当前帧的子图像数量
            int partCount = this.frameParts[this.frameIndex].parts.length;

            for (int part = 0; part < partCount; ++part) {
                int rect = this.frameParts[this.frameIndex].parts[part][0];
                int dx = this.frameParts[this.frameIndex].parts[part][1];
                int dy = this.frameParts[this.frameIndex].parts[part][2];
                int transform = this.frameParts[this.frameIndex].parts[part][3];
                GameCanvas.drawImageRegion(
                        g,
                        image,
                        sourceRects[rect].x,
                        sourceRects[rect].y,
                        sourceRects[rect].width,
                        sourceRects[rect].height,
                        x + dx,
                        y + dy,
                        transform);
                if (this.showLocks) {
                    GameCanvas.drawLockIcon(g, rect, x + dx, y + dy);
                }

                if (this.labelRects != null) {
                    for (int slot = 0; slot < this.labelRects.length; ++slot) {
                        if (rect == this.labelRects[slot]) {
                            g.setClip(
                                    x + dx,
                                    y + dy,
                                    this.sourceRects[rect].width,
                                    this.sourceRects[rect].height);
                            // 左边CPU: 0，玩家:1，右边CPU:2
                            g.setColor(0);
                            // The fill uses the full rect height, but the clip limits it to the
                            // bottom 20 px of the part. A part 80 px tall at y=10 gets a black
                            // strip from y=70 to 90, with the label text centred on it.
                            g.fillRect(
                                    x + dx,
                                    y + dy + this.sourceRects[rect].height - 20,
                                    this.sourceRects[rect].width,
                                    this.sourceRects[rect].height);
                            g.setColor(16777215);
                            switch (slot) {
                                case 0:
                                    g.drawString("左边CPU",
                                            x + dx + (this.sourceRects[rect].width - GameCanvas.stringWidth("左边CPU") >> 1),
                                            y + dy + this.sourceRects[rect].height - 20, 0);
                                    break;
                                case 1:
                                    g.drawString("玩家",
                                            x + dx + (this.sourceRects[rect].width - GameCanvas.stringWidth("玩家") >> 1),
                                            y + dy + this.sourceRects[rect].height - 20, 0);
                                    break;
                                case 2:
                                    g.drawString("右边CPU",
                                            x + dx + (this.sourceRects[rect].width - GameCanvas.stringWidth("右边CPU") >> 1),
                                            y + dy + this.sourceRects[rect].height - 20, 0);
                                    break;
                            }

                            g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                            // Stops at the first matching slot after restoring the full-screen
                            // clip changed above.
                            break;
                        }
                    }
                }
            }

            g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops references only; load must run again before update or draw touch the tables.
     */
    public final void release() {
        this.image = null;

        this.animations = null;
        this.frameParts = null;
        this.sourceRects = null;
        this.data = null;
    }

    public final void update() {
        if (!this.visible) {
            return;
        }

        // The frame to show is read before the cursor advances, so the drawn frame trails the
        // cursor by one update.
        this.frameCount = this.animations[this.animIndex].frames.length;

        if (this.frameCursor < this.frameCount) {
            this.frameIndex = this.animations[this.animIndex].frames[this.frameCursor];
        }

        // 控制多少次更新换一帧
        // frame delay 初始化为1，就相当于不影响下一帧了
        ++this.tickCount;
        // frameDelay must be non-zero. With delay 3 and tickCount 2, the first call advances and
        // resets to 0, and after that every third call advances.
        if (this.tickCount % this.frameDelay == 0) {
            ++this.frameCursor;
            this.tickCount = 0;
        }

        this.handleEnd();
    }

    public final void handleEnd() { // 判断是否结束
        // Example: a 4-frame animation with loopFrame 0 reaches cursor 4, goes back to 0 and sets
        // finished. Without loop it also turns invisible, after which update and draw return early
        // until visible is set again.
        if (this.frameCursor >= this.animations[this.animIndex].frames.length) {
            if (this.loopFrame >= this.animations[this.animIndex].frames.length) {
                // Clamping writes back to loopFrame, so an oversized value stays at this
                // animation's last index for later animations.
                this.loopFrame = this.animations[this.animIndex].frames.length - 1;
            }

            this.frameCursor = this.loopFrame;
            this.finished = true;
            if (this.loop) {
                this.visible = true;
            } else {
                this.visible = false;
            }
        }
    }

    private short readShort() {
        // 先读取一个字节，放在高位中再移动8位，再左或后面8位，word
        int value = ((this.data[this.readPosition] & 255) << 8) | (this.data[this.readPosition + 1] & 255);
        this.readPosition += 2;
        return (short) value;
    }
}
