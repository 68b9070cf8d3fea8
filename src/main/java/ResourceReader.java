/**
 * 数据表 (.dat)：跳过 6 字节文件头，其后是 UTF-8 文本，一行一条记录，字段以 '|' 分隔。
 * 第一行是列名，以 '#' 开头的是整数列，其余是文本列。
 */
public final class ResourceReader {
    // 文本列 table[列][行]
    String[][] table;
    // 整数列 numbers[行][列]
    private int[][] numbers;

    /**
     * Decodes the file, counts text columns from the header, then fills both tables row by row in
     * header column order.
     */
    public ResourceReader(String path) {
        byte[] data = GameCanvas.readResource(path);
        String text = "";
        // If decoding fails the path is printed after '!' and parsing goes on with the initial
        // text.
        try {
            text = new String(data, 6, data.length - 6, "UTF-8").trim();
        } catch (Exception e) {
            System.out.println("!" + path);
        }

        String[] lines = GameCanvas.wrapText(text, -1, '\n');
        String[] head = GameCanvas.wrapText(lines[0], -1, '|');
        // For example, the header name|#hp|#atk gives one text column and two integer columns.
        int texts = 0;
        for (int c = 0; c < head.length; ++c) {
            if (!head[c].startsWith("#")) {
                ++texts;
            }
        }

        this.table = new String[texts][lines.length - 1];
        this.numbers = new int[lines.length - 1][head.length - texts];
        for (int r = 0; r < lines.length - 1; ++r) {
            String[] cells = GameCanvas.wrapText(lines[r + 1], -1, '|');
            // t and n count text and integer cells separately, so each cell lands at its index
            // within its own kind.
            int t = 0;
            int n = 0;
            for (int c = 0; c < head.length; ++c) {
                if (head[c].startsWith("#")) {
                    // A cell that is not an integer after trimming makes parseInt throw
                    // NumberFormatException.
                    this.numbers[r][n++] = Integer.parseInt(cells[c].trim());
                } else {
                    this.table[t++][r] = cells[c];
                }
            }
        }
    }

    /**
     * Text is indexed column first here, while getInt takes the row first.
     */
    public String getText(int col, int row) {
        return this.table[col][row];
    }

    public int getInt(int row, int col) {
        return this.numbers[row][col];
    }
}
