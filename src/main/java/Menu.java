import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Menu { // 菜单：type 0 暂停，1 主菜单/攻略，2 模式/技能目标，3 选将，5 故事列表
    String[] items;
    int selected;
    byte nextState;
    byte mode;
    boolean canWrap = true;
    boolean cancelOnBack;
    boolean shadowed;
    boolean visible;
    int x, y, width, height;
    int height_spacing = 25;
    private int type;

    public Menu(int x, int y, String title, String[] items, int type) {
        this.x = x;
        this.y = y;
        this.items = items;
        this.type = type;
        if (type == 1) {
            this.width = GameCanvas2.screenWidth;
        } else {
            for (int i = 0; i < items.length; i++) {
                // Types other than 1 take the width of their widest item. Type 1 spans the whole
                // screen.
                this.width = Math.max(this.width, GameCanvas.stringWidth(items[i]));
            }
        }
        // One spacing per item, even for type 1, which draws only the selected row.
        this.height = items.length * this.height_spacing;
    }

    public final void draw(Graphics g) {
        for (int i = 0; i < this.items.length; i++) {
            // Row i is drawn half a font height above y + (i + 1) * spacing. With spacing 25 and
            // font 16, row 0 starts at y + 17.
            int ty = this.y + (i + 1) * this.height_spacing - (GameCanvas2.fontHeight >> 1);
            if (this.type == 1) { // 横排：只画选中项，两边箭头
                if (i != this.selected) {
                    continue;
                }
                ty = this.y;
                GameCanvas.drawOutlinedText(g, "<", this.x + (this.width >> 2), ty, 0, 16777215);
                GameCanvas.drawOutlinedText(g, ">", this.x + this.width - (this.width >> 2), ty, 0, 16777215);
            } else if (this.type == 5) { // 每项一个框
                GameCanvas.drawFrame(g, this.x, this.y + i * this.height_spacing, this.width, this.height_spacing - 5);
                // Type 5 centres the text in a frame 5 px shorter than the spacing. With font 16
                // that is (20 - 16) >> 1 = 2 px below the frame top.
                ty = this.y + i * this.height_spacing + ((this.height_spacing - 5 - GameCanvas2.fontHeight) >> 1);
            }
            GameCanvas.drawOutlinedText(g, this.items[i], this.x + ((this.width - GameCanvas.stringWidth(this.items[i])) >> 1), ty, 0,
                    i == this.selected ? 16776960 : 16777215);
        }
    }

    // 上下键按 canWrap 回绕，左右键（横排、选将转盘）总是回绕；确定键交给 menuSelected，返回键返回 false
    public final boolean handleKey(int key) {
        int step = 0;
        boolean wrap = true;
        switch (key) {
            case 1:
            case Canvas.KEY_NUM2:
                step = -1;
                // Up and down wrap only when canWrap is set; otherwise they stop at the first or
                // last item.
                wrap = this.canWrap;
                break;
            case 2:
            case Canvas.KEY_NUM8:
                step = 1;
                wrap = this.canWrap;
                break;
            case 3:
            case Canvas.KEY_NUM4:
                step = -1;
                break;
            case 4:
            case Canvas.KEY_NUM6:
                step = 1;
                break;
            case 5:
            case 6:
            case Canvas.KEY_NUM5:
                // Confirm leaves selected unchanged and hands the current index to menuSelected.
                gameMidlet.app.menuSelected(this, this.selected);
                return true;
            case 7:
                return false;
        }
        // Any other key gives a step of 0 and still returns true.
        this.selected += step;
        if (this.selected < 0) {
            this.selected = wrap ? this.items.length - 1 : 0;
        }
        if (this.selected >= this.items.length) {
            this.selected = wrap ? 0 : this.items.length - 1;
        }
        return true;
    }
}
