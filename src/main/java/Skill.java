/**
 * Reads one skill's title, type and description from the static skillReader table, which must be
 * assigned before any Skill is built.
 */
public final class Skill {
    static ResourceReader skillReader;
    String title, description;
    byte type;

    public Skill(int heroId) {
        this.title = skillReader.getText(0, heroId);
        this.type = (byte) skillReader.getInt(heroId, 1);
        this.description = skillReader.getText(1, heroId);
    }
}
