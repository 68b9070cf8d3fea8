/*
 * Builds a hero from rows of a shared data table and plays it in an animated introduction panel.
 * loadData must set dataReader, and Skill.skillReader must be ready, before any Hero is
 * constructed. The constructor reads the name, kind and skill, then loads the body sprite and a
 * separate skill-effect sprite. start resets the panel, and paintPanel, called once per frame,
 * draws it and steps a phase counter: phase 0 slides the hero in, phase 1 raises a text band,
 * phases 2 and 3 each play the effect, and reaching phase 4 clears showing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Sprite {
    static ResourceReader dataReader;
    int heroIndex = 0;
    byte kind;

    /**
     * Shared by every hero and created by the first constructor call; MessageBox removes its head
     * on dismissal.
     */
    public static Vector messages = null;
    byte skillIndex = 0;
    String skillName = null;
    byte triggerPhase = 0;
    String skillDescription = null;

    private String subtitle = null;
    private Sprite effect = null;
    public boolean skillUsed = false;
    String displayName = null;
    private String spritePath = null;
    private String actionPath = null;
    private String dataRef = null;
    Image portrait;
    boolean showing;
    private int speedStep; // 英雄出现的速度
    private int offsetX;
    private byte phase;
    int status;

    private int frameSetIndex;
    private int slideOffset;

    public static void loadData(String heroFileName) {
        // 读取英雄数据表
        dataReader = new ResourceReader(heroFileName);
    }

    public Hero(int heroIndex) {
        this.heroIndex = heroIndex;
        // 名字和类型
        this.displayName = dataReader.getText(0, heroIndex);
        // Cast to byte, so table values outside -128..127 wrap.
        this.kind = (byte) dataReader.getInt(heroIndex, 1);

        this.skillIndex = (byte) dataReader.getInt(heroIndex, 2);
        Skill skill = new Skill(this.skillIndex);
        // 根据技能ID，获得技能的等级、名字和描述
        this.triggerPhase = skill.type;
        this.skillName = skill.title.trim();
        this.skillDescription = skill.description.trim();

        this.subtitle = dataReader.table[1][this.heroIndex];
        this.dataRef = dataReader.table[2][this.heroIndex];

        String[] parts;
        // Only the first piece of the split reference is used, as the base file name.
        parts = GameCanvas.wrapText(this.dataRef, 9999, '|');

        // Sprite.load adds the /sprite prefix, so a base name ns gives /sprite/ns.png and
        // /sprite/ns.act.
        this.spritePath = new StringBuffer("/").append(parts[0]).append(".png").toString();
        this.actionPath = new StringBuffer("/").append(parts[0]).append(".act").toString();

        // Only these four base names get a portrait, loaded from the name plus img.png, e.g.
        // /nsimg.png; other heroes keep portrait null.
        if (this.spritePath.equals("/ns.png")
                || this.spritePath.equals("/rw.png")
                || this.spritePath.equals("/sr.png")
                || this.spritePath.equals("/role.png")) {
            this.portrait = GameCanvas.loadImage(new StringBuffer("/").append(parts[0]).append("img.png").toString());
        }

        // 加载角色的图片和动作
        super.load(this.spritePath, this.actionPath, 1);

        if (this.heroIndex >= 3 && (this.kind == 6 || this.kind == 7)) {
            this.spritePath.equals("/eldi.png");
            this.spritePath.equals("/elshi.png");
        }

        GameCanvas.wrapText(dataReader.table[3][this.heroIndex], 9999, '|');
        // The effect sprite is chosen by hero index rather than table data: hero 2 uses /sk2.png
        // and /sk2.act under /sprite.
        this.effect = new Sprite(new StringBuffer("/sk").append(heroIndex).append(".png").toString(),
                new StringBuffer("/sk").append(heroIndex).append(".act").toString(), 1);
        this.skillUsed = false;
        if (messages == null) {
            messages = new Vector();
        }

    }

    public final void start(int animation, boolean loopEffect) {
        this.showing = true;
        this.effect.visible = true;
        this.effect.frameCursor = 0;
        this.effect.frameDelay = 1;
        this.effect.setAnimation(animation);
        this.phase = 0;
        this.speedStep = 20;
        this.offsetX = -90;

        // The hero body is always drawn with the first frame of animation 0, so that animation
        // must have at least one frame.
        this.frameSetIndex = this.animations[0].frames[0];
        this.effect.loop = loopEffect;
    }

    public final void paintPanel(Graphics g) {
        if (!this.showing || this.effect == null) {
            return;
        }

        // 把背景变成黑色
        g.setColor(0);
        // With the fixed 240 px height the band starts at (240 − 180) >> 1 = 30 and is 140 px
        // tall; the subtraction binds before the shift.
        fillBackdrop(g, 0,
                GameCanvas2.screenHeight - 180 >> 1,
                GameCanvas2.screenWidth,
                100 + 40);
        // 开始画英雄，画在黑色背景中
        int x = offsetX;
        int frame = frameSetIndex;

        int partCount = this.frameParts[frame].parts.length;

        for (int part = 0; part < partCount; ++part) {
            int rect = this.frameParts[frame].parts[part][0];
            int dx = this.frameParts[frame].parts[part][1];
            int dy = this.frameParts[frame].parts[part][2];
            int transform = this.frameParts[frame].parts[part][3];
            // The body sits on a fixed baseline of 180 whatever the screen height, shifted
            // horizontally by the slide position.
            GameCanvas.drawImageRegion(g, this.image, this.sourceRects[rect].x, this.sourceRects[rect].y, this.sourceRects[rect].width, this.sourceRects[rect].height, x + dx, dy + 180, transform);
        }

        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        switch (phase) {
            case 0: {
                // 对速度进行紧缩，防止掠过边界
                speedStep = (180 - 67) - offsetX > speedStep ? speedStep : (180 - 67) - offsetX;

                offsetX += speedStep; // 把英雄水平移入

                if (offsetX >= 0) {
                    phase = 1;
                    offsetX = 0;
                    slideOffset = 30;
                    speedStep = 8;
                }
                break;
            }
            case 1: {
                // The black band grows upward as slideOffset shrinks: at 240 px it starts at y=187
                // with height 30 and ends at y=157 with height 60.
                fillBackdrop(g, 0, GameCanvas2.screenHeight - 83 + slideOffset, GameCanvas2.screenWidth, 60 - slideOffset);
                GameCanvas.drawWrappedText(g, (new StringBuffer("{3")).append(this.skillName).append("： }{9")
                        .append(this.skillDescription).append("}").toString(), 90,
                        GameCanvas2.screenHeight - 150 + GameCanvas2.fontHeight >> 1, GameCanvas2.screenWidth - 100);
                GameCanvas.drawWrappedText(g, (new StringBuffer("{9")).append(this.subtitle).append("}").toString(), 10,
                        GameCanvas2.screenHeight - 83 + slideOffset, GameCanvas2.screenWidth);
                // 平滑缓冲结束
                speedStep = slideOffset > speedStep ? speedStep : slideOffset;
                slideOffset -= speedStep;
                if (slideOffset <= 0) {
                    phase = 2;
                }
                break;
            }
            case 2:
            case 3: {
                fillBackdrop(g, 0, GameCanvas2.screenHeight - 83 + slideOffset, GameCanvas2.screenWidth, 60 - slideOffset);

                // 英雄的名字，描述
                GameCanvas.drawWrappedText(g, (new StringBuffer("{3")).append(this.skillName).append("： }{9")
                        .append(this.skillDescription).append("}").toString(), 90,
                        GameCanvas2.screenHeight - 150 + GameCanvas2.fontHeight >> 1, GameCanvas2.screenWidth - 100);

                GameCanvas.drawWrappedText(g, (new StringBuffer("{9")).append(this.subtitle).append("}").toString(), 10,
                        GameCanvas2.screenHeight - 83 + slideOffset, GameCanvas2.screenWidth);

                // 技能的出现
                this.effect.update();
                // At 320×240 the effect is drawn at (103 + 90, 45 + 150) = (193, 195).
                this.effect.draw(
                        g,
                        (GameCanvas2.screenWidth - 113 >> 1) + 90,
                        (GameCanvas2.screenHeight - 150 >> 1) + 150);
                // 动画播放完毕时进入下一阶段
                if (!this.effect.visible && this.phase < 5) {
                    this.phase++;
                    if (this.phase >= 4 && !this.effect.visible) {
                        this.showing = false;
                    }
                    this.effect.visible = true;
                    this.effect.setAnimation(0);
                }
                break;
            }
            default:
                break;
        }

        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        // Skip label in the bottom-right corner, drawn on every visible frame in every phase.
        GameCanvas.drawOutlinedText(g, "跳过", GameCanvas2.screenWidth - GameCanvas.stringWidth("跳过"), GameCanvas2.screenHeight - GameCanvas2.fontHeight, 0, 16777215);
    }

    /**
     * Clips to the rectangle plus one pixel on each side and fills with the caller's current
     * colour. It then restores the full-screen clip so later drawing is not cut off.
     */
    private static void fillBackdrop(Graphics g, int x, int y, int width, int height) {
        g.setClip(-1, y - 1, width + 2, height + 2);
        g.fillRect(0, y, width, height);
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
    }

    /**
     * Only drops the portrait and resets skillUsed; the body and effect sprites stay loaded.
     */
    public final void dispose() {
        this.portrait = null;
        this.skillUsed = false;
    }

}
