// 矩形区域
public class Hand {
    /**
     * Position of the rectangle; width and height below give its size.
     */
    int x;
    int y;
    int width;
    int height;
}
