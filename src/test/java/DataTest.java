/*
 * Checks the shipped resources and the game's script and save code against a booted game whose
 * loop has been stopped. Private members are reached through Driver's reflection helpers. The hero
 * and skill tables, each .act file in the sprite resource folder and the script files are read the
 * way the game reads them. runScript is stepped one record at a time over a hand-built scriptLines
 * vector. The save record is decoded field by field and then read back by loadGame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// The shipped data files through the game's readers, the script reader, and the save record.
public class DataTest {
    static GameCanvas app;

    @BeforeClass
    public static void offline() throws Exception {
        // Stops the game loop after boot, so from here on only the test calls into the game
        // objects.
        app = Driver.offline();
    }

    @Test
    public void heroAndSkillTables() {
        ResourceReader heroes = new ResourceReader("/sprite.dat");
        ResourceReader skills = new ResourceReader("/skill.dat");
        int[] phase = {4, 2, 4, 1, 4, 0, 4, 4, 4, 0, 4, 4, 5, 2, 0, 4, 4}; // when each skill acts
        assertEquals(17, heroes.table[0].length);
        for (int i = 0; i < 17; i++) {
            assertEquals(i, heroes.getInt(i, 2)); // hero i has skill i
            assertEquals(String.valueOf(i), heroes.getText(2, i));
            assertEquals(phase[i], skills.getInt(i, 1));
            assertTrue(skills.getText(1, i).length() > 0);
        }
        assertEquals("小乔", heroes.getText(0, 11));
        assertEquals("貂蝉", heroes.getText(0, 5));
        assertEquals("咆哮", skills.getText(0, 2));
        // goods.dat is only required to load without throwing.
        new ResourceReader("/goods.dat");
    }

    @Test
    public void everyActFileParsesAsTheSpriteReadsIt() {
        // Lists the source folder on disk, so the tests must run from the project root.
        String[] names = new File("src/main/resources/sprite").list();
        int acts = 0;
        for (int n = 0; n < names.length; n++) {
            if (!names[n].endsWith(".act")) {
                continue;
            }
            acts++;
            // The same file is parsed directly and through Sprite; the rect, frame and animation
            // counts and the frame lists must match.
            AnimationData data = new AnimationData(GameCanvas.readResource("/sprite/" + names[n]), false);
            Sprite sprite = new Sprite("/" + names[n].replace(".act", ".png"), "/" + names[n], 1);
            assertEquals(names[n], sprite.sourceRects.length, data.rects.length);
            assertEquals(names[n], sprite.frameParts.length, data.parts.length);
            assertEquals(names[n], sprite.animations.length, data.animations.length);
            assertTrue(names[n], data.animations.length > 0);
            for (int a = 0; a < data.animations.length; a++) {
                int[] frames = data.animations[a].frames;
                assertTrue(names[n], frames.length > 0);
                for (int f = 0; f < frames.length; f++) {
                    assertEquals(sprite.animations[a].frames[f], frames[f]);
                    int[][] parts = data.parts[frames[f]].parts;
                    for (int p = 0; p < parts.length; p++) {
                        // Index 0 of a part picks the source rect, so it must lie inside rects.
                        assertTrue(names[n], parts[p][0] < data.rects.length);
                    }
                }
            }
        }
        // Fails when the folder holds 40 or fewer .act files, so an empty listing cannot pass.
        assertTrue(acts > 40);
        AnimationData select = GameCanvas.getAnimationData("/sprite/select.act");
        assertTrue(select.rects.length >= 17);
        for (int a = 0; a < 2; a++) {
            // The first two select animations have five frames, the length of the carousel turn
            // Driver waits for, and their last frame draws at least three parts.
            assertEquals(5, select.animations[a].frames.length);
            assertTrue(select.parts[select.animations[a].frames[4]].parts.length >= 3);
        }
        assertEquals(6, GameCanvas.getAnimationData("/sprite/mainMenu.act").animations.length);
        assertEquals(2, GameCanvas.getAnimationData("/sprite/map_point.act").animations.length);
    }

    static Vector lines() throws Exception {
        return (Vector) Driver.get(GameCanvas.class, "scriptLines");
    }

    @Test
    public void scriptsSplitIntoRecordsAnd011OpensTheTable() throws Exception {
        String[] scripts = {"b", "0", "1", "2", "3", "4"};
        for (int i = 0; i < scripts.length; i++) {
            String[] records = (String[]) Driver.call(app, "readScriptLines", "/script/" + scripts[i] + ".ms");
            // indexOf > 0 requires 011 to be present but not as the first record.
            assertTrue(scripts[i], java.util.Arrays.asList(records).indexOf("011") > 0);
            for (int r = 0; r < records.length; r++) {
                // Each record must start with a three-digit command code.
                assertTrue(records[r], records[r].matches("\\d{3}.*"));
            }
        }
        // With the position at 0 and the vector emptied, loading 1.ms must give five records,
        // start index 1 and state 5.
        Driver.set(app, "scriptPos", Integer.valueOf(0));
        lines().removeAllElements();
        Driver.call(app, "loadScript", "/1.ms");
        assertEquals(5, lines().size());
        assertEquals(1, Driver.get(app, "startCommandIndex"));
        assertEquals(5, Driver.state()); // loading
        // Seats are assigned before 011 runs; after it, the state is 2, an engine exists and
        // savedScript names this file.
        Driver.table(15, 0, 12); // the seats, as the stage choice gives them
        Driver.set(app, "scriptPos", Integer.valueOf(1));
        // Cleared before stepping; after the 001 record it is 1 again, with the dialog queued.
        GameCanvas.scriptWaiting = 0;
        Driver.call(app, "runScript"); // 011
        assertEquals(2, Driver.state());
        assertNotNull(Driver.engine());
        assertEquals("/1.ms", Driver.get(GameCanvas.class, "savedScript"));
        Driver.call(app, "runScript"); // 001: 董卓 speaks
        DialogLine line = (DialogLine) ((Vector) Driver.get(app, "pendingDialogs")).elementAt(0);
        assertEquals("董卓", line.speaker);
        assertEquals(1, GameCanvas.scriptWaiting);
        ((Vector) Driver.get(app, "pendingDialogs")).removeAllElements();
        lines().removeAllElements();
    }

    // runs 004<condition>, then 007rnd,1 unless skipped to the 005
    private static boolean met(String condition) throws Exception {
        // rnd starts at 0, so it reads 1 only when the 007 record ran and was not skipped.
        GameCanvas.setFlagValue("rnd", 0);
        Driver.set(GameCanvas.class, "state", Byte.valueOf((byte) 1));
        Driver.set(app, "scriptPos", Integer.valueOf(0));
        lines().removeAllElements();
        lines().addElement("004" + condition);
        lines().addElement("007rnd,1");
        lines().addElement("005");
        GameCanvas.scriptWaiting = 0;
        Driver.call(app, "runScript");
        // Whichever branch is taken, all three records are consumed.
        assertTrue(lines().isEmpty());
        return GameCanvas.getFlagValue("rnd") == 1;
    }

    @Test
    public void conditionsOf004() throws Exception {
        GameCanvas.setFlagValue("lev2", 3);
        assertTrue(met("lev2=3"));
        assertFalse(met("lev2=2"));
        assertTrue(met("lev2<4"));
        assertFalse(met("lev2<3"));
        assertTrue(met("lev2>2"));
        assertFalse(met("lev2>3"));
        assertTrue(met("lev2!0"));
        assertFalse(met("lev2!3"));
        // An empty condition counts as not met.
        assertFalse(met(""));
        GameCanvas.setFlagValue("lev2", 0);
    }

    @Test
    public void saveRecordLayoutRoundTrip() throws Exception {
        // Each flag is stored as two ints, the current value and then the saved value; only the
        // first is compared.
        String[] flags = {"new", "st", "rnd", "lev0", "lev1", "lev2", "lev3", "lev4"}; // a.ms order
        Driver.set(GameCanvas.class, "savedScript", "/3.ms");
        Billing.credits = 4;
        GameCanvas.setFlagValue("lev2", 1);
        LandlordGame.stage = 3;
        GameCanvas.heroRanking[7] = 555;
        GameCanvas.stageUnlocked[4] = true;
        GameCanvas.heroUnlocked[16] = true;
        // saveGame writes record 1 of the DDZ_NAME store in this order: the script name, credits,
        // eight flag pairs, the stage, 17 rankings, 5 stage booleans and 17 hero booleans.
        GameCanvas.saveGame();
        RecordStore store = RecordStore.openRecordStore("DDZ_NAME", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("/3.ms", in.readUTF());
        assertEquals(4, in.readInt());
        for (int i = 0; i < flags.length; i++) {
            assertEquals(flags[i], GameCanvas.getFlagValue(flags[i]), in.readInt());
            in.readInt(); // saved value
        }
        assertEquals(3, in.readInt());
        for (int i = 0; i < 17; i++) {
            assertEquals(GameCanvas.heroRanking[i], in.readInt());
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(GameCanvas.stageUnlocked[i], in.readBoolean());
        }
        for (int i = 0; i < 17; i++) {
            assertEquals(GameCanvas.heroUnlocked[i], in.readBoolean());
        }
        // Nothing may follow the last hero flag, so the layout has no extra fields.
        assertEquals(0, in.available());
        // Each saved value is overwritten with a different one, so loadGame has to restore all of
        // them.
        Driver.set(GameCanvas.class, "savedScript", "/a.ms");
        Billing.credits = 0;
        GameCanvas.setFlagValue("lev2", 0);
        LandlordGame.stage = 0;
        GameCanvas.heroRanking[7] = 0;
        GameCanvas.stageUnlocked[4] = false;
        GameCanvas.heroUnlocked[16] = false;
        assertEquals(Boolean.TRUE, Driver.call(GameCanvas.class, "loadGame"));
        assertEquals("/3.ms", Driver.get(GameCanvas.class, "savedScript"));
        assertEquals(4, Billing.credits);
        assertEquals(1, GameCanvas.getFlagValue("lev2"));
        assertEquals(3, LandlordGame.stage);
        assertEquals(555, GameCanvas.heroRanking[7]);
        assertTrue(GameCanvas.stageUnlocked[4]);
        assertTrue(GameCanvas.heroUnlocked[16]);
    }
}
