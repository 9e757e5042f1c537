// Stand-in of the PLM server's list of an object's formats.
package matrix.db;

import java.util.ArrayList;

public class FormatList extends ArrayList<Format> {
}
