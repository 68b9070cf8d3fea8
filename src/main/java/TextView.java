/*
 * Shows a titled page of text over the menu background, wrapped at '|' and at the given width. It
 * draws height_rows rows starting at firstRow and feeds the same offset to the progress bar.
 * handleKey moves firstRow one row at a time between 0 and lines.length - height_rows.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextView { // 文字页：关于、规则说明、英雄榜、付费说明（type 1 带确定键）
    String[] lines;
    byte nextState;
    boolean drawLines = true;
    int firstRow;
    int height_rows;
    private String title;
    private int x, y, type;

    public TextView(String title, String text, int x, int y, int w, int h, int type) {
        this.title = title;
        this.x = x;
        this.y = y;
        this.type = type;
        this.lines = GameCanvas.wrapText(text, w - GameCanvas2.charWidth * 3, '|');
        // 英雄榜由 GameCanvas 从 40 + lineHeight 起画行，底部留给按钮
        this.height_rows = (h - y - 40) / GameCanvas2.lineHeight - 2;
    }

    public final void draw(Graphics g) {
        GameCanvas.drawMenuBackground(g, true, this.type == 1);
        GameCanvas.drawOutlinedText(g, this.title, (GameCanvas2.screenWidth - GameCanvas.stringWidth(this.title)) >> 1, GameCanvas2.lineHeight >> 1, 0, 3077641);
        for (int i = 0; this.drawLines && i < this.height_rows && this.firstRow + i < this.lines.length; i++) {
            GameCanvas.drawOutlinedText(g, this.lines[this.firstRow + i], this.x + GameCanvas2.charWidth, this.y + GameCanvas2.lineHeight * (i + 1), 0, 16777215);
        }
        GameCanvas.drawProgressBar(g, this.firstRow, this.lines.length - this.height_rows);
    }

    // 上下滚动，返回键返回 false
    public final boolean handleKey(int key) {
        switch (key) {
            case 1:
            case Canvas.KEY_NUM2:
                if (this.firstRow > 0) {
                    this.firstRow--;
                }
                break;
            case 2:
            case Canvas.KEY_NUM8:
                if (this.firstRow < this.lines.length - this.height_rows) {
                    this.firstRow++;
                }
                break;
            // Key 7 returns false to leave the page; any other key returns true.
            case 7:
                return false;
        }
        return true;
    }
}
