/*
 * Talks to the score server by opening read-only connections to URLs built from templates.
 * register sends the player name, submitScore sends the score, scrambled stat values and pending
 * kills, and queryRank only asks for the ranking. Responses are newline-separated text, read byte
 * by byte through readLine and readNumber, and parseRanking turns them into the cached scores,
 * names, myIndex and myRank. The connection and its input stream are static fields shared by all
 * instances, opened at the start of each request and closed in its finally block. The response
 * code stored by register selects the scrambleTable row that submitScore uses on the same
 * instance.
 */
package jalnerix;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ScoreClient
{
    private String playerName; // name of player for updating
    private int score; // player's score
    private int[] statValues; // player's stored extra values
    /**
     * Set by register from the server's first number. submitScore uses it modulo 32 to pick a row
     * of scrambleTable, so it stays 0 on an instance where register was not called.
     */
    private int responseCode;
    /**
     * For each parameter position i, a row gives the index that submitScore shifts by offset and
     * XORs with xorKey to choose which statValues entry is sent.
     */
    private final byte[][] scrambleTable = // order of the uploaded stat values, selected by the response code
    {
        {27,7,10,6,3,1,15,14,2,5,24,25,12,11,8,26,13,9,0,4},
        {27,13,24,15,12,9,25,4,1,7,5,11,0,14,8,6,3,26,10,2},
        {0,26,11,25,8,13,14,5,12,9,1,2,4,3,15,24,6,7,10,27},
        {24,8,13,27,26,15,1,10,5,0,14,11,6,12,25,9,4,7,2,3},
        {26,14,25,2,3,1,12,27,8,24,5,10,6,7,15,9,11,0,4,13},
        {4,2,15,11,25,26,3,24,1,6,9,5,14,7,13,0,10,12,27,8},
        {8,6,26,15,24,5,27,25,14,11,0,12,13,10,2,7,1,3,9,4},
        {10,0,9,27,3,13,1,6,7,14,12,2,26,15,5,4,8,25,24,11},
        {6,0,11,3,5,27,9,2,4,7,26,8,1,15,13,25,24,10,12,14},
        {12,6,27,10,3,9,4,0,25,13,5,11,24,2,7,26,15,1,8,14},
        {14,15,11,0,9,8,24,6,4,26,10,2,1,5,3,27,7,13,12,25},
        {7,24,26,4,27,3,15,9,10,0,12,14,1,11,13,6,25,8,5,2},
        {24,4,27,12,11,8,7,14,6,25,1,0,5,3,2,10,26,9,15,13},
        {3,13,24,14,12,0,11,4,15,25,26,9,8,1,7,10,5,6,27,2},
        {9,5,3,24,15,12,25,7,11,0,26,6,27,8,13,10,1,14,2,4},
        {15,27,0,14,5,12,24,11,26,9,25,1,6,4,8,10,13,3,7,2},
        {3,5,15,27,14,4,24,9,10,2,7,11,12,25,26,1,6,13,8,0},
        {8,2,6,7,14,0,24,26,5,11,4,10,25,3,15,12,13,9,27,1},
        {6,27,26,1,7,11,4,5,9,8,3,15,10,13,14,12,25,2,24,0},
        {8,13,12,14,1,24,27,10,5,9,0,3,7,2,15,26,25,6,4,11},
        {2,9,5,3,14,25,26,7,24,13,15,12,11,4,6,1,0,8,10,27},
        {12,10,24,0,9,6,27,13,7,5,2,1,4,3,14,25,11,26,15,8},
        {1,5,3,24,7,14,6,2,10,27,25,0,13,12,11,26,9,15,4,8},
        {12,3,8,0,6,4,1,13,14,10,15,25,7,5,26,27,24,9,2,11},
        {10,12,15,25,4,2,9,7,0,5,13,11,3,24,14,6,1,26,27,8},
        {1,26,12,4,10,14,7,24,3,6,27,13,0,25,15,8,2,9,5,11},
        {15,13,3,7,1,10,12,8,2,0,5,25,11,26,14,27,4,24,9,6},
        {5,13,25,14,4,27,24,0,12,2,7,11,9,10,15,8,3,26,1,6},
        {26,14,11,12,6,2,13,3,1,24,10,27,9,7,25,0,4,15,5,8},
        {4,27,25,0,8,1,6,14,13,24,10,26,11,2,3,7,5,12,15,9},
        {25,6,12,1,11,26,9,5,15,27,14,24,10,2,4,0,8,3,7,13},
        {10,13,12,0,11,27,24,1,25,7,8,9,26,4,2,14,3,6,5,15},        
    };
    // url templates
    private final String baseUrl = GameSettings.serverUrl;
    /**
     * The base is read once per instance from GameSettings.serverUrl, so a later change to
     * serverUrl applies only to clients created afterwards. The ${...} placeholders are filled
     * with replaceParam, and only the name is percent-encoded.
     */
    private final String nameUrlTemplate = baseUrl + "?clientid=${ID}&name=${NAME}";
    private final String scoreUrlTemplate = baseUrl + "?clientid=${ID}&score=${SCORE}${QQQ}&kills=${KILLS}";
    private final String idUrlTemplate = baseUrl + "?clientid=${ID}";

    // connection read caches
    int[] scores; // cached scores of the last ranking read
    String[] names; // cached names of the last ranking read
    int myIndex = -1; // set when the player is in the returned list
    int myRank = -1; // player's rank from the last response

    public ScoreClient(String playerName, int score, int[] statValues, JalnerixMidlet midlet)
    {
        // Trimmed because parseRanking compares it against trimmed names to find the player's own
        // entry.
        this.playerName = playerName.trim();
        this.score = score;
        this.statValues = statValues;
    }

    /**
     * The first response line is a number: -1 gives false, a positive value gives true, and 0
     * means a text line follows. A non-empty text line becomes an error, and an empty or
     * unreadable one gives false.
     */
    public final boolean register() throws IOException
    {
        String url = nameUrlTemplate;
        url = JalnerixMidlet.replaceParam(url, "${ID}", GameSettings.clientId);
        url = JalnerixMidlet.replaceParam(url, "${NAME}", encode(playerName));
        try {
            connection = (StreamConnection) Connector.open(url, Connector.READ);
            input = connection.openDataInputStream();
            responseCode = (int) readNumber(input);
            if (responseCode == -1)
            {
                return false;
            }
            else if (responseCode > 0)
            {
                return true;
            }
            String response = null;
            try {
                response = readLine(input);
            } catch (IOException ioe) {
            }
            if (response != null && !response.equals(""))
            {
                throw new IOException(response);
            }
        } catch (Throwable x) {
            // Every failure is rewrapped as an IOException, including the one raised just above
            // and any runtime exception. Its message is the class name plus the original message
            // if there is one, all in upper case.
            String errName = x.getClass().getName();
            String errStr;
            if ((errStr = x.getMessage()) != null && !errStr.equals(""))
            {
                errName += " with message " + x.getMessage();
            }
            throw new IOException(errName.toUpperCase());
        } finally {
            closeConnection();
        }
        return false;
    }

    /**
     * Expects a ranking back. On success the ranking is cached in scores, names, myIndex and
     * myRank, and true is returned. Otherwise the server's next line is thrown as the error
     * message, rewrapped as in register.
     */
    public final boolean submitScore() throws IOException
    {
        String url = scoreUrlTemplate;
        url = JalnerixMidlet.replaceParam(url, "${ID}", GameSettings.clientId);
        url = JalnerixMidlet.replaceParam(url, "${SCORE}", score + "");
        String qqq = "";
        for (int i = 0; i < statValues.length; i++)
        {
            int val = statValues[i];
            // The table entry for position i, shifted by offset and XORed with xorKey, chooses
            // which stat value is sent as parameter q followed by i.
            int at = scrambleTable[responseCode % 32][i];
            at = offset + at;
            at ^= xorKey;
            if (qqq != null)
            {
                val = statValues[at];
            }
            // Zero values are left out, and the others are sent XORed with 0x55; for example, 3
            // goes out as 86.
            if (val != 0)
            {
                if (i < statValues.length)
                {
                    qqq += "&";
                }
                qqq += "q" + i + "=" + (val ^ 0x55);
            }
        }
        url = JalnerixMidlet.replaceParam(url, "${QQQ}", qqq);
        url = JalnerixMidlet.replaceParam(url, "${KILLS}", "" + GameSettings.pendingKills);
        try {
            // invoke upload URL here
            connection = (StreamConnection) Connector.open(url, Connector.READ);
            input = connection.openDataInputStream();
            // pendingKills is cleared only after a ranking is parsed, so kills from a failed
            // upload are sent again next time.
            if (parseRanking(input))
            {
                // reset pending kills
                GameSettings.pendingKills = 0;
            }
            else
            {
                String response = null;
                try {
                    response = readLine(input);
                } catch (IOException ioe) {
                    response = ioe.getClass().getName();
                }
                throw new IOException(response);
            }
        } catch (Throwable x) {
            x.printStackTrace();
            String errName = x.getClass().getName();
            String errStr;
            if ((errStr = x.getMessage()) != null && !errStr.equals(""))
            {
                errName += " with message " + x.getMessage();
            }
            throw new IOException(errName.toUpperCase());
        } finally {
        	closeConnection();
        }
        return true;
    }

    /**
     * Static, so all instances share one connection. Each request method overwrites it and closes
     * it in its finally block, which means requests must not overlap.
     */
    private static StreamConnection connection; // cached connection for reuse in different calls
    private static DataInputStream input; // cached input for reuse in different calls

    /**
     * Each handle is set to null only when its close succeeds. A handle whose close threw keeps
     * its reference, and the next call tries to close it again.
     */
    public static void closeConnection()
    {
    	if (input != null)
        {
            try {
                input.close();
                input = null; // won't retry on entry
            } catch (Throwable tcf) {
                // ignore - nothing we can do about it
            }
        }
        if (connection != null)
        {
            try {
                connection.close();
                connection = null; // won't retry on entry
            } catch (Throwable tcf) {
              // ignore
            }
        }
    }

    /**
     * Query ranking without uploading a score
     */
    public final boolean queryRank() throws IOException
    {
        // Returns the result of parseRanking directly, so an empty list gives false instead of an
        // exception. Errors are rewrapped as in the other requests.
        String url = idUrlTemplate;
        url = JalnerixMidlet.replaceParam(url, "${ID}", GameSettings.clientId);
        try {
            // invoke upload URL here
            connection = (StreamConnection) Connector.open(url, Connector.READ);
            input = connection.openDataInputStream();
            return parseRanking(input);
        } catch (Throwable x) {
            x.printStackTrace();
            String errName = x.getClass().getName();
            if (x.getMessage() != null)
            {
                errName += " with message " + x.getMessage();
            }
            throw new IOException(errName.toUpperCase());
        } finally {
    		closeConnection();
        }
    }

    // scrambling of the uploaded stat order
    private static int xorKey = 0xaa;
    private static int offset = 160;
    // buffer for the last response line
    private static byte[] lineBuffer = new byte[128];

    /**
     * Reads a count line, then a rank line, a name line and a points line for each entry, then a
     * pending line. A positive pending value is followed by the player's own rank, name and score,
     * which are appended after the list. When the count is 0 or less, it returns false and leaves
     * the cached scores and names as they were, though myIndex and myRank are already reset.
     */
    private boolean parseRanking(DataInputStream input) throws IOException
    {
        int count = (int) readNumber(input);
        myIndex = -1;
        myRank = -1;
        if (count > 0)
        {
            // parsed count OK, load it
            int[] scores = new int[count];
            String[] names = new String[count];
            for (int i = 0; i < count; i++)
            {
                // Ranks in the response are 1-based. For example, with count 10, rank 3 goes to
                // slot 2 and rank 15 is clamped to slot 9; myRank keeps the real rank 15 while
                // myIndex is 9.
                int rankIndex = (int) readNumber(input) - 1;
                // ranks beyond the list go to the last slot
                int at = rankIndex >= count ? count - 1 : rankIndex;
                String name = readLine(input).trim();
                names[at] = name;
                // Matching is by exact trimmed name, and the last matching entry wins.
                if (name.equals(playerName))
                {
                    myRank = rankIndex + 1;
                    myIndex = at;
                }
                int points = (int) readNumber(input);
                scores[at] = points;
            }
            // if pending, the player's own entry follows
            int pending;
            // The appended entry sets myRank from the server and puts myIndex at the last slot,
            // overriding any match found in the list.
            if ((pending = (int) readNumber(input)) > 0)
            {
                myRank = (int) readNumber(input);
                String name = readLine(input).trim();
                int score = (int) readNumber(input);
                // copy the list and append the player's entry
                this.scores = new int[count + 1];
                this.names = new String[count + 1];
                for (int j = 0; j < count; j++)
                {
                    this.scores[j] = scores[j];
                    this.names[j] = names[j];
                }
                this.scores[count] = score;
                this.names[count] = name;
                myIndex = count;
            }
            else
            {
                this.names = names;
                this.scores = scores;
            }
            return true;
        }
        return false;
    }

    /**
     * Reads a line of text from an input stream, decoding data as UTF-8 if needed.
     * Stops reading on LF, which is silently discarded, or when the buffer is full;
     * waits for data that has not arrived and throws EOFException at the end of the
     * stream. Empty lines are skipped and reading continues until some data was read.
     */
    private static String readLine(DataInputStream is) throws IOException
    {
        int index = 0;
        int c;
        boolean utf8 = false;
        while (true)
        {
            while (index < lineBuffer.length &&
                   ((c = is.readUnsignedByte()) != 0x0A))
            {
                // Any byte above 127 marks the whole line for UTF-8 decoding; otherwise the bytes
                // go through the platform default encoding.
                if (c > 127)
                {
                    utf8 = true;
                }
                // A line longer than the 128-byte buffer is returned in pieces, and the remainder
                // comes back on the next call.
                lineBuffer[index++] = (byte) c;
            }
            if (index != 0)
            {
                String result;
                if (utf8)
                {
                    // If decoding fails, the line is dropped and the next non-empty line is
                    // returned in its place.
                    try {
                        result = new String(lineBuffer, 0, index, "UTF-8");
                    } catch (Exception se) {
                        // decoding failed - read the next line instead
                        result = readLine(is);
                    }
                }
                else
                {
                    // plain ASCII
                    result = new String(lineBuffer, 0, index);
                }
                return result;
            }
        }
    }

    /**
     * Percent-encodes all but letters, digits and "-_.*" as UTF-8 bytes, for a URL parameter.
     */
    private static String encode(String text) throws IOException
    {
        // For example, "Jo Bo" becomes "Jo%20Bo", and a character encoded as the two bytes C3 A9
        // becomes "%C3%A9".
        byte[] bytes = text.getBytes("UTF-8");
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            int c = bytes[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) != -1)
            {
                encoded.append((char) c);
            }
            else
            {
                encoded.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0x0F));
            }
        }
        return encoded.toString();
    }

    private static final String HEX = "0123456789ABCDEF";

    /**
     * Each number sits on its own line and must parse with Long.parseLong. Any extra character,
     * such as a space, makes it fail with the raw line in the message. Callers cast the result to
     * int.
     */
    private static long readNumber(DataInputStream input) throws IOException
    {
        String line = readLine(input);
        try {
            return Long.parseLong(line);
        } catch (NumberFormatException nfe) {
            throw new IOException("Bad number format at input: RESP = '" + line + "'");
        }
    }
}
