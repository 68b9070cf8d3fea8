/*
 * Keeps one spoken dialog entry. The constructor wraps the text to the box width less three
 * character widths and makes one Part per row. Each Part.draw reveals speed more characters and
 * sets done at the row's end, while select shows a row at once. drawComplete blinks a marker once
 * a page is typed out.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogLine { // 剧本对话（001）：说话人和逐字显示的各行，一页两行
    String speaker;
    Part[] parts;
    int choiceIndex;
    int lineCount;
    int color;
    int offset = 8;
    int slideStep = -1;
    int textX = GameCanvas2.screenWidth; // 头像从右边滑入
    int boxWidth = GameCanvas2.screenWidth;
    int boxHeight = (GameCanvas2.fontHeight << 1) + 16;
    int boxY = GameCanvas2.screenHeight - this.boxHeight;
    private int speed;

    // a：名字颜色（textColors 序号），b：每帧多出的字数
    public DialogLine(String speaker, String text, int a, int b) {
        this.speaker = speaker;
        this.color = GameCanvas.textColors[a];
        // b of 0 still reveals one character per draw; with b = 2 a 10-character row shows 3, 6,
        // 9, then 10 characters.
        this.speed = b + 1;
        String[] rows = GameCanvas.splitLines(text, this.boxWidth - GameCanvas2.charWidth * 3);
        this.lineCount = rows.length;
        this.parts = new Part[rows.length];
        for (int i = 0; i < rows.length; i++) {
            this.parts[i] = new Part(rows[i]);
        }
    }

    // 本页打完：右下角闪动的三角
    final void drawComplete(Graphics g) {
        // Bit 1 of the frame counter is clear two frames in every four, so the marker shows for
        // two frames and hides for two.
        if ((GameCanvas.frameCounter & 2) == 0) {
            int px = this.boxWidth - (this.offset << 1);
            int py = this.boxY + this.boxHeight - this.offset - 5;
            g.setColor(16711680);
            g.fillTriangle(px, py, px + 8, py, px + 4, py + 5);
        }
    }

    final class Part { // 打字机式的一行
        boolean done;
        private String text;
        private int shown;

        Part(String text) {
            this.text = text;
        }

        final void select() {
            this.shown = this.text.length();
            this.done = true;
        }

        final void draw(Graphics g, int x, int y) {
            this.shown = Math.min(this.shown + DialogLine.this.speed, this.text.length());
            this.done = this.shown == this.text.length();
            g.setColor(0);
            g.drawString(this.text.substring(0, this.shown), x, y, 0);
        }
    }
}
