/*
 * Draws one on-screen message per paintMessage call, which is meant to run once per frame because
 * elapsed counts frames. Kind 0 is a centred framed box that opens and closes by growing and
 * shrinking its visible height, and it belongs to the static queue. Kind 1 is a chat bubble drawn
 * on LandlordGame.chatFrame at one of three anchors, and it belongs to Hero.messages. lines must
 * be filled before painting. dismiss clears the box and removes the head of the matching queue.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageBox { // 消息框
    static Vector queue = new Vector();
    private int boxX;
    private int boxY;
    private int boxWidth, boxHeight;
    int scrollOffset;
    int phase;
    int elapsed;
    int speed;
    int displayTime;
    int kind;
    String[] lines;
    String text;
    /**
     * Chat bubble position for kind 1: 0, 1 or 2; any other value leaves boxX and boxY at their
     * previous values.
     */
    int anchor = -1;
    int maxWidth;

    public final void paintMessage(Graphics g) {
        switch (this.kind) {
            case 0:
                if (queue.size() > 0) {
                    int defaultDisplayTime = this.displayTime;
                    // A displayTime of -1 means 40 frames to open, and the box then stays open
                    // because the closing branch needs displayTime != -1.
                    if (this.displayTime == -1) {
                        defaultDisplayTime = 40;
                    }

                    // Adding three characters and then clamping means the box is always the full
                    // screen width, so boxX is always 0.
                    this.boxWidth = GameCanvas2.screenWidth + GameCanvas2.charWidth * 3;
                    this.boxHeight = (this.lines.length + 1) * GameCanvas2.lineHeight;
                    if (this.boxWidth > GameCanvas2.screenWidth) {
                        this.boxWidth = GameCanvas2.screenWidth;
                    }

                    if (this.boxHeight > GameCanvas2.screenHeight) {
                        this.boxHeight = GameCanvas2.screenHeight;
                    }

                    this.boxX = (GameCanvas2.screenWidth - this.boxWidth) / 2;
                    this.boxY = GameCanvas2.screenHeight / 2;
                    if (this.elapsed < defaultDisplayTime) {
                        // speed divides boxHeight, so it must be non-zero before the first paint;
                        // dismiss sets it to 2. With a 60 px box and speed 2, the opening grows by
                        // 30, 15, 7, 3 and 1, then by 1 per frame once speed caps at 32, until it
                        // is clamped at 60.
                        this.scrollOffset += this.boxHeight / this.speed;
                    } else if (this.displayTime != -1) {
                        // Closing restarts at speed 2, so the first closing frame removes half the
                        // height.
                        if (this.elapsed == defaultDisplayTime) {
                            this.speed = 2;
                        }

                        this.scrollOffset -= this.boxHeight / this.speed;
                        // The check runs before the clamp to 1 below, so the box is removed on the
                        // frame its offset drops to zero or less.
                        if (this.elapsed > defaultDisplayTime && this.scrollOffset <= 0) {
                            this.dismiss();
                            return;
                        }
                    }

                    this.speed <<= 1;
                    if (this.speed >= 32) {
                        this.speed = 32;
                    }

                    if (this.scrollOffset >= this.boxHeight) {
                        this.scrollOffset = this.boxHeight;
                    }

                    if (this.scrollOffset <= 1) {
                        this.scrollOffset = 1;
                    }

                    int x = this.boxX;
                    int y = this.boxY - this.scrollOffset / 2;
                    int width = this.boxWidth;
                    // Halving and doubling makes the drawn height even, so it splits evenly above
                    // and below boxY.
                    int height = this.scrollOffset / 2 << 1;
                    g.setClip(x, y, width, height);
                    GameCanvas.drawFrame(g, x, y, width, height);
                    int stringWidth = GameCanvas.stringWidth(this.lines[0]);
                    int textHeight = this.lines.length * GameCanvas2.lineHeight;
                    // Every line shares this x position, computed from the first line's width.
                    int textX = x + (width - stringWidth) / 2;
                    int textY = y + (height - textHeight) / 2 - GameCanvas2.fontHeight / 4;
                    g.setColor(6881452);
                    // Text is clipped 7 px inside the top and bottom edges of the frame.
                    g.setClip(x, y + 7, width, height - 14);

                    for (int i = 0; i < this.lines.length; i++) {
                        // 用6881452的颜色，画文字
                        g.drawString(this.lines[i], textX, textY + 5 + i * GameCanvas2.lineHeight, 0);
                    }

                    ++this.elapsed;
                    g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                }
                break;
            case 1:
                // A null Hero.messages does not stop drawing; only an existing empty vector does.
                if (Hero.messages != null && Hero.messages.size() <= 0) {
                    break;
                }

                int limit = this.displayTime;
                if (this.displayTime == -1) {
                    limit = 40;
                }

                switch (this.anchor) {
                    case 0:
                        this.boxX = 15;
                        this.boxY = 64;
                        break;
                    case 1:
                        this.boxX = GameCanvas2.screenWidth >> 2;
                        this.boxY = 150;
                        break;
                    case 2:
                        this.boxX = GameCanvas2.screenWidth - 15 - LandlordGame.chatFrame.getWidth();
                        this.boxY = 64;
                }

                // 消息框结束
                if (this.elapsed >= limit && this.displayTime != -1 && this.elapsed > limit) {
                    this.dismiss();
                    break;
                }
                int left = this.boxX;
                int top = this.boxY;
                int width = LandlordGame.chatFrame.getWidth();
                int height = LandlordGame.chatFrame.getHeight();
                g.setClip(left, top, width + 30, height);
                // 右边的对话框另行绘制
                if (this.anchor != 2) {
                    GameCanvas.drawImageAt(g, LandlordGame.chatFrame, left, top);
                } else {
                    GameCanvas.drawImageAligned(g, LandlordGame.chatFrame, left, top, 2);
                }

                GameCanvas.stringWidth(this.lines[0]);
                int textHeight = this.lines.length * GameCanvas2.lineHeight;
                int textY = top + (height - textHeight) / 2 - GameCanvas2.fontHeight / 4;
                g.setColor(16777215);
                g.setClip(left, top + 7, width + 30, height - 14);

                for (int i = 0; i < this.lines.length; i++) {
                    // Unlike kind 0, each line is centred on its own width within the frame image.
                    int textX = left + (LandlordGame.chatFrame.getWidth() - GameCanvas.stringWidth(this.lines[i]) >> 1);
                    g.drawString(this.lines[i], textX, textY + 5 + i * GameCanvas2.lineHeight, 0);
                }

                ++this.elapsed;
                g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        }

    }

    /**
     * Kind 0 removes the queue head unconditionally, so it must only be called while queue is
     * non-empty; emptying the queue sets GameCanvas.scriptWaiting to 0 and introFrames to 3. Kind
     * 1 removes the head of Hero.messages only when one exists.
     */
    public final void dismiss() {
        this.elapsed = 0;
        this.speed = 2;
        this.scrollOffset = 0;
        this.lines = null;
        this.text = null;
        switch (this.kind) {
            case 0:
                queue.removeElementAt(0);
                if (queue.size() == 0) {
                    GameCanvas.scriptWaiting = 0;
                    GameCanvas.introFrames = 3;
                }
                break;
            case 1:
                if (Hero.messages != null && !Hero.messages.isEmpty()) {
                    Hero.messages.removeElementAt(0);
                }
        }

    }
}
