// .act 数据(大端short): 矩形表、帧表、动画表，由 Sprite.parseData 读出
public class AnimationData {
    byte[] data;
    Hand[] rects;
    SpritePart[] parts;
    Animation[] animations;

    /**
     * Runs a temporary Sprite reader over the bytes and keeps the rectangle, frame and animation
     * tables that its parseData fills.
     */
    public AnimationData(byte[] data, boolean unused) {
        Sprite reader = new Sprite();
        // The reader gets the same array so it parses these bytes.
        reader.data = this.data = data;
        reader.parseData();
        rects = reader.sourceRects;
        parts = reader.frameParts;
        animations = reader.animations;
    }
}
