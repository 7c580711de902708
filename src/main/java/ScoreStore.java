import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.rms.RecordStore;

/**
 * Keeps a fixed table of exactly ten name/score pairs, highest first, both in the record store and
 * on the server. All methods are static and share these arrays without synchronization.
 */
public final class ScoreStore {

  /**
   * submit() appends "&count=10" directly, so this must already contain a query string for the URL
   * to be well formed.
   */
  public static String baseUrl = "";

  /**
   * Persisted high scores as loaded from the local record store. Populated by {@link #load()}.
   */
  public static String[] names = null;

  /**
   * Persisted high scores parallel to {@link #names}.
   */
  public static int[] scores = null;

  /**
   * Scores <i>reported from</i> the server. Populated by {@link #submit()}.
   */
  public static String[] serverNames = null;

  /**
   * Scores <i>reported from</i> the server parallel to {@link #serverNames}.
   */
  public static int[] serverScores = null;

  /**
   * Placeholder names used to seed an empty score table.
   */
  private static String[] defaultNames = {"Empty", "Empty", "Empty", "Empty", "Empty", "Empty",
    "Empty", "Empty", "Empty", "Empty"};

  /**
   * Placeholder scores used together with {@link #defaultNames} to seed an empty score table.
   */
  private static int[] defaultScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  /**
   * Disabled default constructor to prevent instantiation.
   */
  private ScoreStore() {}

  /**
   * Loads the high scores from the device's persistent record store (creating the store if
   * needed). If no scores have been persisted yet, the table is seeded with the default
   * placeholder entries.
   */
  public static void load() {
    // Get access to the record store
    RecordStore recordStore = null;
    try {
      // The second argument creates the store if it does not exist, so the first run ends up in
      // the empty-store branch instead of throwing.
      recordStore = RecordStore.openRecordStore("postalscores", true);

      // Attempt to load the high score array from the persisted data
      if (recordStore.getNumRecords() != 0) {
        // Record IDs in a record store start at 1, and save() only ever keeps this one record.
        byte[] data = recordStore.getRecord(1);
        DataInputStream loadStream = new DataInputStream(new ByteArrayInputStream(data));

        // Persisted data was available, so load it in from the stream
        names = new String[10];
        scores = new int[10];
        for (int scoreIndex = 0; scoreIndex < 10; scoreIndex++) {
          // Read order must match save(): ten pairs of UTF string then int. Short or corrupt data
          // throws and is caught below, which can leave names and scores partly filled.
          names[scoreIndex] = loadStream.readUTF();
          scores[scoreIndex] = loadStream.readInt();
        }
      } else {
        // Nothing was persisted locally yet, so load the default initial data
        loadDefaults();
      }
    } catch (Exception rmsException) {
      // A failure here leaves the previous arrays in place, or null on first use, so qualifies()
      // and insert() would then throw.
      System.out.println(rmsException);
    } finally {
      // Close the record store
      if (recordStore != null)
        try {
          recordStore.closeRecordStore();
        } catch (Exception finalException) {
        }
    }
  }

  /**
   * Fills the in-memory score table with the default placeholder entries, if they exist.
   */
  private static void loadDefaults() {
    // If the arrays aren't defined, bail
    if ((defaultNames == null) || (defaultScores == null)) {
      return;
    }

    // Allocate the score storage arrays for the in-memory data
    names = new String[10];
    scores = new int[10];

    // Populate the arrays with the default values
    for (int scoreIndex = 0; scoreIndex < 10; scoreIndex++) {
      int nameIndex;
      // With ten defaults, scoreIndex % 10 is just scoreIndex. The clamp repeats the last
      // placeholder when the default arrays are shorter than ten.
      if ((nameIndex = scoreIndex % 10) >= defaultNames.length) {
        nameIndex = defaultNames.length - 1;
      }
      int scoreValueIndex = scoreIndex;
      if (scoreValueIndex >= defaultScores.length) {
        scoreValueIndex = defaultScores.length - 1;
      }
      names[scoreIndex] = defaultNames[nameIndex];
      scores[scoreIndex] = defaultScores[scoreValueIndex];
    }
  }

  /**
   * Writes the ten-entry table as a single record. A failure is silently ignored and the stored
   * table stays as it was.
   */
  public static void save() {
    // If any of the required top-level data is empty, bail
    if ((names == null) || (scores == null)) {
      return;
    }

    // Save the high score table to the record store
    RecordStore recordStore = null;
    try {
      // Open the record store
      recordStore = RecordStore.openRecordStore("postalscores", true);

      // Write the data to a memory stream
      ByteArrayOutputStream saveStream = new ByteArrayOutputStream();

      // Set up a stream for the data and write the top ten scores
      DataOutputStream dataStream = new DataOutputStream(saveStream);
      for (int scoreIndex = 0; scoreIndex < 10; scoreIndex++) {
        // writeUTF throws on a null name, and the whole save is then abandoned.
        dataStream.writeUTF(names[scoreIndex]);
        dataStream.writeInt(scores[scoreIndex]);
      }

      // Convert the stream to an array and close the data stream
      byte[] saveData = saveStream.toByteArray();
      // The bytes are already copied out at this point. ByteArrayOutputStream holds no external
      // resource, so closing after toByteArray is harmless.
      dataStream.close();

      // Save the high score data, adding the record if none exists yet
      if (recordStore.getNumRecords() == 0) {
        // On the first save addRecord gives the record ID 1, which load() and the else branch rely
        // on.
        recordStore.addRecord(saveData, 0, saveData.length);
      } else {
        recordStore.setRecord(1, saveData, 0, saveData.length);
      }
    } catch (Exception rmsException) {
    } finally {
      if (recordStore != null)
        try {
          recordStore.closeRecordStore();
        } catch (Exception finalException) {
        }
    }
  }

  /**
   * Posts the local table and replaces serverNames/serverScores with the ten entries the server
   * returns. Returns false on any network or parse failure, in which case the server arrays may be
   * partly filled.
   */
  public static boolean submit() {

    // Set up the data arrays for the server results
    serverNames = new String[10];
    serverScores = new int[10];

    // Set up local variables for quick reference
    String recvNames[] = serverNames;
    int recvScores[] = serverScores;

    // Set the special URI value count
    String url = baseUrl + "&count=" + 10;

    // Set up the data stream
    ByteArrayOutputStream byteData = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteData);

    // Write the data to a stream
    try {
      int count = 10;
      // The request body is a leading int count of 10, then count pairs of UTF name and int score.
      // This differs from the stored record, which has no count.
      dataStream.writeInt(count);
      for (int nameIndex = 0; nameIndex < count; nameIndex++) {
        // Needs load() to have filled names and scores first. Null arrays throw a
        // NullPointerException, which this catch does not handle.
        dataStream.writeUTF(names[nameIndex]);
        dataStream.writeInt(scores[nameIndex]);
      }
      dataStream.close();
    } catch (IOException dataFault) {
      // keep on truckin'
    }

    // Convert the stream to an array
    byte[] data = byteData.toByteArray();

    // Set the data action to use the POST method and attach the data block
    HttpConnection httpConn = null;
    OutputStream outStream = null;
    DataInputStream inStream = null;
    try {
      // Connect to the server
      httpConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
      httpConn.setRequestMethod(HttpConnection.POST);
      httpConn.setRequestProperty("Connection", "close");
      httpConn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
      httpConn.setRequestProperty("Accept-Language", "en");
      httpConn.setRequestProperty("Accept", "*/*");
      httpConn.setRequestProperty("Content-Language", "en-US");
      // Content-Length is set explicitly from the buffered body so the whole POST is sent as one
      // block.
      httpConn.setRequestProperty("Content-Length", Integer.toString(data.length));

      // Set up the data stream for data to be sent via POST
      outStream = httpConn.openOutputStream();
      outStream.write(data);
      outStream.close();
      // It is nulled so the finally block does not close it a second time.
      outStream = null;

      // Set up the data stream to retrieve the new high score data
      inStream = httpConn.openDataInputStream();
      if (inStream != null) {
        // Attempt to receive 10 names/scores
        for (int nameIndex = 0; nameIndex < 10; nameIndex++) {
          // The response must hold exactly ten UTF/int pairs. A shorter reply throws EOFException,
          // and the method returns false.
          recvNames[nameIndex] = inStream.readUTF();
          recvScores[nameIndex] = inStream.readInt();
        }
        inStream.close();
        inStream = null;
      }
      httpConn.close();
      httpConn = null;
    } catch (Exception ex) {
      return false;
    } finally {
      // Clean up...
      if (inStream != null) {
        try {
          inStream.close();
        } catch (Exception e) {
        }
      }
      if (outStream != null) {
        try {
          outStream.close();
        } catch (Exception e) {
        }
      }
      if (httpConn != null) {
        try {
          httpConn.close();
        } catch (Exception e) {
        }
      }
    }
    return true;
  }

  /**
   * Test high score qualification.
   * 
   * @param testScore score to test.
   * @return whether the score qualifies.
   */
  public static boolean qualifies(int testScore) {
    // Index 9 is the lowest entry. A tie with it does not qualify, so an equal score never
    // displaces an existing one.
    if (testScore > scores[9]) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Inserts a high score and shifts/bubbles the others accordingly.
   * 
   * @param insertScore score to insert.
   * @return whether the score inserted successfully or not.
   */
  public static boolean insert(int insertScore) {
    // Ensure the score qualifies (and shortcut the insertion inquiry)
    if (!qualifies(insertScore)) {
      return false;
    }

    // Find the position of insertion and shift all scores downward
    int insertIndex;
    // Walks up from the bottom slot, moving each lower-ranked entry down one place, and stops
    // below the first score that is greater than or equal to the new one. For scores
    // {50,40,30,...} and an insert of 40, it lands at index 2, below the existing 40.
    for (insertIndex = 9; insertIndex > 0; insertIndex--) {
      if (insertScore <= scores[insertIndex - 1]) {
        break;
      }

      scores[insertIndex] = scores[insertIndex - 1];
      names[insertIndex] = names[insertIndex - 1];
    }

    // Insert the score at this position
    names[insertIndex] = GameEngine.playerName;
    scores[insertIndex] = insertScore;

    return true;
  }

}
