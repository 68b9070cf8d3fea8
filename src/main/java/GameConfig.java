/**
 * Holds the size PlayerState gives each of its card arrays.
 */
public final class GameConfig {
    // 一手牌的最多张数：地主20张，加上技能最多多出的4张
    static final int cardCount = 24;
}
