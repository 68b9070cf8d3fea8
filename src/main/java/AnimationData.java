// .act 数据(大端short): 矩形表、帧表、动画表，与 Sprite.parseData 相同
public class AnimationData {
    byte[] data;
    Hand[] rects;
    SpritePart[] parts;
    Animation[] animations;
    private int pos;

    public AnimationData(byte[] data, boolean unused) {
        this.data = data;
        rects = new Hand[readShort()];
        for (int i = 0; i < rects.length; ++i) {
            rects[i] = new Hand();
            readRect(rects[i]);
        }
        parts = new SpritePart[readShort()];
        for (int i = 0; i < parts.length; ++i) {
            int count = readShort();
            parts[i] = new SpritePart();
            readRect(parts[i].collisionRect);
            readRect(parts[i].attackRect);
            parts[i].parts = new int[count][4];
            for (int j = 0; j < count; ++j) {
                for (int k = 0; k < 4; ++k) {
                    parts[i].parts[j][k] = readShort();
                }
            }
        }
        animations = new Animation[readShort()];
        for (int i = 0; i < animations.length; ++i) {
            animations[i] = new Animation();
            animations[i].frames = new int[readShort()];
            for (int j = 0; j < animations[i].frames.length; ++j) {
                animations[i].frames[j] = readShort();
            }
        }
    }

    private void readRect(Hand r) {
        r.x = readShort();
        r.y = readShort();
        r.width = readShort();
        r.height = readShort();
    }

    private short readShort() {
        int value = ((data[pos] & 255) << 8) | (data[pos + 1] & 255);
        pos += 2;
        return (short) value;
    }
}
