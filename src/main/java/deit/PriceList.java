/*
 * Holds diamond price tables, loaded either from bundled resources or from previously stored
 * downloaded data. chooseStore picks a JsonMap descriptor by comparing the "d" version strings of
 * the stored and bundled copies. loadPrices then reads the round and pear value files that the
 * descriptor names, flattens them into comma-separated tokens and deals those tokens out across
 * fixed carat ranges as ValueTable rows. The rows vector is the shared state read by findRow,
 * getShapes, getSizes and findRowByShapeAndSize, so those find or list nothing until loadPrices
 * has run. setupNewPrices stores fresh downloads and replaces the descriptor, but the rows change
 * only on the next loadPrices.
 */
package deit;

import java.io.IOException;
import java.util.Vector;

/**
    Storage system for diamond prices.  Prices are read from the bundled
    resources or from previously downloaded data.

    The list holds value tables; each one applies to a range of carats
    between minValue and maxValue.

    Single instance, see getInstance ().
 */
public final class PriceList {
    /**
     * The shared instance, created on the first getInstance call and kept from then on.
     */
    private static PriceList instance = null;
    
    public static PriceList getInstance () {
        if (instance == null)
            instance = new PriceList ();
        return instance;
    } // getInstance ()
    
    /**
     * Public, so code may still build separate instances that do not share the singleton's rows.
     */
    public PriceList () {
    } // PriceList ()

    // Values
    private JsonMap store = null;
    /**
     * ValueTable rows in load order: all round tables followed by all pear tables, so the first
     * match in this order wins in the lookups.
     */
    private Vector rows = new Vector ();

    /**
     * Counts '/' characters with indexOf, restarting one past each hit; true only for exactly two,
     * so "3/12/1" qualifies while "sample" or "3/12" do not.
     */
    private static boolean hasTwoSegments (String text) {
        int  left = 0, count = 0;
        while ((left = text.indexOf ('/', left)) != -1) {
             left++;
             count++;
        }
        if (count == 2) return true;
        return false;
    } // hasTwoSegments ()

    /**
     * Returns the integer between the first and second slash, e.g. 12 for "3/12/1". Callers must
     * check hasTwoSegments first, otherwise indexOf yields -1 and substring throws; non-digit text
     * makes parseInt throw NumberFormatException.
     */
    private static int parseMiddleNumber (String text) {
        int  left = 0, right = 0;
        String segment = "";
        // Read first segment
        right = text.indexOf ('/', left);
        segment = text.substring (left, right);
        // Read second segment
        left = right + 1;
        right = text.indexOf ('/', left);
        segment = text.substring (left, right);
        // Split remainder
        left = right + 1;
        return Integer.parseInt (segment);
    }

    /**
     * Returns the integer before the first slash, e.g. 3 for "3/12/1"; the other segments are read
     * but not used.
     */
    private static int parseFirstNumber (String text) {
        int  left = 0, right = 0;
        String first = "";
        String segment = "";
        // Read first segment
        right = text.indexOf ('/', left);
        first = text.substring (left, right);
        // Read second segment
        left = right + 1;
        right = text.indexOf ('/', left);
        segment = text.substring (left, right);
        // Split remainder
        left = right + 1;
        segment = text.substring (left);
        return Integer.parseInt (first);
    }

    /**
     * Also returns the integer before the first slash, so for "3/12/1" it gives 3, the same as
     * parseFirstNumber.
     */
    private static int parseLeadingNumber (String text) {
        int  left = 0, right = 0;
        String first = "";
        String segment = "";
        // Read first segment
        right = text.indexOf ('/', left);
        first = text.substring (left, right);
        // Read second segment
        left = right + 1;
        right = text.indexOf ('/', left);
        segment = text.substring (left, right);
        // Split remainder
        left = right + 1;
        segment = text.substring (left);
        return Integer.parseInt (first);
    }

    /** Determine whether next version is newer than current version.
     *
     * @param[in] current
     * @param[in] nextv The next version we might upgrade to
     * @return true if nextv is newer, false otherwise
     */
    public static boolean isNewerVersion (String current, String nextv, boolean nextIncludesCur) {
        // Strings without exactly two slashes, such as the "sample" default, rank below any
        // well-formed version: two malformed ones are never newer, and a well-formed next always
        // beats a malformed current.
        if (!hasTwoSegments(current) && !hasTwoSegments(nextv)) return false;
        if (!hasTwoSegments(current) &&  hasTwoSegments(nextv)) return true;
        if ( hasTwoSegments(current) && !hasTwoSegments(nextv)) return false;

        // Only the first and middle segments take part; the text after the second slash never
        // affects the result.
        int middle1 = parseMiddleNumber (current);
        int first1 = parseFirstNumber (current);
        int lead1 = parseLeadingNumber (current);

        int middle2 = parseMiddleNumber (nextv);
        int first2 = parseFirstNumber (nextv);
        int lead2 = parseLeadingNumber (nextv);

        // With nextIncludesCur, equal first and middle numbers count as newer, so "3/12/1" against
        // "3/12/9" returns true.
        if (nextIncludesCur) {
          if (lead1 == lead2 && first1 == first2 && middle1 == middle2)
              return true;
        }

        // Compares by first number, then by middle number: current "3/12/1" against next "3/14/0"
        // has equal first numbers and 12 < 14, so true; against "2/99/0" it falls through to
        // false.
        if (lead1 < lead2)
            return true;
        if (lead1 == lead2 && first1 < first2)
            return true;
        if (lead1 == lead2 && first1 == first2 && middle1 < middle2)
            return true;

        return false;
    } // isNewerVersion ()

    /**
     * Must run before loadPrices, which reads the round and pear file names from the chosen store.
     */
    public final void chooseStore() {
        String name1 = "rms://prices.json";
        String name2 = "file:///res/prices.json";
        JsonMap pack1 = JsonLoader.loadJson (name1);
        JsonMap pack2 = JsonLoader.loadJson (name2);
        // With no stored copy, the bundled descriptor is used exactly as loadJson returned it.
        if (pack1 == null) {
            // Nothing downloaded yet
            store = pack2;
            return ;
        }
        // When the stored copy loads but the bundled one does not, neither branch runs and store
        // keeps its previous value.
        if (pack2 != null) {
            String set1 = pack1.optString ("d", "sample");
            String set2 = pack2.optString ("d", "sample");
            // The bundled version is passed as current and the stored one as next, so a tie is not
            // newer and falls through to deleting the stored files.
            if (isNewerVersion (set2, set1, false)) {
                // Downloaded prices are newer than the bundled ones
                store = pack1;
                return ;
            }

            // Bundled prices are up to date - remove downloaded data
            try {
                // Deletes the three stored records that setupNewPrices writes; an IOException is
                // ignored and the bundled data is still selected.
                StorageHelper.init ();
                StorageHelper.instance.delete ("prices.json");
                StorageHelper.instance.delete ("round.dat");
                StorageHelper.instance.delete ("pear.dat");
            } catch (IOException ae) {
            }
            store = pack2;
        }
    } // chooseStore ()

    public final ValueTable findRow (String title, long carats) {
        // Weights above 5.0 carats are clamped to 5.0, so they land in the table whose inclusive
        // range holds 5.00.
        if (carats > FixedMath.parse ("5.0")) carats = FixedMath.parse ("5.0");
        for (int i = 0; i < this.rows.size (); i++) {
            ValueTable row = (ValueTable) this.rows.elementAt (i);
            // Ranges are inclusive at both ends; rows are tried in load order, and the first whose
            // label contains the title, ignoring case, is returned, else null.
            if (row.minValue <= carats && carats <= row.maxValue) {
                // Check for match
                if (row.label.toLowerCase ().indexOf (title.toLowerCase ()) >= 0)
                    return row;
            }
        }

        return null;
    } // findRow ()

    public final String getDataSet () {
        // The "d" field of the chosen descriptor is its version string; "sample" is returned when
        // there is no store or no such field, and isNewerVersion ranks that value below any
        // two-slash version.
        String value = "sample";
        if (store != null)
            value = store.optString ("d", "sample");
        return value;
    } // getDataSet ()

    public final String getDataSetName () {
        return getDataSet ();
    } // getDataSetName ()

    // Extract comma separated values into value table
    private static Vector parseRows (String buf) {
        // Tokens from all lines go into one flat vector, so line breaks carry no meaning and the
        // tables take values purely by position. Empty tokens are dropped: "1,,2\r\n3,4" yields 1,
        // 2, 3, 4.
        Vector values = new Vector ();

        // Tokenize buf 
        for (StringSplitter splitter = new StringSplitter (buf, '\n');
          splitter.hasMoreElements ();
         ) {
            // Get line from splitter
            String line;
            // A null line logs an error and makes the whole parse return null instead of a partial
            // vector.
            if ((line = (String) splitter.nextElement ()) == null) {
                GameScreen.getInstance ().logError ("Parse price error: row = null");
                return null;
            }

            // Skip '\r'
            if (line.endsWith ("\r"))
                line = line.substring (0, line.length () - 1);

            // Tokenize line
            for (StringSplitter comma = new StringSplitter (line, ',');
              comma.hasMoreElements ();
              ) {
                String token = (String) comma.nextElement ();
                // Because empty fields are skipped, a blank cell holds no place, and every later
                // value shifts one slot earlier.
                if (!token.equals (""))
                    values.addElement (token);
            }
        }
        return values;
    }

    private void buildRoundRows (String buf) {

        // Extract values into vector
        Vector values = parseRows (buf);

        // Number of fields taken
        int taken = 0;
        
        
        // Color groups
        String [] colorGroups = {"D-F", "G-H", "I-J", "K-L", "M-N"};
        // The grouped headings (5 colours by 8 clarities) serve ranges flagged 1; the single-grade
        // arrays below give 10 by 11.
        String [] clarityGroups = {"IF-VVS", "VS", "SI1", "SI2", "SI3", "I1", "I2", "I3"};
        
        String [] colorValues = {"D", "E", "F", "G", "H", "I", "J", "K", "L", "M"};
        String [] clarityValues = {"IF", "VVS1", "VVS2", "VS1", "VS2", "SI1", "SI2", "SI3", "I1", "I2", "I3"};
        
        // Table definitions
        ValueTable row;
        // Each entry holds a fixed-point minimum and maximum carat value plus a flag: 1 selects
        // the grouped headings, 0 the single grades. The order must match the order of the tables
        // in the data, because values are consumed sequentially.
        long ranges[][] = {
            // minSize, maxSize, isGroup
          {FixedMath.parse ("0.01"), FixedMath.parse ("0.03"), 1},
          {FixedMath.parse ("0.04"), FixedMath.parse ("0.07"), 1},
          {FixedMath.parse ("0.08"), FixedMath.parse ("0.14"), 1},
          {FixedMath.parse ("0.15"), FixedMath.parse ("0.17"), 1},
          {FixedMath.parse ("0.18"), FixedMath.parse ("0.22"), 1},
          {FixedMath.parse ("0.23"), FixedMath.parse ("0.29"), 1},
          {FixedMath.parse ("0.30"), FixedMath.parse ("0.39"), 0},
          {FixedMath.parse ("0.40"), FixedMath.parse ("0.49"), 0},
          {FixedMath.parse ("0.50"), FixedMath.parse ("0.69"), 0},
          {FixedMath.parse ("0.70"), FixedMath.parse ("0.89"), 0},
          {FixedMath.parse ("0.90"), FixedMath.parse ("0.99"), 0},
          {FixedMath.parse ("1.00"), FixedMath.parse ("1.49"), 0},
          {FixedMath.parse ("1.50"), FixedMath.parse ("1.99"), 0},
          {FixedMath.parse ("2.00"), FixedMath.parse ("2.99"), 0},
          {FixedMath.parse ("3.00"), FixedMath.parse ("3.99"), 0},
          {FixedMath.parse ("4.00"), FixedMath.parse ("4.99"), 0},
          {FixedMath.parse ("5.00"), FixedMath.parse ("5.99"), 0},
          {FixedMath.parse ("10.00"), FixedMath.parse ("10.99"), 0},
        };
        
        // Eighteen round tables are built: six grouped ones up to 0.29 carats and twelve
        // single-grade ones from 0.30.
        int row_cnt = ranges.length;
        for (int i = 0; i < row_cnt; i++) {
            
            if (ranges [i][2] == 1)
                row = new ValueTable ("Round", "Round", ranges [i][0], ranges [i][1], colorGroups, clarityGroups);
            else
                row = new ValueTable ("Round", "Round", ranges [i][0], ranges [i][1], colorValues, clarityValues);
            
            // parseValues returns the new read position, which is handed on to the next table.
            taken = row.parseValues (values, taken);
            rows.addElement (row);
        }
    } // buildRoundRows ()

    /**
     * Builds the pear tables the same way as buildRoundRows, with fourteen ranges starting at 0.18
     * carats: two grouped, then twelve single-grade.
     */
    private void buildPearRows (String buf) {

        // Extract values into vector
        Vector values = parseRows (buf);

        // Number of fields taken
        int taken = 0;
        
        // Color groups
        String [] colorGroups = {"D-F", "G-H", "I-J", "K-L", "M-N"};
        String [] clarityGroups = {"IF-VVS", "VS", "SI1", "SI2", "SI3", "I1", "I2", "I3"};
        
        String [] colorValues = {"D", "E", "F", "G", "H", "I", "J", "K", "L", "M"};
        String [] clarityValues = {"IF", "VVS1", "VVS2", "VS1", "VS2", "SI1", "SI2", "SI3", "I1", "I2", "I3"};
        
        // Table definitions
        ValueTable row;
        long ranges[][] = {
            // minSize, maxSize, isGroup
          {FixedMath.parse ("0.18"), FixedMath.parse ("0.22"), 1},
          {FixedMath.parse ("0.23"), FixedMath.parse ("0.29"), 1},
          {FixedMath.parse ("0.30"), FixedMath.parse ("0.39"), 0},
          {FixedMath.parse ("0.40"), FixedMath.parse ("0.49"), 0},
          {FixedMath.parse ("0.50"), FixedMath.parse ("0.69"), 0},
          {FixedMath.parse ("0.70"), FixedMath.parse ("0.89"), 0},
          {FixedMath.parse ("0.90"), FixedMath.parse ("0.99"), 0},
          {FixedMath.parse ("1.00"), FixedMath.parse ("1.49"), 0},
          {FixedMath.parse ("1.50"), FixedMath.parse ("1.99"), 0},
          {FixedMath.parse ("2.00"), FixedMath.parse ("2.99"), 0},
          {FixedMath.parse ("3.00"), FixedMath.parse ("3.99"), 0},
          {FixedMath.parse ("4.00"), FixedMath.parse ("4.99"), 0},
          {FixedMath.parse ("5.00"), FixedMath.parse ("5.99"), 0},
          {FixedMath.parse ("10.00"), FixedMath.parse ("10.99"), 0},
        };
        
        int row_cnt = ranges.length;
        for (int i = 0; i < row_cnt; i++) {
            if (ranges [i][2] == 1)
                row = new ValueTable ("Pear", "Pear Emerald Princess Marquise Oval Radiant", ranges [i][0], ranges [i][1], colorGroups, clarityGroups);
            else
                row = new ValueTable ("Pear", "Pear Emerald Princess Marquise Oval Radiant", ranges [i][0], ranges [i][1], colorValues, clarityValues);
            // Reading starts at position 0 of the pear data's own token vector, independent of the
            // round data.
            taken = row.parseValues (values, taken);
            rows.addElement (row);
        }
    } /* buildPearRows */

    /**
     * Collects distinct titles in first-seen order using equals, so after loadPrices the round
     * title comes before the pear title.
     */
    public final String[] getShapes () {
        Vector temp = new Vector ();
        for (int i = 0; i < rows.size (); i++) {
            ValueTable r = (ValueTable) rows.elementAt (i);
            if (!temp.contains (r.title))
                temp.addElement (r.title);
        }
        String [] shapes = new String [temp.size ()];
        temp.copyInto (shapes);
        return shapes;
    } // getShapes ()

    /**
     * Matches the shape exactly and case-sensitively, unlike findRow, and returns each distinct
     * range text once, in load order.
     */
    public final String[] getSizes (String shape) {
        Vector vector = new Vector ();
        for (int i = 0; i < rows.size (); i++) {
            ValueTable r = (ValueTable) rows.elementAt (i);
            if (r.title.equals (shape)) {
                String range = r.rangeText ();
                if (!vector.contains (range))
                    vector.addElement (range);
            }
        }
        String [] sizes = new String [vector.size ()];
        vector.copyInto (sizes);
        return sizes;
    } // getSizes ()

    /**
     * Takes the strings produced by getShapes and getSizes; both must equal a row's title and
     * range text exactly. The first such row is returned, else null.
     */
    public final ValueTable findRowByShapeAndSize (String shape, String size) {
        for (int i = 0; i < rows.size (); i++) {
            ValueTable r = (ValueTable) rows.elementAt (i);
            if (shape.equals (r.title))
                if (size.equals (r.rangeText ())) {
                    return r;
                }
        }
        return null;
    } // findRowByShapeAndSize ()

    public final void loadPrices () {
        // Defaults to the bundled value files; these are kept when there is no store or when a key
        // is missing and getString throws.
        String roundValue = "file:///res/round.dat";
        String pearValue = "file:///res/pear.dat";

        // Read values
        if (store != null) {
            try { roundValue = store.getString ("round"); }
            catch (JsonException ae) { GameScreen.reportDebug ("Error loadPrices: " + ae.getMessage ()); }
            try { pearValue = store.getString ("pear"); }
            catch (JsonException ae) { GameScreen.reportDebug ("Error loadPrices: " + ae.getMessage ()); }
        }

        // Remove existing rows
        rows.removeAllElements ();

        // Round rows
        try {
            // Rows were cleared above, so round tables are appended first and pear tables after.
            // An IOException for one file is logged while the other file still loads, leaving only
            // that shape's tables. The bytes are decoded with the platform default charset.
            buildRoundRows (new String (ResourceLoader.readAll (roundValue)));
        } catch (IOException ioe) {
            GameScreen.getInstance ().logError ("Error in loadFromValueStream price list - " + ioe);
        }

        // Pear rows
        try {
            buildPearRows (new String (ResourceLoader.readAll (pearValue)));
        } catch (IOException ioe) {
            GameScreen.getInstance ().logError ("Error in loadFromValueStream price list - " + ioe);
        }
    } // loadPrices ()

    public final void setupNewPrices (String sample, String roundData, String pearData) {
        // Store the new data
        String prices = "prices.json";
        try {
            StorageHelper.init ();

            // The value files are written before the descriptor that points at them; if any write
            // throws, the rest is skipped and store stays as it was.
            StorageHelper.instance.write ("round.dat", roundData.getBytes ());
            StorageHelper.instance.write ("pear.dat", pearData.getBytes ());
            String buffer = "{'d':'" + sample
              + "', 'round':'rms://round.dat', 'pear':'rms://pear.dat'}";
            StorageHelper.instance.write (prices, buffer.getBytes ());

            // A parse failure is only logged; the files stay written and store keeps its previous
            // value.
            try { store = new JsonMap (buffer); }
            catch (JsonException ae) { GameScreen.getInstance ().logError ("setupNewPrices - " + ae); }
        }
        catch (IOException ioe) { GameScreen.getInstance ().logError ("sNP - " + ioe.getMessage ()); }
    } // setupNewPrices ()

} // PriceList
