/*
 * Holds the game's global state in static fields. These cover key codes detected from the canvas
 * and checked by the key tests, localized strings loaded per prefix from resource files, and
 * settings kept as one record in a record store. init caches the canvas that localize later uses
 * to find its resources, so init has to run first. loadSettings restores the fields in the same
 * order saveSettings writes them, and it creates a client id when none was stored.
 */
package jalnerix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameSettings
{
    /**
     * Kill count not yet uploaded. ScoreClient.submitScore sends it with each score and sets it
     * back to 0 once the server returns a ranking, and saveSettings keeps it between runs.
     */
    static long pendingKills = 0;
    public static int framesPerSecond = 100;
    static boolean hasSavedGame = false;
    static boolean hasReplay = false;
    static int bestCombo = 7;
    static int highScore = 0;
    private static int rankCapacity = 20;
    /**
     * Always rankCapacity entries long. saveSettings writes and loadSettings reads exactly this
     * many ints with no length prefix, so changing rankCapacity makes records saved earlier read
     * wrongly.
     */
    static int[] highScoreCounts = new int[rankCapacity];
    static String playerName = "";
    static String clientId = null;
    /**
     * Parallel to rankNames: entry i of each belongs together. saveSettings writes them as pairs
     * counted by rankScores.length, so both arrays must have the same length.
     */
    static int[] rankScores = new int[0];
    static String[] rankNames = new String[0];
    /**
     * -1 means no rank is known; playerIndex uses the same convention.
     */
    static int playerRank = -1;
    static boolean soundEnabled = true;
    static int playerIndex = -1;
    static String serverUrl = "http://scores.example/mobile/zzzupload.php";
    // keyboard
    private static int leftSoftKey = -6;
    private static int rightSoftKey = -7;
    private static int rightKey = -4;
    private static int leftKey = -3;
    private static int upKey = -1;
    private static int downKey = -2;
    private static int fireKey = -5;
    private static int altKey = -11;
    private static int noneKey = -8;
    // cached canvas handle
    private static Canvas canvas; 

    /**
     * Derives every direction, fire and soft key from one base. With keyBase -1 the values are:
     * fire -20, left -2, right -5, up -1, down -6, left soft -21 and right soft -22, while none
     * and alt become 0. With base 1 the fire code is 20, which matches the getGameAction(20) test
     * in init.
     */
    private static void setKeyBase(int keyBase)
    {
        leftSoftKey = keyBase * 21;
        rightSoftKey = keyBase * 22;
        fireKey = keyBase * 20;
        leftKey = keyBase << 1;
        rightKey = keyBase * 5;
        upKey = keyBase;
        downKey = keyBase * 6;
        noneKey = 0;
        altKey = 0;
    }

    /**
     * The checks run in order, and later ones override earlier ones: the alternative codes, then
     * base 1, then base -1, then the platform soft keys. Each probe sits in its own try, so a
     * canvas that throws on an unknown code keeps the results already found.
     */
    public static void init(JalnerixMidlet midlet)
    {
        // init resources
        canvas = midlet.getCanvas();
        String platform;
        // init internal constants
        try {
            // alternative key codes for the directions and fire, used when the canvas maps them to that game action
            try {
                if (Canvas.RIGHT == canvas.getGameAction(-62)) rightKey = -62;
                if (Canvas.LEFT == canvas.getGameAction(-61)) leftKey = -61;
                if (Canvas.UP == canvas.getGameAction(-59)) upKey = -59;
                if (Canvas.DOWN == canvas.getGameAction(-60)) downKey = -60;
                if (Canvas.FIRE == canvas.getGameAction(-26)) fireKey = -26;
            } catch (Exception e) {
                // Doesn't support that
            }
            try {
                if (Canvas.FIRE == canvas.getGameAction(20))
                {
                    // key codes are multiples of the base
                    setKeyBase(1);
                }
            } catch (Exception e) {
                // Doesn't support that
            }
            try {
                // Checked after the base-1 probe, so if both 20 and -20 report FIRE, the negative
                // base wins.
                if (Canvas.FIRE == canvas.getGameAction(-20))
                {
                    setKeyBase(-1);
                }
            } catch (Exception e) {
                // Doesn't support that
            }

            // general platform specific
            if ((platform = System.getProperty("microedition.platform")) != null)
            {
                try {
                    // A platform string containing either token, or a canvas reporting FIRE for -1
                    // or -4, gets soft keys -1 and -4. toUpperCase makes the token match ignore
                    // case.
                    if (platform.toUpperCase().indexOf("BENQ") != -1 ||
                        platform.toUpperCase().indexOf("SIE") != -1 ||
                        Canvas.FIRE == canvas.getGameAction(-1) ||
                        Canvas.FIRE == canvas.getGameAction(-4))
                    {
                        leftSoftKey = -1;
                        rightSoftKey = -4;
                    }
                } catch (Exception e) {
                    // Doesn't support actions
                    // just continue
                }
                // Runs after the previous try and outside it, so this token sets the swapped soft
                // key pair even when the action probe threw.
                if (platform.toUpperCase().indexOf("SAGEM") != -1)
                {
                    leftSoftKey = -7;
                    rightSoftKey = -6;
                }
            }
        } catch (Exception e) {
        }
    }

    public static boolean isRightKey(int key)
    {
        return key == rightKey;
    }
    
    public static boolean isLeftKey(int key)
    {
        return key == leftKey;
    }
    
    public static boolean isUpKey(int key)
    {
        return key == upKey;
    }
    
    public static boolean isDownKey(int key)
    {
        return key == downKey;
    }
    
    public static boolean isFireKey(int key)
    {
        return key == fireKey;
    }
    
    public static boolean isAltKey(int key)
    {
        return key == altKey;
    }
    
    /**
     * Besides the detected code, the fixed codes 105 and -202 are accepted whatever init found.
     * isRightSoftKey does the same with 106 and -203.
     */
    public static boolean isLeftSoftKey(int key)
    {
        return (key == leftSoftKey || key == 105
				|| key==-202);
    }

    public static boolean isRightSoftKey(int key)
    {
        return (key == rightSoftKey || key == 106
		        || key==-203);
    }
    
    public static boolean isNoneKey(int key)
    {
        return key == noneKey;
    }
    
    // i18n strings
    private static Hashtable strings = new Hashtable();

    /**
     * Prefix of the loaded table including its trailing dot, for example "menu.". The dot keeps a
     * key such as "menus.x" from matching a "menu." table.
     */
    private static String i18nPrefix = null;

    /**
     * Holds strings for only one prefix at a time. For example, localize("menu.start") loads
     * resource "/i18n/menu", and a record "start Start game" is stored as "menu.start" with value
     * "Start game". A later key with another prefix clears the table and loads that file instead.
     * Returns null for unknown keys, for keys with no dot or with a dot at either end, and when
     * the file is missing or unreadable.
     */
    public static String localize(String key)
    {
        int pos;
    	// load the strings file if the key's prefix isn't the loaded one
    	if (i18nPrefix == null || !key.startsWith(i18nPrefix))
    	{
	    	if ((pos = key.indexOf('.')) != -1 && pos > 0 && pos < key.length() - 1)
            {
                String i18nKey = key.substring(0, pos);
		    	// load i18n file "/i18n/" + key.substring(0, pos)
		    	try
		    	{
                    // Set before the read. A missing or failing file therefore leaves the prefix
                    // in place with an empty or partial table, and later keys with this prefix
                    // return null without retrying the load.
                    i18nPrefix = i18nKey + '.';
	                strings.clear();
	                String fname = "/i18n/" + i18nKey;
		            InputStream i18n = canvas.getClass().getResourceAsStream(fname);
		            if (i18n != null)
		            {
		            	DataInputStream in = new DataInputStream(i18n);
		            	String line, strval, strkey;
                        // The file is a sequence of writeUTF records, read while available()
                        // reports bytes. Each record holds a key, a space and the value.
                        while (in.available() > 0)
                        {
			            	line = in.readUTF();
                            // Records with no space, a leading space, or a space as the last
                            // character are skipped.
                            if ((pos = line.indexOf(' ')) == -1 || pos <= 0 || pos >= line.length() - 1)
			            	{
			            		continue; // not a valid token
			            	}
			            	strkey = line.substring(0, pos);
			            	strval = line.substring(pos + 1);
                            strval = strval.trim();
                            // The two characters backslash and n in the file text are passed to
                            // replaceParam together with a real newline, so values can span lines.
                            strval = JalnerixMidlet.replaceParam(strval, "\\n", "\n");
			            	strings.put(i18nKey + '.' + strkey, strval);
			            }
			            in.close();
                    } else {
                        throw new IOException("File not found: " + fname);
                    }
		    	}
		    	catch (IOException ioe)
		    	{
		    	}
            }
    	}
    	return (String) strings.get(key);
    }

    /**
     * Field order here must match loadSettings exactly, and new fields go at the end of both.
     * clientId must be non-null, as loadSettings ensures, because writeUTF of null throws and the
     * catch below then drops the whole save after printing it.
     */
    public static void saveSettings()
    {
        try {
            ByteArrayOutputStream store = new ByteArrayOutputStream(100);
            DataOutputStream out = new DataOutputStream(store);
            out.writeInt(framesPerSecond);
            out.writeInt(bestCombo);
            out.writeBoolean(hasReplay);
            out.writeBoolean(hasSavedGame);
            out.writeInt(highScore);
            out.writeUTF(playerName);
            out.writeUTF(clientId);
            out.writeInt(rankScores.length);
            for (int i = 0; i < rankScores.length; i++)
            {
                out.writeInt(rankScores[i]);
                out.writeUTF(rankNames[i]);
            }
            out.writeInt(playerIndex);
            out.writeInt(playerRank);
            for (int i = 0; i < highScoreCounts.length; i++)
            {
                out.writeInt(highScoreCounts[i]);
            }
            out.writeLong(pendingKills);
            out.writeBoolean(soundEnabled);
            out.flush();
            byte[] data = store.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("jalnerix_settings", true);
            try {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                // The store keeps a single record: the first existing one is deleted before the
                // new one is added, which is what the one-record check in loadSettings expects.
                if (re.hasNextElement())
                {
                    rs.deleteRecord(re.nextRecordId());
                }
                rs.addRecord(data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Throwable tw) {
            tw.printStackTrace();
        }
    }

    /**
     * A missing store leaves the defaults. Any other failure, including a record count other than
     * one, is printed, but fields read before the failure keep their new values. In every case a
     * client id exists afterwards.
     */
    public static void loadSettings()
    {
        try {
            RecordStore rs = RecordStore.openRecordStore("jalnerix_settings", false);
            try {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                if (re.numRecords() != 1)
                    throw new IOException("Bad record store - must be 1 record");
                if (re.hasNextElement())
                {
                    byte[] data = re.nextRecord();
                    ByteArrayInputStream store = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(store);
                    framesPerSecond = in.readInt();
                    bestCombo = in.readInt();
                    hasReplay = in.readBoolean();
                    hasSavedGame = in.readBoolean();
                    highScore = in.readInt();
                    playerName = in.readUTF();
                    clientId = in.readUTF();
                    int count = in.readInt();
                    rankScores = new int[count];
                    rankNames = new String[count];
                    for (int i = 0; i < count; i++)
                    {
                        rankScores[i] = in.readInt();
                        rankNames[i] = in.readUTF();
                    }
                    playerIndex = in.readInt();
                    playerRank = in.readInt();
                    for (int i = 0; i < highScoreCounts.length; i++)
                    {
                        highScoreCounts[i] = in.readInt();
                    }
                    pendingKills = in.readLong();
                    soundEnabled = in.readBoolean();
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            // ignore
        } catch (Throwable tw) {
            tw.printStackTrace();
        }
        if (clientId == null)
        {
            // no client ID yet - generate one
            generateClientId();
        }
    }

    /**
     * Builds 32 uppercase letters from a Random seeded with the current time. For example, a draw
     * whose absolute value is 27 gives 27 % 26 = 1, which is the letter 'B'.
     */
    private static void generateClientId()
    {
        // generate client id from millisecond count
        long seed = System.currentTimeMillis();
        Random rng = new Random(seed);
        clientId = "";
        int len = 32;
        for (int i = 0; i < len; i++)
        {
            char data = (char) ('A' + (Math.abs(rng.nextInt()) % 26));
            clientId += data;
        }
    }
}
