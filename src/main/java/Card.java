// 一张牌: kind 花色(0..3, 王 0 小 1 大, 4 空), value 点数(3..15, 16 王, 17 空)
// 也用作牌型: kind 0 过 1 单 2 对 3 三张 4 炸弹/王炸 5..12 顺子张数; value 比较的点数
public final class Card {
    public int kind;
    public int value;
}
