/**
 * Holds screen coordinates for GameConfig.cardCount cards in four layouts, plus three panel slots,
 * all derived from LandlordGame layout values. The constructor and reset compute the card tables
 * the same way and set state to 0. Only the constructor fills gridPos and hudSlots; reset
 * recomputes just the card tables.
 */
public final class PositionTable { // 位置表
    public int state;
    public int[][] primaryPos = new int[GameConfig.cardCount][3];
    public int[][] secondaryPos = new int[GameConfig.cardCount][3];
    public int[][] leftPos = new int[GameConfig.cardCount][3];
    public int[][] rightPos = new int[GameConfig.cardCount][3];
    public int[][] gridPos = new int[3][3];
    public int selection;
    public int[] hudSlots = new int[3];

    public PositionTable() {
        for (int i = 0; i < GameConfig.cardCount; i++) {
            // Each row is {x, y, flag}. x steps right by cardGapWide, so a gap of 12 puts card 3
            // at 6 + 36 = 42. Only this table sets the third column, to 1.
            primaryPos[i][0] = 6 + LandlordGame.cardGapWide * i;
            primaryPos[i][1] = 180;
            primaryPos[i][2] = 1;
            secondaryPos[i][0] = 80 + LandlordGame.cardGapNarrow * i;
            secondaryPos[i][1] = 140;
        }

        for (int i = 0; i < GameConfig.cardCount; i++) {
            // Left cards step down-left and right cards step down-right by layoutRows per card,
            // starting from y=115.
            leftPos[i][0] = 85 - LandlordGame.layoutRows * i;
            leftPos[i][1] = 115 + LandlordGame.layoutRows * i;
        }

        for (int i = 0; i < GameConfig.cardCount; i++) {
            rightPos[i][0] = LandlordGame.pileX + LandlordGame.layoutRows * i;
            rightPos[i][1] = 115 + LandlordGame.layoutRows * i;
        }

        gridPos[0][0] = LandlordGame.lordPanelX;
        gridPos[0][1] = LandlordGame.lordPanelY;
        // Three slots 31 px apart (5 + 26), at offsets 0, 31 and 62.
        gridPos[1][0] = LandlordGame.lordPanelX + 5 + 26;
        gridPos[1][1] = LandlordGame.lordPanelY;
        gridPos[2][0] = LandlordGame.lordPanelX + 10 + 52;
        gridPos[2][1] = LandlordGame.lordPanelY;

        // hudSlots[2] is not assigned and stays 0.
        hudSlots[0] = LandlordGame.layoutWidth;
        hudSlots[1] = LandlordGame.layoutHeight;

        this.state = 0;
    }

    public final void reset() {
        for (int i = 0; i < GameConfig.cardCount; i++) {
            primaryPos[i][0] = 6 + LandlordGame.cardGapWide * i;
            primaryPos[i][1] = 180;
            primaryPos[i][2] = 1;
            secondaryPos[i][0] = 80 + LandlordGame.cardGapNarrow * i;
            secondaryPos[i][1] = 140;
        }

        for (int i = 0; i < GameConfig.cardCount; i++) {
            leftPos[i][0] = 85 - LandlordGame.layoutRows * i;
            leftPos[i][1] = 115 + LandlordGame.layoutRows * i;
        }

        for (int i = 0; i < GameConfig.cardCount; i++) {
            rightPos[i][0] = LandlordGame.pileX + LandlordGame.layoutRows * i;
            rightPos[i][1] = 115 + LandlordGame.layoutRows * i;
        }

        this.state = 0;
    }
}
