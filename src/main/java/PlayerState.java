// 一家的手牌与出牌
public final class PlayerState {
    public static final int maxHandSize = GameConfig.cardCount;
    public static Card[] bottomCards = newCards(); // 电脑上次出的牌(桌面中央)
    /**
     * Shared by all seats; reset() on any seat sets it back to 0.
     */
    public static int bottomCount;
    public Card[] hand = newCards();
    public Card[] picked = newCards();
    public Card[] selected = newCards();
    public Card lead = new Card();
    public int[] rankCounts = new int[18];
    public int cardCount, pickCount, selectedCount;
    public int score, wins, losses;
    public boolean won, prevWon;

    private static Card[] newCards() {
        Card[] cards = new Card[maxHandSize];
        for (int i = 0; i < maxHandSize; i++) {
            cards[i] = new Card();
        }
        return cards;
    }

    private static void blank(Card card) {
        card.kind = 4;
        card.value = 17;
    }

    public final void reset() {
        for (int i = 0; i < maxHandSize; i++) {
            blank(hand[i]);
            blank(picked[i]);
            blank(selected[i]);
        }
        cardCount = pickCount = selectedCount = bottomCount = 0;
        lead.kind = lead.value = 0;
        countRanks();
    }

    // 从小到大, 空牌(17)在最后
    public final void sort() {
        for (int i = 1; i < maxHandSize; i++) {
            // The key value*5+kind orders by value, then by suit, since kind is 0..4. A 7 of kind
            // 3 (38) sorts before an 8 of kind 0 (40), and blanks (89) go last.
            for (int j = i; j > 0 && hand[j - 1].value * 5 + hand[j - 1].kind > hand[j].value * 5 + hand[j].kind; j--) {
                Card t = hand[j];
                hand[j] = hand[j - 1];
                hand[j - 1] = t;
            }
        }
    }

    public final void countRanks() {
        for (int v = 0; v < 18; v++) {
            rankCounts[v] = 0;
        }
        for (int i = 0; i < maxHandSize; i++) {
            rankCounts[hand[i].value]++;
        }
    }

    // 叫分用的牌力: A 1, 2 2, 王 3, 炸弹 6
    public final int rank() {
        countRanks();
        int r = 0;
        for (int v = 3; v <= 16; v++) {
            // Each four-of-a-kind adds 6; aces add 1, 2s add 2 and jokers 3 per card, so four 2s
            // score 6 + 8 = 14.
            r += (rankCounts[v] == 4 ? 6 : 0) + (v > 13 ? rankCounts[v] * (v - 13) : 0);
        }
        return r;
    }

    // 玩家抬起的牌成牌型放入 lead, 不合法为 0
    public final int checkSelection() {
        int[] c = new int[18];
        int n = selectedCount, lo = 17, hi = 0;
        for (int i = 0; i < n; i++) {
            int v = selected[i].value;
            c[v]++;
            if (v < lo) lo = v;
            if (v > hi) hi = v;
        }
        int kind = 0;
        // When all cards share one value, the count gives single, pair, triple or bomb, and the
        // two jokers count as kind 4.
        if (n > 0 && c[hi] == n) {
            kind = hi == 16 && n == 2 ? 4 : n;
        } else if (n >= 5 && hi <= 14 && hi - lo + 1 == n) {
            kind = n;
            for (int v = lo; v <= hi; v++) {
                if (c[v] != 1) kind = 0;
            }
        }
        lead.kind = kind;
        lead.value = hi;
        return kind;
    }

    // 首家出牌: 从最小的牌起的最长顺子, 否则最小点数的全部牌
    public final void chooseLead() {
        countRanks();
        pickCount = 0;
        int low = hand[0].value;
        for (int len = 12; len >= 5; len--) {
            // hand[0] must be the lowest card, as after sort. low + len <= 15 keeps the top at
            // most 14. With 3..8 in hand, lengths 12 down to 7 fail and length 6 plays 3..8.
            if (low + len <= 15 && run(low + len - 1, len)) {
                play(len, low + len - 1);
                return;
            }
        }
        int kind = rankCounts[low];
        play(low == 16 && kind == 2 ? 4 : kind, low);
    }

    // 跟牌: 最小的能压过的同类牌型, 再不行用炸弹; mode 1 下家是地主
    public final boolean tryBeat(Card other, int mode) {
        countRanks();
        pickCount = 0;
        int v = find(other.kind, other.value);
        // 对方单出小王, 自己有大王
        if (v == 0 && other.kind == 1 && other.value == 16 && rankCounts[16] == 1 && hand[cardCount - 1].kind == 1) v = 16;
        if (v > 0) return play(other.kind, v);
        // The bomb fallback searches from value 3 up. It is tried only when the lead is not a bomb
        // and either mode is 1 or fewer than ten cards remain.
        if (other.kind != 4 && (mode == 1 || cardCount < 10) && (v = find(4, 2)) > 0) return play(4, v);
        return false;
    }

    // 压过 kind/value 的最小点数(不拆炸弹和王炸), 没有为 0
    private int find(int kind, int value) {
        for (int v = value + 1; v <= 16; v++) {
            int c = rankCounts[v];
            // A bomb needs exactly four of a rank, or both jokers at 16. Smaller kinds skip ranks
            // held four times and take a joker only when just one is held. Straights must top out
            // at 14.
            if (kind == 4 ? c == (v < 16 ? 4 : 2)
                    : kind < 4 ? c >= kind && c < 4 && (v < 16 || c == 1)
                    : v <= 14 && run(v, kind)) return v;
        }
        return 0;
    }

    // 以 top 结尾, 长 len 的顺子
    private boolean run(int top, int len) {
        if (top - len + 1 < 3) return false;
        for (int v = top - len + 1; v <= top; v++) {
            if (rankCounts[v] == 0 || rankCounts[v] == 4) return false;
        }
        return true;
    }

    // 把牌型的牌从手里移到 picked, 手里的位置置空
    private boolean play(int kind, int value) {
        lead.kind = kind;
        lead.value = value;
        // Straights take one card of each value from value-kind+1 up. Other kinds take kind cards
        // of value, four for a bomb and two for the rocket.
        for (int v = kind < 5 ? value : value - kind + 1; v <= value; v++) {
            int n = kind >= 5 ? 1 : kind < 4 ? kind : value == 16 ? 2 : 4;
            for (int i = maxHandSize - 1; n > 0 && i >= 0; i--) {
                if (hand[i].value == v) {
                    picked[pickCount].kind = hand[i].kind;
                    picked[pickCount++].value = v;
                    blank(hand[i]);
                    n--;
                }
            }
        }
        return true;
    }
}
