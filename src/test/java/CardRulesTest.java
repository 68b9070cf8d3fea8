import org.junit.Test;

import static org.junit.Assert.*;

// Card patterns of a selection, and which cards the computer plays to beat a lead.
public class CardRulesTest {
    private final PlayerState p = new PlayerState();

    /**
     * Only values are set. Kinds stay blank from reset, since checkSelection reads values alone.
     */
    private int pattern(int... values) {
        p.reset();
        for (int i = 0; i < values.length; i++) {
            p.selected[i].value = values[i];
        }
        p.selectedCount = values.length;
        return p.checkSelection();
    }

    private static Card lead(int kind, int value) {
        Card c = new Card();
        c.kind = kind;
        c.value = value;
        return c;
    }

    // the pattern the hand plays to beat 'other', or null for a pass
    private String beat(Card other, int mode, int... hand) {
        // Driver.hand sorts the hand, as tryBeat and chooseLead expect.
        PlayerState s = Driver.hand(new PlayerState(), hand);
        if (!s.tryBeat(other, mode)) {
            return null;
        }
        // Format is "kind:value picked-values", e.g. "2:9 9,9".
        StringBuffer b = new StringBuffer(s.lead.kind + ":" + s.lead.value + " ");
        for (int i = 0; i < s.pickCount; i++) {
            b.append(s.picked[i].value).append(i < s.pickCount - 1 ? "," : "");
        }
        return b.toString();
    }

    @Test
    public void selectionPatterns() {
        assertEquals(1, pattern(9));
        assertEquals(9, p.lead.value);
        assertEquals(2, pattern(12, 12));
        assertEquals(3, pattern(4, 4, 4));
        assertEquals(4, pattern(7, 7, 7, 7)); // bomb
        assertEquals(4, pattern(16, 16)); // rocket
        assertEquals(16, p.lead.value);
        assertEquals(5, pattern(3, 4, 5, 6, 7));
        assertEquals(7, p.lead.value);
        assertEquals(12, pattern(3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14));
        assertEquals(0, pattern(11, 12, 13, 14, 15)); // no 2 in a straight
        assertEquals(0, pattern(3, 4, 5, 6, 8));
        assertEquals(0, pattern(3, 3, 4, 4, 5));
        assertEquals(0, pattern(5, 5, 5, 6));
        assertEquals(0, pattern(5, 6));
        assertEquals(0, pattern());
    }

    @Test
    public void computerBeatsWithTheSmallestOfTheSameKind() {
        // Mode 3 is neither the landlord-next case nor short enough to force a bomb.
        assertEquals("1:6 6", beat(lead(1, 5), 3, 4, 6, 6, 9, 9, 9, 11));
        assertEquals("2:9 9,9", beat(lead(2, 8), 3, 7, 9, 9, 10, 10));
        assertEquals("3:8 8,8,8", beat(lead(3, 6), 3, 5, 5, 5, 8, 8, 8));
        assertEquals("5:8 4,5,6,7,8", beat(lead(5, 7), 3, 4, 5, 6, 7, 8, 9));
        // The four 7s are skipped because find never breaks up a rank held four times.
        assertEquals("1:13 13", beat(lead(1, 5), 3, 7, 7, 7, 7, 13)); // a bomb is not broken
        assertEquals("1:16 16", beat(lead(1, 15), 3, 4, 16)); // one joker over a 2
        // The 2 is played because the two jokers only go out together as the rocket.
        assertEquals("1:15 15", beat(lead(1, 14), 3, 15, 16, 16)); // a rocket is not broken
        // No pair above 13, no bomb, and 14 cards left: pass.
        assertNull(beat(lead(2, 13), 3, 3, 4, 14, 15));
    }

    @Test
    public void bombsAndJokers() {
        assertEquals("4:8 8,8,8,8", beat(lead(1, 15), 3, 5, 8, 8, 8, 8)); // short hand: bomb
        assertNull(beat(lead(1, 15), 3, 3, 4, 5, 6, 8, 8, 8, 8, 9, 10)); // ten cards keep the bomb
        assertEquals("4:8 8,8,8,8", beat(lead(1, 15), 1, 3, 4, 5, 6, 8, 8, 8, 8, 9, 10)); // unless the landlord plays next
        assertEquals("4:16 16,16", beat(lead(4, 9), 3, 5, 5, 5, 5, 16, 16)); // over a bomb: a higher bomb or the rocket
        assertNull(beat(lead(4, 9), 3, 5, 5, 5, 5, 6));
        PlayerState s = Driver.hand(new PlayerState(), 5, 16);
        // Driver.hand gives index 1 kind 0, so kind 1 is set here to make it the big joker.
        s.hand[1].kind = 1; // the big joker over the small one
        assertTrue(s.tryBeat(lead(1, 16), 3));
        assertEquals(16, s.lead.value);
        s = Driver.hand(new PlayerState(), 5, 16);
        s.hand[1].kind = 0;
        assertFalse(s.tryBeat(lead(1, 16), 3));
    }

    @Test
    public void leadPlaysTheLongestStraightFromTheLowestCardOrItsRank() {
        // 3..8 is six ranks, so the lead is a straight of kind 6 topping at 8.
        PlayerState s = Driver.hand(new PlayerState(), 3, 4, 5, 6, 7, 8, 10, 10, 13);
        s.chooseLead();
        assertEquals(6, s.lead.kind);
        assertEquals(8, s.lead.value);
        // The ranks above 4 run 5, 6, 9, so no straight exists and both 4s go out as a pair.
        s = Driver.hand(new PlayerState(), 4, 4, 5, 6, 9);
        s.chooseLead();
        assertEquals(2, s.lead.kind);
        assertEquals(4, s.lead.value);
        assertEquals(2, s.pickCount);
    }
}
