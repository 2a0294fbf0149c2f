/*
 * Holds the current game's score, lives and level together with a table of up to five named high
 * scores kept in descending order. The table lives in record 1 of the "SpaceInvasionScores" record
 * store as a count followed by name and score pairs. load fills the arrays from it once when the
 * singleton is built, and save rewrites it; each of them opens the store and closes it before
 * returning. addHighScore places the current score into the table and saves, and deleteStore
 * clears both the arrays and the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Object for storing and retrieving high scores. Saved to RMS.
 */
public class HighScores {

    
    private int score;
    private int lives;
    private int level;
    private RecordStore store = null;
    private static HighScores instance;
    private String[] names;
    private int[] scores;
    
    /**
     * The first call loads the table; if that throws, instance stays null and the next call tries
     * again.
     */
    public static HighScores getInstance()
        throws RecordStoreException, IOException
    {
        if (instance == null) {
            instance = new HighScores();
        }
        return instance;
    }
    
    
    private HighScores() throws RecordStoreException, IOException {
        load();
    }
    

    public void reset() {
        score = 0;
        // A new game starts with 3 lives at level 1.
        lives = 3;
        level = 1;
    }


    public void addLevelPoint() {
        addScore(1);
    }


    public void addScore(int points) {
        score += points;
        // A life is awarded whenever the score lands exactly on a multiple of 30 times the level,
        // e.g. at level 2 on scores 60, 120 and so on; a points value that jumps past such a
        // multiple awards nothing.
        if (score%(30*getLevel()) == 0) {
            addLife();
        }
    }


    public int getScore() {
        return score;
    }

    
    public void load() throws RecordStoreException, IOException {
        store = RecordStore.openRecordStore("SpaceInvasionScores", true);
        // An empty store gets a record holding just a count of 0, so record 1 exists afterwards
        // and save can overwrite it.
        if (store.getNumRecords() != 0) {
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readInt();
            names = new String[count];
            scores = new int[count];
            for (int i=0; i<count; i++) {
                names[i] = in.readUTF();
                scores[i] = in.readInt();
            }
        }
        else {
            names = new String[0];
            scores = new int[0];
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeInt(0);
            bout.flush();
            byte[] data = bout.toByteArray();
            store.addRecord(data, 0, data.length);
        }
        close();
    }
    

    public void close() throws RecordStoreException {
        try {
            // A store that is already closed is ignored, so calling close twice does not fail.
            store.closeRecordStore();
        }
        catch (RecordStoreNotOpenException e) {}
    }


    public void save() throws RecordStoreException, IOException {
        store = RecordStore.openRecordStore("SpaceInvasionScores", true);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        out.writeInt(names.length);
        for (int i=0; i<names.length; i++) {
            out.writeUTF(names[i]);
            out.writeInt(scores[i]);
        }
        bout.flush();
        byte[] data = bout.toByteArray();
        // setRecord needs record 1 to exist, so a store that is empty at this point gets the
        // record added instead.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        }
        else {
            store.setRecord(1, data, 0, data.length);
        }
        close();    
    }
    

    public int[] getScores() {
        return scores;
    }


    public String[] getNames() {
        return names;
    }


    public static void deleteStore() {
        try {
            try {
                HighScores highScores = HighScores.getInstance();
                highScores.close();
                // The arrays are cleared in memory as well, so the singleton reports an empty
                // table after the store is deleted; all record store and I/O errors are swallowed.
                highScores.setScores(new int[0]);
                highScores.setNames(new String[0]);
            } catch (IOException ex) {}
            RecordStore.deleteRecordStore("SpaceInvasionScores");
        } catch (RecordStoreException ex) {
        }
    }


    public void setScores(int[] scores) {
        this.scores = scores;
    }


    public void setNames(String[] names) {
        this.names = names;
    }


    public boolean isEmpty() {
        return getNames().length == 0;
    }


    public void addHighScore(String name) throws IOException,
                                                 RecordStoreException {
        String[] newNames = null;
        int[] newScores = null;
        if (isEmpty()) {
            newNames = new String[1];
            newNames[0] = name;
            newScores = new int[1];
            newScores[0] = getScore();
        } else {
            // A full table keeps its size of five, so the entry pushed past the end is dropped;
            // otherwise the table grows by one.
            if (getNames().length == 5) {
                newNames = new String[5];
                newScores = new int[5];
            } else {
                newNames = new String[getNames().length + 1];
                newScores = new int[getScores().length + 1];
            }
            boolean found = false;
            for (int i = 0; i < newNames.length; i++) {
                // Reached only when the table has room and no stored score was beaten, so the new
                // entry goes last.
                if (!found && i == getNames().length) {
                    newNames[i] = name;
                    newScores[i] = getScore();
                    break;
                }
                // Strictly greater, so a tie goes below the existing equal score; with scores 50,
                // 30 and a new 40, the result is 50, 40, 30.
                if (!found && getScore() > getScores()[i]) {
                    found = true;
                    newNames[i] = name;
                    newScores[i] = getScore();
                }
                else {
                    // Once the new entry is placed, each later slot takes the entry one position
                    // earlier.
                    if (found) {
                        newNames[i] = getNames()[i - 1];
                        newScores[i] = getScores()[i - 1];
                    } else {
                        newNames[i] = getNames()[i];
                        newScores[i] = getScores()[i];
                    }
                }
            }
        }
        setNames(newNames);
        setScores(newScores);
        save();
    }


    public int getLives() {
        return lives;
    }


    public void decrementLives() {
        lives--;
    }


    public void addLife() {
        lives++;
    }


    public boolean isOutOfLives() {
        return lives == 0;
    }


    public int getLevel() {
        return level;
    }


    public void nextLevel() {
        level++;
    }

}
